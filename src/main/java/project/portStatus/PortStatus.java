/*
 * A periodic task that runs a port's configured status command, escapes the output for XML and
 * optionally transforms it. When that succeeds, it publishes a DOM message through the setChanged
 * and notifyObservers calls inherited from AbstractSenderObject. run stores the output in
 * statusOutput, which buildInfoXML later reads, so building a message only makes sense after a
 * successful getServerStatus. Errors are logged rather than thrown, so a failed run simply sends
 * nothing.
 */
package project.portStatus;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractSenderObject;
import project.BROKER_MESSAGE_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandResultTransformer;
import project.configXml.Port;

import tools.Escape;

public class PortStatus extends AbstractSenderObject{
    private static final Logger logger = Logger.getLogger(PortStatus.class);
    String server;
    Port port;
    /**
     * Written by run before ping. buildInfoXML embeds it both in addHostSynonyms and as CDATA.
     */
    String statusOutput;
    
    PortStatus( String server,Port p){
        super(BROKER_MESSAGE_TYPE.PortStatus);
        this.server = server;
        this.port = p;
    }
    
    @Override
    public void run() {
        logger.info(String.format("start PortStatus server:[%s], port:[%s] thread work", server, port.getPortNumber()));
        try{
            statusOutput  = getServerStatus();
            // null signals that the command or the transform failed, so no message goes out.
            if (statusOutput != null){
                ping();
            }
        }catch(Exception ex){
            logger.error(String.format("Error in thread function of PortStatus, for server %s port %s", server,port.getPortNumber()), ex);
        }
        logger.debug("end PortStatus thread work");
    }
   
    protected String getServerStatus() {
        logger.debug("getServerStatus()");

        Command command = port.getCommandByKey(COMMAND_KEY.status);
        try {            
            String output = command.executeCommandLine(null, port.getCharset());
            // Escaping happens before the transform, so any result transformer receives text that
            // is already XML-escaped.
            output = Escape.escapeXmlChars(output);
            if (port.hasResultTransformer()) {
                CommandResultTransformer resultTransformer = port.createResultTransformer();
                output = resultTransformer.transform(output);
            }
            logger.debug("getServerStatus() statusOutput = " + output);
            return output;
        } catch (Exception ex) {
            logger.error("Failed to get server status", ex);
            return null;
        }
    }   
     private void ping(){
            // The changed flag is set before notifying, so observers receive the freshly built
            // document.
            setChanged();          
             Document xmlinfo = buildInfoXML();          
            notifyObservers(xmlinfo);   
    }
    
    /**
     * Produces a ULM root holding MESSAGE (type and time), server_info (server, port, interval and
     * host synonyms) and info (the status output as CDATA). Returns null if no DocumentBuilder can
     * be configured.
     */
    public Document buildInfoXML() {
        Document document = null;
        try {
            logger.info("Prepare to send PortStatus");
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("ULM");
            document.appendChild(root);
            Element n = document.createElement("MESSAGE");
            setXmlType(n);
            setXmlTime(n);
            root.appendChild(n);

            n = document.createElement("server_info");
            n.setAttribute("server", server);
            n.setAttribute("port", port.getPortNumber());
            n.setAttribute("interval", String.valueOf(getTimeInterval()));
            addHostSynonyms(n,statusOutput);
            root.appendChild(n);

            n = document.createElement("info");
            root.appendChild(n);
            appendCDATA(statusOutput, n);
            document.getDocumentElement().normalize();

        } catch (ParserConfigurationException ex) {
            logger.error(String.format("error building xml of PortStatus Message on %s@%s.", port.getPortNumber(), server), ex);
        }
        return document;
    }
    
    public Port getPort() {
        return port;
    }

    @Override
    public int getTimeInterval() {
        // The interval comes from the same status command that getServerStatus executes.
        return port.getCommandByKey(COMMAND_KEY.status).getTimeInterval();
    }
}
