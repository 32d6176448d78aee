package project;

/**
 * A FIFO of the messages waiting to be sent to one receiver.
 */
public interface IMessageBuffer {

    /**
     * @return the oldest message without removing it, or null when empty
     */
    BrokerMessage peek();

    boolean isEmpty();

    boolean isFull();

    /**
     * @return false when the message could not be added
     */
    boolean offer(BrokerMessage msg);

    /**
     * Removes the oldest message.
     */
    void remove();
}
