package tools;

/**
 * Receives the messages of one class that arrive through the BrokerMessageChannel.
 */
public interface BrokerMessageListener<T> {

    void messageReceived(T message);
}
