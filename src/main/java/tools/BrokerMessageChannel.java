/*
 * Keeps one channel per folder, each with its own single-thread scheduler that polls every 500 ms.
 * send writes a message to a temporary file and renames it into place, so a poller never lists a
 * half-written .xml file. poll sorts file names so that messages from the same clock are handled
 * in time order. For a class that has listeners, poll deserializes the message, deletes its file
 * and then calls each listener. Listeners are keyed by class name, and the same name is encoded in
 * the file name.
 */
package tools;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import project.BrokerThreadFactory;

/**
 * The local channel between the running broker and its configuration tool. A message is an XStream XML file in the
 * folder "channel" beside the configuration file, named after its time and class. Each side polls the folder, hands
 * each file of a class it listens to to its listeners and deletes it; files of other classes are left for the other side.
 */
public class BrokerMessageChannel {

    private static final Logger logger = Logger.getLogger(BrokerMessageChannel.class);
    /**
     * There is one instance per folder, so configuration files in the same folder share one set of
     * listeners and one poll thread.
     */
    private static final Map<File, BrokerMessageChannel> instances = new ConcurrentHashMap<>();
    private static final long POLL_INTERVAL_MS = 500;
    private static final String SUFFIX = ".xml";

    private final File folder;
    private final XStream xStream = new XStream(new StaxDriver());
    private final Map<String, List<BrokerMessageListener<?>>> listeners = new ConcurrentHashMap<>();
    private final AtomicLong sequence = new AtomicLong();

    private BrokerMessageChannel(File folder) {
        this.folder = folder;
        // Only classes under the project packages can be deserialized; fromXML fails for a message
        // of any other class.
        xStream.allowTypesByWildcard(new String[]{"project.**"});
        // With a fixed delay, each poll starts 500 ms after the previous one ends, so polls never
        // overlap on this thread.
        Executors.newSingleThreadScheduledExecutor(new BrokerThreadFactory("BrokerMessageChannel"))
                .scheduleWithFixedDelay(this::poll, POLL_INTERVAL_MS, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * @return the channel in the folder beside the given configuration file
     */
    public static BrokerMessageChannel getInstance(File configFile) {
        // For example, /opt/broker/broker.xml maps to /opt/broker/channel. getAbsoluteFile makes a
        // bare file name resolve against the working directory first.
        File folder = new File(configFile.getAbsoluteFile().getParentFile(), "channel");
        // The channel, and with it its poll thread, is created only the first time a folder is
        // seen.
        return instances.computeIfAbsent(folder, BrokerMessageChannel::new);
    }

    public <T> BrokerMessageChannel addMessageListener(Class<T> messageType, BrokerMessageListener<T> listener) {
        // The key is the fully qualified name, the same text that poll cuts out of each file name.
        listeners.computeIfAbsent(messageType.getName(), name -> new CopyOnWriteArrayList<>()).add(listener);
        return this;
    }

    public void send(Object message) throws IOException {
        Files.createDirectories(folder.toPath());
        // The millisecond time is zero-padded to 13 digits, so names sort by time as plain
        // strings. The sequence separates messages this instance sends within the same
        // millisecond, wrapping after 999999; for example, 0001234567890-000042.project.Msg.
        String name = String.format("%013d-%06d.%s", System.currentTimeMillis(), sequence.incrementAndGet() % 1000000, message.getClass().getName());
        File temp = new File(folder, name + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            xStream.toXML(message, out);
        }
        // The atomic move makes the .xml file appear complete in one step; poll lists only the
        // .xml suffix, so it skips .tmp files.
        Files.move(temp.toPath(), new File(folder, name + SUFFIX).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void poll() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(SUFFIX));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            // The class name runs from the first '.' up to ".xml"; this works because the
            // time-and-sequence prefix contains no dot. For example,
            // "0001234567890-000042.project.Msg.xml" gives "project.Msg".
            String className = name.substring(name.indexOf('.') + 1, name.length() - SUFFIX.length());
            List<BrokerMessageListener<?>> classListeners = listeners.get(className);
            if (classListeners == null) {
                // Files of classes nobody listens to on this side are left in place for the other
                // side's channel.
                continue;
            }
            try {
                Object message = xStream.fromXML(file);
                // The file is deleted before the listeners run, so a listener that throws does not
                // get the same message again.
                Files.delete(file.toPath());
                for (BrokerMessageListener listener : classListeners) {
                    listener.messageReceived(message);
                }
            } catch (Exception e) {
                logger.error(String.format("Failed to handle the message [%s]", file.getAbsolutePath()), e);
                // A message that can't be parsed is also removed, so it is not retried on every
                // poll.
                file.delete();
            }
        }
    }
}
