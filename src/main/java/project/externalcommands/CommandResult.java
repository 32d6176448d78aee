/*
 * Carries the outcome of one on-demand command and turns it into an XML message for the receiver
 * it was created with. Callers build it with a command id, receiver and port, then update status
 * and message as the command runs. getDocument rebuilds the XML from the current fields on every
 * call, so setter calls made before sending show up in the next build.
 */
package project.externalcommands;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractServerMessage;
import project.BROKER_MESSAGE_TYPE;
import project.configXml.Port;
import project.configXml.Receiver;

public class CommandResult extends AbstractServerMessage {
	/**
	 * Starts as UNKNOWN; setError moves it to ERROR, and hasErrors is true only for ERROR.
	 */
	private EXECUTION_STATUS status = EXECUTION_STATUS.UNKNOWN;
	private String message = null;
	private  int commandId = 0;
	private static Logger logger = Logger.getLogger(CommandResult.class) ;
	private final Receiver receiver;
	private final Port port;
	
	public CommandResult(int id, Receiver receiver,Port port) {
		super(BROKER_MESSAGE_TYPE.BrokerCommandExecutionResult);
		commandId = id;
		this.receiver = receiver;
		this.port = port;
	}

	public EXECUTION_STATUS getExecutionStatus(){
		return status;
	}
	
	public void setExecutionStatus(EXECUTION_STATUS val){
		status = val;
	}
	
	public int getCommandId()
	{
		return commandId;
	}
	

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Builds a ULM root holding a MESSAGE element stamped with type and time, and under it a
	 * commandExecutionResult element with server, port, command id, status and message attributes.
	 * If the parser cannot be configured the error is logged and null is returned.
	 */
	private Document buildXmlInfo() {
		Document document = null;
		Element n ;
		try {
			logger.info("Prepare to send command result");
			
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("ULM");
			document.appendChild(root);

			Element msgElement = document.createElement("MESSAGE");
			setXmlType(msgElement);
			setXmlTime(msgElement);
			root.appendChild(msgElement);

			n = document.createElement("commandExecutionResult");		
			n.setAttribute("server", port.getServerName());
			n.setAttribute("port",port.getPortNumber() );
			n.setAttribute("commandId", String.valueOf(commandId));
			n.setAttribute("status", status.toString());
			n.setAttribute("message", message );
			msgElement.appendChild(n);
			document.getDocumentElement().normalize();
		} catch (ParserConfigurationException ex) {
			logger.error("Error builing xml ",ex);

		}

		return document;
	}

	@Override
	public Document getDocument() {
		return buildXmlInfo();
	}

	@Override
	public Receiver getDestinationReceievr() {
		return receiver;
	}
	
	public Port getPort(){
		return port;
	}
	
	/**
	 * The message is stored before the status, and it replaces any earlier message, so only the
	 * last error text is kept.
	 */
	public void setError(String message){
		setMessage(message);
		setExecutionStatus(EXECUTION_STATUS.ERROR);
	}
	
	public boolean hasErrors()
	{
		return EXECUTION_STATUS.ERROR.equals(status);
	}

	@Override
	public String toString() {
		return "CommandResult{" +
				"status=" + status +
				", message='" + message + '\'' +
				", commandId=" + commandId +
				", receiver=" + receiver +
				'}';
	}
}
