package project.transport;

/**
 * A receiver could not be reached, or did not accept a message.
 */
public class OpenLmTransportException extends Exception {

    public OpenLmTransportException(String message) {
        super(message);
    }

    public OpenLmTransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
