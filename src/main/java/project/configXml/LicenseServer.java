/*
 * Maps a license_server element, whose host is an attribute and whose ports are a nested list, to
 * one license server. getDefaultAddress gives this machine's name to callers that need one.
 */
package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * A machine that runs license managers, one per port.
 */
@XStreamAlias("license_server")
public class LicenseServer {

    // no host: this machine
    @XStreamAsAttribute
    private String host = "localhost";
    /**
     * getPorts hands out this list itself, so callers add and remove ports on it directly.
     */
    private List<Port> ports = new ArrayList<>();

    public LicenseServer() {
    }

    public LicenseServer(String host) {
        this.host = host;
    }

    /**
     * @return the name of this machine
     */
    public static String getDefaultAddress() {
        try {
            // If the local name can't be resolved, this falls back to "localhost", the same value
            // as the field's default.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public List<Port> getPorts() {
        return ports;
    }
}
