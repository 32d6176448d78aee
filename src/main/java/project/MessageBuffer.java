/*
 * Buffers outgoing broker messages for one receiver. It keeps them in a size-bounded memory queue
 * while the receiver is reachable and in a file-backed queue while it is not. The constructor
 * registers each instance in a static map keyed by the receiver's buffer file name, so a
 * CleanBuffer broker message can find that buffer and wipe its file. offer, peek, remove and
 * goOffline all run under one ReentrantLock and delegate to whichever queue _buffer currently
 * points at. A full memory queue or goOffline switches to the file and moves memory contents
 * there; draining the file switches back to memory.
 */
package project;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.transform.dom.DOMSource;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import project.commands.CleanBuffer;
import project.configXml.Receiver;
import project.logreader.LOG_BUFFER_STATE;

import tools.BrokerMessageChannel;

public class MessageBuffer implements IMessageBuffer {

    private static final Logger _logger = Logger.getLogger(MessageBuffer.class);

    /**
     * Separate named loggers for per-message tracing and for lock acquire/release tracing, so each
     * can be enabled apart from the class logger.
     */
    private static final Logger _msgLogger = Logger.getLogger("MessageBufferLogger");
    private static final Logger _lockLogger = Logger.getLogger("LockBufferLogger");
    /**
     * Registry of live buffers keyed by getBufferName, e.g. entry id 7 gives
     * "message_buffer_7.dat"; a later buffer for the same entry replaces the earlier one, which
     * the constructor logs as an error.
     */
    private static final Map<String,MessageBuffer> bufferByIdMap = new ConcurrentHashMap<String,MessageBuffer>();

    static {
        // Runs once when the class loads: subscribes to CleanBuffer messages on the broker channel
        // for the configured file, looks the target buffer up by its name and clears its files; an
        // unknown name is only logged together with the registered buffers.
        BrokerMessageChannel.getInstance(MainProgram.getInstance().config.getFile())
                .addMessageListener(CleanBuffer.class, event -> {
                    CleanBuffer msg = event;
                    String bufferName = getBufferName(msg.data);
                    MessageBuffer messageBuffer = bufferByIdMap.get(bufferName);
                    if (messageBuffer != null) {
                        messageBuffer.clearBufferFiles();
                    }else {
                        _logger.warn(String.format("No buffer %s found. The following instances configured: %s",bufferName,bufferByIdMap));
                    }
                });
    }

    /**
     * Random per-instance id used only to tag log lines, so traces of different buffers can be
     * told apart.
     */
    private UUID key = UUID.randomUUID();

    /**
     * Changed together with _isOnline by online() and offline(): SAVE_TO_MEMORY means _buffer is
     * the memory queue, SAVE_TO_FILE means it is the file queue.
     */
    private LOG_BUFFER_STATE _state = LOG_BUFFER_STATE.SAVE_TO_MEMORY;

    private MemoryBuffer _memoryBuffer;
    private FileBuffer _persistentBuffer;
    /**
     * Aliases the currently active queue; offer, peek, remove, isEmpty and isFull all go through
     * it.
     */
    private IMessageBuffer _buffer;

    private boolean _isOnline = true;

    /**
     * Serializes offer, peek, remove and goOffline, so a switch of _buffer never happens in the
     * middle of one of these calls.
     */
    ReentrantLock _bufferLocker = new ReentrantLock();
    private final Receiver _receiver;
    private final File _bufferFileDir;
    /**
     * Separate monitor for creating and cleaning the file queue: a CleanBuffer request arriving
     * during construction either cleans by name before the queue is assigned or through the queue
     * after it.
     */
    private final Object bufferCleanupLock = new Object();


    /**
     * Create message buffer for receiver. Receiver message shall be buffared only upon writing to file enabled.
     * @param bufferFileDir - directory for buffer file to use
     * @param receiver - the receiver instance
     * @param memoryBufferSize - buffer size in memory
     */
    public MessageBuffer(Receiver receiver, File bufferFileDir, int memoryBufferSize) {
        this._receiver = receiver;
        this._bufferFileDir = bufferFileDir;
        // Registers before the file queue exists so the clean-up listener can already reach this
        // buffer; clearBufferFiles copes with the queue still being null.
        MessageBuffer old = bufferByIdMap.put(getBufferName(receiver), this);
        if(old != null) {
            _logger.error("A new MessageBuffer for same id created "+getBufferName(receiver));
        }
        try {
            _msgLogger.debug("create MessageBuffer key=[" +key+"] for receiver ["+receiver.getReceiverUrl()+"]");
            _memoryBuffer = new MemoryBuffer(memoryBufferSize);

            // if interface is configured for file buffering then activate buffer according to previous interface state
            //else start in memory buffering.
            if (receiver.isActivateBuffering()){

                synchronized (bufferCleanupLock) {
                    this._persistentBuffer = createFileBuffer(bufferFileDir, _receiver);
                }
                // check if persistent buffer is empty or not.
                // If persistent buffer is not empty then we will go to offline mode and transfer data
                //from file to send process
                if(!_persistentBuffer.isEmpty())
                    offline();
                else online();
            }else {
                _logger.debug(String.format("Buffering is not activated for receiver [%s]", receiver.getHostPortString()));
                // Without buffering only the memory queue is used; when it fills, offer logs and
                // stays in memory mode.
                online();
            }

        } catch (Exception ex) {
            // A failure while opening the file queue is logged but not rethrown, so construction
            // still completes.
            MessageBuffer._logger.error(String.format("failed to create buffer file for receiver=[%s]", this._receiver.getReceiverUrl()), ex);
        } finally {
            // If an exception left _buffer unset, a separate memory queue of the requested size is
            // used so offer and peek do not work on null.
            if(_buffer == null)
                _buffer = new MemoryBuffer(memoryBufferSize);
        }


    }



