/*
 * Delivers one receiver's messages. update() is an Observer callback that stamps each incoming DOM
 * message with a running msg_id and offers a copy to the MessageBuffer, or parks it in a list
 * while sending is suspended. run() loops on its own thread: it peeks the buffer head, sends it
 * through a lazily created transport and removes it once the response signals no receiver problem.
 * Transport failures are counted through the inner FC class, which shares numberOfConnectFailure
 * with run(). At MAX_SEQUENTIAL_CONNECT_FAILURES (3) polling slows and the buffer is asked to go
 * offline.
 */
package project;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import project.configXml.Receiver;
import project.externalcommands.OnDemandCommandsManager;
import project.transport.FailureCounter;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;
import project.transport.http.Transport;

public class ReceiverMonitorThread implements Runnable, Observer {

    private Receiver receiver;
    private static Logger logger = Logger.getLogger(ReceiverMonitorThread.class.getName());
    private ResponseHandler responseHandler;
    /**
     * Volatile because stop() is called from another thread while run() loops on it.
     */
    private volatile boolean stop = false;
    private boolean swapped = false;
    private boolean suspendPolling = false;
    private volatile boolean suspendSending = false;
    private MessageBuffer messageBuffer;
    /**
     * Consecutive transport failures for the message being sent; reset before each message and
     * after each success, incremented only by FC.failed.
     */
    private AtomicInteger numberOfConnectFailure = new AtomicInteger(0);
    private final int MAX_SEQUENTIAL_CONNECT_FAILURES = 3;
    public static final int SLEEP_SEC_ON_RECEIVER_Q_FULL = 3;

    /**
     * Running id written into each message as msg_id; only incremented inside update's locker
     * block, e.g. the third message handled gets msg_id 3.
     */
    private long msgCounter = 0;
    /**
     * Guards update and releaseSuspensionBuffer, so stamping, parking and offering of one message
     * never interleave with another's.
     */
    private final Object locker = new Object();
    private FailureCounter failureCounter = new FC();
    /**
     * Holds parked messages in arrival order; they are offered to the buffer by the next update or
     * continueSending after sending resumes.
     */
    private final List<BrokerMessage> suspensionBuffer = new ArrayList<BrokerMessage>();


    /**
     * A failure building the ResponseHandler is only logged, leaving responseHandler null.
     */
    public ReceiverMonitorThread(Receiver receiver, MessageBuffer msgBuffer, OnDemandCommandsManager commandsManager) {
        try {
            this.receiver = receiver;
            this.messageBuffer = msgBuffer;

            this.responseHandler = new ResponseHandler(receiver, commandsManager);

        } catch (Exception ex) {
            logger.error(String.format("error constructing ReceiverMonitorThread for receiver [%s]", receiver.getReceiverUrl()), ex);
        }
    }

    public void stop() {
        this.stop = true;
    }

