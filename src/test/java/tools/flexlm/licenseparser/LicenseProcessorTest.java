package tools.flexlm.licenseparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class LicenseProcessorTest {

    private static final List<String> ASSETS = Arrays.asList("asset", "other");

    private final LicenseProcessor processor = new LicenseProcessor();

    /**
     * The processor writes the platform line separator, so expected texts are built with it even
     * though the inputs use \n.
     */
    private static String lines(String... lines) {
        String eol = System.lineSeparator();
        return String.join(eol, lines) + eol;
    }

    private String process(String license, List<String> assetOrder) throws Exception {
        StringWriter out = new StringWriter();
        processor.process(new StringReader(license), out, assetOrder);
        return out.toString();
    }

    /**
     * The expected order is: SERVER and VENDOR stay on top, then entries in ASSETS order, then by
     * expiry (2029, 2031), then permanent, and 1-jan-0 last. Comments and blank lines move with
     * the entry below them, a backslash continuation stays part of its entry, and the trailing
     * comment stays at the end.
     */
    private static final String SORTED = lines(
            "SERVER host ANY 27000",
            "VENDOR demo",
            "FEATURE asset demo 1.0 1-JAN-2040 5 SIGN=5",
            "",
            "# early, continued",
            "INCREMENT early demo 1.0 \\",
            "    15-Mar-2029 5 SIGN=3",
            "# package",
            "PACKAGE pkg demo 1.0 COMPONENTS=\"a b\"",
            "FEATURE late demo 1.0 1-jan-2031 5 SIGN=2",
            "# permanent",
            "FEATURE perm demo 1.0 permanent 5 SIGN=1",
            "FEATURE zero demo 1.0 1-jan-0 5 SIGN=4",
            "# trailing");

    @Test
    void sortsEntriesByAssetOrderThenExpiryAndKeepsOtherLines() throws Exception {
        String license = "SERVER host ANY 27000\nVENDOR demo\n"
                + "# permanent\nFEATURE perm demo 1.0 permanent 5 SIGN=1\n"
                + "FEATURE late demo 1.0 1-jan-2031 5 SIGN=2\n"
                + "# package\nPACKAGE pkg demo 1.0 COMPONENTS=\"a b\"\n"
                + "\n# early, continued\nINCREMENT early demo 1.0 \\\n    15-Mar-2029 5 SIGN=3\n"
                + "FEATURE zero demo 1.0 1-jan-0 5 SIGN=4\n"
                + "FEATURE asset demo 1.0 1-JAN-2040 5 SIGN=5\n"
                + "# trailing\n";

        assertEquals(SORTED, process(license, ASSETS));
        assertTrue(processor.isLicenseChanged());
    }

    @Test
    void sortedFileIsUnchanged() throws Exception {
        assertEquals(SORTED, process(SORTED, ASSETS));
        // The same processor is reused, so isLicenseChanged reflects only the latest process call.
        assertFalse(processor.isLicenseChanged());

        String byExpiry = lines("FEATURE a demo 1.0 1-jan-2030 1", "FEATURE b demo 1.0 2-jan-2030 1");
        // With no asset order, entries already sorted by expiry come out unchanged.
        assertEquals(byExpiry, process(byExpiry, null));
        assertFalse(processor.isLicenseChanged());
    }

    @Test
    void brokenFilesThrowWithLineNumberAndAreWrittenUnchanged() {
        // Each case gives the input and the expected 1-based line number: a FEATURE missing its
        // count, a date that does not exist (31-feb), and a trailing backslash with nothing to
        // continue. The last case is reported at the line where its entry starts.
        String[][] cases = {
                {"SERVER host ANY\nFEATURE f demo 1.0 1-jan-2030\n", "2"},
                {"VENDOR demo\n\nINCREMENT f demo 1.0 31-feb-2030 1\n", "3"},
                {"VENDOR demo\nFEATURE f demo 1.0 1-jan-2030 1 \\\n", "2"},
        };
        for (String[] c : cases) {
            StringWriter out = new StringWriter();
            ParseException e = assertThrows(ParseException.class, () -> processor.process(new StringReader(c[0]), out, null), c[0]);
            assertEquals(Integer.parseInt(c[1]), e.getErrorOffset(), c[0]);
            // On failure the input must still be copied to the output exactly.
            assertEquals(c[0], out.toString());
        }
    }
}
