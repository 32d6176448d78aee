/*
 * Maps broker.xml to objects through one shared XStream and keeps the last loaded configuration as
 * a static instance. Instance(fileName) has to run before Instance() returns anything but null.
 * load reads the file, then links each port to its server and each log file to its port.
 * updateInFile reloads the file and lets an Updater change that fresh copy. It then writes the
 * copy back as XML, under a lock, without replacing the instance that Instance() returns.
 */
package project.configXml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.naming.NoNameCoder;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import project.MainProgram;

/**
 * broker.xml: the receivers, and the license servers with their ports.
 */
@XStreamAlias("broker")
public class ConfigFile {

    private static final Logger logger = Logger.getLogger(ConfigFile.class);
    /**
     * NoNameCoder writes and reads element names as they are, so names with underscores such as
     * license_servers are not escaped.
     */
    private static final XStream xStream = new XStream(new PureJavaReflectionProvider(), new DomDriver("UTF-8", new NoNameCoder()));
    private static final Object fileLock = new Object();
    private static ConfigFile instance;

    static {
        // Only classes in project.configXml and its subpackages may be read from XML; any other
        // type makes fromXML throw an XStreamException, which load reports.
        xStream.allowTypesByWildcard(new String[]{"project.configXml.**"});
        xStream.processAnnotations(new Class<?>[]{ConfigFile.class, Receiver.class, LicenseServer.class, Port.class,
            Command.class, CommandResultTransformer.class, Vendor.class, OptionFile.class, LogFile.class});
    }

    private List<Receiver> receivers = new ArrayList<>();
    @XStreamAlias("license_servers")
    private ArrayList<LicenseServer> servers = new ArrayList<>();

    /**
     * Transient, so toString never writes the path into broker.xml; load sets it after reading.
     */
    private transient File file;

    /**
     * Changes a freshly loaded broker.xml, which is then written back.
     */
    public interface Updater {

        ConfigFile update(ConfigFile configFile);
    }

    private ConfigFile() {
    }

    /**
     * Loads the configuration that Instance() returns from then on.
     *
     * @param fileName the configuration file; null: broker.xml in the broker's folder
     */
    public static synchronized ConfigFile Instance(String fileName) {
        // Each call replaces the shared instance. A failing load throws IllegalStateException
        // before the assignment, so the previous instance stays as it was.
        instance = load(fileName == null ? new File(MainProgram.MAIN_PROGRAM_JAR_PATH, "broker.xml") : new File(fileName));
        return instance;
    }

    public static ConfigFile Instance() {
        return instance;
    }

    private static ConfigFile load(File file) {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            // The ClassCastException catch covers a file whose root element maps to another type
            // than ConfigFile.
            ConfigFile config = (ConfigFile) xStream.fromXML(in);
            config.file = file;
            // The XML holds no back-references, so the server field of each port and the
            // parentPort field of each log file are filled in here.
            for (LicenseServer server : config.servers) {
                for (Port port : server.getPorts()) {
                    port.server = server;
                    for (LogFile logFile : port.getLogFiles()) {
                        logFile.parentPort = port;
                    }
                }
            }
            return config;
        } catch (IOException | XStreamException | ClassCastException e) {
            throw new IllegalStateException(String.format("Can't read the configuration file [%s]: %s", file.getAbsolutePath(), e.getMessage()), e);
        }
    }

    /**
     * Loads the file afresh, applies the updater and writes the result back.
     *
     * @return false when the file could not be updated
     */
    public boolean updateInFile(Updater updater) {
        synchronized (fileLock) {
            try {
                // The updater works on a fresh load from disk, not on this object, so unsaved
                // changes to this object are not written.
                ConfigFile updated = updater.update(load(file));
                // Opening a FileOutputStream truncates the file, and the whole configuration is
                // then rewritten from toString.
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                    out.write(updated.toString());
                }
                logger.info("Configuration file updated: " + file.getAbsolutePath());
                return true;
            } catch (Exception e) {
                // Every failure, whether in the load, the updater or the write, is logged and
                // reported as false rather than thrown.
                logger.error("Failed to update the configuration file " + file.getAbsolutePath(), e);
                return false;
            }
        }
    }

    public File getFile() {
        return file;
    }

    public List<Receiver> getReceivers() {
        return receivers;
    }

    public ArrayList<LicenseServer> getServers() {
        return servers;
    }

    /**
     * @return the port, or null when the server has no such port
     */
    public Port getPort(String serverName, int portNumber) {
        for (LicenseServer server : servers) {
            // Hosts are compared ignoring case; the first matching server that has the port wins.
            if (server.getHost().equalsIgnoreCase(serverName)) {
                for (Port port : server.getPorts()) {
                    if (port.getPortAsNumber() == portNumber) {
                        return port;
                    }
                }
            }
        }
        return null;
    }

    public int getPortsTotal() {
        int total = 0;
        for (LicenseServer server : servers) {
            // Counts the ports of all servers, so equal port numbers on different hosts are
            // counted separately.
            total += server.getPorts().size();
        }
        return total;
    }

    @Override
    public String toString() {
        // The XML uses the aliases processed in the static block, so it can be read back by load.
        return xStream.toXML(this);
    }
}
