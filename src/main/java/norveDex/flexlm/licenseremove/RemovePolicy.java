package norveDex.flexlm.licenseremove;

import java.time.LocalDateTime;

// PLACEHOLDER: issue 5 gives it its behaviour
public enum RemovePolicy {
    SINGLE_SESSION;

    public int getNextHandle(String lmutilOutput, String host, String port, String userName, String workstation, String display, LocalDateTime requestTime) {
        return -1;
    }
}
