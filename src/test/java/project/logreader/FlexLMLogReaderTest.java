package project.logreader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.MainProgram;
import project.configXml.ConfigFile;
import project.configXml.Port;
import project.vendorCycler.VendorCycler;

/**
 * Checks how FlexLM log lines get their dates. The log only gives a time of day on most lines, so
 * the date comes from TIMESTAMP lines, midnight rollovers and restart banners.
 */
class FlexLMLogReaderTest {

    @TempDir
    Path dir;

    private Path log;
    private FlexLMLogReader reader;
    private final List<String> logDates = new ArrayList<>();
    private final List<String> optionRestarts = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        // This is a static field shared by every test, so each test points it at its own temp
        // folder.
        MainProgram.MAIN_PROGRAM_JAR_PATH = dir.toString();
        log = dir.resolve("lmgrd.log");
        // This line is in the log before the first run, and no date is expected for it.
        Files.writeString(log, " 1:00:00 (lmgrd) old line\n");
        Files.writeString(dir.resolve("demo.lic"), "SERVER localhost ANY 27000\n");
        Files.writeString(dir.resolve("demo.opt"), "INCLUDE f_cad USER user01\n");
        File config = dir.resolve("broker.xml").toFile();
        // %1$s uses the single dir argument in all three paths, so the config names the files
        // written above.
        Files.writeString(config.toPath(), String.format("<broker><receivers/><license_servers><license_server host=\"localhost\"><ports>"
                + "<port port_number=\"27000\" lm_type=\"FLEXlm\" license_file_path=\"%1$s/demo.lic\" is_license_path_manually_configured=\"true\">"
                + "<vendors><vendor name=\"demo\"><option_file path=\"%1$s/demo.opt\"/></vendor></vendors>"
                + "<log_files><log_file path=\"%1$s/lmgrd.log\" type=\"debug\" time_interval=\"60\"/></log_files>"
                + "</port></ports></license_server></license_servers></broker>", dir));
        ConfigFile.Instance(config.getPath());
        Port port = ConfigFile.Instance().getServers().get(0).getPorts().get(0);

        VendorCycler cycler = new VendorCycler("localhost", "27000", port.getVendors().get(0));
        // Records after_restart each time the cycler reports, so the test can count option-file
        // restarts.
        cycler.addObserver((o, arg) -> optionRestarts.add(attribute(arg, "details", "after_restart")));
        reader = new FlexLMLogReader("localhost", 27000, port.getLogFiles().get(0), Collections.emptyList(), List.of(cycler));
        reader.addObserver((o, arg) -> logDates.add(attribute(arg, "MESSAGE", "local_date")));
    }

    private static String attribute(Object document, String element, String name) {
        return ((Element) ((Document) document).getElementsByTagName(element).item(0)).getAttribute(name);
    }

    /**
     * Each run should report only the lines added since the previous run.
     */
    private void append(String... lines) throws Exception {
        Files.writeString(log, String.join("\n", lines) + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        reader.run();
    }

    @Test
    void messagesAreDatedByTheLog() throws Exception {
        // The TIMESTAMP line sets the date to 12/4/2017, so the OUT line at 23:59:30 is dated
        // 12/04/2017. The TIMESTAMP line itself adds no date to the list.
        append("23:58:00 (lmgrd) TIMESTAMP 12/4/2017", "23:59:30 (demo) OUT: \"f_cad\" user01@ws1");
        // 0:01:05 is earlier in the day than 23:59:30, so the date rolls over to 12/05/2017, and
        // the hour is padded to 00.
        append(" 0:01:05 (demo) IN: \"f_cad\" user01@ws1");
        // A startup banner carries its own date in parentheses, which replaces the running date:
        // 12/10/2026 09:00:00.
        append(" 9:00:00 (lmgrd) FlexNet Licensing (v11.16.2.0) started on vm (IBM PC) (12/10/2026)");

        assertEquals(List.of("12/04/2017 23:59:30", "12/05/2017 00:01:05", "12/10/2026 09:00:00"), logDates);
        assertEquals(List.of("true"), optionRestarts); // only the restart line
    }
}
