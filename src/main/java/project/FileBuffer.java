/*
 * Keeps a FIFO of BrokerMessages in one file so that they survive restarts. The file starts with
 * the format mark and a long offset to the oldest unread record, called the head. offer appends a
 * length-prefixed GZIP record at the end. peek decodes the record at the head, and remove moves
 * the head past it; when that was the last record, remove also truncates the file back to its
 * header. Each public method opens the file afresh and is synchronized, so calls on one instance
 * run one at a time.
 */
package project;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * A FIFO of messages in a file, kept across restarts. The file holds a header (the format mark and the offset of the
 * oldest message), then the messages, each as its length and the GZIP of its type name, a line break and its XML.
 * Messages are refused once the file has reached its maximum size.
 */
public class FileBuffer implements IMessageBuffer {

    private static final Logger logger = Logger.getLogger(FileBuffer.class);
    private static final byte[] MAGIC = "OLMBUF2\n".getBytes(StandardCharsets.US_ASCII);
    /**
     * The 8-byte mark plus the 8-byte head offset makes 16, which is also the head value of an
     * empty buffer.
     */
    private static final int HEADER_SIZE = MAGIC.length + Long.BYTES;

    private final File file;
    private final long maxBytes;

    public FileBuffer(File file, int maxFileSizeKB) {
        this.file = file;
        // The multiplication is done in long, so it can't overflow; for example, 1024 KB gives
        // 1,048,576 bytes.
        this.maxBytes = maxFileSizeKB * 1024L;
        // A missing file, or one without the mark (such as the older format), is emptied and given
        // a fresh header. An existing buffer file keeps its messages, so older files have to be
        // converted before a FileBuffer is built on them.
        if (!isBufferFile(file)) {
            clean();
        }
    }

    /**
     * @return true when the file is a buffer file of this format
     */
    public static boolean isBufferFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // A file shorter than the mark yields fewer bytes and compares unequal; a missing file
            // throws and counts as not a buffer file.
            return Arrays.equals(in.readNBytes(MAGIC.length), MAGIC);
        } catch (IOException e) {
            return false;
        }
    }

    public static void clean(File bufferFileDir, String bufferName) {
        File file = new File(bufferFileDir, bufferName);
        if (file.exists() && !file.delete()) {
            logger.error("Failed to delete the buffer file " + file.getAbsolutePath());
        }
    }

    /**
     * Removes every message.
     */
    public synchronized void clean() {
        try {
            // getAbsoluteFile gives a bare file name a parent folder to create.
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                // Truncating first ensures that no old record bytes remain after the new header.
                raf.setLength(0);
                raf.write(MAGIC);
                raf.writeLong(HEADER_SIZE);
            }
            logger.info("Buffer file emptied: " + file.getAbsolutePath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized boolean isEmpty() {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // A head at or past the end of the file means every record has been removed.
            return head(raf) >= raf.length();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized boolean isFull() {
        // Only the current length is compared, before an append. The space of removed records
        // comes back only when the last record is removed and the file is cut back to its header.
        return file.length() >= maxBytes;
    }

    @Override
    public synchronized boolean offer(BrokerMessage msg) {
        if (isFull()) {
            logger.warn("Buffer file is full: " + file.getAbsolutePath());
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The GZIP stream is closed before the size is read, so bytes holds the complete
            // compressed record, trailer included.
            try (OutputStream out = new GZIPOutputStream(bytes)) {
                // A legacy message has a null type and is written with the type name "null"; that
                // name matches no constant, so reading it back again gives a legacy message.
                out.write((msg.getMessageType() + "\n" + msg.asXMLString()).getBytes(StandardCharsets.UTF_8));
            }
            // Appending leaves the head offset unchanged, so the oldest record stays first.
            raf.seek(raf.length());
            raf.writeInt(bytes.size());
            raf.write(bytes.toByteArray());
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized BrokerMessage peek() {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long head = head(raf);
            if (head >= raf.length()) {
                return null;
            }
            raf.seek(head);
            byte[] record = new byte[raf.readInt()];
            raf.readFully(record);
            String payload;
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(record))) {
                payload = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The type name ends at the first line break, and everything after it is the XML.
            int typeEnd = payload.indexOf('\n');
            return BrokerMessage.fromXMLString(payload.substring(0, typeEnd), payload.substring(typeEnd + 1));
        } catch (Exception e) {
            throw new IllegalStateException("Can't read the buffer file " + file.getAbsolutePath(), e);
        }
    }

    @Override
    public synchronized void remove() {
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long head = head(raf);
            if (head >= raf.length()) {
                return;
            }
            raf.seek(head);
            // The next head is the head plus the 4-byte length plus the record length; for
            // example, head 16 with a 100-byte record gives 120.
            long next = head + Integer.BYTES + raf.readInt();
            if (next >= raf.length()) {
                // the last message is gone: the file starts anew
                raf.setLength(HEADER_SIZE);
                next = HEADER_SIZE;
            }
            // The new head overwrites the long stored right after the mark.
            raf.seek(MAGIC.length);
            raf.writeLong(next);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Leaves the file pointer just after the header, so callers seek again before reading records.
     */
    private static long head(RandomAccessFile raf) throws IOException {
        raf.seek(MAGIC.length);
        return raf.readLong();
    }
}
