/*
 * Applies license-file and options-file updates to a FlexLM port and makes the license manager
 * take them up. A license update backs up the file, optionally sorts it, saves it and pauses
 * sending. It then runs a reread or a stop/start, and on any error restores the backup and runs
 * the same step again. Afterwards a LicenseReader re-reads the licenses and its observer resumes
 * sending. An options update backs up the file, saves it, runs reread and passes the new checksum
 * to the vendor's cycler. Every step reports into the caller's CommandResult.
 */
package norveDex.flexlm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

import project.MainProgram;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Vendor;
import project.externalcommands.CommandResult;
import project.externalcommands.EXECUTION_STATUS;
import project.externalcommands.resultParsing.BaseCommandResultParser;
import project.licensereader.LicenseReader;
import project.vendorCycler.VendorCycler;

import tools.FilesManagement;
import tools.SystemTools;
import tools.flexlm.licenseparser.LicenseProcessor;

public class FlexlmPort {

    /**
     * Port configuration that supplies the vendors, the reread, stop and start commands, the
     * charset, the result parser and the sorting flag.
     */
    Port _configPort;

    private static final Logger logger = Logger.getLogger(FlexlmPort.class);

    public FlexlmPort(Port configPort) {
        _configPort = configPort;
    }

    public void updateLicenseFile(String fileName, String commandData, COMMAND_KEY key, CommandResult result) {

        // The search starts at index 3 so that a drive-letter colon such as the one in
        // "C:\lic\a.lic:..." is skipped and the path/data separator is found instead.
        int separator = commandData.indexOf(':', 3);
        String path = commandData.substring(0, separator);
        logger.debug("License file to update: " + path);
        String licenseData = commandData.substring(separator + 1);
        File backup = FilesManagement.backupFile(path, "OpenLM Backup/License Files");
        // Backup failure returns before anything is written, and before sending is suspended, so
        // there is nothing to restore or resume.
        if (backup == null) {
            String errorMessage = "License file backup failed";
            logger.error(errorMessage);
            result.setError(errorMessage);
            return;
        } else {
            try {
                boolean sortingAllowed = _configPort.isSortingAllowed();
                String fileData = sortingAllowed ? sortLicense(licenseData) : licenseData;
                saveTextFile(fileName, fileData, result);
                // Sending stays suspended from here until the license reader below notifies the
                // observer, or until the catch calls continueSending directly.
                MainProgram.getInstance().suspendSending();
                runPostUpdateCommand(key, result);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                result.setError(e.getMessage());
            }
            // Errors from saving, from the parser of the reread/restart output, or from an
            // exception all lead here. After the backup is restored, the post-update step runs
            // again so the manager loads the old file.
            if (result.getExecutionStatus() == EXECUTION_STATUS.ERROR) {
                try {
                    logger.info("Restoring file from backup due to an error");
                    FilesManagement.restoreFromBackup(backup, path);
                    runPostUpdateCommand(key, result);
                } catch (Exception e) {
                    logger.error("Failed to restore file from backup: " + e.getMessage(), e);
                }
            }
        }
        // This runs on both success and restore paths so that sending always gets a resume call,
        // either from the reader's notification or from the catch with null arguments.
        try {
            LicenseReader licenseReader = new LicenseReader(_configPort);
            licenseReader.addObserver(new Observer() {
                public void update(Observable o, Object arg) {
                    MainProgram.getInstance().continueSending(o, arg);
                }
            });
            licenseReader.run();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            MainProgram.getInstance().continueSending(null, null);
        }
    }

    /**
     * Only the reread and restart upload keys trigger a manager action; any other key just leaves
     * the saved file in place.
     */
    void runPostUpdateCommand(COMMAND_KEY key, CommandResult result) throws CommandExecutionException {
        switch (key) {
            case upload_license_file_reread:
                lmutilReread(result);
                break;
            case upload_license_file_restart:
                restartLicenseManager(result);
                break;
            default:
                break;
        }
    }

    /**
     * If the processor fails, the error is only logged and whatever it had written to the buffer
     * by then is returned and saved.
     */
    String sortLicense(String licenseData) {
        LicenseProcessor licenseProcessor = new LicenseProcessor();
        StringWriter out = new StringWriter();
        try {
            licenseProcessor.process(new StringReader(licenseData), out, null);
        } catch (ParseException | IOException e) {
            logger.error(e.getMessage(), e);
        }
        return out.toString();
    }

