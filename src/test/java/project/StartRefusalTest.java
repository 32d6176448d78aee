package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import project.configXml.ConfigFile;

class StartRefusalTest {

    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static final StringWriter log = new StringWriter();

    @TempDir
    Path folder;

    @BeforeAll
    static void captureOutputAndLog() {
        System.setOut(new PrintStream(out, true));
        MainProgram.getInstance();
        Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
    }

    @Test
    void missingBrokerXmlEndsInUnableToStartWithTheReason() {
        MainProgram.main(new String[]{"start", folder.resolve("missing.xml").toString()});
        // Both the reason and the abort line must reach stdout and the log alike.
        for (String text : new String[]{out.toString(), log.toString()}) {
            assertTrue(text.contains("Can't read the configuration file [" + folder.resolve("missing.xml")), text);
            assertTrue(text.contains("Unable to start Broker . Application aborted..."), text);
        }
    }

    @Test
    void receiverWithoutUrlOrTimeoutIsRefused() throws Exception {
        // Each case leaves out one mandatory attribute, and the message must match exactly.
        String[][] cases = {
            {"sending_time_out='5'", "receiver_url attribute of receiver tag is mandatory."},
            {"receiver_url='http://localhost:1/x'", "sending_time_out attribute of receiver tag is mandatory and should be >= 0."}};
        for (String[] refused : cases) {
            // The same file is overwritten per case and reloaded into the instance before
            // checking.
            Path brokerXml = Files.writeString(folder.resolve("broker.xml"), "<broker><receivers><receiver " + refused[0] + "/></receivers></broker>");
            MainProgram.getInstance().config = ConfigFile.Instance(brokerXml.toString());
            // checkParameters throws, so the message can be compared directly.
            assertEquals(refused[1], assertThrows(Exception.class, () -> MainProgram.getInstance().checkParameters()).getMessage());
        }
    }
}
