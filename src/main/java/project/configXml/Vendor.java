/*
 * Maps a vendor element: the daemon name as the name attribute and an optional nested option_file
 * element.
 */
package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * A vendor daemon of a port, with its option file.
 */
@XStreamAlias("vendor")
public class Vendor {

    /**
     * The field is called vendor, but it is written and read as the XML attribute name.
     */
    @XStreamAsAttribute
    @XStreamAlias("name")
    private String vendor;
    @XStreamAlias("option_file")
    private OptionFile optionFile;

    public Vendor() {
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public OptionFile getOptionFile() {
        return optionFile;
    }
}
