package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration tool's messages to a running broker, sent by the configuration tool stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChannelTest {

    @TempDir
    static Path folder;
    private static BrokerFixture fixture;
    private static Path brokerXml;

    @BeforeAll
    static void startBroker() throws Exception {
        fixture = new BrokerFixture(folder);
        fixture.startStandIns();
        brokerXml = fixture.prepareBroker(fixture.flexPort());
        MainProgram.main(new String[]{"start", brokerXml.toString()});
    }

    @AfterAll
    static void stopBroker() throws Exception {
        fixture.stop();
    }

    @Test
    @Order(1)
    void recordingWritesTheMessagesOfTheChosenPortsUntilStopped() throws Exception {
        Path records = Files.createDirectories(folder.resolve("records"));
        // Records the messages of port 27000 on localhost into the records folder; the wait below
        // ends once a VendorCycler message has been written.
        configTool("start-recording", records.toString(), "600", "localhost:27000");
        BrokerFixture.await(() -> recordOf(records).contains("type=\"VendorCycler\""));

        configTool("stop-recording");
        // Gives a write still in progress at the stop time to finish before the record is read.
        Thread.sleep(1000);
        String recorded = recordOf(records);
        // Two more VendorCycler messages are sent after the snapshot, yet the record must stay as
        // it was, so recording really stopped.
        int sent = fixture.waitFor(1, "VendorCycler").size();
        fixture.waitFor(sent + 2, "VendorCycler");
        assertEquals(recorded, recordOf(records));
    }

    @Test
    @Order(2)
    void checkConnectionSucceedsForAWorkingReceiverAndFailsWithTheReasonForAStoppedOne() throws Exception {
        // Only the last printed line is compared; earlier lines may hold other output.
        assertEquals("SUCCESS", configTool("check-connection").lines().reduce((first, last) -> last).get());
        fixture.stopReceiver();
        // The receiver stays down for the next test, whose buffer only fills while it is down.
        assertTrue(configTool("check-connection").contains("FAIL: Receiver http://localhost:" + fixture.receiverPort + "/OpenLM can't be reached: Connection refused"));
    }

    @Test
    @Order(3)
    void cleanBufferEmptiesTheReceiversBufferFile() throws Exception {
        FileBuffer buffer = new FileBuffer(folder.resolve("bufferfiles/message_buffer_1.dat").toFile(), Integer.MAX_VALUE);
        BrokerFixture.await(() -> !buffer.isEmpty());
        // Keeps the id of a buffered message so the test can later show it was never delivered.
        Matcher id = Pattern.compile("msg_id=\"\\d+\"").matcher(buffer.peek().asXMLString());
        assertTrue(id.find());

        configTool("clean-buffer");
        BrokerFixture.await(buffer::isEmpty);
        // One more GetBrokerCommands poll after the restart shows the receiver is reachable again
        // before checking that the cleaned message never arrived.
        int polled = fixture.waitFor(1, "GetBrokerCommands").size();
        fixture.startReceiver();
        fixture.waitFor(polled + 1, "GetBrokerCommands");
        assertFalse(fixture.waitFor(1, "VendorCycler").stream().anyMatch(message -> message.contains(id.group())));
    }

    private static String configTool(String... arguments) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<>(List.of(java, "-cp", System.getProperty("java.class.path"),
                "stubs/configtool/ConfigTool.java", brokerXml.toString()));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all output before waitFor keeps a full pipe from blocking the child process.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    private static String recordOf(Path records) throws IOException {
        // Only the first matching record file is read; the empty string stands for no record yet.
        File[] files = records.toFile().listFiles((dir, name) -> name.startsWith("localhost_27000_") && name.endsWith("_.rec"));
        return files.length == 0 ? "" : Files.readString(files[0].toPath());
    }
}
