/*
 * Removes a checked-out FlexLM license session and confirms the removal, repeating for further
 * sessions that the remove policy picks. Each pass runs the configured remove command line, whose
 * last four tokens are feature, host, port and handle. It then runs the port's data-inquiry
 * command filtered to that feature, parses it as a status result and searches the output for the
 * session. The command field's line is rewritten between passes, so the command object is changed
 * as a side effect.
 */
package norveDex.flexlm;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import norveDex.flexlm.licenseremove.RemovePolicy;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.Port;
import project.configXml.Receiver;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;
import project.externalcommands.OnDemandCommand;
import project.externalcommands.resultParsing.FlexCommandResultParser;
import project.portStatus.SERVER_STATUS;

public class FlexOnDemandCommand extends OnDemandCommand {
    private static Logger logger = Logger.getLogger(FlexOnDemandCommand.class);
    /**
     * Request times must match this pattern exactly, with two-digit month, day, hour, minute and
     * second, or LocalDateTime.parse throws DateTimeParseException.
     */
    private static DateTimeFormatter requestTimeFormat = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss");

    public FlexOnDemandCommand(Receiver receiver, Port configPort, Element commandElement) {
        super(receiver, configPort, commandElement);
    }

    @Override
    protected CommandResult removeLicense() {
        logger.info(String.format("Flexlm remove License command:[%s]", commandData));
        CommandResult result = new CommandResult(uniqueId, demandReceiver, port);
        Element commandDataElement = commandDataElements.get(0);
        // Only the first command-data element is read; its attributes and its parent's requestTime
        // feed the policy that chooses the next handle.
        RemovePolicy removePolicy = RemovePolicy.valueOf(commandDataElement.getAttribute("checkoutPolicy"));
        String lmutilOutput = null;
        String userName = commandDataElement.getAttribute("userName");
        String workstation = commandDataElement.getAttribute("workstation");
        String display = commandDataElement.getAttribute("display");
        String requestTimeAttribute = ((Element) commandDataElement.getParentNode()).getAttribute("requestTime");
        LocalDateTime requestTime = LocalDateTime.parse(requestTimeAttribute, requestTimeFormat);
        // A value of -1 or below from the policy ends the loop; any other value becomes the handle
        // for the next pass.
        int nextHandle;
        do {
            try {
                String output = executeCommandLine();
                // The split output is used only for debug logging; the remove command's own output
                // is not parsed.
                String[] responseLines = output.split(System.getProperty("line.separator"));

                logger.debug("---------Start printing FLEX removeLicense command output:----------");
                for (String line : responseLines) {
                    logger.debug(line);
                }
                logger.debug("---------End printing FLEX removeLicense command output:----------");
            } catch (CommandExecutionException e) {
                logger.error(e.getMessage(), e);
                result.setError("Command execution failed " + e.getMessage());
            }

            //execute lmutil to validate that license was removed successfully
            String[] removeParts = command.getCommandLine().trim().split(" ");
            String session_handle = removeParts[removeParts.length - 1];
            String session_port = removeParts[removeParts.length - 2];
            String session_host = removeParts[removeParts.length - 3];
            String session_feature = removeParts[removeParts.length - 4];

            Command dataInqury = port.getCommandByKey(COMMAND_KEY.data_inquiry);
            // A copy of the data-inquiry command is used so that adding the feature filter leaves
            // the port's stored command unchanged.
            Command lmutilFeatureCommand = new Command(dataInqury);
            lmutilFeatureCommand.setType(COMMAND_EXECUTION_TYPE.ON_DEMAND);
            String commandLine = String.format(" %s -f %s ", dataInqury.getCommandLine(), session_feature);
            lmutilFeatureCommand.setCommandLine(commandLine);
            logger.debug(String.format("FLEX removeLicense. execute lmstat to check if license was removed. lmutil command:%s", lmutilFeatureCommand.getCommandLine()));
            try {
                lmutilOutput = lmutilFeatureCommand.executeCommandLine(null, port.getCharset());
                logger.debug(String.format("FLEX removeLicense. output of lmstat to check if license was removed. lmutil command:%s", lmutilOutput));
                //parse the command result to know if we have usage
                FlexCommandResultParser resultParser = (FlexCommandResultParser) port.getCommandResultParser();
                // This scratch result gets id -1 and only decides whether the status check worked;
                // the real result receives just an error built from it.
                CommandResult dataInquryResult = new CommandResult(-1, result.getDestinationReceievr(), port);

                resultParser.parseCommandOutput(COMMAND_KEY.status, lmutilOutput, dataInquryResult);
                // Confirmation needs both an OK parse and a message equal to SERVER_STATUS.UP;
                // either one failing marks the removal as failed.
                if (!EXECUTION_STATUS.OK.equals(dataInquryResult.getExecutionStatus()) || !SERVER_STATUS.UP.toString().equals(dataInquryResult.getMessage())) {
                    result.setError(String.format("License removal confirmation for %s failed.\nResult: %s\nOutput:\n%s", session_feature, dataInquryResult, lmutilOutput));
                }
            } catch (CommandExecutionException e) {
                logger.error(e.getMessage(), e);
                result.setError("Command execution failed " + e.getMessage());
            }
            // This also catches an error recorded when the remove command itself failed, so a
            // failed pass never looks for the session or asks for a next handle.
            if (result.getExecutionStatus() == EXECUTION_STATUS.ERROR) {
                logger.info("lmstat -f execution status is error. No need to search if session is there.");
                return result;
            }
            // The session is recognised in lmstat output by text such as "(srv/27000 123)" for the
            // example above.
            String sessionInfo = String.format("(%s/%s %s)", session_host, session_port, session_handle);
            boolean usageExistsAfterRemove = IsSessionInOutput(lmutilOutput, sessionInfo);
            if (usageExistsAfterRemove) {
                result.setError("session is still active after trying to remove");
                logger.error(String.format("FLEX removeLicense. usage still exists after remove. Remove failed %s", lmutilFeatureCommand.getCommandLine()));
                return result;
            }

            result.setExecutionStatus(EXECUTION_STATUS.OK);
            result.setMessage(String.format("license was removed. handle:%s feature:%s", session_handle, session_feature));
            logger.debug(String.format("FLEX removeLicense. usage does not exist after remove. Remove finished ok %s", lmutilFeatureCommand.getCommandLine()));

            nextHandle = removePolicy.getNextHandle(lmutilOutput, session_host, session_port, userName, workstation, display, requestTime);
            // A policy that returned the handle just removed would repeat the same removal
            // forever, so that case is treated as an internal error.
            if (Integer.parseInt(session_handle) == nextHandle && nextHandle != -1) {
                throw new IllegalStateException(String.format("Previous validation for same session handle (%s) passed, but extraction of the new session handle (%s) returned same number", session_handle, nextHandle));
            }
            if (nextHandle > -1) {
                // Only the handle token changes, so later passes reuse the same feature, host and
                // port.
                removeParts[removeParts.length - 1] = String.valueOf(nextHandle);
                command.setCommandLine(String.join(" ", removeParts));
            }
        } while (nextHandle > -1);
        return result;
    }

    /**
     * Plain substring match on the session text; the output must be non-null, which holds once the
     * error check above has passed.
     */
    private boolean IsSessionInOutput(String lmutilOutput, String sessionInfo) {
        boolean sessionInfoExists = false;
        if (lmutilOutput.contains(sessionInfo)) {
            sessionInfoExists = true;
        }
        return sessionInfoExists;
    }

}
