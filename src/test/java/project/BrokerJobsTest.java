package project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of a running broker, against the receiver and FlexNet stand-ins: what it sends on its own, and the commands
 * the receiver hands it.
 */
class BrokerJobsTest {

    /**
     * &#10; is used because this text ends up inside an XML attribute, where a raw newline would
     * be normalized to a space.
     */
    private static final String NEW_LICENSE = "SERVER localhost ANY 27000&#10;VENDOR demo&#10;FEATURE f_cad demo 1.0 1-jan-2030 5 SIGN=0&#10;"
            + "FEATURE f_new demo 1.0 1-jan-2031 3 SIGN=0&#10;";

    @TempDir
    static Path folder;
    private static BrokerFixture fixture;

    @BeforeAll
    static void startBroker() throws Exception {
        fixture = new BrokerFixture(folder);
        fixture.startStandIns();
        // "M/d H:mm" has the shape of lmstat start times such as "12/4 8:00". Five minutes back
        // puts the sessions before every command's requestTime.
        String fiveMinutesAgo = new SimpleDateFormat("M/d H:mm").format(new Date(System.currentTimeMillis() - 5 * 60 * 1000));
        // Handles follow checkout order: alice gets 101 and 102, bob 103, carol 104 and 105.
        for (String user : new String[]{"alice ws1 ws1", "alice ws1 ws1", "bob ws2 ws2", "carol ws3 ws3", "carol ws3 ws3"}) {
            fixture.runFlexnet("lmutil checkout f_cad " + user + " '" + fiveMinutesAgo + "'"); // handles 101 to 105
        }
        Path replies = Files.createDirectories(folder.resolve("receiver/replies"));
        // Each reply is chosen by message type. The queue-full reply to a keep-alive should make
        // the broker send it again, and the error reply to the configuration should not.
        Files.writeString(replies.resolve("BrokerKeepAlive.xml"), "<ULM><MESSAGE type='BrokerQueueIsFull' serverName='localhost'/></ULM>");
        Files.writeString(replies.resolve("BrokerConfiguration.xml"), "<ULM><MESSAGE type='Error'>Unknown broker</MESSAGE></ULM>");
        // a second port with no debug log, so that only the reset commands make its files be sent as new again
        Path license = Files.copy(fixture.license, folder.resolve("other.lic"));
        Path options = Files.copy(fixture.options, folder.resolve("other.opt"));
        fixture.startBroker(fixture.flexPort() + String.format("<port port_number='27001' lm_type='FLEXlm' license_file_path='%s'"
                + " is_license_path_manually_configured='true'><vendors><vendor name='demo'><option_file path='%s' time_interval='5'/>"
                + "</vendor></vendors></port>", license, options));

        // data holds feature, host, port and handle.
        String sessionData = "<COMMAND_DATA data='f_cad localhost 27000 %s' checkoutPolicy='%s' userName='%s' workstation='%s' display='%s'/>";
        // These go out in one file, in id order. Command 7 writes f_new before command 12 fails,
        // and command 13 starts the server after command 11 has stopped it.
        fixture.queueCommands(BrokerFixture.commandElement(1, "reread", null)
                + BrokerFixture.commandElement(2, "custom", "echo custom")
                + BrokerFixture.commandElement(3, "fetch_file", fixture.options.toString())
                + BrokerFixture.commandElement(4, "remove_license", "27000", String.format(sessionData, 101, "ALL_USER_SESSIONS", "alice", "ws1", "ws1"))
                + BrokerFixture.commandElement(5, "remove_few_licenses", "27000", String.format(sessionData, 104, "SINGLE_SESSION", "carol", "ws3", "ws3")
                        + String.format(sessionData, 105, "SINGLE_SESSION", "carol", "ws3", "ws3"))
                + BrokerFixture.commandElement(6, "save_option_file", "MAX 1 f_cad USER saved")
                + BrokerFixture.commandElement(7, "upload_license_file_reread", fixture.license + ":" + NEW_LICENSE)
                + BrokerFixture.commandElement(8, "reset_license_file", "27001", "")
                + BrokerFixture.commandElement(9, "reset_option_file", "27001", "")
                + BrokerFixture.commandElement(10, "reread", "1234", "")
                + BrokerFixture.commandElement(11, "stop", null)
                + BrokerFixture.commandElement(12, "upload_license_file_reread", fixture.license + ":FEATURE broken")
                + BrokerFixture.commandElement(13, "start", null)
                + BrokerFixture.commandElement(14, "restart", null));
    }

    @AfterAll
    static void stopBroker() throws Exception {
        fixture.stop();
    }

    @Test
    void keepAliveConfigurationAndCommandPollingReachTheReceiver() throws Exception {
        // The configuration is embedded as escaped XML, hence &quot;.
        fixture.waitFor("BrokerKeepAlive", "brokerInstallationPath=\"" + folder + "\"");
        fixture.waitFor("BrokerConfiguration", "receiver_url=&quot;http://localhost:" + fixture.receiverPort);
        fixture.waitFor("GetBrokerCommands", "server=\"localhost\"", "host_synonyms=\"localhost,");
    }

