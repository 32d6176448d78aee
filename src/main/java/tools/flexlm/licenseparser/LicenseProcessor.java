package tools.flexlm.licenseparser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.io.StringReader;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Sorts the FEATURE and INCREMENT entries of a FlexNet license file by asset order, then by expiry date.
 * Each entry takes along the comment and blank lines directly before it; all other lines keep their place.
 */
public class LicenseProcessor {

    private static final Logger logger = Logger.getLogger(LicenseProcessor.class);

    private static final DateTimeFormatter EXPIRY_FORMAT = new DateTimeFormatterBuilder().parseCaseInsensitive()
            .appendPattern("d-MMM-uuuu").toFormatter(Locale.ENGLISH).withResolverStyle(ResolverStyle.STRICT);

    private boolean licenseChanged;

    /**
     * Reads a license file from in and writes it, sorted, to out.
     *
     * @param assetOrder feature names to put first, in this order; null or empty: sort by expiry only
     * @throws ParseException when a FEATURE/INCREMENT line is incomplete or its expiry is invalid, or the last line
     *                        continues; the file is written unchanged then
     */
    public void process(Reader in, Writer out, List<String> assetOrder) throws ParseException, IOException {
        licenseChanged = false;
        String license = IOUtils.toString(in);
        try {
            sort(license, out, assetOrder);
        } catch (ParseException e) {
            out.write(license);
            out.flush();
            throw e;
        }
    }

    private void sort(String license, Writer out, List<String> assetOrder) throws ParseException, IOException {

        // places of the file: a fixed line (entry == null) or the slot of a FEATURE/INCREMENT entry
        List<List<String>> places = new ArrayList<>();
        List<Entry> entries = new ArrayList<>();
        List<String> pending = new ArrayList<>(); // comment and blank lines that may belong to the next entry

        BufferedReader reader = new BufferedReader(new StringReader(license));
        int lineNumber = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            lineNumber++;
            int firstLine = lineNumber;
            List<String> logical = new ArrayList<>();
            logical.add(line);
            while (line.endsWith("\\")) {
                line = reader.readLine();
                if (line == null) {
                    throw new ParseException(String.format("Line %d: continuation at the end of the file", lineNumber), lineNumber);
                }
                lineNumber++;
                logical.add(line);
            }

            String text = join(logical).trim();
            String[] fields = text.split("\\s+");
            if (text.isEmpty() || text.startsWith("#")) {
                pending.addAll(logical);
            } else if (fields[0].equalsIgnoreCase("FEATURE") || fields[0].equalsIgnoreCase("INCREMENT")) {
                if (fields.length < 6) {
                    throw new ParseException(String.format("Line %d: %s has fewer than 6 fields", firstLine, fields[0]), firstLine);
                }
                List<String> lines = new ArrayList<>(pending);
                lines.addAll(logical);
                pending.clear();
                int assetIndex = assetOrder == null ? -1 : assetOrder.indexOf(fields[1]);
                Entry entry = new Entry(lines, assetIndex < 0 ? Integer.MAX_VALUE : assetIndex, parseExpiry(fields[4], firstLine));
                entries.add(entry);
                places.add(null);
            } else {
                places.add(new ArrayList<>(pending));
                places.add(logical);
                pending.clear();
            }
        }
        places.add(pending);

        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparingInt((Entry e) -> e.assetIndex).thenComparing(e -> e.expiry));
        licenseChanged = !sorted.equals(entries);
        logger.debug(String.format("%d license entries, order changed: %s", entries.size(), licenseChanged));

        int next = 0;
        String eol = System.lineSeparator();
        for (List<String> place : places) {
            for (String physical : place == null ? sorted.get(next++).lines : place) {
                out.write(physical);
                out.write(eol);
            }
        }
        out.flush();
    }

    /**
     * @return true when the last process() changed the order of the entries
     */
    public boolean isLicenseChanged() {
        return licenseChanged;
    }

    private static String join(List<String> physicalLines) {
        StringBuilder text = new StringBuilder();
        for (String physical : physicalLines) {
            text.append(physical.endsWith("\\") ? physical.substring(0, physical.length() - 1) : physical).append(' ');
        }
        return text.toString();
    }

    /** Parses d-MMM-yyyy; permanent expiries (permanent, year 0) give LocalDate.MAX. */
    private static LocalDate parseExpiry(String expiry, int lineNumber) throws ParseException {
        if (expiry.equalsIgnoreCase("permanent")) {
            return LocalDate.MAX;
        }
        if (expiry.matches("\\d{1,2}-[a-zA-Z]{3}-0+")) {
            return LocalDate.MAX;
        }
        try {
            return LocalDate.parse(expiry, EXPIRY_FORMAT);
        } catch (DateTimeParseException e) {
            throw new ParseException(String.format("Line %d: invalid expiry date [%s]", lineNumber, expiry), lineNumber);
        }
    }

    private static class Entry {
        final List<String> lines;
        final int assetIndex;
        final LocalDate expiry;

        Entry(List<String> lines, int assetIndex, LocalDate expiry) {
            this.lines = lines;
            this.assetIndex = assetIndex;
            this.expiry = expiry;
        }
    }
}
