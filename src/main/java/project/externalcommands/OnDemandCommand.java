/*
 * Executes one on-demand command request against a port and reports the outcome as a
 * CommandResult. The element constructor reads the id, command key, vendor and COMMAND_DATA
 * children of the request and builds a Command from the port's configured one for that key, or a
 * bare one when the port has none. The key and port constructor makes helper commands that other
 * handlers run for status, stop, start and single license removal. call and Execute check the key
 * against the port, then execute dispatches on the key to a handler that fills a result made by
 * newResult. An exception in Execute becomes an ERROR result instead of being thrown.
 */
package project.externalcommands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import norveDex.flexlm.FlexlmPort;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import project.MainProgram;
import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.InvalidCommandException;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Receiver;
import project.configXml.Vendor;
import project.externalcommands.resultParsing.BaseCommandResultParser;
import project.fetchFile.FetchFile;

public class OnDemandCommand implements Callable<CommandResult> {
	
	/**
	 * Read from the request's id attribute and put into results made by newResult; stays 0 for
	 * commands built with the key and port constructor.
	 */
	protected int uniqueId;
    /**
     * Holds only the data attribute of the last COMMAND_DATA element; the earlier ones are kept
     * only in commandDataElements.
     */
    protected String commandData;
    /**
     * One entry per COMMAND_DATA element in document order; removeFewLicenses runs one removal per
     * entry.
     */
    protected List<Element> commandDataElements = new ArrayList<>();
    /**
     * Comes from the request's vendor attribute, or for helper commands from the port's first
     * vendor.
     */
    protected String vendor;
    public Command command;
    protected Port port;
    /**
     * Stays null for helper commands built with the key and port constructor.
     */
    protected Receiver demandReceiver;
	private static Logger logger = Logger.getLogger(OnDemandCommand.class) ;
	
	/**
	 * All steps sit inside one try, so a missing or non-numeric id or an unknown command name is
	 * logged and leaves the fields after it unset, including command, which Execute then reports
	 * as an ERROR result.
	 */
	public OnDemandCommand(Receiver receiver, Port configPort,Element commandElement)
	{
		try
		{
		demandReceiver = receiver;
		logger.debug(String.format("create onDemandCommand for port %s ", configPort.getPortNumber()));
		port = configPort;
    	uniqueId = getCommandId(commandElement);
		COMMAND_KEY commandKey = COMMAND_KEY.valueOf(commandElement.getAttribute("name"));
		vendor = commandElement.getAttribute("vendor");

		NodeList commandDataList  = commandElement.getElementsByTagName("COMMAND_DATA");
		for(int i = 0; i < commandDataList.getLength(); i++) {
			Element commandData = (Element) commandDataList.item(i);
			commandDataElements.add(commandData);
			this.commandData = commandData.getAttribute("data");
		}
		logger.debug(String.format("create onDemandCommand for key %s ", commandKey));
		
		// When the port defines the key, a new Command is built from that definition before the
		// request data is applied to it; otherwise a bare ON_DEMAND command is built from the key
		// and the data.
		Command defaultCommand = configPort.getCommandByKey(commandKey);
		 if(defaultCommand == null)
	        {
	            logger.warn(String.format("command is null, it probably means that the command %s is not defined in the configuration file", commandKey));
	            command = new Command(commandKey, COMMAND_EXECUTION_TYPE.ON_DEMAND, commandData);
	        }
	        else
	        {
	            command = new Command(defaultCommand);
	           command.handleCommandData(commandData);
	        }
		}
		catch(Exception ex)
		{
			logger.error("Error creating onDemandCommand ",ex);
		}
	}
	
	/**
	 * Builds helper commands: receiver, id and data stay unset, and since vendor has not been set
	 * yet it takes the first vendor of the port, so a port with no vendors makes get(0) throw.
	 */
	public OnDemandCommand(COMMAND_KEY cmdKey, Port cmdPort)
	{
		port = cmdPort;
		Command defaultCommand = cmdPort.getCommandByKey(cmdKey);
		command = (defaultCommand != null)? new Command(defaultCommand): new Command(cmdKey, COMMAND_EXECUTION_TYPE.ON_DEMAND, null);
        if(vendor == null)
        {
        	vendor = port.getVendors().get(0).getVendor();
        }
	}

