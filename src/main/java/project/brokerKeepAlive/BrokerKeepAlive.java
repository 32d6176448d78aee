/*
 * Collects details about the broker host and passes them to observers as a keep-alive XML document
 * each time it runs. run resolves machineName to an IP address and reads the Version property from
 * the ConfigurationManager for the main program's jar path. It also records that path and the
 * JVM's java.version, then builds the document and notifies observers. The fields are set only by
 * run, so calling buildInfoXML directly uses whatever values the last run left.
 */
package project.brokerKeepAlive;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractSenderObject;
import project.BROKER_MESSAGE_TYPE;
import project.MainProgram;

import tools.ConfigurationManager;

public class BrokerKeepAlive extends AbstractSenderObject {
    
    private static Logger logger = Logger.getLogger(BrokerKeepAlive.class);
    
    String machineName;
    String IP;
    String brokerVersion;
    String brokerInstallationPath;
    String javaVersion;
    
    /**
     * Flags a change and passes the freshly built document, which is null if building failed, to
     * the observers.
     */
    private void keepAlive() {
        this.setChanged();
        Document xmlinfo = buildInfoXML();
        notifyObservers(xmlinfo);
    }
    
    public BrokerKeepAlive() {
        super(BROKER_MESSAGE_TYPE.BrokerKeepAlive);
        
    }
    
    /**
     * The name serves both the IP lookup and the machineName attribute. The no-argument
     * constructor leaves it null, and InetAddress.getByName(null) resolves to the loopback
     * address.
     */
    public BrokerKeepAlive(String machine) {
        this();
        this.machineName = machine;
    }

    @Override
    public void run() {
        logger.info("start BrokerKeepAlive work");
        try {
            // If the host is unknown, IP keeps its previous value and the keep-alive is still
            // sent.
            IP = InetAddress.getByName(machineName).getHostAddress();
        } catch (UnknownHostException ex) {
            logger.error(String.format("Unknown host [%s] when running BrokerKeepAlive ",machineName), ex);
        }
        // A failure while reading the version leaves the later fields unset, but the message is
        // still built and sent.
        try {
            brokerVersion = ConfigurationManager.getInstance(MainProgram.MAIN_PROGRAM_JAR_PATH).getProperty("Version");
            brokerInstallationPath = MainProgram.MAIN_PROGRAM_JAR_PATH;
            javaVersion = System.getProperty("java.version");
        } catch (Exception ex) {
            logger.error("error getting data for BrokerKeepAlive",ex);
        }
        
        keepAlive();
        logger.info("end BrokerKeepAlive work");
    }

    public Document buildInfoXML() {
        Document document = null;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            Element root = document.createElement("ULM");
            document.appendChild(root);
            Element msgElmnt = document.createElement("MESSAGE");
            setXmlType(msgElmnt);
            root.appendChild(msgElmnt);
            setXmlTime(msgElmnt);
            Element detailElement = document.createElement("details");
            
            detailElement.setAttribute("machineName", machineName);
            detailElement.setAttribute("ip", IP);
            detailElement.setAttribute("brokerVersion", brokerVersion);
            detailElement.setAttribute("brokerInstallationPath", brokerInstallationPath);
            detailElement.setAttribute("javaVersion", javaVersion);
            // details is appended to the ULM root as a sibling of MESSAGE, not inside it.
            root.appendChild(detailElement);
            document.getDocumentElement().normalize();

        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return document;
    }
    
    @Override
	public int getTimeInterval() {
		return 0;
	}

}