    @Override
    public void run() {
        while (!this.stop) {


            // While suspended, each pass sleeps first: 3000 ms normally, 600000 ms (10 minutes)
            // when the receiver has a SaaS setting; polling still follows the sleep.
            if (this.suspendPolling) {
                try {
                    logger.debug(String.format("Receiver [%s] is suspended..",this.receiver.getReceiverUrl()));
                    Thread.sleep(this.receiver.getSaas() == null ? 3000: 10*60*1000);
                } catch (InterruptedException ex) {
                    logger.error(String.format("Failed to suspend receiver [%s] ", this.receiver.getReceiverUrl()));
                }
            }
            try {
                logger.debug("trying to poll first message from queue of receiver [" +  receiver.getReceiverUrl()+"]");
                // Peek rather than poll, so the message stays in the buffer until delivery
                // succeeds.
                BrokerMessage brokerMsg = messageBuffer.peek();

                if(brokerMsg != null) {
                    logger.debug(String.format("message polled from queue of receiver [%s]", receiver.getReceiverUrl()));

                    // Legacy messages are discarded unsent.
                    if(brokerMsg.isLegacy()){
                        messageBuffer.remove();
                        continue;
                    }


                    //now check if there is relation between receiver and the current message
                    if (brokerMsg.canBeSentTo(this.receiver)) {
                        logger.info(String.format("Sending message type [%s] to receiver [%s]", brokerMsg.getMessageType(), this.receiver.getReceiverUrl()));
                        // Messages not meant to be buffered are removed before sending, so a
                        // failed send loses them; all others are removed only after a successful
                        // response.
                        final boolean removedBeforeSent = brokerMsg.isNotToBuffer();
                        if(removedBeforeSent) {
                            messageBuffer.remove();
                        }


                        try {

                            this.numberOfConnectFailure.set(0);
                            boolean sentOk = false;
                            boolean problemInReceiver = false;
                            // Ends on success or once FC has counted 3 transport failures; a
                            // receiver-problem response does not add to the count, so that message
                            // is resent without limit.
                            while (!sentOk && this.numberOfConnectFailure.get() < this.MAX_SEQUENTIAL_CONNECT_FAILURES) {
                                try{
                                    String response = this.currentTransport().send(brokerMsg);
                                    logger.info("message sent");
                                    if (StringUtils.isNotBlank(response)) {
                                        // Parse response from broker
                                        RESPONSE_MESSAGE_TYPE type = responseHandler.parse(response);
                                        if ( type == RESPONSE_MESSAGE_TYPE.Error){
                                            logger.warn("Server failed on the following message\n"+brokerMsg.asXMLString());
                                        }
                                        // A null type from the parser counts as no problem.
                                        problemInReceiver = type != null && type.isReceiverProblem();
                                        logger.info("response handled");
                                    } else {
                                        logger.debug("response is empty. no need to handle");
                                        problemInReceiver=false;
                                    }
                                    //message not send
                                    if (problemInReceiver) {
                                        logger.warn("there is a problem on receiver , not removing last message from message buffer... will try to resend...");

                                    } else {

                                        if(!removedBeforeSent)
                                            messageBuffer.remove();
                                        this.numberOfConnectFailure.set(0);
                                        //change poling after sending
                                        this.suspendPolling = false;
                                        sentOk = true;
                                        this.swapped = false;
                                    }

                                }
                                catch(OpenLmTransportException e){
                                    // Dropping the transport makes currentTransport build a new
                                    // one on the next attempt.
                                    transport = null;
                                    failureCounter.failed();
                                    logger.error(String.format("failure [#%s] in sending, message to receiver [%s] ", this.numberOfConnectFailure, this.receiver.getReceiverUrl()), e);
                                }
                            }

                            // After the retries run out, polling slows and, with buffering
                            // activated, the buffer switches to its file queue; a message still at
                            // the buffer head is retried on the next pass.
                            if (!sentOk) {
                                this.swapped = false;
                                this.suspendPolling = true;
                                logger.error(String.format("Sending message to [%s] failed [%s] times !!! Sinking didn't resolve the error, checking if need to go offline !!!", this.receiver.getReceiverUrl(), this.numberOfConnectFailure));
                                //check if need to swap buffer
                                if (this.receiver.isActivateBuffering()) {
                                    logger.error("Buffering is activated, going offline...");
                                    this.messageBuffer.goOffline();
                                } else {
                                    logger.error(String.format("Not going offline since buffering is not activated for receiver [%s]", this.receiver.getHostPortString()));

                                }
                            }

                        } catch (IOException e) {
                            // An IOException from building the transport escapes the retry loop;
                            // it is counted as a failure and the message is retried on the next
                            // pass.
                            transport = null;
                            this.failureCounter.failed();
                            logger.error("connection is null due to previouse errors ", e);
                        }
                    }
                    else{
                        logger.warn(String.format("Message of type %s is not relevant to receiver:%s ",brokerMsg.getMessageType(),receiver));
                        // Messages this receiver cannot accept are dropped from the buffer.
                        messageBuffer.remove();
                    }
                }
                else{
                    // wait 2 seconds before polling messages
                    Thread.sleep(2000);
                }
            } catch (Exception ex) {
                // Any other error discards the transport and the loop goes on; the message stays
                // at the buffer head.
                logger.error("Error in the run() function of the thread of receiver [" +  receiver.getReceiverUrl() +"] ", ex);
                transport = null;
            }
        }
    }
    private Transport transport;
    /**
     * Lazily wraps a transport created for this receiver, handing it failureCounter.
     */
    private Transport currentTransport() throws IOException, OpenLmTransportException {
        if(transport == null){
            transport = new Transport(OpenLmTransport.createTransport(this.receiver, failureCounter));
        }
        return transport;
    }

