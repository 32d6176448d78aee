package project;

import org.w3c.dom.Document;

import project.configXml.Receiver;

/**
 * A message the broker sends to the server on its own account, such as a command result.
 */
public interface IServerMessage {

    Document getDocument();

    /**
     * @return the receiver the message is meant for, or null for every receiver
     */
    Receiver getDestinationReceievr();
}
