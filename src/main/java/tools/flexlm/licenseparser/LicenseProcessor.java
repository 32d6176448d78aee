package tools.flexlm.licenseparser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.util.List;

// PLACEHOLDER: issue 5 gives it its behaviour
public class LicenseProcessor {

    public void process(Reader in, Writer out, List<String> assetOrder) throws ParseException, IOException {
        in.transferTo(out);
    }

    public boolean isLicenseChanged() {
        return false;
    }
}
