/*
 * Asks the server for pending broker commands for one license server host by passing a request
 * document to observers each time it runs. The document has a ULM root with a MESSAGE element
 * typed and timed by the inherited helpers, and a server_info element. server_info names the host,
 * the local default time zone and a comma-separated list of host synonyms. The request is rebuilt
 * on every run, so a changed default time zone is picked up.
 */
package project.brokerKeepAlive;

import java.util.Collection;
import java.util.Collections;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractSenderObject;
import project.BROKER_MESSAGE_TYPE;
import project.logreader.TimeZoneUtils;
import project.network.HostSynonyms;

public class GetBrokerCommands extends AbstractSenderObject {
    
    private static Logger logger = Logger.getLogger(GetBrokerCommands.class);
    private final String serverhost;
    
    
    /**
     * Flags a change and hands the new request document, which is null if building failed, to the
     * observers.
     */
    private void getCommands() {
        setChanged();
        Document xmlinfo = buildInfoXML();
        notifyObservers(xmlinfo);
    }
    
    public GetBrokerCommands(String serverhost) {
        super(BROKER_MESSAGE_TYPE.GetBrokerCommands);
        this.serverhost = serverhost;
        
    }
    
    @Override
    public void run() {
        logger.info("start GetBrokerCommands");
        getCommands();
        logger.info("end GetBrokerCommands");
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
            
            Element serverInfo = document.createElement("server_info");
            serverInfo.setAttribute("server", serverhost);
            // The JVM default zone is converted with TimeZoneUtils; when it has no Windows
            // mapping, the Java ID is sent unchanged.
            String tzID = TimeZone.getDefault().getID();
            String winID = TimeZoneUtils.INSTANCE.javaToWindowsID(tzID);
            serverInfo.setAttribute("timezone", winID != null? winID:tzID);
            
            // The host is passed as a one-element list, and the returned names are joined with
            // commas, so [srv, srv.local] becomes "srv,srv.local".
            Collection<String> hostSynonyms = HostSynonyms.addMatchedHostnames(Collections.singletonList(serverhost)); 
            serverInfo.setAttribute("host_synonyms", StringUtils.join(hostSynonyms.iterator(), ","));
            
            // server_info sits beside MESSAGE under the ULM root.
            root.appendChild(serverInfo);
            document.getDocumentElement().normalize();

        } catch (Exception ex) {
            // Any failure is logged, and the partly built document, or null if none was created,
            // is returned.
            logger.error(ex.getMessage(), ex);
        }
        return document;
    }

    @Override
	public int getTimeInterval() {
		return 0;
	}
    
}
