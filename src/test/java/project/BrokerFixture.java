package project;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The stand-ins of an end-to-end test, in a folder of their own: the receiver stand-in on a free port, the FlexNet
 * stand-in with its own state, a license file, an option file, and a broker.xml that joins them to the broker.
 */
class BrokerFixture {

    private static final long TIMEOUT_MS = 120_000;
    static final String LICENSE = "SERVER localhost ANY 27000\nVENDOR demo\nFEATURE f_cad demo 1.0 1-jan-2030 5 SIGN=0\n"
            + "INCREMENT f_cad demo 1.0 1-jun-2029 2 SIGN=0\nFEATURE f_viewer demo 1.0 permanent 10 SIGN=0\n";
    static final String OPTIONS = "# options of the demo vendor daemon\nMAX 2 f_cad USER guest\n";

    final Path folder;
    final Path state;
    final Path license;
    final Path options;
    final Path log;
    final int receiverPort;
    private Process receiver;
    private final AtomicInteger commandFiles = new AtomicInteger();

    BrokerFixture(Path folder) throws IOException {
        this.folder = folder;
        state = folder.resolve("flexnet");
        license = Files.writeString(folder.resolve("demo.lic"), LICENSE);
        options = Files.writeString(folder.resolve("demo.opt"), OPTIONS);
        log = state.resolve("lmgrd.log");
        // Binding port 0 picks a free port, and closing the socket releases it for the receiver
        // stub to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            receiverPort = socket.getLocalPort();
        }
    }

    /**
     * Starts the broker on broker.xml in the folder.
     */
    void startBroker(String ports) throws IOException {
        MainProgram.main(new String[]{"start", prepareBroker(ports).toString()});
    }

    /**
     * Makes the folder the broker's folder (buffer and marker files, config.properties, the default broker.xml).
     *
     * @return broker.xml, with the receiver stand-in and the ports of the license server localhost
     */
    Path prepareBroker(String ports) throws IOException {
        MainProgram.getInstance();
        MainProgram.MAIN_PROGRAM_JAR_PATH = folder.toString();
        Files.writeString(folder.resolve("config.properties"), "Version=test");
        return Files.writeString(folder.resolve("broker.xml"), String.format("<broker><receivers>"
                + "<receiver entry_id='1' receiver_url='http://localhost:%s/OpenLM' sending_time_out='5' activate_buffering='true'/>"
                + "</receivers><license_servers><license_server host='localhost'><ports>%s</ports></license_server></license_servers></broker>",
                receiverPort, ports));
    }

    /**
     * @return a FLEXlm port 27000 run by the FlexNet stand-in, with a vendor, its option file and the debug log
     */
    String flexPort() {
        // Attribute values are in single quotes, so no command line or path placed here may
        // contain a single quote.
        return String.format("<port port_number='27000' lm_type='FLEXlm' license_file_path='%s'><commands>%s%s%s%s%s%s</commands>"
                + "<vendors><vendor name='demo'><option_file path='%s' time_interval='5' backup_folder_path='backup'/></vendor></vendors>"
                + "<log_files><log_file path='%s' type='debug'/></log_files></port>",
                license,
                command("data_inquiry", "PERIODIC", flexnet("lmutil lmstat -a -c 27000@localhost")),
                command("status", "PERIODIC", flexnet("lmutil lmstat -c 27000@localhost")),
                command("start", "ON_DEMAND", flexnet("lmgrd -c " + license + " -l " + log)),
                command("stop", "ON_DEMAND", flexnet("lmutil lmdown -c 27000@localhost -q")),
                command("reread", "ON_DEMAND", flexnet("lmutil lmreread -c 27000@localhost")),
                command("remove_license", "ON_DEMAND", flexnet("lmutil lmremove -c 27000@localhost -h")),
                options, log);
    }

    static String command(String key, String type, String commandLine) {
        return String.format("<command key='%s' type='%s' command_line='%s'/>", key, type, commandLine);
    }

    /**
     * @return the command line of a FlexNet stand-in tool, on the fixture's state
     */
    String flexnet(String toolAndArguments) {
        // The VAR=value prefix sets FLEXNET_STATE for that one tool only. The stubs/flexnet path
        // is resolved against the working directory.
        return "FLEXNET_STATE=" + state + " " + new File("stubs/flexnet").getAbsolutePath() + "/" + toolAndArguments;
    }

    /**
     * Runs a FlexNet stand-in tool, as its user would.
     */
    String runFlexnet(String toolAndArguments) throws Exception {
        // The output is read to the end before waitFor, so a tool that prints a lot cannot block
        // on a full pipe. /bin/sh makes this Unix only.
        Process process = new ProcessBuilder("/bin/sh", "-c", flexnet(toolAndArguments)).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /**
     * Starts the receiver stand-in and the FlexNet stand-in's license server.
     */
    void startStandIns() throws Exception {
        startReceiver();
        // This runs the same lmgrd line, with the same log, as the start command, so this start
        // also counts in the log.
        runFlexnet("lmgrd -c " + license + " -l " + log);
    }

    void startReceiver() throws Exception {
        // Stopping first means a second call restarts the stub instead of leaving two running.
        stopReceiver();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // A .java file is launched straight from source. Output is appended, so restarts keep the
        // earlier log.
        receiver = new ProcessBuilder(java, "stubs/receiver/ReceiverStub.java", String.valueOf(receiverPort), folder.resolve("receiver").toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(folder.resolve("receiver.log").toFile())).start();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            // The stub counts as ready once a TCP connect succeeds. Retries come every 200 ms for
            // up to TIMEOUT_MS, which is two minutes.
            try (Socket socket = new Socket("localhost", receiverPort)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    fail("receiver stand-in did not start");
                }
                Thread.sleep(200);
            }
        }
    }

    void stopReceiver() throws InterruptedException {
        if (receiver != null) {
            receiver.destroy();
            receiver.waitFor();
        }
    }

    /**
     * Stops the broker and the receiver stand-in; for @AfterAll, so that they stop also when a test failed.
     */
    void stop() throws InterruptedException {
        MainProgram.main(new String[]{"stop"});
        stopReceiver();
    }

    /**
     * Queues COMMAND elements for the broker's next GetBrokerCommands.
     */
    void queueCommands(String commands) throws IOException {
        Path folder = Files.createDirectories(this.folder.resolve("receiver/commands"));
        // The file is written under a .tmp name and moved atomically within the same folder tree,
        // so the receiver never reads half a file. The first call gives commands/1.tmp.xml.
        Path file = this.folder.resolve(commandFiles.incrementAndGet() + ".tmp");
        Files.writeString(file, commands);
        Files.move(file, folder.resolve(file.getFileName() + ".xml"), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * @param commandData the COMMAND_DATA elements
     */
    static String commandElement(int id, String name, String port, String commandData) {
        // requestTime is now, in MM/dd/yyyy HH:mm:ss. The vendor is always demo.
        return String.format("<COMMAND id='%s' name='%s' target_port='%s' vendor='demo' requestTime='%s'>%s</COMMAND>",
                id, name, port, new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date()), commandData);
    }

    static String commandElement(int id, String name, String data) {
        // null data means no COMMAND_DATA element. The port is always 27000.
        return commandElement(id, name, "27000", data == null ? "" : "<COMMAND_DATA data='" + data + "'/>");
    }

    /**
     * Waits until the condition holds.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(200);
        }
    }

    String waitFor(String type, String... texts) throws Exception {
        // Returns the first match in file-name order.
        return waitFor(1, type, texts).get(0);
    }

    /**
     * @return the messages of the type the receiver got that hold all the texts, once there are at least count
     */
    List<String> waitFor(int count, String type, String... texts) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            // Received files end in "_<type>.xml". All of them are re-read on each poll and sorted
            // by name, so matches are counted in total, not only new ones.
            File[] files = folder.resolve("receiver/received").toFile().listFiles((dir, name) -> name.endsWith("_" + type + ".xml"));
            List<String> messages = new ArrayList<>();
            Arrays.sort(files);
            for (File file : files) {
                String message = Files.readString(file.toPath());
                if (Arrays.stream(texts).allMatch(message::contains)) {
                    messages.add(message);
                }
            }
            if (messages.size() >= count) {
                return messages;
            }
            Thread.sleep(250);
        }
        // fail always throws, and its generic return type lets it stand as the returned value.
        return fail(String.format("less than %s %s messages with %s", count, type, Arrays.toString(texts)));
    }

    /**
     * @return the result of the command of that id, with that status
     */
    String waitForResult(int id, String status) throws Exception {
        // Double quotes, because the receiver's messages use them.
        return waitFor("BrokerCommandExecutionResult", "commandId=\"" + id + "\"", "status=\"" + status + "\"");
    }
}
