package project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The disk buffer of a receiver that buffers: messages wait in it while the receiver is down, also across a restart.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BufferingTest {

    @TempDir
    static Path folder;
    private static BrokerFixture fixture;

    @BeforeAll
    static void startBroker() throws Exception {
        fixture = new BrokerFixture(folder);
        // what a broker stopped with its receiver down left in the buffer
        File bufferFile = folder.resolve("bufferfiles/message_buffer_1.dat").toFile();
        // Written before the broker starts, so the broker finds a message from an earlier run
        // waiting in its buffer file.
        new FileBuffer(bufferFile, 100).offer(BrokerMessage.fromXMLString("LogReader",
                "<ULM><MESSAGE type='LogReader' offline='true'/><info>read before the restart</info></ULM>"));
        fixture.startStandIns();
        fixture.startBroker(fixture.flexPort());
    }

    @AfterAll
    static void stopBroker() throws Exception {
        fixture.stop();
    }

    @Test
    @Order(1)
    void messagesBufferedBeforeARestartAreSent() throws Exception {
        fixture.waitFor("LogReader", "read before the restart");
    }

    @Test
    @Order(2)
    void messagesWaitInTheBufferWhileTheReceiverIsDownAndArriveInOrder() throws Exception {
        // A second handle on the broker's own buffer file, sized Integer.MAX_VALUE so size never
        // refuses; the test only checks whether it is empty.
        FileBuffer buffer = new FileBuffer(folder.resolve("bufferfiles/message_buffer_1.dat").toFile(), Integer.MAX_VALUE);
        // Waits until the message from the first test has left, so the buffer fills below only
        // with messages queued while the receiver is down.
        BrokerFixture.await(buffer::isEmpty);
        fixture.stopReceiver();
        BrokerFixture.await(() -> !buffer.isEmpty());
        // More messages collect behind the first while the receiver stays down.
        Thread.sleep(12000);
        fixture.startReceiver();

        List<Integer> ids = fixture.waitFor(2, "VendorCycler", "offline=\"true\"").stream().map(message -> {
            Matcher id = Pattern.compile("msg_id=\"(\\d+)\"").matcher(message);
            id.find();
            return Integer.parseInt(id.group(1));
        }).collect(Collectors.toList());
        // The msg_id values must already be ascending, that is, delivered in the order they were
        // buffered.
        assertEquals(ids.stream().sorted().collect(Collectors.toList()), ids);
    }
}
