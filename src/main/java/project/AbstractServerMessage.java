package project;

import java.util.Date;

import org.w3c.dom.Element;

/**
 * A message the broker sends on its own account; its MESSAGE element carries the same type and time attributes as
 * the messages of the sender objects.
 */
public abstract class AbstractServerMessage implements IServerMessage {

    private final BROKER_MESSAGE_TYPE messageType;

    public AbstractServerMessage(BROKER_MESSAGE_TYPE messageType) {
        this.messageType = messageType;
    }

    protected void setXmlType(Element element) {
        element.setAttribute("type", messageType.name());
    }

    protected void setXmlTime(Element element) {
        element.setAttribute(AbstractSenderObject.TIME_ATTRIBUTE, AbstractSenderObject.formatTime(new Date()));
    }
}
