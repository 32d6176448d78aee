/*
 * Takes success patterns from the port's per-command settings. When the port has no settings for a
 * key or no pattern, it returns an empty string, which the base parser accepts as OK without
 * reading the output.
 */
package project.externalcommands.resultParsing;

import java.util.regex.Matcher;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;
import project.lmsettings.CommandSettings;
import project.portStatus.SERVER_STATUS;

public class ConfigurableCommandResultParser extends BaseCommandResultParser {
    private final Port port;

    public ConfigurableCommandResultParser(Port port) {
        this.port = port;
    }

    @Override
    public String getPattern(COMMAND_KEY commandKey) {
        CommandSettings commandSettings = port.getCommandSettings(commandKey);
        String pattern = commandSettings != null ? commandSettings.getSuccessPattern() : null;

        return pattern == null ? "" : pattern;
    }

    @Override
    public SERVER_STATUS parseStatusMatching(String output, Matcher matcher) {
        return SERVER_STATUS.UP;
    }
}
