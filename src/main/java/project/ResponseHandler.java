/*
 * Parses an XML reply from the server, reads the type attribute of its first MESSAGE element and
 * acts on it. Broker command replies become on-demand commands, one per COMMAND element. A
 * full-queue reply makes the calling thread sleep, and an error reply is logged. parse hands
 * commands to the private handleBrokerCommandResponse overloads, which differ only in where the
 * port comes from: each COMMAND's own target_port attribute, or a single port attribute on MESSAGE
 * that applies to every command. Each command is matched against the port configuration held by
 * MainProgram's singleton and either queued with its on-demand command manager or answered with an
 * error through the receiver given at construction.
 */
package project;

import java.io.IOException;
import java.io.StringReader;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import project.configXml.Port;
import project.configXml.Receiver;
import project.externalcommands.OnDemandCommand;
import project.externalcommands.OnDemandCommandsManager;

public class ResponseHandler {
    private static final Logger logger = Logger.getLogger(ResponseHandler.class);
    /**
     * Receiver handed to every created command and every error reply, so all results for this
     * handler go back over it.
     */
    final Receiver responseReceiver;
    final OnDemandCommandsManager onDemandCommandsManager;

    public ResponseHandler(final Receiver receiver, OnDemandCommandsManager onDemandCommandsManager) {
        responseReceiver = receiver;
        this.onDemandCommandsManager = onDemandCommandsManager;
    }

    /**
     * Returns the parsed message type, or null when the XML cannot be parsed or MESSAGE is
     * missing. It also returns null when the type attribute names no RESPONSE_MESSAGE_TYPE
     * constant, because valueOf throws and the general catch logs it. Failures are logged, never
     * thrown to the caller.
     */
    public RESPONSE_MESSAGE_TYPE parse(final String responseXml) {
        RESPONSE_MESSAGE_TYPE messageType = null;
        try {
            logger.info("OpenLM Server response:" + responseXml);
            DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
            // the response comes from the network, so external entities and DTDs are not resolved
            docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Leaves entity references as nodes instead of replacing them with their expanded
            // text.
            docBuildFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docBuildFactory.newDocumentBuilder();
            try {
                Document xml = docBuilder.parse(new InputSource(new StringReader(responseXml)));
                // Only the first MESSAGE element is read. If there is none, item(0) is null and
                // the getAttribute call below throws, which the general catch logs.
                Element message = (Element) xml.getElementsByTagName("MESSAGE").item(0);
                String msgType = message.getAttribute("type");
                messageType = RESPONSE_MESSAGE_TYPE.valueOf(msgType);
                switch (messageType) {
                case BrokerCommands:
                case BrokerCommandsList:
                    try {
                        String serverName = message.getAttribute("serverName");
                        String port=message.getAttribute("port");
                        // DOM getAttribute gives an empty string for a missing attribute. So a
                        // MESSAGE without port means each COMMAND carries its own target_port,
                        // while a value such as 27000 is used for all commands.
                        if (StringUtils.isEmpty(port)) {
                            handleBrokerCommandResponse(serverName, xml);
                        } else {
                            handleBrokerCommandResponse(serverName, port, xml);
                        }
                    } catch (Exception ex) {
                        logger.error(" failed to parse BrokerCommandsList response ", ex);
                    }
                    break;
                case BrokerQueueIsFull:
                    String serverName = message.getAttribute("serverName");
                    final int sleep = ReceiverMonitorThread.SLEEP_SEC_ON_RECEIVER_Q_FULL;
                    logger.error(String.format(" Response from OpemLM server is : Broker Q is Full for server %s . sleep for %s sec", serverName, sleep));
                    // Blocks whichever thread called parse; the constant is in seconds, so a value
                    // of 30 would sleep 30000 ms.
                    Thread.sleep(sleep * 1000);
                    break;
                case Error:
                    String errMsg = message.getTextContent();
                    logger.error("OpenLM Server return error: " + errMsg);
                    break;
                }
            } catch (SAXException ex) {
                logger.error("SAX exception ", ex);
            } catch (IOException ex) {
                logger.error("IO exception ", ex);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the caller can see the sleep was cut short; the
                // already parsed messageType is still returned.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                logger.error("General exception ", ex);
            }
        } catch (ParserConfigurationException ex) {
            logger.error("docBuilder exception", ex);
        }
        return messageType;
    }

    private void handleBrokerCommandResponse(final String serverHost, final Document xml) {
        handleBrokerCommandResponse(serverHost, xml, (element) -> element.getAttribute("target_port"));
    }

    /**
     * Walks every COMMAND element anywhere in the document. The portSupplier decides per element
     * which port string is looked up.
     */
    private void handleBrokerCommandResponse(final String serverHost, final Document xml,
        Function<Element, String> portSupplier) {
        logger.info(String.format("handle broker commmand response for  host:[%s], ", serverHost));
        try {
            NodeList commandNodes = xml.getElementsByTagName("COMMAND");
            if (commandNodes != null && commandNodes.getLength() > 0) {
                for (int nodeIndex = 0; nodeIndex < commandNodes.getLength(); nodeIndex++) {
                    Element commandElement = (Element) commandNodes.item(nodeIndex);
                    String portNumber = portSupplier.apply(commandElement);
                    logger.debug("Looking for configured server: " + serverHost + " Port:" + portNumber);
                    // parseInt throws on an empty or non-numeric port. For example, a COMMAND
                    // without target_port yields "" and a NumberFormatException, which the outer
                    // catch logs, and any commands after it are not processed.
                    Port port = MainProgram.getInstance().config.getPort(serverHost, Integer.parseInt(portNumber));
                    if (port == null) {
                        String error =
                            String.format("Can't find configuration for host %s portNumber %s ", serverHost, portNumber);
                        logger.error(error);
                        // The error goes back with the id read from the command element, together
                        // with the host and the port string as received.
                        int commandId = OnDemandCommand.getCommandId(commandElement);
                        MainProgram.getInstance().onDemandOpenLMCommandManager.sendError(error, responseReceiver,
                            commandId, serverHost, portNumber);
                    } else {
                        OnDemandCommand newOnDemandCommand =
                            port.createOnDemandCommand(responseReceiver, commandElement);
                        // The new command is registered under the id of the matched configured
                        // port.
                        MainProgram.getInstance().onDemandOpenLMCommandManager.Add(port.getId(), newOnDemandCommand);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("failed handling commands from OpenLM Server", ex);
        }
    }

    private void handleBrokerCommandResponse(final String serverHost, final String portNumber, final Document xml) {
        handleBrokerCommandResponse(serverHost, xml, (element) -> portNumber);
    }
}