    @Override
    public void update(Observable o, Object arg) {

        try {
            synchronized( this.locker){
                // arg must be a DOM Document; the message type is derived from the observed sender
                // o.
                Document doc = (Document) arg;
                Source source = new DOMSource(doc);
                BROKER_MESSAGE_TYPE messageType = BrokerMessage.getMessageType(o);

                BrokerMessage brokerMessage = new BrokerMessage(messageType, source);

                long msgId = setMessageId(brokerMessage);

                // a message with a destination receiver is relevant only for that receiver;
                // a message without a destination is relevant for every receiver
                boolean isMsgRelevant = true;
                if(brokerMessage.destinationReceiver != null) {
                    // Identity comparison: a destination matches only this exact Receiver
                    // instance.
                    isMsgRelevant = brokerMessage.destinationReceiver == receiver;
                }

                if(isMsgRelevant) {
                    if(this.suspendSending) {
                        //during the suspension the messages are
                        //put in a temporary queue in memory
                        this.suspensionBuffer.add(brokerMessage);
                    }

                    //if offline dont buffer messages marked as not to be buffered
                    else if(!this.messageBuffer.isOffline() || !brokerMessage.isNotToBuffer()) {

                        // The offer result is only logged; a rejected message is not kept anywhere
                        // else.
                        boolean isMsgAdded = this.messageBuffer.offer(brokerMessage.clone());
                        if (isMsgAdded)
                            logger.debug(String.format("successfully added message id [%s] [%s] to receiver [%s]", msgId, brokerMessage.getMessageType(), this.receiver.getReceiverUrl()));
                        else
                            logger.warn(String.format("did not add message [%s] to receiver [%s]", brokerMessage.getMessageType(), this.receiver.getReceiverUrl()));
                    }

                    // A normal message also flushes anything parked earlier, but the new message
                    // is offered before the parked ones.
                    if(!this.suspendSending) {
                        releaseSuspensionBuffer();
                    }

                }
                else{
                    logger.debug(String.format("message id [%s] is not relevant for me (%s) !!! but to receiver [%s]",msgId,this.receiver.getReceiverUrl(),brokerMessage.destinationReceiver));
                }
            }


        } catch (Exception ex) {
            logger.error("failed to handle a message from " + o.toString(), ex);
        }
    }

    /**
     * Add the existing messages to the buffer and empty the buffer to allow new
     * admissions.
     */
    void releaseSuspensionBuffer() {
        // Called from update and continueSending while holding locker; clones are offered in
        // arrival order and their offer results are ignored.
        if(!this.suspensionBuffer.isEmpty()){
            for(BrokerMessage suspended : this.suspensionBuffer)
                this.messageBuffer.offer(suspended.clone());
            this.suspensionBuffer.clear();
        }
    }

    /**
     * msgCounter advances even when stamping fails, so ids stay distinct within this instance; the
     * attribute is set only when exactly one MESSAGE element exists.
     */
    private long setMessageId(BrokerMessage msg) throws DOMException {
        try {
            msgCounter++;
            logger.debug("adding message id "+msgCounter);
            Document doc = (Document) ((DOMSource) msg.getMessage()).getNode();
            NodeList nodes = doc.getElementsByTagName("MESSAGE");
            if (nodes != null && nodes.getLength() == 1) {
                ((Element) nodes.item(0)).setAttribute("msg_id", String.valueOf(msgCounter));
            }
        } catch (Exception ex) {
            logger.error("failed changing offline to true ", ex);
        }
        return msgCounter;
    }

    /**
     * New relevant messages are parked instead of offered; run() keeps sending what is already
     * buffered.
     */
    public void suspend() {
        this.suspendSending = true;
    }

    /**
     * With no pending message this only flushes the parked list; otherwise update handles the
     * priority message, offering it before the parked ones.
     */
    public void continueSending(Observable o,Object priorityMessage) {
        this.suspendSending=false;
        if(o==null && priorityMessage==null)
            synchronized (this.locker) {
                this.releaseSuspensionBuffer();
            }
        else{
            this.update(o, priorityMessage);
        }
    }

    public Receiver getReceiver() {
        return this.receiver;
    }

    /**
     * Counts one failure per call; from the third consecutive failure it sets suspendPolling, so
     * run() sleeps before each poll until a successful send clears it.
     */
    public class FC extends FailureCounter {

        @Override
        public void failed() {
            if (ReceiverMonitorThread.this.numberOfConnectFailure.incrementAndGet() >= MAX_SEQUENTIAL_CONNECT_FAILURES) {
                logger.warn(String.format(
                  "receiver failed sequentially to send messages %s times , increasing the pooling interval "
                  , ReceiverMonitorThread.this.numberOfConnectFailure.get()));


                ReceiverMonitorThread.this.suspendPolling = true;
            }

        }


    }
}
