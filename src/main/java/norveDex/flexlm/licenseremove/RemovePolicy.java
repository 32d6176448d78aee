package norveDex.flexlm.licenseremove;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * The checkout policy a remove_license command names: which sessions get removed.
 */
public enum RemovePolicy {

    /** Removes only the named session. */
    SINGLE_SESSION,

    /** Also removes the user's other sessions from the same workstation and display started before the request. */
    ALL_USER_SESSIONS;

    private static final Logger logger = Logger.getLogger(RemovePolicy.class);

    // user userHost display (vVERSION) (serverHost/port handle), start DAY M/D H:MM
    private static final Pattern SESSION = Pattern.compile(
            "^\\s*(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+\\(v[^)]*\\)\\s+\\(([^/\\s]+)/(\\d+)\\s+(\\d+)\\),\\s*start\\s+\\S+\\s+(\\d{1,2})/(\\d{1,2})\\s+(\\d{1,2}):(\\d{2})",
            Pattern.MULTILINE);

    /**
     * Finds the next session to remove in the output of lmutil lmstat -f FEATURE.
     *
     * @return the handle of the first matching session that started before requestTime; -1 when none
     */
    public int getNextHandle(String lmutilOutput, String host, String port, String userName, String workstation, String display, LocalDateTime requestTime) {
        if (this == SINGLE_SESSION || lmutilOutput == null) {
            return -1;
        }
        Matcher matcher = SESSION.matcher(lmutilOutput);
        while (matcher.find()) {
            if (matcher.group(1).equals(userName) && matcher.group(2).equals(workstation) && matcher.group(3).equals(display)
                    && matcher.group(4).equalsIgnoreCase(host) && matcher.group(5).equals(port)
                    && startTime(matcher, requestTime).isBefore(requestTime)) {
                logger.info(String.format("Next session of user %s to remove: handle %s", userName, matcher.group(6)));
                return Integer.parseInt(matcher.group(6));
            }
        }
        return -1;
    }

    /**
     * The start of the session: in requestTime's year, or the year before when its day is after requestTime's day
     * (a later time on the request's day is a session started after the request).
     */
    private static LocalDateTime startTime(Matcher matcher, LocalDateTime requestTime) {
        int month = Integer.parseInt(matcher.group(7));
        int day = Integer.parseInt(matcher.group(8));
        int year = requestTime.getYear();
        if (month > requestTime.getMonthValue() || month == requestTime.getMonthValue() && day > requestTime.getDayOfMonth()) {
            year--;
        }
        try {
            return LocalDate.of(year, month, day).atTime(LocalTime.of(Integer.parseInt(matcher.group(9)), Integer.parseInt(matcher.group(10))));
        } catch (DateTimeException e) {
            logger.warn(String.format("Invalid session start %s", matcher.group()));
            return LocalDateTime.MAX;
        }
    }
}
