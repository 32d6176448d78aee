/*
 * Parses the output of a license-manager utility. Fixed text patterns cover start, stop and
 * reread, and the status check reads the words that follow a match. When the port lists vendors,
 * status searches for each vendor's "name: " line on its own and combines the vendor states into
 * one port status. It reports PARTIAL with a per-vendor breakdown when the vendors disagree. On
 * Windows with a service-run port, start and stop have no pattern, so the base class marks them OK
 * without reading the output.
 */
package project.externalcommands.resultParsing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import project.configXml.COMMAND_KEY;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.Receiver;
import project.configXml.Vendor;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;
import project.portStatus.SERVER_STATUS;

import tools.SystemTools;

public class FlexCommandResultParser extends BaseCommandResultParser {
    /**
     * In a status line of the form "<host>: license server UP (MASTER) v11.13.1", this matches the
     * text before the state, and parseStatusMatching reads "UP (MASTER) v11.13.1".
     */
    private String STATUS_PATTERN = ": license server ";

    private static final String START_PATTERN = "Server started on";
    private static final String STOP_PATTERN = "FLEXnet License Server shut down";
    private static final String REREAD_PATTERN = "lmreread successful";

    private static Logger logger = Logger.getLogger(FlexCommandResultParser.class);

    private Port port;

    @Override
    protected void status(String output, CommandResult cmdResult) {
        // if there are vendors selected for this port, check the status of each vendor.
        // Otherwise run parent default status handling.
        if (!port.hasVendors()) {
            // Without vendors, the base status handling uses STATUS_PATTERN through getPattern and
            // this class's parseStatusMatching.
            super.status(output, cmdResult);
            return;

        }

        StringBuilder vendorStatusMsg = new StringBuilder();

        // check status for each vendor on selected ports
        try {

            // LinkedHashMap keeps vendors in port order for the breakdown; a vendor listed twice
            // keeps its first position and its last status.
            Map<String, String> vendorStatusMap = new LinkedHashMap<String, String>();

            // if any vendor's status differs from the first vendor's status, the port status is PARTIAL
            boolean isFirstVendor = true;

             for (Vendor curVendor : port.getVendors()) {

                // Per-vendor scratch result with no receiver; only its message and status are read
                // afterwards.
                CommandResult vendorResult = new CommandResult(cmdResult.getCommandId(), null, port);

                // search pattern is "<VENDOR NAME>: " with the vendor status on the rest of the line
                Pattern searchPattern = Pattern.compile(curVendor.getVendor() + ": ");
                logger.debug("FlexCommandResultParser Status() searchPattern is: " + searchPattern);

                // The vendor name is compiled as a regex, and find takes its first "name: "
                // occurrence anywhere in the output, not only in the vendor daemon section.
                Matcher matcher = searchPattern.matcher(output);

                if (matcher.find()) {
                    logger.debug(String.format("Found pattern [%s] ", searchPattern));
                    // Reads the status that follows the vendor's colon; for the line "  <vendor>:
                    // UP v11.13.1" the text is "UP v11.13.1", which gives UP.
                    SERVER_STATUS srvStatus = this.parseStatusMatching(output, matcher);
                    vendorResult.setMessage(srvStatus.toString());
                    vendorResult.setExecutionStatus(EXECUTION_STATUS.OK);
                } else {
                    logger.error(String.format("search pattern [%s] could not be found in command output= [%s]", searchPattern, output));
                    // A vendor whose line is absent counts as DOWN, and the run still counts as
                    // OK.
                    vendorResult.setMessage(SERVER_STATUS.DOWN.toString());
                    vendorResult.setExecutionStatus(EXECUTION_STATUS.OK);
                }

                vendorStatusMap.put(curVendor.getVendor(), vendorResult.getMessage());

                // initialize CommandResult with first vendor status
                if (isFirstVendor) {
                    isFirstVendor=false;
                    // The first vendor's result is the baseline for the others; when every vendor
                    // agrees, the port gets that shared status and no breakdown.
                    cmdResult.setExecutionStatus(vendorResult.getExecutionStatus());
                    cmdResult.setMessage(vendorResult.getMessage());
                }

                // any vendor is not equal to base result, set to PARTIAL
                if (!(vendorResult.getMessage().equals(cmdResult.getMessage())))
                    cmdResult.setMessage(SERVER_STATUS.PARTIAL.name());

            }

            // if the CommandResult is PARTIAL add vendor status info to result
            if (SERVER_STATUS.PARTIAL.name().equals(cmdResult.getMessage())) {

                // Uses the platform line separator, so the breakdown's line endings depend on the
                // host the parser runs on.
                String newline = System.getProperty("line.separator");
                vendorStatusMsg.append(newline);

                vendorStatusMsg.append("Vendors status:");
                vendorStatusMsg.append(newline);

                for (String vendorName : vendorStatusMap.keySet()) {
                    vendorStatusMsg.append(vendorName);
                    vendorStatusMsg.append(" is ");
                    vendorStatusMsg.append(vendorStatusMap.get(vendorName));
                    vendorStatusMsg.append(newline);

                }

                // Example: with vendor A UP and vendor B DOWN, the message is "PARTIAL " followed
                // by a line break, "Vendors status:", then "A is UP" and "B is DOWN", each on its
                // own line.
                cmdResult.setMessage(SERVER_STATUS.PARTIAL.name() + " " + vendorStatusMsg.toString());
            }

        }

        catch (Exception ex) {
            // Any exception while checking vendors, such as a vendor name that is not a valid
            // regex, turns the whole status result into an error.
            String message = "FlexCommandResultParser Status(), Failed to parse Status command output, output= " + output;
            logger.error(message, ex);
            cmdResult.setError(message);

        }
   }

