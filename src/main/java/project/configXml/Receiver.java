/*
 * Maps a receiver element's attributes through XStream aliases. OpenLmTransport.createTransport
 * turns receiver_url into its URL and sending_time_out into milliseconds, and getHostPortString
 * derives a short host:port label from the URL.
 */
package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A server the broker sends its messages to.
 */
@XStreamAlias("receiver")
public class Receiver {

    @XStreamAsAttribute
    @XStreamAlias("entry_id")
    private String entryId;
    @XStreamAsAttribute
    @XStreamAlias("receiver_url")
    private String receiverUrl;
    /**
     * There is no default, so an absent attribute leaves 0. OpenLmTransport passes that on as a 0
     * ms timeout, which HttpURLConnection treats as waiting without limit.
     */
    @XStreamAsAttribute
    @XStreamAlias("sending_time_out")
    private int sendingTimeOut;
    @XStreamAsAttribute
    @XStreamAlias("is_active")
    private boolean active = true;
    @XStreamAsAttribute
    @XStreamAlias("activate_buffering")
    private boolean activateBuffering;
    /**
     * 10240 KB is 10 MB.
     */
    @XStreamAsAttribute
    @XStreamAlias("max_buffer_file_size_kb")
    private int maxBufferFileSizeKB = 10240;
    @XStreamAsAttribute
    private String saas;

    public Receiver() {
    }

    public String getEntryId() {
        return entryId;
    }

    public String getReceiverUrl() {
        return receiverUrl;
    }

    /**
     * @return seconds
     */
    public int getSendingTimeOut() {
        return sendingTimeOut;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isActivateBuffering() {
        return activateBuffering;
    }

    public int getMaxBufferFileSizeKB() {
        return maxBufferFileSizeKB;
    }

    public String getSaas() {
        return saas;
    }

    /**
     * @return host:port of the receiver's URL
     */
    public String getHostPortString() {
        try {
            return new URL(receiverUrl).getAuthority();
        } catch (MalformedURLException e) {
            return receiverUrl;
        }
    }
}
