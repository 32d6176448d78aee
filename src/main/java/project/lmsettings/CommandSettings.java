package project.lmsettings;

/**
 * A license manager's settings for one command key.
 */
public class CommandSettings {

    private final String commandLine;
    private final String successPattern;
    private final String outputFilter;

    CommandSettings(String commandLine, String successPattern, String outputFilter) {
        this.commandLine = commandLine;
        this.successPattern = successPattern;
        this.outputFilter = outputFilter;
    }

    /**
     * @return the default command line with {host} and {port} filled in, or null
     */
    public String getCommandLine(String host, String port) {
        return commandLine == null ? null : commandLine.replace("{host}", host).replace("{port}", port);
    }

    /**
     * @return a regular expression found in the output of a successful command, or null
     */
    public String getSuccessPattern() {
        return successPattern;
    }

    /**
     * @return a regular expression that the output lines to keep contain, or null
     */
    public String getOutputFilter() {
        return outputFilter;
    }
}
