package project.configXml;

/**
 * A command line failed, or ran out of time; carries what it printed.
 */
public class CommandExecutionException extends Exception {

    private final String output;

    public CommandExecutionException(String message, String output) {
        super(message);
        this.output = output;
    }

    public String getOutput() {
        return output;
    }
}