    @Test
    void queueFullReplyMakesTheBrokerSendAgainAndErrorDoesNot() throws Exception {
        Matcher id = Pattern.compile("msg_id=\"\\d+\"").matcher(fixture.waitFor("BrokerKeepAlive"));
        assertTrue(id.find());
        // Two keep-alives with the same msg_id show that the same message was sent again, not a
        // new one.
        fixture.waitFor(2, "BrokerKeepAlive", id.group());
        fixture.waitForResult(1, "OK");
        // Waiting for result 1 leaves time for any resend, and still only one configuration
        // message has arrived.
        assertEquals(1, fixture.waitFor(1, "BrokerConfiguration").size());
    }

    @Test
    void licenseUsageStatusAndDebugLogReachTheReceiver() throws Exception {
        fixture.waitFor("CompositeLogLicenseDataReaderMessage", "Users of f_cad:", "<port_status>", "license server UP");
        fixture.waitFor("CompositeLogLicenseDataReaderMessage", "log_type=\"DEBUG\"", "IN: \"f_cad\" alice@ws1  (REMOVED)");
    }

    @Test
    void licenseAndOptionFilesAreSentWithTheirChecksums() throws Exception {
        fixture.waitFor("LicenseFiles", "crc_status=\"new\"", "FEATURE f_viewer demo 1.0 permanent 10");
        fixture.waitFor("VendorCycler", "crc_status=\"new\"", "MAX 2 f_cad USER guest");
    }

    @Test
    void rereadRunsAndTheDebugLogMakesTheFilesBeSentAgain() throws Exception {
        fixture.waitForResult(1, "OK");
        fixture.waitFor("VendorCycler", "after_restart=\"true\"");
    }

    @Test
    void customCommandRuns() throws Exception {
        fixture.waitForResult(2, "OK");
    }

    @Test
    void fetchFileUploadsTheFile() throws Exception {
        fixture.waitForResult(3, "OK");
        File[] uploads = folder.resolve("receiver/received").toFile().listFiles((dir, name) -> name.endsWith("_demo.opt"));
        assertEquals(1, uploads.length);
        assertEquals(BrokerFixture.OPTIONS, Files.readString(uploads[0].toPath()));
    }

    @Test
    void removeLicenseRemovesTheUsersEarlierSessions() throws Exception {
        // The command names handle 101, and ALL_USER_SESSIONS also removes alice's other session,
        // handle 102.
        fixture.waitFor("BrokerCommandExecutionResult", "commandId=\"4\"", "license was removed. handle:102 feature:f_cad");
        String usage = fixture.runFlexnet("lmutil lmstat -a -c 27000@localhost");
        assertFalse(usage.contains("alice"), usage);
    }

    @Test
    void removeFewLicensesRemovesEachSession() throws Exception {
        // Handles 104 and 105 are each removed as a single session, which gives two results.
        fixture.waitFor("BrokerCommandExecutionResult", "commandId=\"5\"", "2 remove commands finished with status OK");
    }

    @Test
    void saveOptionFileBacksUpSavesAndSendsTheNewFile() throws Exception {
        fixture.waitForResult(6, "OK");
        assertEquals("MAX 1 f_cad USER saved", Files.readString(fixture.options));
        // Only command 6 writes the option file of the vendor whose backup folder is "backup".
        assertEquals(1, folder.resolve("backup").toFile().list().length);
        fixture.waitFor("VendorCycler", "crc_status=\"override\"", "MAX 1 f_cad USER saved");
    }

    @Test
    void uploadLicenseFileRereadsAndSendsTheNewLicense() throws Exception {
        fixture.waitForResult(7, "OK");
        fixture.waitFor("LicenseFiles", "FEATURE f_new demo 1.0 1-jan-2031 3");
    }

    @Test
    void failedUploadRestoresTheBackup() throws Exception {
        fixture.waitForResult(12, "ERROR");
        // After command 12 fails, the file is back as command 7 wrote it, which still contains
        // f_new.
        assertTrue(Files.readString(fixture.license).contains("FEATURE f_new"));
    }

    @Test
    void resetLicenseFileSendsTheLicenseAgain() throws Exception {
        fixture.waitForResult(8, "OK");
        // Two messages: the first sent at start and one after the reset.
        fixture.waitFor(2, "LicenseFiles", "port=\"27001\"", "crc_status=\"new\"");
    }

    @Test
    void resetOptionFileSendsTheOptionFileAgain() throws Exception {
        fixture.waitForResult(9, "OK");
        fixture.waitFor(2, "VendorCycler", "port=\"27001\"", "crc_status=\"new\"");
    }

    @Test
    void commandForAnUnknownPortComesBackAsAnError() throws Exception {
        fixture.waitFor("BrokerCommandExecutionResult", "commandId=\"10\"", "Can't find configuration for host localhost portNumber 1234", "status=\"ERROR\"");
    }

    @Test
    void stopStartAndRestartTheLicenseServer() throws Exception {
        fixture.waitForResult(11, "OK");
        fixture.waitForResult(13, "OK");
        fixture.waitForResult(14, "OK");
        // Three starts: the one in startStandIns, command 13 and command 14. The stop in command
        // 11 adds none.
        assertEquals(3, StringUtils.countMatches(Files.readString(fixture.log), "Server started on"));
    }
}
