package project.licensereader;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import norveDex.flexlm.FlexlmPort;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractSenderObject;
import project.BROKER_MESSAGE_TYPE;
import project.MainProgram;
import project.configXml.CommandExecutionException;
import project.configXml.ConfigFile;
import project.configXml.Port;
import project.externalcommands.CommandResult;

/**
 * Checks the license files of one port on each run and sends observers a license_file_list
 * document. It can also restart FlexLM after a file was rewritten by sorting.
 */
public class LicenseReader extends AbstractSenderObject
{
	// members
	Port parentPort = null; // port for read license
	private int watchInterval = 60;
	private boolean enabled = false; // store thread enabled value
	ArrayList<LicenseFile> checkedLicenseFiles = new ArrayList<LicenseFile>();
	/**
	 * Set by resetLicenseFiles and used up at the start of the next run.
	 */
	boolean needResetLicenseFiles = false;

	// static
	private static Logger logger = Logger.getLogger(LicenseReader.class);

	// constructor
	public LicenseReader()
	{
		super(BROKER_MESSAGE_TYPE.LicenseFiles);
	}// EmptyConstructor

	// constructor
	public LicenseReader(final Port port)
	{
		this();
		this.parentPort = port;
		watchInterval = parentPort.getWatchLicInterval();
		enabled = port.getIsWatchLicense();
        initFilesToCheck();
	}// Constructor

	@Override
	public void run()
	{
         // Scheduled runs use a throwaway result with id -1, so errors set on it go nowhere else.
         runWithResult(new CommandResult(-1, null, getPort()));
	}
	/**
	 * main thread run method
	 */
	public void runWithResult(CommandResult result)
	{
        // Runs are serialised so the file list and stored checksums are never updated by two runs
        // at once.
        synchronized (this)
        {
            // Only the no-arg constructor leaves parentPort null.
            if (parentPort == null)
            {
                logger.debug("exit !! license reader thread work . parent port is null");
                result.setError("Configuration error: port is null");
                return;
            }

            logger.info(String.format("start license (licenseFile) reader server:[%s], port:[%s] thread work", parentPort.getServerName(), parentPort.getPortNumber()));
            if (needResetLicenseFiles)
            {
                initFilesToCheck();
                needResetLicenseFiles = false;
            }

            // A manually configured path is never reread from the license manager.
            if (parentPort.isIsLicensePathManuallyConfigured())
            {
                logger.debug("license path MANUALLY configured. is [" + parentPort.getLicenseFilePath() + "]");
            }
            else
            {
                try
                {
                    // now check and maybe reread the license path

                    String licPath = parentPort.rereadLicensePath();
                    logger.debug("license path currently read is [" + licPath + "]");

                    if (!parentPort.getLicenseFilePath().equals(licPath))
                    {
                        logger.info("update port license file to: [" + licPath + "]");
                        parentPort.setLicenseFilePath(licPath);
                        // The new path is also written to the config file. The port is looked up
                        // by server name and numeric port, so a non-numeric port number throws
                        // NumberFormatException.
                        MainProgram.getInstance().config.updateInFile(new ConfigFile.Updater()
                        {
                            @Override
                            public ConfigFile update(ConfigFile configFile)
                            {
                                Port port = configFile.getPort(parentPort.getServerName(),
                                        Integer.parseInt(parentPort.getPortNumber()));
                                port.setLicenseFilePath(licPath);
                                return configFile;
                            }
                        });

                        // The rebuilt list starts with fresh checksums, so every file is read
                        // again and reported as NEW.
                        initFilesToCheck();
                    }
                    else
                    {
                        logger.debug("port license file did not change. [" + licPath + "]");
                    }
                }catch (CommandExecutionException e)
                {
                    logger.error(e.getMessage(), e);
                    // The error is recorded, but the files already in the list are still checked
                    // and sent.
                    result.setError(e.getMessage());
                }
            }

            ArrayList<LicenseFile> filesDoNotExist = new ArrayList<>();
            boolean needRestart = false;
            // A file whose check fails is dropped and is not watched again until the list is
            // rebuilt.
            for (LicenseFile licFile : checkedLicenseFiles)
            {
                if (!licFile.check())
                {
                    filesDoNotExist.add(licFile);
                }
                else if (licFile.neededSort())
                {
                    needRestart = true;
                }
            }

            if (filesDoNotExist.size() > 0)
            {
                boolean deleted = checkedLicenseFiles.removeAll(filesDoNotExist);
                if (deleted)
                {
                    logger.debug(String.format("[%s] license files where deleted", filesDoNotExist.size()));
                }
            }

            // A document is sent on every run while any file remains, even when all of them are
            // SAME.
            if (checkedLicenseFiles != null && checkedLicenseFiles.size() > 0)
            {
                licenseRead();
                // At most one restart per run, however many files were sorted, and only after the
                // document was sent.
                if (needRestart && parentPort.isFlexLM())
                {
                    FlexlmPort flexlmPort = new FlexlmPort(parentPort);
                    try
                    {
                        // This call uses its own result, so only a thrown exception reaches the
                        // caller's result.
                        flexlmPort.restartLicenseManager(new CommandResult(0, null, parentPort));
                    } catch (CommandExecutionException e)
                    {
                        logger.error("Restart failed",e);
                        result.setError(e.getMessage());
                    }
                }
            }
            else
            {
                logger.debug("no license files configured. not sending anything");
            }
            logger.debug("end license reader thread work");
        }
	} // runWithResult

