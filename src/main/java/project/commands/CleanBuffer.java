package project.commands;

import project.configXml.Receiver;

/**
 * Asks the broker to empty the buffer file of a receiver.
 */
public class CleanBuffer {

    public Receiver data;

    public CleanBuffer(Receiver data) {
        this.data = data;
    }
}
