/*
 * Builds the broker configuration message. Its ULM root holds one MESSAGE element, typed and timed
 * by the inherited helpers, with a details child carrying a machine name and the configuration's
 * text form. The configuration is taken from MainProgram's singleton at construction and can be
 * replaced through TEST_setConfig. getDocument builds a new document on every call.
 */
package project.brokerConfig;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractServerMessage;
import project.BROKER_MESSAGE_TYPE;
import project.MainProgram;
import project.configXml.ConfigFile;
import project.configXml.LicenseServer;
import project.configXml.Receiver;

public class BrokerConfigMessage extends AbstractServerMessage{
    
    private static Logger logger = Logger.getLogger(BrokerConfigMessage.class);
    private ConfigFile _config = null;
    
   public BrokerConfigMessage() {
        super(BROKER_MESSAGE_TYPE.BrokerConfiguration);
        _config = MainProgram.getInstance().config;
    } 
   
   /**
    * Replaces the configuration read in the constructor; it only affects documents built after
    * this call.
    */
   public void TEST_setConfig(ConfigFile config){
       _config = config;
   }  
    
    /**
     * Returns null when no DocumentBuilder can be created.
     */
    public Document buildXmlInfo() {
    	 Document document = null;
        try {
        	logger.info("Prepare to send BrokerConfigMessage ");
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
        
            Element root = document.createElement("ULM");
            document.appendChild(root);
            Element messageElement = document.createElement("MESSAGE");
            setXmlType(messageElement);
            setXmlTime(messageElement);
            root.appendChild(messageElement);
            Element detailsElement = document.createElement("details");
            ArrayList<LicenseServer> servers = _config.getServers();
            // With servers [a, b] configured, a's host is reported; with an empty list,
            // LicenseServer's default address is used instead.
            String machine = (servers.size()>0 ) ?servers.get(0).getHost(): LicenseServer.getDefaultAddress();
            detailsElement.setAttribute("machineName", machine);
            // The whole configuration's toString output is wrapped in CDATA markers and stored as
            // an attribute value, not as a child node.
            String brokerXmlData = "<![CDATA[" + _config.toString() + "]]>";
            detailsElement.setAttribute("brokerXml", brokerXmlData);
            messageElement.appendChild(detailsElement);
            document.getDocumentElement().normalize();
           
        } catch (ParserConfigurationException ex) {
            logger.error("Error builing xml ", ex);
        }
        return document;

    }

	@Override
	public Document getDocument() {return buildXmlInfo();}

	@Override
	public Receiver getDestinationReceievr() {
		return null;
	}
  
}
