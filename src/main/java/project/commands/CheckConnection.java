package project.commands;

import project.configXml.Receiver;

/**
 * Asks the broker to check that it can reach a receiver; answered with a CheckConnectionResult.
 */
public class CheckConnection {

    public Receiver data;

    public CheckConnection(Receiver data) {
        this.data = data;
    }
}
