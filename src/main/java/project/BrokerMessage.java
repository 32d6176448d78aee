package project;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.Observable;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.EnumUtils;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import project.configXml.Receiver;
import project.fetchFile.FetchFile;

/**
 * A message on its way to the receivers: its type and its ULM document, and the receiver it is meant for, if only one.
 */
public class BrokerMessage {

    // stale by the time a receiver is back: sent once and never buffered
    private static final Set<BROKER_MESSAGE_TYPE> NOT_TO_BUFFER = EnumSet.of(
            BROKER_MESSAGE_TYPE.GetBrokerCommands, BROKER_MESSAGE_TYPE.BrokerKeepAlive, BROKER_MESSAGE_TYPE.BrokerConfiguration);

    private final BROKER_MESSAGE_TYPE messageType;
    private final Source message;
    Receiver destinationReceiver;

    public BrokerMessage(BROKER_MESSAGE_TYPE messageType, Source message) {
        this.messageType = messageType;
        this.message = message;
    }

    /**
     * @return the message read back from its type name and XML; a type this broker doesn't know makes a legacy message
     */
    public static BrokerMessage fromXMLString(String typeName, String xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        return new BrokerMessage(EnumUtils.getEnum(BROKER_MESSAGE_TYPE.class, typeName), new DOMSource(document));
    }

    /**
     * @return the type of the messages of the sender: its own, FilePart for the files of FetchFile
     */
    public static BROKER_MESSAGE_TYPE getMessageType(Observable sender) {
        if (sender instanceof FetchFile) {
            return BROKER_MESSAGE_TYPE.FilePart;
        }
        return ((AbstractSenderObject) sender).messageType;
    }

    public BROKER_MESSAGE_TYPE getMessageType() {
        return messageType;
    }

    public Source getMessage() {
        return message;
    }

    public void setDestinationReceiver(Receiver receiver) {
        this.destinationReceiver = receiver;
    }

    public boolean canBeSentTo(Receiver receiver) {
        return destinationReceiver == null || destinationReceiver == receiver;
    }

    public boolean isNotToBuffer() {
        return NOT_TO_BUFFER.contains(messageType);
    }

    /**
     * @return true for a message read back from a buffer file under a type this broker no longer sends
     */
    public boolean isLegacy() {
        return messageType == null;
    }

    public String asXMLString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(message, new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Can't write the message as XML", e);
        }
    }

    /**
     * @return a copy with a document of its own
     */
    @Override
    public BrokerMessage clone() {
        Document copy = (Document) ((DOMSource) message).getNode().cloneNode(true);
        BrokerMessage clone = new BrokerMessage(messageType, new DOMSource(copy));
        clone.destinationReceiver = destinationReceiver;
        return clone;
    }
}
