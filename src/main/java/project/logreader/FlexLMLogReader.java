package project.logreader;

import java.io.IOException;
import java.util.List;

import project.configXml.LogFile;
import project.licensereader.LicenseReader;
import project.vendorCycler.VendorCycler;

// PLACEHOLDER: issue 5 gives it its behaviour
public class FlexLMLogReader extends LogReader {

    public FlexLMLogReader(String server, int port, LogFile logFileConfig, List<LicenseReader> licenseReaders, List<VendorCycler> vendorCyclers) throws IOException {
        super(server, port, logFileConfig);
    }
}
