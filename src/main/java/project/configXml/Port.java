package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import norveDex.flexlm.FlexOnDemandCommand;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

import project.externalcommands.OnDemandCommand;
import project.externalcommands.resultParsing.BaseCommandResultParser;
import project.externalcommands.resultParsing.ConfigurableCommandResultParser;
import project.externalcommands.resultParsing.FlexCommandResultParser;
import project.lmsettings.CommandSettings;
import project.lmsettings.Registry;

/**
 * A license manager on a port of a license server. What broker.xml leaves out comes from the settings of its
 * license-manager type (lm_type).
 */
@XStreamAlias("port")
public class Port {

    private static final String FLEXLM = "FLEXlm";
    /**
     * Example: the line "License file(s) on licsrv: /opt/a.lic:" gives "/opt/a.lic", without the
     * trailing colon. Only the first such line is used.
     */
    private static final Pattern LICENSE_PATH_PATTERN = Pattern.compile("License file\\(s\\) on \\S+: (.*):\\s*$", Pattern.MULTILINE);

    @XStreamAsAttribute
    @XStreamAlias("port_number")
    private String portNumber;
    @XStreamAsAttribute
    @XStreamAlias("lm_type")
    private String lmType;
    @XStreamAsAttribute
    @XStreamAlias("is_active")
    private boolean active = true;
    @XStreamAsAttribute
    @XStreamAlias("license_file_path")
    private String licenseFilePath = "";
    @XStreamAsAttribute
    @XStreamAlias("is_license_path_manually_configured")
    private boolean licensePathManuallyConfigured;
    @XStreamAsAttribute
    @XStreamAlias("watch_license")
    private boolean watchLicense = true;
    @XStreamAsAttribute
    @XStreamAlias("watch_lic_interval")
    private int watchLicInterval = 60;
    @XStreamAsAttribute
    @XStreamAlias("allow_sorting")
    private boolean sortingAllowed;
    @XStreamAsAttribute
    @XStreamAlias("asset_order")
    private String assetOrder;
    @XStreamAsAttribute
    @XStreamAlias("use_service")
    private boolean useService;
    @XStreamAsAttribute
    private String charset;
    @XStreamAlias("result_transformer")
    private CommandResultTransformer resultTransformer;
    private List<Command> commands = new ArrayList<>();
    private List<Vendor> vendors = new ArrayList<>();
    @XStreamAlias("log_files")
    private ArrayList<LogFile> logFiles = new ArrayList<>();

    /**
     * Not read from broker.xml. getId and getServerName need it to be set.
     */
    transient LicenseServer server;
    public transient boolean isDemo;
    public transient Date demoExecutionTime;
    private transient BaseCommandResultParser commandResultParser;

    private Port() {
    }

    public Port(LicenseServer server, String lmType, String licenseFilePath, String charset, String assetOrder, String portNumber) {
        this.server = server;
        this.lmType = lmType;
        this.licenseFilePath = StringUtils.defaultString(licenseFilePath);
        this.charset = charset;
        this.assetOrder = assetOrder;
        this.portNumber = portNumber;
    }

    /**
     * Example: host licsrv and port 27000 give "licsrv_27000".
     */
    public String getId() {
        return getServerName() + "_" + portNumber;
    }

    public String getServerName() {
        return server.getHost();
    }

    public String getPortNumber() {
        return portNumber;
    }

    public int getPortAsNumber() {
        // Throws NumberFormatException when port_number is not an integer.
        return Integer.parseInt(portNumber);
    }

    public String getLMType() {
        return lmType;
    }

    public boolean isFlexLM() {
        return FLEXLM.equals(lmType);
    }

    public boolean isIsActive() {
        return active;
    }

    public String getReceiverProtocolName() {
        return Registry.getReceiverProtocolName(lmType);
    }

    public boolean isLicenseFileSupported() {
        return Registry.isLicenseFileSupported(lmType);
    }

    public boolean isLogTypeSupported(String logType) {
        return Registry.isLogTypeSupported(lmType, logType);
    }

    public CommandSettings getCommandSettings(COMMAND_KEY key) {
        return Registry.getCommandSettings(lmType, key);
    }

    public boolean hasOutputFilter(COMMAND_KEY key) {
        CommandSettings settings = getCommandSettings(key);
        return settings != null && StringUtils.isNotBlank(settings.getOutputFilter());
    }

    /**
     * This is the list itself, not a copy, so changes made to it change the Port.
     */
    public List<Command> getCommands() {
        return commands;
    }

