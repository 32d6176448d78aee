package project.licensereader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CharSequenceReader;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractSenderObject;

import tools.FilesManagement;
import tools.flexlm.licenseparser.LicenseProcessor;

/**
 * One watched license file: the checksum from the last check, the text read when that checksum
 * changed, and an optional sort that rewrites the file.
 */
public class LicenseFile
{
	private static Logger logger = Logger.getLogger(LicenseReader.class);
	private static final String eol = System.getProperty("line.separator");
	private final List<String> assetOrder;
	private final boolean allowSorting;
	private String licensePath;
	private StringBuffer content = new StringBuffer();
	/**
	 * -1 means no valid checksum yet, so the first successful check always differs and reports
	 * NEW.
	 */
	private long checksum = -1;
	private CRC_STATUS crcStatus;
	private boolean beenSorted = false;




    LicenseFile(String licensePath, List<String> assetOrder, boolean allowSorting)
	{
		logger.debug(String.format("create LicenseFile [%s] ", licensePath));
		this.licensePath = licensePath;
		this.assetOrder = assetOrder;
		this.allowSorting = allowSorting;
	} // constructor


	/**
	 * generate crc for license file and check status
	 *
 	 * @return  - true if license file exist and readable
	 */
	public boolean check()
	{
		beenSorted = false;
		logger.info(String.format("start license file check for file [%s] ", licensePath));

		boolean fileExists = false;

		// Content is emptied on every check and refilled only when the checksum changed, so a SAME
		// check sends an empty info element.
		clearData();
		if (!licensePath.isEmpty())
		{
			File licenseFile = new File(licensePath);
			try
			{
				if (licenseFile.isFile())
				{
					fileExists = true;
					// This is the default; it is replaced below on a checksum failure or a change.
					crcStatus = CRC_STATUS.SAME;
					long currchecksum = FilesManagement.doChecksum(licensePath);
					logger.debug(String.format("new updated checksum for license file [%s] is [%s] ", licensePath, currchecksum));

					if (currchecksum == -1)
					{
						crcStatus = CRC_STATUS.ERROR;
					}
					else if (currchecksum != checksum)
					{
						logger.debug(String.format("License file [%s] has been changed ", licensePath));
						crcStatus = CRC_STATUS.NEW;
						checksum = currchecksum;

						logger.debug(String.format("start reading the content of the updated License file [%s] ", licensePath));

						try (BufferedReader stream = new BufferedReader(new FileReader(licenseFile)))
						{

							String outputLine = stream.readLine();
							while (outputLine != null)
							{
								content.append(outputLine);
								// Lines are rejoined with the platform separator, so the stored
								// text can differ from the file's own line endings.
								content.append(eol);
								outputLine = stream.readLine();
							}

						}

						if (allowSorting)
						{
							sortLicenseFile(licenseFile);
						}
						else {
							logger.info("License sorting is not allowed");
						}
						logger.debug("License File Content: " + content.toString());
					}
				}
				else
				{
					fileExists = false;
					logger.error(String.format("License file [%s] is not a file or does not exist", licensePath));
				}

			}
			catch (FileNotFoundException fne)
			{
				fileExists = false;
				logger.error("Unable to find license file ["+licensePath+"]", fne);
			}
			catch (IOException e)
			{
				logger.error("Unable to read license file ["+licensePath+"]", e);
				crcStatus = CRC_STATUS.ERROR;
				// Resetting to -1 makes the next successful check treat the file as changed and
				// read it again.
				checksum = -1;
			}
		}
		else
		{
			fileExists = false;
			logger.warn("License File path is empty");
		}
		return fileExists;
	} // check

	/**
	 * True only when the latest check rewrote the file.
	 */
	public boolean neededSort()
	{
		return beenSorted;
	}
	/**
	 * sort license and replace old file
	 * @param licenseFile
	 * @throws IOException
	 */
	private void sortLicenseFile(File licenseFile) throws IOException
	{
		logger.info(String.format("start sortLicenseFile for file [%s] ", licensePath));
		beenSorted = false;

		LicenseProcessor sorter = new LicenseProcessor();

		try
		{
			try (Reader in = new CharSequenceReader(content))
			{
				try (StringWriter out = new StringWriter(content.length()))
				{
					sorter.process(in, out, assetOrder);

 					// If the order is unchanged, the file, content and checksum stay as they were.
 					if (!sorter.isLicenseChanged())
					{
						logger.info(String.format("sort was not required for file [%s] ", licensePath));
						return;
					}

					logger.info(String.format("sort IS REQUIRED for file [%s] ", licensePath));

					// The backup sits beside the license file. An old backup is deleted first
					// because renameTo onto an existing file can fail on some platforms.
					File backup = new File(licenseFile.getParent(), licenseFile.getName() + ".bak");

					if (backup.exists())
					{
						if (!backup.delete())
						{
							logger.error("License sorting failed. Failed to delete backup of an old license file" + backup
									.getAbsolutePath());
							return;
						}
					}

					if (licenseFile.renameTo(backup))
					{
						try (Writer writer = new BufferedWriter(new FileWriter(licenseFile)))
						{
							IOUtils.write(out.toString(), writer);
							// The sent content now matches the sorted file on disk.
							content = out.getBuffer();
							beenSorted = true;
                            logger.info(String.format("New sorted license file %s was written ", licenseFile.getAbsolutePath()));
						}

						// Recomputing from the rewritten file makes the next check report SAME
						// rather than NEW for our own rewrite.
						checksum = FilesManagement.doChecksum(licensePath);
					}
					else
					{
						logger.error(
								"License sorting failed. Unable to backup license file after sorting " + licenseFile
										.getAbsolutePath());
					}
				}
			}
		} catch (ParseException e)
		{
			// On a parse failure the file stays unsorted and beenSorted stays false.
			logger.error(e.getMessage(), e);
		}

	} // sortLicenseFile

	public Element updateElement(Document document)
	{
		Element fileElement = document.createElement("license_file");
		fileElement.setAttribute("license_file_path", licensePath);
		fileElement.setAttribute("crc", String.valueOf(checksum));
		// crcStatus is set only once check reaches an existing file; before that, name() throws.
		fileElement.setAttribute("crc_status", crcStatus.name().toLowerCase());

		Element infoElement = document.createElement("info");
		String fileContent = content.toString();

		logger.debug(String.format("Content of license file:[%s] is:[%s]", licensePath, fileContent));

		AbstractSenderObject.appendCDATA(fileContent, infoElement);
		fileElement.appendChild(infoElement);

		return fileElement;
	}

	private void clearData()
	{
		content.setLength(0);
	}


	// main
	public static void main(String[] args) throws Exception
	{
		LicenseFile licFile = new LicenseFile("D:\\Work\\Acme\\FlexLM logz\\lic\\lic1.lic", null, true);
		licFile.check();

		System.out.println();

	}
} // LicenseFile
