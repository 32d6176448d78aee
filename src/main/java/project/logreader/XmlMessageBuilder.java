/*
 * Contract for building a DOM message Document from log-reader info and its context.
 */
package project.logreader;

import org.w3c.dom.Document;

public interface XmlMessageBuilder {

  Document buildInfoXML(String info, String server, int port, int timeInterval, String logType, String vendor);

}
