package tools;

/**
 * The broker's own settings (config.properties) could not be read.
 */
public class ConfigurationException extends Exception {

    public ConfigurationException(String message, Throwable cause) {
        // The cause is kept so the stack trace shows why the read failed.
        super(message, cause);
    }
}
