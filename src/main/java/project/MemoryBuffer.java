/*
 * Holds messages in a LinkedBlockingQueue of fixed capacity. offer returns false instead of
 * waiting when the queue is full, and remove polls, so removing from an empty buffer does nothing.
 */
package project;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A bounded FIFO of messages in memory.
 */
public class MemoryBuffer implements IMessageBuffer {

    private final BlockingQueue<BrokerMessage> queue;

    /**
     * The capacity must be positive, or LinkedBlockingQueue throws IllegalArgumentException.
     */
    public MemoryBuffer(int capacity) {
        queue = new LinkedBlockingQueue<>(capacity);
    }

    @Override
    public BrokerMessage peek() {
        return queue.peek();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public boolean isFull() {
        return queue.remainingCapacity() == 0;
    }

    @Override
    public boolean offer(BrokerMessage msg) {
        return queue.offer(msg);
    }

    @Override
    public void remove() {
        queue.poll();
    }

    /**
     * Moves every message to the target.
     */
    public int drainTo(Collection<? super BrokerMessage> target) {
        // Moves the messages in FIFO order and returns how many were moved.
        return queue.drainTo(target);
    }
}