	/**
	 * Throws NumberFormatException when the id is absent or not an integer, since an absent
	 * attribute is read as an empty string.
	 */
	public static int getCommandId(Element commandElement) {
		return Integer.parseInt(commandElement.getAttribute("id"));
	}
	
	@Override
	public CommandResult call()throws Exception{
		logger.debug("OnDemandCommand call()");		
		CommandResult result = Execute();
		return result;
	}
	
	/**
	 * The key is checked against the port before dispatch; that check's exception, like any other
	 * here, becomes an ERROR result carrying the exception message.
	 */
	public CommandResult Execute(){
		
		 CommandResult result;
		try
		{
		if (command == null)
		{
			throw new NullPointerException("command is null");
		}
		
		COMMAND_KEY key = command.getKey();
		key.validateSupportByPort(port);
		result = execute(key);
		}
		catch(Exception ex)
		{
			logger.error(ex.getMessage(),ex);
			result = newResult();
			result.setError(ex.getMessage());
		}
		
		return result;
	}
	
	

	
	/**
	 * Results are tied to this request's id, receiver and port through this factory.
	 */
	CommandResult newResult() {
		return new CommandResult(uniqueId, demandReceiver, port);
	}

	/**
	 * The result made up front is used only by save_option_file, the upload cases and restart,
	 * which pass it on to be filled; the other cases replace it with their handler's own result,
	 * and a key not listed returns it still UNKNOWN.
	 */
	private CommandResult execute(COMMAND_KEY key) throws InvalidCommandException{
		
		CommandResult result = newResult();
		switch(key){
		
		case start:
			result = startService();
			break;
		case stop:
			result = stopService();
			break;
		case reread:
			result = generic();
			if(result.getExecutionStatus() == EXECUTION_STATUS.ERROR){
				logger.error("Reread failed, but we DO NOT rollback the option file");				
			}
			break;
		case save_option_file:
			FlexlmPort flexlmPort = new FlexlmPort(port);
			flexlmPort.updateOptionsFile(vendor, commandData, result);
			break;
		case upload_license_file:
		case upload_license_file_reread:
		case upload_license_file_restart:
			key.validateSupportByPort(port);
			flexlmPort = new FlexlmPort(port);
			// Only the first license file of the port is updated; an empty list makes get(0)
			// throw, which Execute turns into an ERROR result.
			flexlmPort.updateLicenseFile(port.getLicenseFiles().get(0).getPath(), commandData, key, result);
			break;
		case reset_license_file:
			result = resetLicenseFiles();
			break;
		case reset_option_file:
			logger.debug("start execute reset option file command"); 
			result = resetOptionFile();
			break;
		case fetch_file:
			logger.debug("start execute fetch file command"); 
			result = fetchFile();
			break;
		case remove_license:
			result = removeLicense();
			break;
		case remove_few_licenses:
			result = removeFewLicenses();
			break;
		case restart:
			key.validateSupportByPort(port);
			// The port's own restart command is used only when it is configured and enabled;
			// otherwise restartService falls back to stop then start.
			boolean restartSupported = port.hasCommand(COMMAND_KEY.restart) && port.getCommandByKey(COMMAND_KEY.restart).isEnabled();
			result = restartService(!restartSupported, result);
			break;
		case custom:
			result = generic();
			if(result.getExecutionStatus() == EXECUTION_STATUS.ERROR){
				logger.error(String.format("Custom command execution failed for command %s", command));				
			}
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Status is set to OK after processCommand returns, whatever status it set on the result it
	 * returned; an exception instead gives ERROR with the exception message.
	 */
	protected CommandResult fetchFile(){
		CommandResult result = newResult();
    	try {  
    	logger.debug("fetch file - OnDemandCommand FetchFile()");
    	FetchFile fileFetcher = MainProgram.getInstance().getFileFetcher(demandReceiver);
    	result = fileFetcher.processCommand(demandReceiver, commandData, result);
    	result.setExecutionStatus(EXECUTION_STATUS.OK);
        } catch (Exception ex) {
            result.setError(ex.getMessage());   
            logger.error(String.format("Error execute fetchFile command for port:%s , command:%s ",port.getPortNumber(), command.getCommandLine()),ex);
        }
        return result;
	}
	
    protected CommandResult removeLicense(){
    	CommandResult result = newResult();
    	try {  
    	logger.debug("OnDemandCommand RemoveLicense()");
        String output = executeCommandLine();
        // The output is split on the platform line separator, and split drops trailing empty
        // strings, so "done" followed by one separator still counts as one line and gives OK,
        // while two or more lines put the whole output into the ERROR message.
        String[] responseLines = output.split(System.getProperty("line.separator"));
        logger.debug("---------Start printing removeLicense command output:----------");
        for (String line : responseLines){
        	logger.debug(line);
        	}
        logger.debug("---------End printing removeLicense command output:----------");
        // a single output line is treated as success
        if (responseLines.length == 1)
        {
        	result.setExecutionStatus(EXECUTION_STATUS.OK);
        }
        else {
        	result.setError(output);
        }
        } catch (Exception ex) {
            result.setError(ex.getMessage());   
            logger.error(String.format("Error execute removeLicense for port:%s command :%s ",port.getPortNumber(), command.getCommandLine()),ex);
        }
        return result;
    }
	
	/**
	 * Helper commands made by the key and port constructor call this to run their own command
	 * line.
	 */
	protected String executeCommandLine() throws CommandExecutionException {
		return command.executeCommandLine(null, port.getCharset());
	}
	
	/**
	 * Success is judged from the status command's output, not the start output, which is only
	 * logged; the parser gets the result to fill, and no wait separates start from status here.
	 */
	protected CommandResult startService(){
		logger.debug("OnDemandCommand StartService()");
		CommandResult result = newResult();
		try {
			String output = executeCommandLine();
			logger.debug(String.format("OnDemandCommand StartService() command output:%s",output));
			OnDemandCommand onDemandStatCmd = new OnDemandCommand(COMMAND_KEY.status, port);
			output = onDemandStatCmd.executeCommandLine();
			logger.debug(String.format("OnDemandCommand StartService() status command output:%s",output));
			BaseCommandResultParser resultParser = port.getCommandResultParser();
			resultParser.parseCommandOutput(onDemandStatCmd.command.getKey(), output, result);			
		} 
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			result.setError(ex.getMessage());      
		}
		return result;
	}
	
	/**
	 * The check is inverted: stop counts as OK only when the follow-up status run or its parsing
	 * throws, and if status goes through the result is set to ERROR because the server still
	 * answers. A validation failure returns ERROR before anything runs. An exception from the stop
	 * command sets ERROR, but the status step still runs and can overwrite it with OK.
	 */
	protected CommandResult stopService() {
		logger.debug("OnDemandCommand StopService()");
		CommandResult result = newResult();

		try {
			command.validate();
		} catch (InvalidCommandException e) {
			result.setError(e.getMessage());
			return result;
		}

		try {
			String output = executeCommandLine();
			logger.debug(String.format("OnDemandCommand StopService() command output:%s",output));
			//when Stop command returns successfully - it means that it sent the Stop to the flexera....
			//so no need to parse+validate the output, the sentence "Stop command successfully initiated." means that
			//we need to run the status command and see that we get an error that server is not live.
			//so we dont need real parsing of stop output
		} 
		catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			result.setError(ex.getMessage());      
		}


		try {
			OnDemandCommand onDemandStatCmd = new OnDemandCommand(COMMAND_KEY.status, port);
			String output = onDemandStatCmd.executeCommandLine();
			logger.debug(String.format("OnDemandCommand StopService() status command output:%s",output));
			BaseCommandResultParser resultParser = port.getCommandResultParser();
			resultParser.parseCommandOutput(onDemandStatCmd.command.getKey(), output, result);		
			result.setError("Status command didn't fail. So License Server is still running.");
		}
		catch (Exception e) {
			logger.info(e.getMessage(), e);
			result.setExecutionStatus(EXECUTION_STATUS.OK);
		}

		return result;
	}

