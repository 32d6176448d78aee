// Stand-in for the broker's configuration tool: another program that talks to the running broker through the local
// message channel (tools.BrokerMessageChannel, a folder beside broker.xml). It sends one project.commands message
// and, for check-connection, waits for the broker's CheckConnectionResult.
//
// Run with the project's classes:
//   java -cp target/OpenLMBroker.jar stubs/configtool/ConfigTool.java BROKER_XML COMMAND [ARGS]
//     check-connection [N]      ask the broker to reach receiver N (default 0); prints SUCCESS or FAIL: <text>
//                               exit 0 SUCCESS, 1 FAIL, 2 no answer in 30 s
//     clean-buffer [N]          ask the broker to empty the buffer of receiver N (default 0)
//     start-recording FOLDER SECONDS SERVER[:PORT,PORT...]...   record those ports (no ports: all of the server's)
//     stop-recording

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import project.commands.CheckConnection;
import project.commands.CheckConnectionResult;
import project.commands.CleanBuffer;
import project.commands.StartRecording;
import project.commands.StopRecording;
import project.configXml.ConfigFile;
import project.configXml.Receiver;
import project.configXml.Recording;
import tools.BrokerMessageChannel;

public class ConfigTool {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            usage();
        }
        ConfigFile.Instance(args[0]);
        BrokerMessageChannel channel = BrokerMessageChannel.getInstance(ConfigFile.Instance().getFile());
        switch (args[1]) {
            case "check-connection":
                System.exit(checkConnection(channel, receiver(args)));
                break;
            case "clean-buffer": {
                Receiver receiver = receiver(args);
                channel.send(new CleanBuffer(receiver));
                System.out.println("Sent CleanBuffer for receiver " + describe(receiver));
                break;
            }
            case "start-recording": {
                if (args.length < 5) {
                    usage();
                }
                long seconds = Long.parseLong(args[3]);
                Map<String, Set<String>> ports = new LinkedHashMap<>();
                for (int i = 4; i < args.length; i++) {
                    String[] serverAndPorts = args[i].split(":", 2);
                    Set<String> serverPorts = ports.computeIfAbsent(serverAndPorts[0], server -> new LinkedHashSet<>());
                    if (serverAndPorts.length == 2) {
                        for (String port : serverAndPorts[1].split(",")) {
                            if (!port.isBlank()) {
                                serverPorts.add(port.trim());
                            }
                        }
                    }
                }
                channel.send(new StartRecording(new Recording(args[2], seconds * 1000, ports)));
                System.out.println("Sent StartRecording into " + args[2] + " for " + seconds + " s of " + ports + " (empty: all ports)");
                break;
            }
            case "stop-recording":
                channel.send(new StopRecording());
                System.out.println("Sent StopRecording");
                break;
            default:
                usage();
        }
        System.exit(0);
    }

    /** @return 0 SUCCESS, 1 FAIL, 2 no answer */
    static int checkConnection(BrokerMessageChannel channel, Receiver receiver) throws Exception {
        // answers left by an earlier check that gave up are stale: drop them so they are not taken for this one
        File folder = new File(ConfigFile.Instance().getFile().getAbsoluteFile().getParentFile(), "channel");
        for (File stale : files(folder, CheckConnectionResult.class)) {
            stale.delete();
        }
        Set<File> before = files(folder, CheckConnection.class);
        CompletableFuture<CheckConnectionResult> answer = new CompletableFuture<>();
        channel.addMessageListener(CheckConnectionResult.class, answer::complete);
        channel.send(new CheckConnection(receiver));
        System.out.println("Sent CheckConnection for receiver " + describe(receiver));
        try {
            CheckConnectionResult result = answer.get(30, TimeUnit.SECONDS);
            if (result.result == CheckConnectionResult.Result.SUCCESS) {
                System.out.println("SUCCESS");
                return 0;
            }
            System.out.println("FAIL: " + result.text);
            return 1;
        } catch (TimeoutException e) {
            System.out.println("TIMEOUT: no CheckConnectionResult from the broker in 30 s");
            // take back the request if no broker picked it up, so a broker started later does not answer it
            Set<File> sent = files(folder, CheckConnection.class);
            sent.removeAll(before);
            sent.forEach(File::delete);
            return 2;
        }
    }

    /** @return the channel's message files of that class */
    static Set<File> files(File folder, Class<?> messageClass) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith("." + messageClass.getName() + ".xml"));
        return files == null ? new HashSet<>() : new HashSet<>(Arrays.asList(files));
    }

    /** @return receiver N (args[2], default 0) of broker.xml */
    static Receiver receiver(String[] args) {
        List<Receiver> receivers = ConfigFile.Instance().getReceivers();
        int n = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        if (n < 0 || n >= receivers.size()) {
            System.err.println("No receiver " + n + ": broker.xml has " + receivers.size());
            System.exit(2);
        }
        return receivers.get(n);
    }

    static String describe(Receiver receiver) {
        return receiver.getEntryId() + " (" + receiver.getReceiverUrl() + ")";
    }

    static void usage() {
        System.err.println("usage: java -cp target/OpenLMBroker.jar stubs/configtool/ConfigTool.java BROKER_XML COMMAND [ARGS]\n"
                + "  check-connection [N] | clean-buffer [N] | start-recording FOLDER SECONDS SERVER[:PORT,PORT...]... | stop-recording");
        System.exit(2);
    }
}
