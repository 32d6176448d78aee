package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start and stop of the broker, with the default broker.xml: a FLEXlm port whose license path is wrong and whose
 * license file may be sorted, and a LUM port with a periodic denial command.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainProgramTest {

    @TempDir
    static Path folder;
    private static BrokerFixture fixture;
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeAll
    static void startBroker() throws Exception {
        // Captured before the broker starts, so the start-up summary printed by main can be
        // checked.
        System.setOut(new PrintStream(out, true));
        fixture = new BrokerFixture(folder);
        fixture.startStandIns();
        // old.lic is the wrong license path; the third test expects it replaced by the fixture's
        // license, sorted with f_viewer first as asset_order names.
        fixture.prepareBroker("<port port_number='27000' lm_type='FLEXlm' license_file_path='old.lic' allow_sorting='true' asset_order='f_viewer'>"
                + "<commands>"
                + BrokerFixture.command("data_inquiry", "PERIODIC", fixture.flexnet("lmutil lmstat -a -c 27000@localhost"))
                + BrokerFixture.command("status", "ON_DEMAND", fixture.flexnet("lmutil lmstat -c 27000@localhost"))
                + BrokerFixture.command("stop", "ON_DEMAND", fixture.flexnet("lmutil lmdown -c 27000@localhost"))
                + BrokerFixture.command("start", "ON_DEMAND", fixture.flexnet("lmgrd -c " + fixture.license + " -l " + fixture.log))
                + "</commands></port>"
                + "<port port_number='6200' lm_type='LUM'><commands>"
                + "<command key='denial' type='PERIODIC' command_line=\"printf 'user1 denied\\nuser2 granted\\n'\"/></commands></port>");
        // Without a path, main reads the default broker.xml; the tests expect it at
        // folder/broker.xml.
        MainProgram.main(new String[]{"start"});
    }

    @AfterAll
    static void stopBroker() throws Exception {
        fixture.stop();
    }

    @Test
    @Order(1)
    void startsFromTheDefaultBrokerXmlWithOneReaderPerConfiguredPart() {
        String printed = out.toString();
        // These counts follow from the two ports configured above.
        assertTrue(printed.contains("1 ExternalCommands started successfully..."), printed);
        assertTrue(printed.contains("0 OptionFileReaders started successfully..."), printed);
        assertTrue(printed.contains("1 License Readers started successfully..."), printed);
        assertTrue(printed.contains("1 Composite Log/License Data Readers started successfully..."), printed);
    }

    @Test
    @Order(1)
    void periodicDenialCommandSendsItsFilteredOutput() throws Exception {
        // printf prints two lines, but only the denied one may arrive, so the LUM denial output
        // filter must be applied.
        fixture.waitFor("ExternalCommand", "port=\"6200\"", "lm=\"LUM\"", "<info><![CDATA[user1 denied]]></info>");
    }

    @Test
    @Order(1)
    void licensePathIsUpdatedInBrokerXmlAndTheLicenseSortedWithARestart() throws Exception {
        String sorted = "FEATURE f_viewer demo 1.0 permanent 10 SIGN=0\nINCREMENT f_cad demo 1.0 1-jun-2029 2 SIGN=0\nFEATURE f_cad";
        fixture.waitFor("LicenseFiles", "license_file_path=\"" + fixture.license + "\"", sorted);
        assertTrue(Files.readString(folder.resolve("broker.xml")).contains("license_file_path=\"" + fixture.license + "\""));
        assertTrue(Files.readString(fixture.license).contains(sorted));
        // The unsorted license is kept as demo.lic.bak.
        assertEquals(BrokerFixture.LICENSE, Files.readString(folder.resolve("demo.lic.bak")));
        // Two start lines in the server log mean the license server was restarted after sorting.
        assertEquals(2, StringUtils.countMatches(Files.readString(fixture.log), "Server started on"));
    }

    @Test
    @Order(2)
    void stopEndsTheReceiversAndSchedulers() throws Exception {
        // Order 2 so stopping comes after every start check; each prefix below names a kind of
        // broker thread, and none may survive.
        MainProgram.main(new String[]{"stop"});
        BrokerFixture.await(() -> Thread.getAllStackTraces().keySet().stream().map(Thread::getName).noneMatch(
                name -> name.startsWith("RECEIVER-") || name.startsWith("QuartzScheduler_Worker") || name.startsWith("ExternalCommand-")
                        || name.startsWith("LicenseFile-") || name.startsWith("DataInquiry/LogReader-") || name.startsWith("BrokerConfiguration-")));
    }
}