	/*
    	Restarts either with the default stop/start commands or with the configured
    	restart command, then runs the status command after a 30 second wait.
    	*/
	protected CommandResult restartService( boolean useStopStart, CommandResult previousResult){
		// On the stop and start path, start and status run only if parsing the stop output left no
		// ERROR; a failed stop is returned as it is, without starting.
		if (useStopStart)
		{
			logger.info("OnDemandCommand Restart license manager using default stop/start");
			try {
				BaseCommandResultParser resultParser = port.getCommandResultParser();
				OnDemandCommand stopCmd = new OnDemandCommand(COMMAND_KEY.stop, port);
				String output = stopCmd.executeCommandLine();
				logger.debug("OnDemandCommand stop license manager output = " + output);
				// Stop, start and status output are all parsed into the same previousResult passed
				// in from execute.
				resultParser.parseCommandOutput(COMMAND_KEY.stop, output, previousResult);
				if(previousResult.hasErrors()){
					logger.debug(String.format("OnDemandCommand Stop command failed %s", previousResult));
				}
				
				if(!previousResult.hasErrors())
				{
					OnDemandCommand startCmd = new OnDemandCommand(COMMAND_KEY.start, port);
					output = startCmd.executeCommandLine();
					logger.debug("OnDemandCommand start license manager output = " + output);
					resultParser.parseCommandOutput(COMMAND_KEY.start, output, previousResult);
					try {
						// The 30000 ms sleep gives the server time to come up before status is
						// read; an interruption is only logged and status then runs at once.
						Thread.sleep(30000);
					} catch (InterruptedException ie) {
						logger.debug("ERROR: Interrupted while sleeping");
					}
					OnDemandCommand onDemandStatCmd = new OnDemandCommand(COMMAND_KEY.status, port);
					output = onDemandStatCmd.executeCommandLine();
					logger.debug(String.format("OnDemandCommand restartService() status command output:%s",output));
					resultParser.parseCommandOutput(COMMAND_KEY.status, output, previousResult);
				}
			} catch (Exception e) {
				// setError replaces the message, and setMessage then replaces it again, so the
				// final message names the restart id instead of the exception, e.g. id 7 gives
				// "Restart command 7 failed.".
				previousResult.setExecutionStatus(EXECUTION_STATUS.ERROR);
				previousResult.setError(e.getMessage());
				previousResult.setMessage( String.format("Restart command %s failed.", uniqueId));
			}
		}
		else
		{
			logger.info("OnDemandCommand Restart license manager using custom command");
			// This path runs this command's own command line, the one built for the restart key,
			// and then waits before reading status.
			try {
				String output = executeCommandLine();
				logger.debug(String.format("OnDemandCommand restartService() command output:%s",output));
				try {
					Thread.sleep(30000);
				} catch (InterruptedException ie) {
					logger.debug("ERROR: Interrupted while sleeping");
				}
				OnDemandCommand onDemandStatCmd = new OnDemandCommand(COMMAND_KEY.status, port);
				output = onDemandStatCmd.executeCommandLine();
				logger.debug(String.format("OnDemandCommand restartService() status command output:%s",output));
				BaseCommandResultParser resultParser = port.getCommandResultParser();
				resultParser.parseCommandOutput(onDemandStatCmd.command.getKey(), output, previousResult);			
			} 
			catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				previousResult.setExecutionStatus(EXECUTION_STATUS.ERROR);
				previousResult.setError(ex.getMessage());      
			}
		}
		return previousResult;
	}

	/**
	 * validate runs first so an invalid command never executes; a parse that leaves the status
	 * UNKNOWN is taken as OK, and any exception gives ERROR with its message.
	 */
	protected CommandResult generic() {
		logger.debug(String.format("OnDemandCommand generic, command key [%s]", command.getKey()));
		CommandResult result = newResult();
		try {
			command.validate();
			String output = executeCommandLine();
			BaseCommandResultParser resultParser = port.getCommandResultParser();
			resultParser.parseCommandOutput(command.getKey(), output, result);	
			if(EXECUTION_STATUS.UNKNOWN.equals(result.getExecutionStatus())){
				result.setExecutionStatus(EXECUTION_STATUS.OK);
			}
		}
		catch (Exception e) {
			result.setError(e.getMessage());
		}
		return result;
	}
	
	protected CommandResult resetLicenseFiles()
	{
		logger.debug("OnDemandCommand resetLicenseFiles");
		CommandResult result = newResult();
		// Set to OK before the call, so it stays OK unless resetPortLicenseFiles, which receives
		// the result, changes it.
		result.setExecutionStatus(EXECUTION_STATUS.OK);
		MainProgram.getInstance().resetPortLicenseFiles(port,result);
		return result;
	}
	
	/**
	 * Returns OK whether or not a reset happened: an unknown vendor, or a vendor with no option
	 * file, skips the reset without any error.
	 */
	protected  CommandResult resetOptionFile()
	{
		logger.debug("start reset OptionFile");
		CommandResult result  = newResult();
		Vendor commandVendor = port.getVendorByName(vendor);
		if(commandVendor !=null){
			logger.debug(String.format("found vendor [%s]",commandVendor.getVendor()));
			OptionFile optionFile = commandVendor.getOptionFile();
			if(optionFile!=null)
			{
				logger.debug(String.format("optionFile configured is [%s]",optionFile.getPath()));
				MainProgram.getInstance().resetVendorCycler(port,commandVendor);
			}
		}
		result.setExecutionStatus(EXECUTION_STATUS.OK);
		return result;
	}
	
	/**
	 * Each COMMAND_DATA element gets its own remove_license helper with that element's data and a
	 * one-element list, run through Execute so a failure comes back as an ERROR result and not an
	 * exception. The loop goes on to the next element after a failure. One OK is enough for
	 * overall OK: 1 of 3 gives OK with "1 remove commands finished with status OK ! ", while 0 of
	 * 3, or no elements at all, gives ERROR.
	 */
	protected CommandResult removeFewLicenses() {
		CommandResult res = newResult();
		logger.debug(String.format("Remove Few Licenses commandData:[%s]", commandData));
		Iterator<Element> iterator = commandDataElements.iterator();
		int counterCommandsFinishedOk = 0;
		OnDemandCommand tmpOnDemandRemoveCmd;
		CommandResult tmpRes;

		String cmdData;
		while (iterator.hasNext()) {
			Element dataElement = iterator.next();
			cmdData = dataElement.getAttribute("data");
			logger.debug(String.format("create tmp OnDemandCommand for commandData:%s", cmdData));
			tmpOnDemandRemoveCmd = new OnDemandCommand(COMMAND_KEY.remove_license, this.port);
			tmpOnDemandRemoveCmd.command.handleCommandData(cmdData);
			tmpOnDemandRemoveCmd.commandDataElements = Collections.singletonList(dataElement);
			logger.debug(String.format("about to execute tmp onDemandCommand cmd:[%s] ", tmpOnDemandRemoveCmd.command.getCommandLine()));
			tmpRes = tmpOnDemandRemoveCmd.Execute();
			logger.debug(String.format("result for tmp cmd:[%s] is [%s], msg:[%s]", tmpOnDemandRemoveCmd.command.getCommandLine(), tmpRes.getExecutionStatus(), tmpRes.getMessage()));
			if (tmpRes.getExecutionStatus() == EXECUTION_STATUS.OK) {
				++counterCommandsFinishedOk;
			} else {
				logger.debug(String.format("breaking the command loop since result for cmd:[%s] is [%s], msg:[%s] ", tmpOnDemandRemoveCmd.command.getCommandLine(), tmpRes.getExecutionStatus(), tmpRes.getMessage()));
			}
		}

		String msg;
		if (counterCommandsFinishedOk > 0) {
			msg = String.format("%s remove commands finished with status OK ! ", counterCommandsFinishedOk);
			logger.debug(msg);
			res.setExecutionStatus(EXECUTION_STATUS.OK);
			res.setMessage(msg);
		} else {
			msg = String.format("only %s commands out of %s finished with status OK. Final status is Error", counterCommandsFinishedOk, commandDataElements.size());
			res.setError(msg);
			logger.debug(msg);
		}

		return res;
	}

	/**
	 * Null when the element constructor failed before command was set.
	 */
	public String getName(){
		return (command != null) ? command.getKey().name() : null;
	}
}
