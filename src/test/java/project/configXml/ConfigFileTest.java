package project.configXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    private static final String BROKER_XML = "<broker><receivers><receiver entry_id='1' receiver_url='http://localhost:1/x' sending_time_out='5'/></receivers>"
            + "<license_servers><license_server host='licsrv'><ports>"
            + "<port port_number='27000' lm_type='FLEXlm' license_file_path='a.lic'><commands>"
            + "<command key='status' type='PERIODIC' time_interval='30' command_line='my-lmstat'/></commands>"
            + "<log_files><log_file path='lmgrd.log' type='debug'/></log_files></port>"
            + "<port port_number='6200' lm_type='LUM'/>"
            + "</ports></license_server></license_servers></broker>";

    @TempDir
    Path folder;

    @Test
    void portCommandsComeFromBrokerXmlThenFromTheLicenseManagerDefaults() throws Exception {
        ConfigFile config = load();
        // Host lookup ignores case: LICSRV finds the host licsrv.
        Port flex = config.getPort("LICSRV", 27000);
        Command status = flex.getCommandByKey(COMMAND_KEY.status);
        // broker.xml's own status command replaces the default, and its time_interval makes it
        // periodic.
        assertEquals("my-lmstat", status.getCommandLine());
        assertTrue(flex.isPeriodic(status));
        // data_inquiry is missing from broker.xml, so the FLEXlm default comes in with port and
        // host filled in.
        assertEquals("lmutil lmstat -a -c 27000@licsrv", flex.getCommandByKey(COMMAND_KEY.data_inquiry).getCommandLine());
        // FLEXlm has no default start command.
        assertNull(flex.getCommandByKey(COMMAND_KEY.start));
        // Each log file points back to the port it belongs to.
        assertSame(flex, flex.getLogFiles().get(0).getParentPort());

        Port lum = config.getPort("licsrv", 6200);
        // LUM has no default data inquiry but does filter denial output; it supports no license
        // file and no debug log.
        assertNull(lum.getCommandByKey(COMMAND_KEY.data_inquiry));
        assertTrue(lum.hasOutputFilter(COMMAND_KEY.denial));
        assertFalse(lum.isLicenseFileSupported());
        assertFalse(lum.isLogTypeSupported("debug"));
        assertThrows(InvalidCommandException.class, () -> COMMAND_KEY.upload_license_file.validateSupportByPort(lum));
        COMMAND_KEY.upload_license_file.validateSupportByPort(flex);
        // An unknown port gives null instead of an exception.
        assertNull(config.getPort("licsrv", 1));
    }

    @Test
    void updateInFileChangesOnlyWhatTheUpdaterChanges() throws Exception {
        ConfigFile config = load();
        // The updater changes a freshly loaded copy that is written back; the loaded config still
        // says a.lic.
        assertTrue(config.updateInFile(fresh -> {
            fresh.getPort("licsrv", 27000).setLicenseFilePath("b.lic");
            return fresh;
        }));
        assertEquals("a.lic", config.getPort("licsrv", 27000).getLicenseFilePath());
        ConfigFile reloaded = ConfigFile.Instance(config.getFile().getPath());
        assertEquals("b.lic", reloaded.getPort("licsrv", 27000).getLicenseFilePath());
        // Settings the updater left alone survive the rewrite.
        assertEquals(30, reloaded.getPort("licsrv", 27000).getCommandByKey(COMMAND_KEY.status).getTimeInterval());
        assertEquals("http://localhost:1/x", reloaded.getReceivers().get(0).getReceiverUrl());
        // An updater that throws makes updateInFile return false.
        assertFalse(config.updateInFile(fresh -> {
            throw new IllegalStateException("no such port");
        }));
    }

    private ConfigFile load() throws Exception {
        Path file = folder.resolve("broker.xml");
        Files.writeString(file, BROKER_XML);
        return ConfigFile.Instance(file.toString());
    }
}