    public void updateOptionsFile(String vendor, String optinsFileData, CommandResult result) {
        logger.debug("start updateOptionFile by port ");

        // find relevant vendor and option file
        Vendor commandVendor = _configPort.getVendorByName(vendor);

        if (commandVendor != null) {// found vendor
            logger.debug(String.format("found vendor [%s]", commandVendor.getVendor()));

            OptionFile optionFile = commandVendor.getOptionFile();
            if (optionFile != null) {// found option file in config
                logger.debug(String.format("optionFile configured is [%s]", optionFile.getPath()));
                try {

                    logger.debug("about to backup old option file");
                    //backup old file
                    File backup = FilesManagement.backupFile(optionFile.getPath(), optionFile.getBackupFolderPath());

                    if (backup != null) {
                        logger.debug("backup finished successfully ");
                    } else {
                        logger.error("could not backup option file ");
                        result.setMessage("Failed to backup option file");
                    }

                    saveTextFile(optionFile.getPath(), optinsFileData, result);

                    // save new checksum for option file
                    long newCRC = FilesManagement.doChecksum(optionFile.getPath());

                    //do reread
                    lmutilReread(result);

                    // check vendor with new checksum
                    VendorCycler vc = MainProgram.getInstance().getVendorCycler(_configPort, commandVendor);
                    // The cycler is only told about the new checksum when one exists for this port
                    // and vendor.
                    if (vc != null) {
                        vc.checkOptionsFile(true, newCRC, false);
                    }

                } catch (Exception e) {
                    logger.error(String.format("error in update options file : %s", optionFile.getPath()), e);
                    result.setError(String.format("Error update options file %s , new data was not saved", optionFile.getPath()));
                }
            } else {
                logger.error(String.format("option file is null for vendor name [%s] in port [%s , %s]", vendor, _configPort.getServerName(), _configPort.getPortNumber()));
            }
        } else {
            logger.error(String.format("Did not update option file since could not find a vendor named [%s] in configured port [%s , %s]", vendor, _configPort.getServerName(), _configPort.getPortNumber()));
        }

    }

    /**
     * Sets the result to OK on success, which replaces any earlier status on the same result.
     * FileWriter uses the platform's default encoding.
     */
    private void saveTextFile(String path, String fileData, CommandResult result) {
        logger.debug("start saving new file");
        try (BufferedWriter out = new BufferedWriter(new FileWriter(path))) {
            // Off Windows, CRLF endings are converted to LF before writing; on Windows the data is
            // written as received.
            if (!SystemTools.isWindows()) // replace CRLF with LF
                fileData = fileData.replace("\r\n", "\n");
            out.write(fileData);
            out.flush();
            logger.debug("File saved successfully. Set EXECUTION_STATUS to OK");
            result.setExecutionStatus(EXECUTION_STATUS.OK);
            result.setMessage("File saved successfully");
        } catch (IOException ex) {
            logger.error(String.format("Could not save file content to file [%s]", path), ex);
            result.setError("Could not save option file content to file [" + path + "] because of " + ex.getMessage());
        }
    }

    /**
     * The reread output is parsed into the caller's result, so a failed reread makes the result an
     * error and can trigger a restore upstream.
     */
    private void lmutilReread(CommandResult result) throws CommandExecutionException {
        Command rereadCmd = _configPort.getCommandByKey(COMMAND_KEY.reread);
        //Run lmreread
        String output = rereadCmd.executeCommandLine(null, _configPort.getCharset());
        BaseCommandResultParser resultParser = _configPort.getCommandResultParser();

        resultParser.parseCommandOutput(rereadCmd.getKey(), output, result);
    }

    /**
     * Stop runs before start, and both outputs are parsed into the same result, the start output
     * last. Each execution can throw CommandExecutionException to the caller.
     */
    public void restartLicenseManager(CommandResult result) throws CommandExecutionException {
        logger.info("restart flexlm license manager");
        BaseCommandResultParser resultParser = _configPort.getCommandResultParser();

        Command stopCmd = _configPort.getCommandByKey(COMMAND_KEY.stop);
        String output = stopCmd.executeCommandLine(null, _configPort.getCharset());
        resultParser.parseCommandOutput(stopCmd.getKey(), output, result);
        logger.debug("stop license manager output = " + output);

        Command startCmd = _configPort.getCommandByKey(COMMAND_KEY.start);
        output = startCmd.executeCommandLine(null, _configPort.getCharset());
        logger.debug("start license manager output = " + output);
        resultParser.parseCommandOutput(startCmd.getKey(), output, result);
    }
}