    /**
     * Rebuilding discards the stored checksums and sort state of the old LicenseFile objects.
     */
    private void initFilesToCheck()
    {
        checkedLicenseFiles.clear();

        for (File licenseFile : parentPort.getLicenseFiles())
        {
            LicenseFile licFile = new LicenseFile(licenseFile.getPath(), parentPort.getAssetOrder(), parentPort.isSortingAllowed());
            checkedLicenseFiles.add(licFile);
        }
    }

    public boolean isEnabled()
	{
		// returns true if license reader thread is enabled (Port.getIsWatchLicense)
		return enabled;
	}

	/**
	 * send new document with license change
	 */
	private void licenseRead()
	{
		// notify main listener that license has been read
		setChanged();
        Document xmlinfo = buildInfoXML();
        notifyObservers(xmlinfo);

	} // licenseRead

	/**
	 * build new document with all data
	 *
	 * @return -  new xml document with all data
	 */

	public  Document buildInfoXML()
	{
        // If building fails, the exception is logged and null (or a partial document) is returned
        // and passed to observers.
        Document document = null;
        try
		{
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();// generate
                                                                                                // new
																								// document

			// create root xml element with attributes
			// and add it under document construction
			Element root = document.createElement("ULM");
			document.appendChild(root);

			// create message element
			Element msgElmnt = document.createElement("MESSAGE");
			setXmlType(msgElmnt);
			// Demo ports report their stored demo time instead of the current time.
			if (parentPort.isDemo)
                setXmlTime(msgElmnt, parentPort.demoExecutionTime);
            else
                setXmlTime(msgElmnt);
            root.appendChild(msgElmnt);

			// details node
			Element detailElement = document.createElement("details");
			detailElement.setAttribute("server", parentPort.getServerName());
			detailElement.setAttribute("server_type", parentPort.getReceiverProtocolName());
			detailElement.setAttribute("port", parentPort.getPortNumber());
            detailElement.setAttribute("read_interval", Integer.toString(watchInterval));
			root.appendChild(detailElement);

			// licenses list node
			Element fileListElement = document.createElement("license_file_list");

            for(LicenseFile licenseFileChecked : checkedLicenseFiles){
                Element fileElmt = licenseFileChecked.updateElement(document);
				fileListElement.appendChild(fileElmt);
			} // for

			root.appendChild(fileListElement); // add all license elements under license list node

            document.getDocumentElement().normalize();

		} catch (Exception ex)
		{
            logger.error(ex.getMessage(), ex);
		}

		return document;
	} // buildInfoXML



	/**
	 * returns associated Port to this licenseReader
	 *
	 * @return
	 */
	public Port getPort()
	{
		return parentPort;
	} // getPort

	/**
	 * Not applied immediately. The list is rebuilt at the start of the next run.
	 */
	public void resetLicenseFiles()
    {
        needResetLicenseFiles = true;
    }

    @Override
	public int getTimeInterval()
	{
		return watchInterval;
	}
} // LicenseReader
