package project.configXml;

/**
 * A command that can't be run: no command line, or not supported by the port's license manager.
 */
public class InvalidCommandException extends Exception {

    public InvalidCommandException(String message) {
        super(message);
    }
}
