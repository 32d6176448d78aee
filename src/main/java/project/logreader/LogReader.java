/*
 * Tails one configured log file for a server and port, sending each newly appended run of complete
 * lines as an XML message and saving how far it has read in a marker file so that reading resumes
 * after a restart. The constructor resolves the file, switching to the newest sibling with the
 * same name shape when the path is a pattern, then loads the marker and may scan the file for a
 * vendor name. Each run, under a lock, checks the saved offset against the file length and a CRC32
 * of the file's first 5 KB. It reads at most one buffer of characters, cuts the text at the last
 * line end and passes it to logRead, which builds the XML and notifies observers. It then writes
 * the offset, checksum and checksum length back to the marker. When the buffer came back full and
 * more than 256 bytes are still unread, a run calls the immediate-run callback.
 */
package project.logreader;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Optional;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ls.DOMImplementationLS;

import project.AbstractSenderObject;
import project.BROKER_MESSAGE_TYPE;
import project.MainProgram;
import project.configXml.ConfigFile;
import project.configXml.LogFile;
import project.configXml.Port;

/**
     * This class is responsible for reading logs on new port settings.
     *
     */
    public class LogReader extends AbstractSenderObject {

    private final static Logger logger = Logger.getLogger(LogReader.class);

    /**
     * One XStream instance is shared by all readers; the alias sets the marker's root element
     * name, and allowTypes lets fromXML in loadPosition create DatePositionHolder objects.
     */
    protected final static XStream xStream = new XStream(new StaxDriver());
    static {
        xStream.alias("OpenLMBrokerLogMark", DatePositionHolder.class);
        xStream.allowTypes(new Class[]{DatePositionHolder.class});
    }
    /**
     * The file signature covers at most the first 5120 bytes.
     */
    private static final int CHECKSUM_HEADER_SIZE = 1024*5;
    /**
     * Backlog threshold for needToRunImmediatly: more than this many bytes past file_pointer after
     * a run asks for another run at once.
     */
    private static final int BYTES_UNREAD_TO_RUN_IMMEDIATLY = 256;

    private final static String EOL = System.getProperty("line.separator");
    /**
     * Deadline added to a marker's creation time; a loaded marker past it makes reading restart at
     * the end of the file.
     */
    final static long EXPIRATION_PERIOD = 1000l * 60 * 60 * 24; // 24 hours

    /**
     * Set through setRunImmediatellyCallback and run at the end of run() only while a backlog
     * remains; when it is null, nothing happens.
     */
    Runnable runImmediatellyCallback;

    protected File file;
    /**
     * file_pointer is the offset handed to Reader.skip and compared with file.length(); checksum
     * is the CRC32 of the first crcPosition bytes, and crcPosition never exceeds
     * CHECKSUM_HEADER_SIZE.
     */
    protected long file_pointer, checksum, crcPosition = 0;
    /**
     * When it is null and file_pointer is 0, isNewFileDetected reports that the file is being read
     * from its start.
     */
    protected Date extractedDate;
    protected final LogFile logFileConfig;
    protected int charsRead;

    /**
     * True only when the last read filled the whole buffer; run() needs it as well as a large
     * backlog before calling the callback.
     */
    protected boolean immediateRunAllowed = true;
    protected String server;
    protected int port;

    /**
     * run() takes this lock with tryLock, so a call that overlaps a running one returns at once
     * instead of waiting.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Volatile because the constructor sets it and run() retries initialization when it is false.
     */
    volatile boolean initialized;
    private Pattern vendorPattern;

    private char[] buffer;
    private XmlMessageBuilder messageBuilder;

    public LogReader(String server, int port, LogFile logFileConfig) throws IOException {

        super(BROKER_MESSAGE_TYPE.LogReader);

        logger.info(String.format("LogReader for Server:%s\nPort:%d\nPath:%s\nUse as Pattern:%s\nInterval:%d\nSize limit:%d\nDesc:%s\nEnabled:%s\nType:%s",
                server,
                port,
                logFileConfig.getFilePath(),
                logFileConfig.getIsFileNamePattern(),
                logFileConfig.getTimeInterval(),
                logFileConfig.getSizeLimit(),
                logFileConfig.getDescription(),
                logFileConfig.getIsEnabled(),
                logFileConfig.getType()));

        this.server = server;
        this.port = port;
        this.logFileConfig = logFileConfig;
        // The configured limit is taken as kilobytes of characters, so a limit of 64 gives a
        // 64000-char buffer and caps the size of one message.
        buffer = new char[logFileConfig.getSizeLimit() * 1000]; // Size in Kb
        file = new File(logFileConfig.getFilePath());

        // In pattern mode the configured path is a template; a newer file with the same name shape
        // replaces it, both here and in the config file.
        if (logFileConfig.getIsFileNamePattern()) {
            logger.info("Looking up for a most actual log by the pattern: " + file.getAbsolutePath());
            File newest = findTheNewestFile(file);
            if (!file.equals(newest)) {
                updateConfigFileLogPath(newest);
                file = newest;
            }
            logger.info("The most actual log to read is: " + file.getAbsolutePath());
        }
        
        if (!file.exists()) {
            logger.warn("File doesn't exist: " + file.getAbsolutePath());
        }
        
        if(!file.canRead()) {
            logger.warn("File is not readable: " + file.getAbsolutePath());
        }

        logger.info("New LogReader created for reading file: " + file.getAbsolutePath());

        messageBuilder = new DefaultXmlMessageBuilder();
        // This fails and returns false when the file is missing; run() retries it before each read
        // until it succeeds.
        initialized = initializePositionAndDate();

        try {
            // Any exception here, such as a bad regex or unreadable file content, is only logged,
            // so the reader is still created without a vendor.
            if (StringUtils.isNotBlank(logFileConfig.getVendorPattern())) {
                vendorPattern = Pattern.compile(logFileConfig.getVendorPattern());
            }
            if (isMissingVendorName()) {
                // anyMatch stops at the first line for which extractVendor returns true, so the
                // scan ends at the first vendor match.
                try(Stream<String> lines = Files.lines(file.toPath(), Charset.defaultCharset())) {
                    lines.anyMatch(this::extractVendor);
                }
            }
        } catch (Exception e) {
            logger.error("Failed to scan log file for vendor name. Please make sure to configure it. " + e.getMessage(), e);
        }
    }

    // if vendor found method returns true so the stream will stop processing lines
    boolean extractVendor(String line) {
        // The vendor pattern must define capturing group 1; its text becomes the vendor, stored
        // both in memory and in the config file.
        Matcher matcher = vendorPattern.matcher(line);
        if (matcher.find()) {
            String vendor = matcher.group(1);
            logFileConfig.setVendor(vendor);
            updateConfigFileVendor(vendor, logFileConfig);
            return true;
        }
        return false;
    }

    private void updateConfigFileLogPath(final File newFile) {
        logger.info(String.format("Need to update broker.xml for the new log path found by pattern. %s -> %s ", file.getName(), newFile.getName()));
        // The updater searches the fresh config for the LogFile under this server and port that
        // sits in the new file's directory and has a name of the same shape; only the first such
        // entry is rewritten.
        boolean updated = ConfigFile.Instance().updateInFile(new ConfigFile.Updater() {
            @Override
            public ConfigFile update(ConfigFile config) {
                Port port = config.getPort(server, LogReader.this.port);
                ArrayList<LogFile> logFiles = port.getLogFiles();
                for (LogFile logFile : logFiles) {
                    File configuredFile = new File(logFile.getFilePath());
                    File dir = configuredFile.getParentFile();
                    String configuredName = configuredFile.getName();
                    if (newFile.getParentFile().equals(dir) && sameNamePattern(newFile.getName(), configuredName)) {
                        logger.info(String.format("Found broker.xml LogFile entry to update %s -> %s", logFile.getFilePath(), newFile.getAbsolutePath()));
                        logFile.setFilePath(newFile.getAbsolutePath());
                        break;
                    }
                }
                return config;
            }
        });
        // The in-memory path changes only when updateInFile reports success, so memory and file
        // stay consistent.
        if (updated) {
            logFileConfig.setFilePath(newFile.getAbsolutePath());
        }
    }

    private void updateConfigFileVendor(final String vendor, final LogFile logFile) {
        ConfigFile.Instance().updateInFile(new ConfigFile.Updater() {

            public ConfigFile update(ConfigFile configFile) {
                Port parentPort = logFile.getParentPort();
                // The port number is kept as a string on Port and is parsed here to look the port
                // up.
                Port port = configFile.getPort(parentPort.getServerName(), Integer.parseInt(parentPort.getPortNumber()));
                port.addVendorIfNotExist(vendor);
                
                // The entry is matched by exact path string; get() throws NoSuchElementException
                // if no entry with that path exists.
                Optional<LogFile> existing = port.getLogFiles().stream()
                    .filter(lf->logFile.getFilePath().equals(lf.getFilePath()))
                    .findFirst();
                
                existing.get().setVendor(vendor);
                    
                return configFile;
            }

        });
    }
    
    /**
     * A vendor search is only worth doing when none is configured and a vendor pattern was
     * compiled.
     */
    boolean isMissingVendorName() {
        return StringUtils.isBlank(logFileConfig.getVendor()) && vendorPattern != null;
    }

    /*
     * Using simple heuristics to make sure that the log file was not edited/messed up while we were not looking
     *
     * The unique signature of the file is calculated using the first CHECKSUM_HEADER_SIZE bytes.
     * The file pointer is invalidated if:
     * - the file is shorter than the last read position
     * - the beginning of the file (up to CHECKSUM_HEADER_SIZE bytes) is changed
     * The check sum is recalculated on every validation, so that a grown file header is covered.
     */
    protected boolean validFilePointer() throws IOException {

        // avoid short-circuting to make file size and checksum validation independent
        return file.length() >= file_pointer & recalcChecksum(checksum, crcPosition);

    }

    /**
     * Compares crcToValidate with the CRC of the first min(length, 5120, oldCrcPosition) bytes,
     * then keeps feeding bytes up to min(length, 5120) and stores that CRC and length as the new
     * signature. For example, with oldCrcPosition 2000 and an 8000-byte file, 2000 bytes are
     * checked and the stored CRC then covers 5120. Calling it with (0, 0) checks nothing: an empty
     * CRC32 is 0, so it returns true and only computes a fresh signature.
     */
    private boolean recalcChecksum(long crcToValidate, long oldCrcPosition) throws IOException {

        boolean valid = false;

        int bytes2validate = (int) Math.min(file.length(), Math.min(CHECKSUM_HEADER_SIZE, oldCrcPosition));
        int bytes2recalculate = (int) Math.min(file.length(), CHECKSUM_HEADER_SIZE);

        logger.debug("Validating " + bytes2validate + " bytes");
        logger.debug("Recalculating for " + bytes2recalculate + " bytes");

        try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {

            CRC32 crc32 = new CRC32();

            int pos;
            for (pos = 0; pos < bytes2validate; pos++) {
                crc32.update(is.read());
            }

            valid = crcToValidate == crc32.getValue();
            logger.debug("Previous CRC = " + crcToValidate);
            if (!valid) {
                logger.debug("!!! Invalid !!! New CRC = " + crc32.getValue());
            }

            for (; pos < bytes2recalculate; pos++) {
                crc32.update(is.read());
            }

            logger.debug("Update CRC to " + crc32.getValue());

            // The new signature is stored even when the check failed, so the next validation
            // compares against the current header.
            checksum = crc32.getValue();
            crcPosition = bytes2recalculate;
        }

        return valid;
    }

    protected void logRead(String info) {
        // The object is marked changed before notifyObservers is called with the document.
        setChanged();
        if (isMissingVendorName()) {
            // Scans only the lines of this chunk and stops at the first one that yields a vendor.
            StringTokenizer st = new StringTokenizer(info, "\n");
            while (st.hasMoreTokens() && !extractVendor(st.nextToken())) {}
        }
        Document xmlinfo = messageBuilder.buildInfoXML(info, server, port, logFileConfig.getTimeInterval(), logFileConfig.getType(), logFileConfig.getVendor());
        notifyObservers(xmlinfo);
    }

    @Override
    public int getTimeInterval() {
        return logFileConfig.getTimeInterval();
    }

    /**
     * The main method of this thread
     */
    public void run() {
        // Only one run at a time per reader; the overlapping call is dropped, not queued.
        if(!lock.tryLock()) {
            logger.info(String.format("LogReader [%s]:[%s] is already running. Execution cancelled", server, port));
            return;
        }
        try {
            logger.info(String.format("start LogReader server:[%s], port:[%s] thread work", server, port));

            if (!initialized) {
                logger.info("Retry to initialize LogReader");
                initialized = initializePositionAndDate();
                if (!initialized) {
                    logger.warn("Initialization failed. Cancel log reading.");
                    return;
                }
            }
            doRun();

        } finally {
            // The lock is released before the immediate-run check, so the callback can start a new
            // run that takes the lock. An early return above skips that check.
            lock.unlock();
        }

        // Both conditions must hold: a backlog remains and the last read filled the buffer.
        if (needToRunImmediatly() && immediateRunAllowed) {
            runImmediately();
        }
    }

    private void runImmediately() {
        if (runImmediatellyCallback != null) {
            runImmediatellyCallback.run();
        }
    }

    public void setRunImmediatellyCallback(Runnable runImmediatellyCallback) {
        this.runImmediatellyCallback = runImmediatellyCallback;
    }

    private boolean needToRunImmediatly() {
        // For example, a length of 10000 and a pointer of 9700 leave 300 unread bytes, which is
        // more than 256, so the result is true.
        boolean immediate = file.length() - file_pointer > BYTES_UNREAD_TO_RUN_IMMEDIATLY;
        if (immediate) {
            logger.info(String.format("File size: %s, file pointer: %s", file.length(), file_pointer));
        }
        return immediate;
    }

    private void doRun() {

        // Switches to a newer log only once the current one has been read to its end.
        if (logFileConfig.getIsFileNamePattern()) {
            checkForNewerLog();
        }

        try (Reader stream = new BufferedReader(new FileReader(file))) {

            // When the file shrank or its header changed, the old offset means nothing, so the
            // whole file is read again from its start.
            if (!validFilePointer()) {
                file_pointer = 0;
            }

            stream.skip(file_pointer);
            charsRead = 0;

            // read returns at most buffer.length chars; -1 means nothing new was appended since
            // the last run.
            if ((charsRead = stream.read(buffer)) != -1) {

                immediateRunAllowed = charsRead == buffer.length;
                if (immediateRunAllowed) {
                    // All the buffer is full. Ideally should try to read again until either buffer has free space or end of line found.
                    logger.info("Immediate run allowed: buffer is full");
                }

                String str = String.valueOf(buffer, 0, charsRead);
                logger.debug("Read data from: " + file.getAbsolutePath() + ":\n" + str);

                int eolLength = EOL.length();

                // The platform line separator is tried first. If the chunk has none, for example a
                // chunk containing only \n when the separator is \r\n, the last \n is used with a
                // length of 1.
                int lastEolIndex = str.lastIndexOf(EOL); // End of line

                if (lastEolIndex == -1) {
                    lastEolIndex = str.lastIndexOf(0x0A); // in case the EOL is \n only
                    eolLength = 1;
                }

                // if no EOL and configured with the log name as pattern
                if (lastEolIndex <= 0 && logFileConfig.getIsFileNamePattern() && file_pointer + charsRead >= file.length()) {

                    logger.debug("No EOL in buffer data and log file name is a pattern");

                    File newerFile = findTheNewestFile(file);

                    if (!newerFile.equals(file)) {
                        logger.debug("A newer log file exists. Send everything to server until end of the file");
                        logRead(str);
                        file_pointer += charsRead;

                    } else {
                        logger.info(String.format("There's no newer file and there's no EOL in %s chars read. Immediate run is not allowed", charsRead));
                        immediateRunAllowed = false;
                    }
                }

                if (lastEolIndex > 0) {

                    // Only complete lines are sent. With EOL "\n", the chunk "a\nb\npart" gives a
                    // lastEolIndex of 3 and the string "a\nb", so charsRead becomes 3+1=4 and
                    // "part" waits for the next run. An index of 0 counts as no line at all.
                    str = str.substring(0, lastEolIndex);
                    charsRead = str.length() + eolLength;

                    logger.debug(String.format("find last EOL at index [%s], new str is [%s], charsRead=[%s]", lastEolIndex, str, charsRead));
                    logRead(str);
                    file_pointer += charsRead;

                } else {
                    // This means that we read the file and found no '\n' characters in the data.
                    logger.warn("No lines found in the log file data. The file might be invalid: " + file.getAbsolutePath());
                    immediateRunAllowed = false;
                }
            } else {
                immediateRunAllowed = false;
            }
        } catch (FileNotFoundException fne) {
            logger.error("Unable to find file " + logFileConfig.getFilePath() + " as pattern:" + logFileConfig.getFilePath() + " due to: " + fne.getMessage(), fne);
        } catch (IOException e) {
            logger.error("Unable to read file " + logFileConfig.getFilePath() + " as pattern:" + logFileConfig.getFilePath() + " due to: " + e.getMessage(), e);
        }

        // Whether or not the read succeeded, the marker is rewritten with the current time from
        // getLogDate, the pointer and the signature.
        try {
            if (!immediateRunAllowed) {
                extractedDate = new Date();
            }
            storePosition(new DatePositionHolder(getLogDate(), file_pointer, checksum, crcPosition, file.getAbsolutePath()));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }

        logger.debug("end LogReader thread work");
    }

    private void checkForNewerLog() {
        logger.info("Check if there are newer log files in the same directory");
        File newLog = findTheNewestFile(file);
        // Compares the offset against the byte length to decide whether the current file is fully
        // consumed.
        boolean readComplete = file_pointer >= file.length();
        boolean newFileFound = !file.equals(newLog);
        logger.info(String.format("Read complete: %s \t New log found: %s", readComplete, newFileFound));

        // The new log is read from its first character, and the config path is updated so the next
        // start finds it.
        if (readComplete && newFileFound) {
            updateConfigFileLogPath(newLog);
            file = newLog;
            file_pointer = 0;
            logger.info("Scanning the new log file: " + file.getAbsolutePath());
        }
    }

    /**
     * Candidates are files in the same directory, other than the original, whose modification time
     * is strictly later and whose names have the same shape. The newest one is returned, and the
     * original is returned when there is none or the directory can't be resolved.
     */
    private File findTheNewestFile(File originalLog) {
        File directory = originalLog.getParentFile();
        if (directory != null) {
            File[] newerSiblings = directory.listFiles(new FileFilter() {
                @Override
                public boolean accept(File sibling) {
                    return sibling.lastModified() > originalLog.lastModified() && !originalLog.equals(sibling)
                            && sameNamePattern(sibling.getName(), originalLog.getName());
                }
            });
            if (newerSiblings != null && newerSiblings.length > 0) {
                if (newerSiblings.length > 1) {
                    for (File sibling : newerSiblings) {
                        logger.warn(String.format("Multiple matches discovered: [%s]", sibling.getAbsolutePath()));
                    }
                }
                // Sorting in reverse modification order puts the newest file at index 0.
                Arrays.sort(newerSiblings, Collections.reverseOrder(new ByLastModified()));
                File newLog = newerSiblings[0];
                logger.info(String.format("A newer log file discovered and used: [%s]", newLog.getAbsolutePath()));
                return newLog;
            } else {
                logger.warn(String.format("Can't fetch file list from the directory [%s]", directory.getAbsolutePath()));
            }
        } else {
            logger.warn(String.format("Log file parent is null [%s]", originalLog.getAbsolutePath()));
        }
        logger.info("No newer log files found.");
        return originalLog;
    }

    private static class ByLastModified implements Comparator<File> {

        @Override
        public int compare(File f1, File f2) {
            return Long.compare(f1.lastModified(), f2.lastModified());
        }
    }

    /**
     * Names match when they have equal length and each position is the same character, two digits
     * or two letters. "app-0001.log" matches "app-0002.log" and also "app-0001.txt", but not
     * "app_0001.log", because '_' and '-' differ.
     */
    private static boolean sameNamePattern(String name1, String name2) {
        int length = name1.length();
        if (length != name2.length()) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c1 = name1.charAt(i);
            char c2 = name2.charAt(i);
            if (c1 != c2 &&
                    !(Character.isDigit(c1) && Character.isDigit(c2)) &&
                    !(Character.isLetter(c1) && Character.isLetter(c2))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets file_pointer, extractedDate and the signature from the marker. A missing, invalid or
     * expired marker means starting at the end of the file, and a stale marker means starting at
     * 0. Returns false only when the file is missing or a read fails.
     */
    protected boolean initializePositionAndDate() {
        if (!file.exists()) {
            logger.warn("File doesn't exist. Initialization canceled. " + file.getAbsolutePath());
            return false;
        }

        // by default start with the last one
        file_pointer = file.length();

        DatePositionHolder holder = loadPosition();

        try {
            // Passing (0, 0) only computes a fresh signature for the current header.
            if (holder == null || invalid(holder)) {
                // start from current position
                recalcChecksum(0L, 0L);
                extractedDate = new Date();
            } else if (holder.expired()) {
                logger.info("Marker file expired");

                recalcChecksum(0L, 0L);
                file_pointer = file.length();
                extractedDate = new Date();

            } else {
                file_pointer = holder.position;
                extractedDate = holder.date;

                // Both checks run, and recalcChecksum also replaces the stored signature.
                boolean invalidChecksum = !recalcChecksum(holder.checksum, holder.crcPosition);
                boolean invalidPosition = file.length() < file_pointer;

                logger.info("Marker file loaded");

                // if either the checksum or FP is invalid then the previous position is unknown,
                // so start loading from the beginning of the file
                if ((invalidPosition || invalidChecksum)) {
                    if (logFileConfig.getIsFileNamePattern()) {
                    }

                    logger.info(String.format("Marker file not actual. invalidChecksum=%s, invalidPosition=%s", invalidChecksum, invalidPosition));

                    File markerFile = getLogMarkerPath();
                    if (markerFile.exists()) {
                        File backup = new File(markerFile.getParent(), markerFile.getName() + ".bak");
                        boolean renamed = markerFile.renameTo(backup);
                        if (!renamed) {
                            logger.warn(String.format("Failed to rename %s to %s", markerFile.getName(), backup.getName()));
                        }
                    }
                    setNewFileDetected();
                }
            }

            logger.info(String.format("new LogReader:[%s] , start from current position:[%s] at [%s]", logFileConfig.getFilePath(), file_pointer, extractedDate));
            return true;

        } catch (IOException e) {
            logger.error("LogReader initialization failed", e);
            return false;
        }
    }

    /**
     * A marker is rejected when it has no date, when its date is later than now, or when it
     * records a different absolute file path; a marker with no path passes that last check.
     */
    private boolean invalid(DatePositionHolder holder) {
        if (holder.date == null) {
            logger.error("Marker file is invalid. No date");
            return true;
        }

        if (new Date().compareTo(holder.date) < 0) {
            logger.error(String.format("Marker file is invalid. Date is in future: %s", holder.date));
            return true;
        }

        if (holder.fullPath != null) {
            File configuredFile = file.getAbsoluteFile();
            File markerFile = new File(holder.fullPath).getAbsoluteFile();

            if (!configuredFile.equals(markerFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the file as new by setting file_pointer to 0 and clearing extractedDate;
     * isNewFileDetected tests for this same pair.
     */
    void setNewFileDetected() {
        file_pointer = 0L;
        extractedDate = null;
    }

    boolean isNewFileDetected() {
        return file_pointer == 0L && extractedDate == null;
    }


    /**
     * Serializes a DOM document to a string through the DOM Load and Save API; it is used here for
     * debug logging.
     */
    public static String getXMLString(Document doc) {
        return ((DOMImplementationLS) doc.getImplementation()).createLSSerializer().writeToString(doc);
    }

    public boolean isRealtime() {
        return true;
    }

    /**
     * Supplies the time written into both the marker and the MESSAGE element; a subclass may
     * override it.
     */
    protected Date getLogDate() {
        return new Date();
    }

    /**
     * Builds a ULM root element with MESSAGE, server_info and info children, putting the log text
     * into info as CDATA. It returns null when no DocumentBuilder can be made; after a later
     * exception it returns the partly built document.
     */
    class DefaultXmlMessageBuilder implements XmlMessageBuilder {

        // TODO: Use template engine here
        public Document buildInfoXML(String info, String server, int port, int timeInterval, String logType, String vendor) {

            Document document = null;

            try {
                // The size is reported as thousands of characters, not bytes.
                logger.info("LogReader- Prepare to send data size: " + (double) info.length() / 1000 + " kb");

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();

                document = db.newDocument();

                Element root = document.createElement("ULM");
                document.appendChild(root);

                // -------------------- MESSAGE --------------------
                Element n = document.createElement("MESSAGE");
                n.setAttribute("offline", Boolean.FALSE.toString());
                Date srvTime = getLogDate();
                setXmlTime(n, srvTime);
                setXmlType(n);
                root.appendChild(n);
                
                // -------------------- SERVER_INFO --------------------
                n = document.createElement("server_info");
                n.setAttribute("server", server);
                n.setAttribute("port", String.valueOf(port));
                n.setAttribute("read_interval", Integer.toString(timeInterval));
                n.setAttribute("log_type", logType);
                // The vendor attribute is left out entirely when no vendor is known.
                if (vendor != null) {
                    n.setAttribute("vendor", vendor);
                }
                root.appendChild(n);
                
                // -------------------- INFO --------------------
                n = document.createElement("info");
                root.appendChild(n);

                AbstractSenderObject.appendCDATA(info, n);

                document.getDocumentElement().normalize();

                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("New LogReader message: %s", getXMLString(document)));
                }
            } catch (ParserConfigurationException ex) {
                logger.error("error building xml", ex);
            } catch (Exception ex) {
                logger.error("Exception when building xml LogReader message", ex);
            }
            return document;
        }
    }

    protected File getLogMarkerPath() {
        File path = new File(MainProgram.MAIN_PROGRAM_JAR_PATH, "markerfiles");

        File file = new File(logFileConfig.getFilePath());

        String name = String.format("%s_%s_%s.brmrk", logFileConfig.getParentPort().getServerName(), logFileConfig.getParentPort().getPortNumber(), file.getName());

        File storeFile = new File(path.getAbsolutePath(), name);

        return storeFile;
    }

    /**
     * Marker record persisted by XStream. expires is stored in the XML too, so a loaded marker
     * keeps the deadline set when it was written.
     */
    static class DatePositionHolder implements Serializable {
        
        private final static Logger logger = Logger.getLogger(DatePositionHolder.class);
        Date date;
        long expires;
        final long position, checksum, crcPosition;
        final String fullPath;
        
        DatePositionHolder(Date date, long position, long checksum, long crcPosition, String fullPath) {
            this.date = date;
            this.position = position;
            this.checksum = checksum;
            this.crcPosition = crcPosition;
            this.fullPath = fullPath;
            expires = System.currentTimeMillis() + EXPIRATION_PERIOD;
        }
        
        public boolean expired() {
            long systemTime = System.currentTimeMillis();
            // A marker counts as expired once the current time reaches its deadline.
            boolean result = systemTime >= expires; // system time should be bigger than expiration time to be expired
            logger.debug(String.format("Checking if marker expired. Marker expiration time: %s Curret system time: %s. result: %s", expires, systemTime, result));
            return result;
        }
    }
    
    /**
     * Returns null when the marker is missing or can't be parsed, which makes initialization start
     * at the end of the file.
     */
    protected DatePositionHolder loadPosition() {
        File file = getLogMarkerPath();

        if (!file.exists()) {
            logger.error(String.format("broker marker position file [%s] does not exist . ", file.getAbsolutePath()));
            return null;
        }

        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            
            DatePositionHolder marker = (DatePositionHolder) xStream.fromXML(in);
            if(marker.date != null) {
                // Milliseconds are cleared to match the precision used when the marker was stored.
                marker.date = DateUtils.setMilliseconds(marker.date, 0);
            }
            return marker;
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return null;
        }

    }

    /**
     * Creates the markerfiles directory when needed and overwrites any earlier marker for this
     * file.
     */
    protected void storePosition(DatePositionHolder marker) throws IOException {

        if(marker.date != null) {
            marker.date = DateUtils.setMilliseconds(marker.date, 0);
        }
        
        File storeFile = getLogMarkerPath();
        File parentFolder = storeFile.getParentFile();
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }

        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(storeFile))) {

            xStream.toXML(marker, out);

        }
    }

    /**
     * Replaces the builder that logRead uses for later messages.
     */
    public void setXmlMessageBuilder(XmlMessageBuilder xmlMessageBuilder) {
        messageBuilder = xmlMessageBuilder;
    }
    
    public String getLogType() {
        return logFileConfig.getType();
    }

    public String getVendor() {
        return this.logFileConfig.getVendor();
    }
    
    public String getServer() {
        return server;
    }

}
