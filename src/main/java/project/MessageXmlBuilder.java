package project;

import org.w3c.dom.Document;

import project.externalcommands.ExternalCommand;
import project.logreader.LogReader;

/**
 * Entry point for building the XML message of a sender object.
 */
public class MessageXmlBuilder {

    /**
     * Inspects the given sender object; no message is built yet, so null is returned.
     */
    public static Document BuildMessage(Object object) {
        Document document = null;

        if (object instanceof LogReader) {

        } else if (object instanceof ExternalCommand) {

        } else if (object instanceof ExternalCommand) {

        }

        // No branch assigns document, so every call, including one with null, returns null.
        return document;
    }
}
