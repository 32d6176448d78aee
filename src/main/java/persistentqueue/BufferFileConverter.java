/*
 * Rewrites each .dat file in a folder that lacks the FileBuffer format mark into that format, one
 * message at a time. The public convert() lists the candidates and passes each one to the private
 * convert(File); if a file fails, the error is logged and the next file is tried. Each old file is
 * read as a run of records. A record is a length int followed by that many UTF-8 bytes: the type
 * name, a line break, then the XML. Each record is parsed back into a BrokerMessage and offered to
 * a new FileBuffer beside the old file. Only after the whole old file has been read does the new
 * file take its place.
 */
package persistentqueue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

import project.BrokerMessage;
import project.FileBuffer;

/**
 * Converts the buffer files of older brokers, in which each message is its length and, uncompressed, its type name, a
 * line break and its XML, to the compressed format of FileBuffer.
 */
public class BufferFileConverter {

    private static final Logger logger = Logger.getLogger(BufferFileConverter.class);

    private final File bufferFilesDir;

    public BufferFileConverter(File bufferFilesDir) {
        this.bufferFilesDir = bufferFilesDir;
    }

    public void convert() {
        File[] files = bufferFilesDir.listFiles((dir, name) -> name.endsWith(".dat"));
        // listFiles returns null when the folder is missing or can't be listed, and then there is
        // nothing to convert.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!FileBuffer.isBufferFile(file)) {
                try {
                    convert(file);
                } catch (Exception e) {
                    logger.error("Failed to convert the buffer file " + file.getAbsolutePath(), e);
                }
            }
        }
    }

    private void convert(File oldFile) throws Exception {
        File newFile = new File(oldFile.getParentFile(), oldFile.getName() + ".new");
        // A maximum of Integer.MAX_VALUE KB makes the size limit so high that offer never refuses
        // a message while the old file is copied.
        FileBuffer buffer = new FileBuffer(newFile, Integer.MAX_VALUE);
        int converted = 0;
        try (DataInputStream in = new DataInputStream(new FileInputStream(oldFile))) {
            while (true) {
                byte[] record;
                try {
                    // Running out of input exactly where a length would start ends the loop
                    // normally; running out inside a record makes readFully throw, and the file
                    // stays unconverted.
                    record = new byte[in.readInt()];
                } catch (EOFException e) {
                    break;
                }
                in.readFully(record);
                String payload = new String(record, StandardCharsets.UTF_8);
                int typeEnd = payload.indexOf('\n');
                buffer.offer(BrokerMessage.fromXMLString(payload.substring(0, typeEnd), payload.substring(typeEnd + 1)));
                converted++;
            }
        }
        // The old file is replaced only here, after every record was copied; any earlier exception
        // leaves the old file in place.
        Files.move(newFile.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.info(String.format("Buffer file %s converted: %s messages", oldFile.getAbsolutePath(), converted));
    }
}