    public FlexCommandResultParser(Port port) {
        this.port = port;
    }

    @Override
    public String getPattern(COMMAND_KEY commandKey) {
        // A key with no case below keeps the empty pattern, which the base class treats as OK
        // without checking the output.
        String pattern = "";

        switch (commandKey) {

            case status:
                pattern = STATUS_PATTERN;
                break;

            case start:
                // If windows and using service, cannot parse output for start
                pattern = (SystemTools.isWindows() && port.getUseService()) ? null : START_PATTERN;
                break;

            case stop:
                // If windows and using service, cannot parse output for stop
                pattern = (SystemTools.isWindows() && port.getUseService()) ? null : STOP_PATTERN;

                break;

            case reread:
                // reread has no service case and is always checked against its fixed text.
                pattern = REREAD_PATTERN;
                break;
        }

        return pattern;
    }

    @Override
    public SERVER_STATUS parseStatusMatching(String output, Matcher matcher) {
        // parse status from output. Status is at the end of the first line to match the pattern

        int lineEnd = output.indexOf("\n", matcher.end());
        // If no newline follows the match, the status runs to the end of the output.
        if (lineEnd < 0)
            lineEnd = output.length();
        // On output with "\r\n" line endings, the text keeps a trailing carriage return; the
        // checks below still work because they look only at the start of the text or for a
        // substring.
        String status = output.substring(matcher.end(), lineEnd);
        SERVER_STATUS srvStatus = SERVER_STATUS.UNKNOWN;

        // "UP" must start the text and is case-sensitive, while lowercase "down" may appear
        // anywhere; anything else gives UNKNOWN.
        if (status.startsWith("UP")) {
            srvStatus = SERVER_STATUS.UP;
        } else if (status.contains("down")) {
            srvStatus = SERVER_STATUS.DOWN;
        }
        return srvStatus;
    }

