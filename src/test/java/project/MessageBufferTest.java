package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.dom.DOMSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import persistentqueue.BufferFileConverter;
import project.brokerKeepAlive.BrokerKeepAlive;
import project.configXml.ConfigFile;
import project.configXml.Receiver;

class MessageBufferTest {

    private static Receiver receiver;

    @TempDir
    File folder;

    @BeforeAll
    static void loadConfig(@TempDir Path configFolder) throws Exception {
        Path brokerXml = configFolder.resolve("broker.xml");
        // The receiver port 1 is unreachable, and the file buffer is limited to 1 KB.
        Files.writeString(brokerXml, "<broker><receivers><receiver entry_id='7' receiver_url='http://localhost:1/x' sending_time_out='5'"
                + " activate_buffering='true' max_buffer_file_size_kb='1'/></receivers></broker>");
        // Put into MainProgram's configuration so code reading the global configuration finds this
        // receiver.
        MainProgram.getInstance().config = ConfigFile.Instance(brokerXml.toString());
        receiver = ConfigFile.Instance().getReceivers().get(0);
    }

    @Test
    void fullMemoryGoesOfflineToTheFileInOrderAndBackOnlineWhenDrained() {
        // Memory holds 2: the second offer fills it and switches the buffer to offline.
        MessageBuffer buffer = new MessageBuffer(receiver, folder, 2);
        assertTrue(buffer.offer(message(BROKER_MESSAGE_TYPE.LicenseFiles, "1")));
        assertTrue(buffer.offer(message(BROKER_MESSAGE_TYPE.BrokerKeepAlive, "stale")));
        assertTrue(buffer.isOffline());
        // The keep-alive was accepted but never reads back; only 1 and 2 come out, both marked
        // offline and in order.
        assertTrue(buffer.offer(message(BROKER_MESSAGE_TYPE.VendorCycler, "2")));

        for (String expected : new String[]{"1", "2"}) {
            BrokerMessage next = buffer.peek();
            assertTrue(next.asXMLString().contains("id=\"" + expected + "\""), next.asXMLString());
            assertTrue(next.asXMLString().contains("offline=\"true\""));
            buffer.remove();
        }
        assertNull(buffer.peek());
        // Draining the file brings the buffer back online.
        assertFalse(buffer.isOffline());
    }

    @Test
    void messagesOfASuspensionAreQueuedOnceAfterThePriorityMessage() {
        MessageBuffer buffer = new MessageBuffer(receiver, folder, 10);
        ReceiverMonitorThread monitor = new ReceiverMonitorThread(receiver, buffer, null);
        BrokerKeepAlive sender = new BrokerKeepAlive("localhost");
        monitor.suspend();
        // While suspended, an update queues nothing.
        monitor.update(sender, document("during"));
        assertNull(buffer.peek());

        // Resuming queues the priority message first, then the one held during the suspension,
        // each exactly once.
        monitor.continueSending(sender, document("priority"));
        for (String expected : new String[]{"priority", "during"}) {
            assertTrue(buffer.peek().asXMLString().contains("id=\"" + expected + "\""));
            buffer.remove();
        }
        assertNull(buffer.peek());
    }

    @Test
    void fileBufferRefusesMessagesPastItsSize() {
        // With size 1 and messages over 300 characters, only a few fit; the loose bounds keep
        // per-record overhead out of the test.
        FileBuffer buffer = new FileBuffer(new File(folder, "small.dat"), 1);
        int accepted = 0;
        while (buffer.offer(message(BROKER_MESSAGE_TYPE.LogReader, "x".repeat(300) + accepted))) {
            accepted++;
        }
        assertTrue(buffer.isFull());
        assertTrue(accepted > 0 && accepted < 20, "accepted " + accepted);
    }

    @Test
    void olderBufferFilesAreConvertedAndUnknownTypesReadBackAsLegacy() throws Exception {
        File old = new File(folder, "message_buffer_7.dat");
        // Old format: each record is a length-prefixed UTF-8 string holding the type name, a
        // newline and the XML.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(old))) {
            for (String record : new String[]{"LicenseFiles\n<ULM><MESSAGE id=\"a\"/></ULM>", "OldType\n<ULM><MESSAGE id=\"b\"/></ULM>"}) {
                byte[] bytes = record.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }
        // Rewrites the old-format files in the folder into the format FileBuffer reads.
        new BufferFileConverter(folder).convert();

        FileBuffer buffer = new FileBuffer(old, 100);
        assertEquals(BROKER_MESSAGE_TYPE.LicenseFiles, buffer.peek().getMessageType());
        buffer.remove();
        // OldType is no BROKER_MESSAGE_TYPE, so it reads back as legacy instead of failing.
        assertTrue(buffer.peek().isLegacy());
        buffer.remove();
        assertTrue(buffer.isEmpty());
    }

    private static Document document(String id) {
        // Unwraps the DOM document inside a BrokerMessage, for the monitor calls that take a
        // Document.
        return (Document) ((DOMSource) message(BROKER_MESSAGE_TYPE.BrokerKeepAlive, id).getMessage()).getNode();
    }

    private static BrokerMessage message(BROKER_MESSAGE_TYPE type, String id) {
        try {
            return BrokerMessage.fromXMLString(type.name(), "<ULM><MESSAGE id=\"" + id + "\"/></ULM>");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
