package project;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Observable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

import project.network.HostSynonyms;

/**
 * A part of the broker that periodically builds a message and hands it to its observers (the receivers).
 */
public abstract class AbstractSenderObject extends Observable implements Runnable {

    static final String TIME_ATTRIBUTE = "local_date";
    private static final String TIME_FORMAT = "MM/dd/yyyy HH:mm:ss";
    // the host names a license manager's output names: "27000@host", "License file(s) on host:", "host: license server UP"
    private static final Pattern HOST_PATTERN = Pattern.compile(
            "\\d+@([\\w.-]+)|License file\\(s\\) on ([\\w.-]+):|(?m)^\\s*([\\w.-]+): license server ");

    final BROKER_MESSAGE_TYPE messageType;

    public AbstractSenderObject(BROKER_MESSAGE_TYPE messageType) {
        this.messageType = messageType;
    }

    public abstract int getTimeInterval();

    protected void setXmlType(Element element) {
        element.setAttribute("type", messageType.name());
    }

    protected void setXmlTime(Element element) {
        setXmlTime(element, new Date());
    }

    protected void setXmlTime(Element element, Date time) {
        setXmlTime(element, time, TIME_ATTRIBUTE);
    }

    protected void setXmlTime(Element element, Date time, String attributeName) {
        element.setAttribute(attributeName, formatTime(time));
    }

    static String formatTime(Date time) {
        return new SimpleDateFormat(TIME_FORMAT).format(time);
    }

    /**
     * Sets the host_synonyms attribute: the host names the output names, with the names of this machine when one of them is it.
     */
    protected void addHostSynonyms(Element element, String output) {
        if (output == null) {
            return;
        }
        Set<String> hosts = new LinkedHashSet<>();
        Matcher matcher = HOST_PATTERN.matcher(output);
        while (matcher.find()) {
            for (int group = 1; group <= matcher.groupCount(); group++) {
                if (matcher.group(group) != null) {
                    hosts.add(matcher.group(group));
                }
            }
        }
        if (!hosts.isEmpty()) {
            element.setAttribute("host_synonyms", StringUtils.join(HostSynonyms.addMatchedHostnames(hosts), ","));
        }
    }

    public static void appendCDATA(String data, Element element) {
        if (data != null) {
            element.appendChild(element.getOwnerDocument().createCDATASection(data));
        }
    }
}
