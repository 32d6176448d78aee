package project.logreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import project.MainProgram;
import project.configXml.ConfigFile;
import project.configXml.LogFile;

/**
 * Each reader() call rewrites broker.xml and builds a new LogReader, as a broker restart would.
 * The read position must therefore survive from one reader instance to the next.
 */
class LogReaderTest {

    @TempDir
    Path folder;

    private final List<String> messages = new ArrayList<>();

    private LogReader reader(String logName) throws Exception {
        MainProgram.MAIN_PROGRAM_JAR_PATH = folder.toString();
        Path brokerXml = folder.resolve("broker.xml");
        // is_file_name_pattern lets the reader move to a newer file whose name matches, as in the
        // last test.
        Files.writeString(brokerXml, String.format("<broker><license_servers><license_server host='localhost'><ports><port port_number='27000' lm_type='FLEXlm'>"
                + "<log_files><log_file path='%s' is_file_name_pattern='true'/></log_files></port></ports></license_server></license_servers></broker>",
                folder.resolve(logName)));
        LogFile logFile = ConfigFile.Instance(brokerXml.toString()).getPort("localhost", 27000).getLogFiles().get(0);
        LogReader reader = new LogReader("localhost", 27000, logFile);
        reader.addObserver((o, arg) -> messages.add(LogReader.getXMLString((Document) arg)));
        return reader;
    }

    @Test
    void readingResumesWhereItStoppedAfterARestart() throws Exception {
        Path log = Files.writeString(folder.resolve("app_01.log"), "before the broker\n");
        // The first run reports nothing for the line already present, so the single message
        // afterwards can only come from the appended line.
        reader("app_01.log").run();
        Files.writeString(log, "while the broker was down\n", StandardOpenOption.APPEND);

        reader("app_01.log").run();
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("while the broker was down"));
    }

    @Test
    void anUnfinishedLastLineIsReadOnceAfterARestart() throws Exception {
        Path log = Files.writeString(folder.resolve("app_01.log"), "before the broker\n");
        reader("app_01.log").run();
        Files.writeString(log, "first line\nunfinished", StandardOpenOption.APPEND);
        // A last line without a newline is not reported yet. This run reports only "first line".
        reader("app_01.log").run();
        Files.writeString(log, " line\n", StandardOpenOption.APPEND);

        // Once the newline arrives, the joined "unfinished line" is reported, and "first line" is
        // not sent again: 2 messages in all.
        reader("app_01.log").run();
        assertEquals(2, messages.size());
        assertFalse(messages.get(1).contains("first line"), messages.get(1));
        assertTrue(messages.get(1).contains("unfinished line"));
    }

    @Test
    void aRunWhileTheSameReaderStillReadsIsCancelled() throws Exception {
        Path log = Files.writeString(folder.resolve("app_01.log"), "before the broker\n");
        LogReader reader = reader("app_01.log");
        reader.run();
        Files.writeString(log, "new line\n", StandardOpenOption.APPEND);
        List<Throwable> failures = new ArrayList<>();
        // Starting a second run of the same reader while the first is still notifying must end
        // quietly, with no exception and no extra message. join() keeps the first run waiting
        // until the second has returned.
        reader.addObserver((o, arg) -> {
            Thread second = new Thread(reader);
            second.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
            second.start();
            try {
                second.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });

        reader.run();
        assertEquals(List.of(), failures);
        assertEquals(1, messages.size());
    }

    @Test
    void namePatternFollowsTheNewerLogAndUpdatesBrokerXml() throws Exception {
        Files.writeString(folder.resolve("app_01.log"), "old log\n");
        LogReader reader = reader("app_01.log");
        File newer = Files.writeString(folder.resolve("app_02.log"), "first line of the new log\n").toFile();
        // Ten seconds in the future makes app_02 the newest file however quickly the two files
        // were written.
        newer.setLastModified(System.currentTimeMillis() + 10_000);

        reader.run();
        assertTrue(messages.get(0).contains("first line of the new log"));
        // The reader must also store the absolute path of the file it switched to in broker.xml.
        assertTrue(Files.readString(folder.resolve("broker.xml")).contains(newer.getAbsolutePath()));
    }
}
