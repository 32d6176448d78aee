// Stand-in for the service wrapper: the host program that runs the broker as a service. It starts the broker in its
// own JVM and stops it there when told "stop" on standard input, as a service manager would.
//
// Run with the project's classes: java -cp target/OpenLMBroker.jar stubs/wrapper/ServiceWrapper.java [BROKER_XML]
//   (no BROKER_XML: the broker's default, broker.xml in the jar's folder)
// Type "stop" (a line) to stop the broker and exit. At end of input the broker keeps running until the process is
// killed.

import java.io.BufferedReader;
import java.io.InputStreamReader;

import project.MainProgram;

public class ServiceWrapper {

    public static void main(String[] args) throws Exception {
        MainProgram.main(args.length > 0 ? new String[]{"start", args[0]} : new String[]{"start"});
        System.out.println("ServiceWrapper: broker started; type \"stop\" to stop it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("stop")) {
                System.out.println("ServiceWrapper: stopping the broker");
                MainProgram.main(new String[]{"stop"});
                System.exit(0);
            }
            System.out.println("ServiceWrapper: only \"stop\" is understood");
        }
        // as a service, the broker runs on until its process is killed
        System.out.println("ServiceWrapper: end of input; the broker keeps running until this process is killed");
        Thread.currentThread().join();
    }
}