    /**
     * Places the file queue in bufferFileDir under the receiver's buffer name, capped by the
     * receiver's configured maximum size in KB.
     */
    private FileBuffer createFileBuffer(File bufferFileDir, Receiver _receiver) {
        File file = new File(bufferFileDir.getAbsolutePath(),getBufferName(_receiver));
        _logger.debug("Creating buffer file at :"+file.getAbsolutePath());
        return new FileBuffer(file, _receiver.getMaxBufferFileSizeKB());
    }

    private File[] listMatchingFiles(File dir, final String oldHostPortString) {
        return dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.contains(oldHostPortString);
            }
        });
    }

    /**
     * Empties this receiver's persisted messages, through the open file queue if one exists and
     * otherwise by cleaning files by name in the buffer directory.
     */
    private void clearBufferFiles() {
        synchronized (bufferCleanupLock) {
            if(_persistentBuffer == null) {
                FileBuffer.clean(_bufferFileDir, getBufferName(_receiver));
            }else{
                _persistentBuffer.clean();
            }
        }
    }

    /**
     * One name serves as both registry key and file name, so the CleanBuffer lookup and the file
     * on disk stay in step; e.g. entry id 42 gives message_buffer_42.dat.
     */
    private static String getBufferName(Receiver _receiver) {
        return "message_buffer_"+_receiver.getEntryId()+".dat";
    }


    //switch for persist queue to memory queue
    private void online() {
        this._state = LOG_BUFFER_STATE.SAVE_TO_MEMORY;
        // A non-empty file queue here is only logged; its messages stay in the file and are not
        // read again until offline() points _buffer back at it.
        if(_persistentBuffer != null && !_persistentBuffer.isEmpty())
            _logger.error("MessageBuffer is going online when persistent queue is not empty");
        _buffer = _memoryBuffer;
        this._isOnline = true;
    }


    /**
     * Switches reads and writes to the file queue, creating it on first use when buffering was not
     * set up at construction; callers coming from memory follow with moveMessagesToFile.
     */
    private void offline() {
        this._state = LOG_BUFFER_STATE.SAVE_TO_FILE;
        if(_persistentBuffer == null) this._persistentBuffer =
                createFileBuffer(_bufferFileDir,_receiver);
        _buffer = _persistentBuffer;
        this._isOnline = false;
    }


    //peek the next message without removing it; go back online when the offline buffer is drained
    @Override
    public BrokerMessage peek() {
        BrokerMessage msg = null;

        try{
            _bufferLocker.lock();
            _msgLogger.debug(String.format("key=[%s]. peek ",key));
            msg = _buffer.peek();
        }
        catch (Exception ex) {
            MessageBuffer._logger.error(" peek error , state = " + _state.name(), ex);

            _msgLogger.error(String.format("key=[%s]",key),ex);
        } finally{

            // An empty peek while offline means the file queue has drained, so reads return to
            // memory; this also happens when _buffer.peek threw, because msg is then still null.
            if(msg == null && !_isOnline) {
                online();
            }
            _bufferLocker.unlock();
        }
        return msg;
    }


    /**
     * Sets offline="true" on the MESSAGE element, only when exactly one exists; any failure, such
     * as a source that is not a DOMSource, is logged and leaves the message unchanged.
     */
    private void setMessageOffline(BrokerMessage msg) throws DOMException {
        try {
            _logger.debug("changing message to offline ");
            Document doc = (Document) ((DOMSource) msg.getMessage()).getNode();
            NodeList nodes = doc.getElementsByTagName("MESSAGE");
            if (nodes != null && nodes.getLength() == 1) {
                ((Element) nodes.item(0)).setAttribute("offline", String.valueOf(true));
            }
        } catch (Exception ex) {
            MessageBuffer._logger.error("failed changing offline to true ", ex);
        }
    }

    public String getBufferStatusInformation(){
        return String.format("key=[%s], _buffer state=[%s], empty=[%s], online=[%s] ",key,_state, _buffer.isEmpty(),_isOnline);
    }

    //offer message to buffer
    @Override
    public boolean offer(BrokerMessage msg) {
        boolean result = false;
        try {
            _lockLogger.debug("before lock >>>");
            _bufferLocker.lock();
            _lockLogger.debug("<<< after lock");

            // While offline every offered message is flagged offline before it is stored in the
            // file queue.
            if(!this._isOnline) {
                setMessageOffline(msg);
            }

            result = _buffer.offer(msg);
            //we should check the state of the memory buffer in any case because we want to make sure it is not full.
            _logger.debug(String.format("buffer is activated for receiver [%s]", _receiver.getHostPortString()));
            // Overflow check applies only in memory mode: once memory is full and buffering is
            // activated, the buffer goes offline and moves every memory message, including the one
            // just offered, into the file.
            if(this._state == LOG_BUFFER_STATE.SAVE_TO_MEMORY && this._buffer.isFull()) {
                if (_receiver.isActivateBuffering()) {
                    offline();
                    moveMessagesToFile();
                } else {
                    _logger.debug(String.format("NOT going offline (although memoryBuffer is full), since buffer is NOT activated for receiver [%s]", _receiver.getHostPortString()));
                }
            }
        } catch (Exception ex) {
            // The result obtained so far is returned; the finally block still logs status and
            // unlocks.
            MessageBuffer._logger.error(ex.getMessage(), ex);
            return result;
        } finally {
            _msgLogger.debug(getBufferStatusInformation());

            _bufferLocker.unlock();
            _lockLogger.debug("unlock");
        }
        return result;
    }

    @Override
    public void remove() {
        try {
            _lockLogger.debug("before _bufferLocker.lock() ");
            _bufferLocker.lock();
            _lockLogger.debug("after _bufferLocker.lock() ");
            // Drops the head the consumer last peeked; when that empties the file queue, state
            // returns to memory so new messages skip the file.
            _buffer.remove();
            //check if persistent
            if (this._state == LOG_BUFFER_STATE.SAVE_TO_FILE && this._buffer.isEmpty()) {
                online();
            }
        } catch (Exception ex) {
            MessageBuffer._logger.error(ex.getMessage(), ex);
        } finally {

            _msgLogger.debug(getBufferStatusInformation());

            _bufferLocker.unlock();
            _lockLogger.debug("after _bufferLocker.unlock() ");
        }
    }

    /**
     * Reads the current queue without taking _bufferLocker.
     */
    @Override
    public boolean isEmpty() {

        return _buffer.isEmpty();
    }

    @Override
    public boolean isFull() {

        return _buffer.isFull();
    }

    /**
     * Drains the memory queue and re-offers each message to the file queue, marked offline, in
     * drain order; messages flagged isNotToBuffer are dropped rather than persisted. Needs
     * offline() first so _persistentBuffer exists.
     */
    private void moveMessagesToFile() {
        try {
            LinkedList<BrokerMessage> messages = new LinkedList<BrokerMessage>();
            _memoryBuffer.drainTo(messages);
            if (!messages.isEmpty()) {
                _logger.debug(String.format("moving [%s] messages from queue to file", messages.size()));

                _msgLogger.debug(String.format("key=[%s], moving [%s] messages from queue to file", key, messages.size()));

                for (BrokerMessage msg : messages) {
                    if(!msg.isNotToBuffer()) {
                        setMessageOffline(msg);
                        this._persistentBuffer.offer(msg);
                    }
                }
            }
        } catch (Exception ex) {
            MessageBuffer._logger.error(String.format("key=[%s]", key), ex);
        }
    }


    /**
     * Forces the switch to the file only when buffering is activated and the buffer is still
     * online in memory mode, so repeated calls move memory contents at most once per offline
     * period.
     */
    void goOffline() {

        if (_receiver.isActivateBuffering()) {
            try {
                _lockLogger.debug("before _bufferLocker.lock() ");
                _bufferLocker.lock();
                _lockLogger.debug("after _bufferLocker.lock() ");
                if (_isOnline && _state == LOG_BUFFER_STATE.SAVE_TO_MEMORY) {
                    _msgLogger.debug(String.format("key=[%s], going offline", key));

                    offline();
                    moveMessagesToFile();
                } else {
                    _msgLogger.debug(String.format("key=[%s], already offline", key));
                }
            } catch (Exception ex) {
                MessageBuffer._logger.error(ex.getMessage(), ex);
            } finally {
                _bufferLocker.unlock();
                _lockLogger.debug("before _bufferLocker.unlock() ");
            }
        }
        else
            _logger.debug(String.format("Will not go offline since buffering is not activated for receiver [%s]",_receiver.getHostPortString()));
    }

    /**
     * True from offline() until online() runs again.
     */
    public boolean isOffline(){
        return !this._isOnline;
    }
}
