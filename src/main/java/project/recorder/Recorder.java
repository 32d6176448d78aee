/*
 * Singleton observer that, while a recording window is open, appends each received DOM message to
 * a .rec file per server and port. A StartRecording broker message sets the window, directory and
 * server/port filter through reconfigure. A StopRecording message closes the window by zeroing the
 * end time. The window and filter checks run on the caller's thread, and the writing is handed to
 * a single-thread executor, so appends happen one at a time in submission order.
 */
package project.recorder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;

import project.MainProgram;
import project.commands.StartRecording;
import project.commands.StopRecording;
import project.configXml.Recording;

import tools.BrokerMessageChannel;
import tools.BrokerMessageListener;

public class Recorder implements Observer {
    private static final Logger logger = Logger.getLogger(Recorder.class.getName());

    /**
     * Created lazily under getInstance's lock. The constructor needs MainProgram's config file to
     * register its broker listeners.
     */
    private static Recorder instance;
    
    /**
     * Maps each server name to its accepted ports. It stays null until the first StartRecording,
     * but record never reads it before then because recordingEndsAt starts at 0.
     */
    volatile Map<String, Set<String>> servers;

    /**
     * Milliseconds since the epoch. Both the initial 0 and a StopRecording make the check in
     * record fail, which disables recording.
     */
    private volatile long recordingEndsAt;
    private volatile long recordingStartedAt;
    
    TransformerFactory tFactory;
    Transformer transformer;
    
    volatile File logDir;

    /**
     * A single worker keeps appends to the same file from interleaving.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();
    
    public static synchronized Recorder getInstance(){
        if (instance == null){            
            instance = new Recorder();
        }
        return instance;
    }
    
    private Recorder() {
        tFactory = TransformerFactory.newInstance();
        try {
            transformer = tFactory.newTransformer();
        } catch (TransformerConfigurationException e) {
            logger.error(e.getMessage(), e);
        }

        BrokerMessageChannel.getInstance(MainProgram.getInstance().config.getFile())
            .addMessageListener(StartRecording.class, new BrokerMessageListener<StartRecording>() {
                @Override
                public void messageReceived(StartRecording message) {
                    Recording conf = message.getConfig();
                    if (logger.isDebugEnabled()){
                        logger.debug(conf);
                    }
                    reconfigure(conf);
                    logger.info("Recording reconfigured (started)");
                }
            })
            .addMessageListener(StopRecording.class, new BrokerMessageListener<StopRecording>() {
                @Override
                public void messageReceived(StopRecording message) {
                    // Only the end time is cleared. The start time, directory and server filter
                    // keep their last values.
                    recordingEndsAt = 0l;
                    logger.info("Recording stopped");
                }
            });
    }

    /**
     * The window runs from now to now plus recordingMs. For example, a recordingMs of 600000
     * records for ten minutes.
     */
    private synchronized boolean reconfigure(Recording recording){
        recordingStartedAt = System.currentTimeMillis();
        recordingEndsAt = recordingStartedAt + recording.getRecordingMs();
        logDir = new File(recording.getPath());
        servers = recording.getPorts();
        
        return true;
    }
    
    public void record(final Document document){
        long currentTime = System.currentTimeMillis();
        
        // Messages outside the window are dropped without extracting anything.
        if (currentTime < recordingEndsAt){
            ServerPort serverPort = extractPort(document);
            if (accept(serverPort)){
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            record(document, serverPort);
                        } catch (Throwable e) {
                            logger.error(e.getMessage(), e);
                        }
                    }
                });
            }
        }
    }
    
    /**
     * The server must be a key of servers. A message without a port, or a server mapped to a null
     * or empty port set, accepts every port. With {"srv1": {"27000"}}, port "27001" on srv1 is
     * rejected, while {"srv1": {}} accepts it.
     */
    private boolean accept(ServerPort serverPort){
        Set<String> ports = servers.get(serverPort.server);
        return
        servers.containsKey(serverPort.server)
        && (
            serverPort.port == null ||
            ports == null ||
            ports.isEmpty() ||
            ports.contains(serverPort.port)
        );
    }

    private ServerPort extractPort(Document document) {
        String messageServer = null;
        String messagePort = null;
        // The first server_info element (PortStatus messages) is tried first, then the first
        // details element (VendorCycler messages).
        Node dataNode = document.getElementsByTagName("server_info").item(0);
        if (dataNode == null){
            dataNode = document.getElementsByTagName("details").item(0);
        }
        NamedNodeMap attributes = dataNode.getAttributes();
        Node serverAttr = attributes.getNamedItem("server");
        // Falls back to a machineName attribute. Any attribute that is absent leaves its value
        // null.
        if (serverAttr == null) serverAttr = attributes.getNamedItem("machineName");
        if (serverAttr != null) {
            messageServer = serverAttr.getNodeValue();
        }
        Node portAttr = dataNode.getAttributes().getNamedItem("port");
        if (portAttr != null) {
            messagePort = portAttr.getNodeValue();
        }
        return new ServerPort(messageServer, messagePort);   
    }

    private void record(Document document, ServerPort serverPort) throws IOException, TransformerException {
        // The file name is built from server, port and the window's start and end formatted as
        // yyyyMMddHHmm. All messages from one window for one server and port therefore share a
        // file, and a null port appears as the text null.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        String started = format.format(new Date(recordingStartedAt));
        String ended = format.format(new Date(recordingEndsAt));
        File file = new File(logDir, serverPort.server + "_" + serverPort.port + "_" + started + "_" + ended + "_.rec");
        if (logger.isDebugEnabled()) logger.debug("Writing a record to " + file.getAbsolutePath());
        try(Writer writer = new BufferedWriter(new FileWriter(file, true));){
            // FileWriter has already created the file by this point, so length is 0 only for a new
            // file. Every record after the first is separated by a newline.
            if (file.length() > 0){
                writer.write('\n');
            }
            // The marker holds milliseconds from the recording start, measured when the executor
            // writes the record rather than when the message arrived. For example, a write 1.5 s
            // after the start gives 1500.
            long timestamp = System.currentTimeMillis() - recordingStartedAt;
            writer.write("#### Recorder marker:" + timestamp + "\n");
            // Serializes through DOM Load and Save, which requires the document's implementation
            // to support DOMImplementationLS.
            String xml = ((DOMImplementationLS)document.getImplementation()).createLSSerializer().writeToString(document);
            writer.write(xml);
            if (logger.isTraceEnabled()) logger.trace(xml);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // The observed argument must be a Document; anything else throws ClassCastException here.
        record((Document) arg);
    }


    /**
     * Either field may be null when the message lacked that attribute.
     */
    static class ServerPort {
        String server;
        String port;

        ServerPort(String server, String port) {
            this.server = server;
            this.port = port;
        }
    };
}
