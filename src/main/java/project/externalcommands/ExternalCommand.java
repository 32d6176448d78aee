/*
 * Runs a configured command line from run() and publishes its output to observers as an XML
 * document. run records the start time, executes the command with the port's charset, escapes XML
 * characters in the output, then builds the document and hands it to observers through extCom. An
 * exception anywhere in run is logged, and nothing is published for that run. The interval and key
 * reported to callers come straight from the wrapped command.
 */
package project.externalcommands;

import java.io.IOException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractSenderObject;
import project.BROKER_MESSAGE_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;

import tools.Escape;

public class ExternalCommand extends AbstractSenderObject {

	private static Logger logger = Logger.getLogger(ExternalCommand.class) ;

	private String server;
	Port port;
	/**
	 * getTimeInterval and getKey delegate to this command, and buildInfoXML reads its format, last
	 * executed line and key.
	 */
	protected final Command command;


	public ExternalCommand(String srvr, Port prt, Command command) throws IOException {
		super(BROKER_MESSAGE_TYPE.ExternalCommand);
		this.server = srvr;
		this.port = prt;
		this.command= command;

		logger.info(String.format("New ExternalCommand created for executing command:[%s] of server:[%s] , port:[%s]",command.getCommandLine(),srvr,prt));
	}

	/**
	 * The object is marked changed before notifying, so observers receive the freshly built
	 * document.
	 */
	private void extCom(String info, Date executionTime) {
		setChanged();
		Document xmlinfo = buildInfoXML(info, executionTime);
		notifyObservers(xmlinfo);
	}

	@Override
	public void run() {		
		logger.info(String.format("start externalCommand key:[%s] server:[%s], port:[%s] thread work",command.getKey(),server,port.getPortNumber()));
		logger.debug("Executing command: "+ command.getCommandLine() );
		try {
			Date executionTime = new Date();
			String output = executeCommand();
			logger.debug("output: "+ output );

			// Escaping happens before the output is placed in the info element of the document.
			output = Escape.escapeXmlChars(output);
			extCom(output, executionTime);

		} catch (Exception ioe) {
			logger.error("Can't execute command: " + command.getCommandLine(), ioe);
		}
		logger.debug("end externalCommand thread work");
	}

	/**
	 * Protected so a subclass can supply the output differently; run publishes whatever this
	 * returns.
	 */
	protected String executeCommand() throws CommandExecutionException {
		return command.executeCommandLine(null, port.getCharset());
	}

	/**
	 * Builds a ULM root with three children: MESSAGE with time and type, details with server,
	 * port, protocol name, format, last executed command line, key, host synonyms, execution time
	 * and read interval, and info holding the output through appendCDATA. The logged size divides
	 * the character count by 1000, so 2500 characters logs 2.5 kb. Returns null if the parser
	 * cannot be configured.
	 */
	public Document buildInfoXML( String info, Date executionTime) {
		Document document = null;
		Element n;
		try {
			logger.info("ExternalCommand Prepare to send data size: "+(info.length()/1000.0)+" kb");
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = document.createElement("ULM");
			document.appendChild(root);

			n = document.createElement("MESSAGE");
			setXmlTime(n);
			setXmlType(n);
			root.appendChild(n);

			n = document.createElement("details");		
			n.setAttribute("server",server);
			n.setAttribute("port",port.getPortNumber() );
			n.setAttribute("lm",port.getReceiverProtocolName());
			n.setAttribute("output_format",command.getFormat());
			n.setAttribute("command_line",command.getLastExecuted());
			n.setAttribute("command_key",command.getKey().toString());

			addHostSynonyms(n,info);

			setXmlTime(n, executionTime, "execution_local_date");
			n.setAttribute("read_interval", Integer.toString(command.getTimeInterval()));
			root.appendChild(n);

			n = document.createElement("info");
			root.appendChild(n);
			appendCDATA(info,n);

			document.getDocumentElement().normalize();
		} catch (ParserConfigurationException ex) {
			logger.error(" error building xml",ex);
		}
		return document;
	}

	@Override
	public int getTimeInterval() {
		return command.getTimeInterval();
	}

	public COMMAND_KEY getKey() {
		return command.getKey();
	}
}
