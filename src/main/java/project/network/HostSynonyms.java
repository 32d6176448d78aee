package project.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The names under which the server may know a license server host.
 */
public class HostSynonyms {

    private static final Logger logger = Logger.getLogger(HostSynonyms.class);

    /**
     * @return the given host names, followed by the names of this machine when one of them names it
     */
    public static Collection<String> addMatchedHostnames(Collection<String> hostnames) {
        Set<String> synonyms = new LinkedHashSet<>(hostnames);
        for (String hostname : hostnames) {
            try {
                InetAddress address = InetAddress.getByName(hostname);
                if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
                    String localName = InetAddress.getLocalHost().getHostName();
                    synonyms.add(localName);
                    synonyms.add(localName.split("\\.")[0]);
                }
            } catch (IOException e) {
                logger.debug(String.format("Host [%s] is not this machine: %s", hostname, e.getMessage()));
            }
        }
        return synonyms;
    }
}
