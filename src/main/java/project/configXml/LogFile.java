package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A log file of a port's license manager, read every time_interval seconds, at most size_limit KB a time.
 * type is one of the port's log types (debug: a FlexNet debug log), or other.
 */
@XStreamAlias("log_file")
public class LogFile {

    @XStreamAsAttribute
    private String path;
    @XStreamAsAttribute
    private String type = "other";
    @XStreamAsAttribute
    private boolean enabled = true;
    @XStreamAsAttribute
    @XStreamAlias("is_file_name_pattern")
    private boolean fileNamePattern;
    @XStreamAsAttribute
    @XStreamAlias("time_interval")
    private int timeInterval = 60;
    @XStreamAsAttribute
    @XStreamAlias("size_limit")
    private int sizeLimit = 100;
    @XStreamAsAttribute
    private String description;
    @XStreamAsAttribute
    private String vendor;
    @XStreamAsAttribute
    @XStreamAlias("vendor_pattern")
    private String vendorPattern;

    transient Port parentPort;

    private LogFile() {
    }

    public LogFile(String filePath, Port parentPort) {
        this.path = filePath;
        this.parentPort = parentPort;
    }

    public Port getParentPort() {
        return parentPort;
    }

    public String getFilePath() {
        return path;
    }

    public void setFilePath(String filePath) {
        this.path = filePath;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDebug() {
        return "debug".equals(type);
    }

    public boolean getIsEnabled() {
        return enabled;
    }

    /**
     * @return true when the path stands for the newest of the files whose names differ from it only in digits and letters
     */
    public boolean getIsFileNamePattern() {
        return fileNamePattern;
    }

    public void setFileNamePattern(boolean isPattern) {
        this.fileNamePattern = isPattern;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public String getDescription() {
        return description;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * @return a regular expression whose first group finds the vendor name in a line of the log
     */
    public String getVendorPattern() {
        return vendorPattern;
    }
}
