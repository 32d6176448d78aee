/*
 * A periodic task that checksums a vendor's option file, compares the result with the last
 * checksum seen, and publishes a DOM message describing the file and the outcome. checkOptionsFile
 * sets the status to "same", "new", "error", "override" or "mismatch". It reads the file content
 * only when the status is not "same", and it sends only if the option file is enabled. The stored
 * checksum persists across runs, and the method is synchronized so concurrent calls cannot
 * interleave updates to it.
 */
package project.vendorCycler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.AbstractSenderObject;
import project.BROKER_MESSAGE_TYPE;
import project.configXml.OptionFile;
import project.configXml.Vendor;

import tools.FilesManagement;

public class VendorCycler extends AbstractSenderObject {

    private String server;
    private String port;
    private Vendor vendor;
    /**
     * -1 means no known checksum. It is also the failure value of doChecksum, as the check in
     * checkOptionsFile shows.
     */
    private long checksum;

    
    private static Logger logger = Logger.getLogger(VendorCycler.class);

    private void optionRead(String info, String crcStatus, boolean afterRestart) {
      setChanged();
      Document xmlinfo = buildInfoXML(info, server, port, vendor.getVendor(),vendor.getOptionFile().getTimeInterval(), crcStatus, afterRestart);
      notifyObservers(xmlinfo);
    }

    public String getServer() {
        return server;
    }

    public String getPort() {
        return port;
    }

    public VendorCycler(String svr, String prt, Vendor vendor) {
        super(BROKER_MESSAGE_TYPE.VendorCycler);
        server = svr;
        port = prt;
        this.vendor = vendor;
        checksum = -1;
      logger.info(String.format("New Options File Reader (VendorCycler) created for server:[%s],port:[%s], vendor:[%s] file:[%s] ", svr, prt, vendor, vendor.getOptionFile().getPath()));
    }

    @Override
    public void run() {
      logger.info(String.format("start vendor cycler (optionsFile) thread work "));
      try{
        // Scheduled runs never validate a supplied CRC and never count as after a reread.
        checkOptionsFile(false,0l, false);
      }catch(Exception ex){
        logger.error(ex.getMessage(),ex);
      }
      logger.debug("finished vendor cycler thread work");
    }

    synchronized public void checkOptionsFile(boolean validateCrc, long crcToValidate,boolean afterReread) {
      logger.debug(String.format("check OptionsFile. after_reread = [%s] ",String.valueOf(afterReread)));
      StringBuilder output = new StringBuilder();
      // Kept when the checksum is unchanged. In that case output stays empty, and an enabled file
      // still sends a message whose info is empty.
      String crcStatus = "same";

        
        OptionFile optionFile = vendor.getOptionFile();
        
        String filePath = optionFile.getPath();
        if (!filePath.isEmpty()) {
            
            long currchecksum = FilesManagement.doChecksum(filePath);
            
            if (currchecksum == -1) {
                // The stored checksum is left as it was. The file is still read below, and the
                // status stays "error" even if that read succeeds.
                crcStatus = "error";
            }
            else if (validateCrc) {
                if (currchecksum == crcToValidate) {
                    crcStatus = "override";
                    checksum = currchecksum;
                }
                else {
                    crcStatus = "mismatch";
                    checksum = currchecksum;
                }

            }
            else if (currchecksum != checksum) {                                
                // For example, with the stored value at -1 after construction or reset and a file
                // checksum of 12345, the status is "new" and 12345 is stored. The next run on the
                // unchanged file then reports "same".
                crcStatus = "new";
                checksum = currchecksum;
            }
            if(!crcStatus.equals("same")){
                File file  = new File(optionFile.getPath());
                try (BufferedReader stream = new BufferedReader(new FileReader(file));) {                    
                    String outputLine = stream.readLine();
                    while(outputLine != null) {
                        // Each line is preceded by a newline, so lines "a" and "b" become
                        // "\na\nb", with a leading newline and no trailing one.
                        output.append("\n").append(outputLine);
                        outputLine = stream.readLine();
                    }
                    logger.debug("Option File Content: " + output);
                }catch (FileNotFoundException fne){
                    logger.error("Unable to find option file " + optionFile.getPath() +
                        " due to: " + fne.getMessage());
                    crcStatus = "error";
                    // Resetting to -1 makes the next successful read report "new".
                    checksum = -1;
                }catch (IOException e) {
                    logger.error("Unable to read option file " + optionFile.getPath() +
                        " due to: " + e.getMessage(), e);
                    crcStatus = "error";
                    checksum = -1;
                }
            }
            
            // A disabled option file still updates the stored checksum but sends nothing.
            if (optionFile.isEnabled()){
              optionRead(output.toString(), crcStatus, afterReread);
            }
          
        } else {
            logger.warn("Option File path is empty");
        }
    }
    
    /**
     * The vendor argument supplies only the name. The file path and description come from
     * this.vendor, and crc is taken from the stored checksum field rather than from an argument.
     * The logged size divides the character count by 1000, so 2500 characters log as 2.5 kb.
     * Returns null if no DocumentBuilder can be configured.
     */
    public Document buildInfoXML(String info, String server, String port, String vendor, int readInterval, String crcStatus, boolean afterRestart) {
        Document document = null;
        try {
            logger.info("Vendor Prepare to send data size: " + (info.length() / 1000.0) + " kb");
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement("ULM");
            document.appendChild(root);
            Element n = document.createElement("MESSAGE");
            setXmlTime(n);
            setXmlType(n);
            root.appendChild(n);

            n = document.createElement("details");
            n.setAttribute("server", server);
            n.setAttribute("port", port);
            n.setAttribute("vendor", vendor);
            n.setAttribute("read_interval", Integer.toString(readInterval));
            n.setAttribute("option_file_path", this.vendor.getOptionFile().getPath());
            n.setAttribute("option_file_description", this.vendor.getOptionFile().getFileDescription());
            n.setAttribute("crc",  Long.toString(checksum));
            n.setAttribute("crc_status",  crcStatus);
            n.setAttribute("after_restart",  String.valueOf(afterRestart));
            root.appendChild(n);

            n = document.createElement("info");
            root.appendChild(n);
            appendCDATA(info, n);
            document.getDocumentElement().normalize();

        } catch (ParserConfigurationException ex) {
            logger.error("error bulding xml", ex);
        }
        return document;
    }
    
    public Vendor getVendor() {
        return vendor;
    }
    
    public void reset(){
        logger.debug("reset vendor cycler (option file) for vendor:[" + vendor.getVendor() + "]\\port[" + port + "]. set checksum to -1 , ");
        // Forces the next check to report "new", unless computing the checksum fails.
        checksum = -1;
    }
    
    @Override
    public int getTimeInterval() {
        // Matches the read_interval that optionRead puts into each message.
        return vendor.getOptionFile().getTimeInterval();
    }    
}
