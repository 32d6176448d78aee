package project.configXml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {

    @TempDir
    Path folder;

    @Test
    void failedCommandCarriesItsOutput() {
        Command command = new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, "echo Cannot connect; exit 3");
        // A non-zero exit raises CommandExecutionException carrying the captured output and the
        // exit code.
        CommandExecutionException e = assertThrows(CommandExecutionException.class, () -> command.executeCommandLine(null, StandardCharsets.UTF_8));
        assertEquals("Cannot connect\n", e.getOutput());
        assertTrue(e.getMessage().contains("exit code 3"));
        // The command line is recorded as last executed even when it fails.
        assertEquals("echo Cannot connect; exit 3", command.getLastExecuted());
    }

    @Test
    void commandPastItsTimeoutIsStopped() {
        Command command = new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, "echo started; sleep 20");
        // A 1000 timeout with a 5-second bound shows the 20-second sleep was cut short, and output
        // printed before the kill is kept.
        command.setCommandTimeout(1000);
        long start = System.currentTimeMillis();
        CommandExecutionException e = assertThrows(CommandExecutionException.class, () -> command.executeCommandLine(null, StandardCharsets.UTF_8));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(e.getMessage().contains("timed out"));
        assertTrue(e.getOutput().startsWith("started\n"), e.getOutput()); // the shell may add that its child was killed
    }

    @Test
    void serverDataGoesToTheEndOfTheLineAndAnEmptyLineIsRefused() throws Exception {
        Command command = new Command(COMMAND_KEY.remove_license, COMMAND_EXECUTION_TYPE.ON_DEMAND, "echo lmremove -h");
        // Command data is appended to the end of the command line verbatim, apostrophe included.
        command.handleCommandData("f_cad O'Brien-pc 27000 101");
        assertEquals("lmremove -h f_cad O'Brien-pc 27000 101\n", command.executeCommandLine(null, StandardCharsets.UTF_8));
        // A blank command line fails validation.
        assertThrows(InvalidCommandException.class, () -> new Command(COMMAND_KEY.custom, COMMAND_EXECUTION_TYPE.ON_DEMAND, " ").validate());
    }

    @Test
    void resultTransformerOfThePortRewritesTheOutput() throws Exception {
        Path brokerXml = folder.resolve("broker.xml");
        Files.writeString(brokerXml, "<broker><license_servers><license_server host='localhost'><ports>"
                + "<port port_number='6200' lm_type='LUM'><result_transformer pattern='^user ' replacement='USER '/></port>"
                + "</ports></license_server></license_servers></broker>");
        Port port = ConfigFile.Instance(brokerXml.toString()).getPort("localhost", 6200);
        Command dataInquiry = new Command(COMMAND_KEY.data_inquiry, COMMAND_EXECUTION_TYPE.PERIODIC, "printf 'user a\\nuser b\\n'");
        // The port's transformer rewrites every line matching ^user, not just the first.
        dataInquiry.setResultTransformer(port.createResultTransformer());
        assertEquals("USER a\nUSER b\n", dataInquiry.executeCommandLine(null, port.getCharset()));
    }
}