    /**
     * @return the command of broker.xml for the key, else the license manager's default command, else null
     */
    public Command getCommandByKey(COMMAND_KEY key) {
        // The broker.xml command wins, and with duplicate keys the first one wins.
        for (Command command : commands) {
            if (command.getKey() == key) {
                return command;
            }
        }
        CommandSettings settings = getCommandSettings(key);
        String commandLine = settings == null ? null : settings.getCommandLine(getServerName(), portNumber);
        // The fallback is built new on each call, as ON_DEMAND with no filter or transformer, so
        // changes made to it are not kept.
        return commandLine == null ? null : new Command(key, COMMAND_EXECUTION_TYPE.ON_DEMAND, commandLine);
    }

    public boolean hasCommand(COMMAND_KEY key) {
        return getCommandByKey(key) != null;
    }

    public boolean isPeriodic(Command command) {
        return command.getType() == COMMAND_EXECUTION_TYPE.PERIODIC && command.isEnabled();
    }

    public boolean hasResultTransformer() {
        return resultTransformer != null;
    }

    public CommandResultTransformer createResultTransformer() {
        return resultTransformer;
    }

    /**
     * synchronized so that only one parser is ever made. Its type follows lmType at the first
     * call.
     */
    public synchronized BaseCommandResultParser getCommandResultParser() {
        if (commandResultParser == null) {
            commandResultParser = isFlexLM() ? new FlexCommandResultParser(this) : new ConfigurableCommandResultParser(this);
        }
        return commandResultParser;
    }

    public OnDemandCommand createOnDemandCommand(Receiver receiver, Element commandElement) {
        return isFlexLM() ? new FlexOnDemandCommand(receiver, this, commandElement) : new OnDemandCommand(receiver, this, commandElement);
    }

    public Charset getCharset() {
        // A null charset means the platform default. An unknown name makes Charset.forName throw.
        return charset == null ? Charset.defaultCharset() : Charset.forName(charset);
    }

    public String getLicenseFilePath() {
        return licenseFilePath;
    }

    public void setLicenseFilePath(String licenseFilePath) {
        this.licenseFilePath = licenseFilePath;
    }

    public boolean isIsLicensePathManuallyConfigured() {
        return licensePathManuallyConfigured;
    }

    /**
     * @return the files of the license path: its files, and the .lic files of its folders (port@host entries left out)
     */
    public List<File> getLicenseFiles() {
        List<File> files = new ArrayList<>();
        // The path is split on File.pathSeparator, ":" on Unix and ";" on Windows. Example:
        // "/opt/lic:27000@licsrv" gives the .lic files of /opt/lic, and the port@host entry is
        // skipped.
        for (String part : licenseFilePath.split(File.pathSeparator)) {
            File file = new File(part.trim());
            if (file.isDirectory()) {
                // The .lic suffix is matched regardless of case. An unreadable folder yields no
                // files instead of null, and sorting keeps the order stable between calls.
                File[] licenses = Objects.requireNonNullElse(file.listFiles((dir, name) -> name.toLowerCase().endsWith(".lic")), new File[0]);
                Arrays.sort(licenses);
                files.addAll(Arrays.asList(licenses));
            } else if (StringUtils.isNotBlank(part) && !part.contains("@")) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * @return the license path the license manager reports in the output of its status command
     */
    public String rereadLicensePath() throws CommandExecutionException {
        String output = getCommandByKey(COMMAND_KEY.status).executeCommandLine(null, getCharset());
        Matcher matcher = LICENSE_PATH_PATTERN.matcher(output);
        // Runs the status command with no extra environment, and parses its output in the port's
        // charset.
        if (!matcher.find()) {
            throw new CommandExecutionException("The status output names no license file", output);
        }
        return matcher.group(1);
    }

    public boolean getIsWatchLicense() {
        return watchLicense;
    }

    public int getWatchLicInterval() {
        return watchLicInterval;
    }

    public boolean isSortingAllowed() {
        return sortingAllowed;
    }

    /**
     * @return the feature names that come first in a sorted license file, in order; null when not set
     */
    public List<String> getAssetOrder() {
        // Example: " a , b,c " gives [a, b, c]. The list has a fixed size.
        return StringUtils.isBlank(assetOrder) ? null : Arrays.asList(assetOrder.trim().split("\\s*,\\s*"));
    }

    public boolean getUseService() {
        return useService;
    }

    public List<Vendor> getVendors() {
        return vendors;
    }

    public boolean hasVendors() {
        return !vendors.isEmpty();
    }

    public void addVendor(Vendor vendor) {
        vendors.add(vendor);
    }

    public void addVendorIfNotExist(String vendorName) {
        // Vendor names are compared exactly, case included.
        if (getVendorByName(vendorName) == null) {
            Vendor vendor = new Vendor();
            vendor.setVendor(vendorName);
            addVendor(vendor);
        }
    }

    public Vendor getVendorByName(String vendorName) {
        for (Vendor vendor : vendors) {
            if (vendor.getVendor().equals(vendorName)) {
                return vendor;
            }
        }
        return null;
    }

    public ArrayList<LogFile> getLogFiles() {
        return logFiles;
    }
}
