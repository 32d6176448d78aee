/*
 * Answers questions about license-manager types by looking up "<lmType>.<name>" keys in a
 * properties resource that is loaded once, when the class is initialized. Flags are parsed as
 * booleans and lists as comma-separated values. Per-command values are bundled into a
 * CommandSettings, which exists only when at least one of them is set.
 */
package project.lmsettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import project.configXml.COMMAND_KEY;

/**
 * The settings of each license-manager type, from lmsettings.properties beside this class.
 */
public class Registry {

    private static final Properties settings = new Properties();

    static {
        // An IOException becomes an IllegalStateException thrown during class initialization, so
        // Registry can't be used at all afterwards.
        try (InputStream in = Registry.class.getResourceAsStream("lmsettings.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the license-manager settings", e);
        }
    }

    public static boolean isLUM(String lmType) {
        // The match is exact and case-sensitive, so "lum" is not LUM.
        return "LUM".equals(lmType);
    }

    public static String getReceiverProtocolName(String lmType) {
        // Returns null when the type has no receiver_protocol key.
        return get(lmType, "receiver_protocol");
    }

    public static boolean isLicenseFileSupported(String lmType) {
        // Boolean.parseBoolean gives false for an absent key or any text other than "true" (in any
        // case), so an unlisted type supports no license files.
        return Boolean.parseBoolean(get(lmType, "license_files"));
    }

    public static boolean isLogTypeSupported(String lmType, String logType) {
        return list(lmType, "log_types").contains(logType);
    }

    public static boolean isCommandSupported(String lmType, COMMAND_KEY key) {
        // The commands list must spell the enum constant's name exactly.
        return list(lmType, "commands").contains(key.name());
    }

    /**
     * @return the settings of the command key, or null when the license manager has none
     */
    public static CommandSettings getCommandSettings(String lmType, COMMAND_KEY key) {
        String commandLine = get(lmType, key + ".command_line");
        String successPattern = get(lmType, key + ".success_pattern");
        String outputFilter = get(lmType, key + ".output_filter");
        // For example, a type that sets only the success_pattern for a key still gets a
        // CommandSettings, whose command line is null.
        if (commandLine == null && successPattern == null && outputFilter == null) {
            return null;
        }
        return new CommandSettings(commandLine, successPattern, outputFilter);
    }

    private static String get(String lmType, String name) {
        return settings.getProperty(lmType + "." + name);
    }

    private static List<String> list(String lmType, String name) {
        String value = get(lmType, name);
        // The split does not trim, so a value such as "a, b" yields " b", and " b" won't match
        // "b".
        return value == null ? Collections.emptyList() : Arrays.asList(value.split(","));
    }
}
