package project.transport;

/**
 * Told of each failed attempt to send to a receiver; a subclass decides what the failures lead to.
 */
public class FailureCounter {

    public void failed() {
    }
}
