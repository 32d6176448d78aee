package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A vendor's option file; enabled: sent to the receivers every time_interval seconds.
 */
@XStreamAlias("option_file")
public class OptionFile {

    @XStreamAsAttribute
    private String path;
    @XStreamAsAttribute
    private boolean enabled = true;
    @XStreamAsAttribute
    @XStreamAlias("time_interval")
    private int timeInterval = 300;
    @XStreamAsAttribute
    @XStreamAlias("backup_folder_path")
    private String backupFolderPath;
    @XStreamAsAttribute
    private String description;

    public String getPath() {
        return path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    /**
     * @return the folder of the backups made before the file is saved; relative: beside the file
     */
    public String getBackupFolderPath() {
        return backupFolderPath;
    }

    public String getFileDescription() {
        return description;
    }
}
