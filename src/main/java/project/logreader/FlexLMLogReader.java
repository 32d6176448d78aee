package project.logreader;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import project.configXml.LogFile;
import project.licensereader.LicenseReader;
import project.vendorCycler.VendorCycler;

/**
 * Reads a FlexNet debug log: dates its messages by the log lines and makes the port's license and option file
 * readers send again when the license server rereads its license files or restarts.
 */
public class FlexLMLogReader extends LogReader {

    private static final Logger logger = Logger.getLogger(FlexLMLogReader.class);

    // hour (space padded), minute, second, (daemon), text
    private static final Pattern LINE = Pattern.compile("^\\s*(\\d{1,2}):(\\d{2}):(\\d{2}) \\(([^)]*)\\) ?(.*)$");
    private static final Pattern TIMESTAMP = Pattern.compile("TIMESTAMP (\\d{1,2})/(\\d{1,2})/(\\d{4})");
    private static final Pattern STARTED_DATE = Pattern.compile("\\((\\d{1,2})/(\\d{1,2})/(\\d{4})\\)");
    private static final String LMGRD = "lmgrd";

    private final List<LicenseReader> licenseReaders;
    private final List<VendorCycler> vendorCyclers;

    private LocalDate currentDate;
    private LocalDateTime lastLineTime;

    public FlexLMLogReader(String server, int port, LogFile logFileConfig, List<LicenseReader> licenseReaders, List<VendorCycler> vendorCyclers) throws IOException {
        super(server, port, logFileConfig);
        this.licenseReaders = licenseReaders;
        this.vendorCyclers = vendorCyclers;
    }

    /**
     * Debug log data is not real time.
     */
    @Override
    public boolean isRealtime() {
        return false;
    }

    @Override
    protected void logRead(String info) {
        boolean restarted = false;
        for (String line : info.split("\r?\n")) {
            restarted |= scanLine(line);
        }
        super.logRead(info);
        if (restarted) {
            logger.info(String.format("License server %s:%d reread its license or restarted: read license and option files again", server, port));
            for (LicenseReader licenseReader : licenseReaders) {
                licenseReader.resetLicenseFiles();
                licenseReader.run();
            }
            for (VendorCycler vendorCycler : vendorCyclers) {
                vendorCycler.reset();
                vendorCycler.checkOptionsFile(false, 0L, true);
            }
        }
    }

    /**
     * The date and time of the last log line read; before any, the date of the marker file, else now.
     */
    @Override
    protected Date getLogDate() {
        LocalDateTime last = lastLineTime;
        if (last != null) {
            return Date.from(last.atZone(ZoneId.systemDefault()).toInstant());
        }
        return extractedDate != null ? new Date(extractedDate.getTime()) : new Date();
    }

    /**
     * Takes the date and time of a log line.
     *
     * @return true when the line shows lmgrd rereading its license files or restarting
     */
    private boolean scanLine(String line) {
        Matcher matcher = LINE.matcher(line);
        if (!matcher.matches()) {
            return false;
        }
        LocalTime time;
        try {
            time = LocalTime.of(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)));
        } catch (DateTimeException e) {
            return false;
        }
        boolean lmgrd = LMGRD.equals(matcher.group(4));
        String text = matcher.group(5);
        boolean started = lmgrd && text.contains("started on");

        LocalDate lineDate = null;
        if (lmgrd) {
            Matcher dateMatcher = started ? STARTED_DATE.matcher(text) : TIMESTAMP.matcher(text);
            if (dateMatcher.find()) {
                lineDate = toDate(dateMatcher);
            }
        }

        if (lineDate != null) {
            currentDate = lineDate;
        } else if (currentDate == null) {
            currentDate = extractedDate != null
                    ? extractedDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate() : LocalDate.now();
        } else if (lastLineTime != null && time.isBefore(lastLineTime.toLocalTime())) {
            currentDate = currentDate.plusDays(1); // past midnight
        }
        lastLineTime = currentDate.atTime(time);

        return started || lmgrd && text.contains("Rereading license file");
    }

    private static LocalDate toDate(Matcher matcher) {
        try {
            return LocalDate.of(Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        } catch (DateTimeException e) {
            logger.warn(String.format("Invalid date in log line: %s", matcher.group()));
            return null;
        }
    }
}
