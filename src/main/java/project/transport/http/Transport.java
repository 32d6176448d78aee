/*
 * Wraps an OpenLmTransport and chooses how to send a broker message. FilePart messages go out as
 * multipart, with the file and task ID extracted from the message body. All other messages are
 * sent as their XML string alone. Either way, the transport's reply string is returned.
 */
package project.transport.http;

import project.BROKER_MESSAGE_TYPE;
import project.BrokerMessage;
import project.fetchFile.FetchFile;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;

public class Transport {
  
  private OpenLmTransport transport;
  
  public Transport(OpenLmTransport transport){
    this.transport = transport;
  }
  
  public String send(BrokerMessage brokerMsg) throws OpenLmTransportException{
    if (BROKER_MESSAGE_TYPE.FilePart == brokerMsg.getMessageType()){
      return transport.sendMultipart(brokerMsg.asXMLString(), FetchFile.extractFile(brokerMsg.getMessage()), FetchFile.getTaskId(brokerMsg.getMessage()));                 
    }
    else{
      return transport.send(brokerMsg.asXMLString());                  
    }    
  }  
}