    /**
     * Parses a captured status output for a port with one vendor and prints the result. That
     * vendor's line reads UP, so the first and only vendor sets the message to UP and no PARTIAL
     * breakdown is added.
     */
    public static void main(String[] args) {
        LicenseServer ls = new LicenseServer();
        ls.setHost("licsrv-02.example");


        Port port = new Port(ls, "FLEXlm", null, null, null, "27005");
        Vendor vendor = new Vendor();
       vendor.setVendor("adskflex");

        port.addVendor(vendor);

        FlexCommandResultParser resultParser = new FlexCommandResultParser(port);
        CommandResult cmdResult = new CommandResult(1, new Receiver(), port);
        String output= "License removal confirmation for 64300ACD_F failed.\n" +
                "Result: CommandResult{status=OK, message='DOWN', commandId=-1, receiver=project.configXml.Receiver@1bb8443}\n" +
                "Output:\n" +
                "lmutil - Copyright (c) 1989-2015 Flexera Software LLC. All Rights Reserved.\n" +
                "Flexible License Manager status on Mon 12/4/2017 13:18\n" +
                "\n" +
                "[Detecting lmgrd processes...]\n" +
                "License server status: 27000@licsrv-02.example\n" +
                "    License file(s) on licsrv-02.example: C:\\Licenses\\licsrv-02.lic:\n" +
                "\n" +
                "licsrv-02.example: license server UP (MASTER) v11.13.1\n" +
                "\n" +
                "Vendor daemon status (on licsrv-02.example):\n" +
                "\n" +
                "  adskflex: UP v11.13.1\n" +
                "Feature usage info:\n" +
                "\n" +
                "Users of 64300ACD_F:  (Total of 14 licenses issued;  Total of 14 licenses in use)\n" +
                "\n" +
                "  &quot;64300ACD_F&quot; v1.000, vendor: adskflex, expiry: 1-jan-0\n" +
                "  floating license\n" +
                "\n" +
                "    user01 ws-529.example ws-529.example (v1.000) (licsrv-02.example/27000 7625), start Mon 12/4 8:21\n" +
                "    user02 ws-655.example ws-655.example (v1.000) (licsrv-02.example/27000 10528), start Mon 12/4 8:24\n" +
                "    user03 ws-363.example ws-363.example (v1.000) (licsrv-02.example/27000 19021), start Mon 12/4 8:37\n" +
                "    user04 ws-444.example ws-444.example (v1.000) (licsrv-02.example/27000 20328), start Mon 12/4 9:05\n" +
                "    user05 ws-573.example ws-573.example (v1.000) (licsrv-02.example/27000 9227), start Mon 12/4 11:26\n" +
                "    user06 ws-260.example ws-260.example (v1.000) (licsrv-02.example/27000 12044), start Mon 12/4 11:46\n" +
                "    user07 ws-385.example ws-385.example (v1.000) (licsrv-02.example/27000 16037), start Mon 12/4 12:26\n" +
                "    user08 ws-343.example ws-343.example (v1.000) (licsrv-02.example/27000 4129), start Mon 12/4 12:27\n" +
                "    user09 ws-462.example ws-462.example (v1.000) (licsrv-02.example/27000 17231), start Mon 12/4 12:40\n" +
                "    user10 ws-258.example ws-258.example (v1.000) (licsrv-02.example/27000 4827), start Mon 12/4 12:52\n" +
                "    user11 ws-341.example ws-341.example (v1.000) (licsrv-02.example/27000 12834), start Mon 12/4 12:57\n" +
                "    user12 ws-511.example ws-511.example (v1.000) (licsrv-02.example/27000 18029), start Mon 12/4 13:06\n" +
                "    user13 ws-416.example ws-416.example (v1.000) (licsrv-02.example/27000 935), start Mon 12/4 13:11\n" +
                "    user14 ws-243.example ws-243.example (v1.000) (licsrv-02.example/27000 843), start Mon 12/4 13:17\n" +
                "\n" +
                "\n" +
                "NOTE: lmstat -i does not give information from the server,\n" +
                "      but only reads the license file.  For this reason, \n" +
                "      lmstat -a is recommended instead.\n" +
                "\n" +
                "Feature                         Version     #licenses    Expires      Vendor\n" +
                "_______                         _________   _________    __________   ______\n" +
                "64300ACD_F                      1.000        14          1-jan-0      adskflex\n";


        // Because the port has a vendor, this goes to the vendor branch of status, and the
        // "license server UP" line is never matched against STATUS_PATTERN.
        resultParser.parseCommandOutput(COMMAND_KEY.status, output, cmdResult);
        System.out.println(cmdResult);
    }
}
