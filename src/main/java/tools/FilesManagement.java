package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FilesManagement {

    private static final Logger logger = Logger.getLogger(FilesManagement.class);

    /**
     * Copies the file into the backup folder (a relative folder lies beside the file), under its name and the time.
     *
     * @return the backup, or null when it could not be made
     */
    public static File backupFile(String path, String backupFolder) {
        File file = new File(path);
        File parent = file.getAbsoluteFile().getParentFile();
        // With an empty backupFolder the backup goes next to the file. A relative folder is
        // resolved against the file's folder, not the working directory: /opt/demo.opt with
        // "backup" gives /opt/backup/demo.opt.<stamp>.bak.
        File folder = StringUtils.isEmpty(backupFolder) ? parent : new File(backupFolder);
        if (!folder.isAbsolute()) {
            folder = new File(parent, backupFolder);
        }
        // The milliseconds keep backups made within the same second apart.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        File backup = new File(folder, file.getName() + "." + stamp + ".bak");
        try {
            Files.createDirectories(folder.toPath());
            Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info(String.format("File [%s] backed up to [%s]", path, backup.getAbsolutePath()));
            return backup;
        } catch (IOException e) {
            logger.error(String.format("Failed to back up [%s] to [%s]", path, backup.getAbsolutePath()), e);
            return null;
        }
    }

    /**
     * @return the CRC32 of the file's content, or -1 when it can't be read
     */
    public static long doChecksum(String path) {
        // A CRC32 value lies in 0 to 2^32-1, so -1 never collides with a real checksum.
        try (CheckedInputStream in = new CheckedInputStream(new FileInputStream(path), new CRC32())) {
            IOUtils.consume(in);
            return in.getChecksum().getValue();
        } catch (IOException e) {
            logger.error(String.format("Failed to compute the checksum of [%s]", path), e);
            return -1;
        }
    }

    /**
     * Failures are logged and then rethrown, so the caller decides what to do.
     */
    public static void restoreFromBackup(File backup, String path) throws IOException {
        try {
            Files.copy(backup.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
            logger.info(String.format("File [%s] restored from [%s]", path, backup.getAbsolutePath()));
        } catch (IOException e) {
            logger.error(String.format("Failed to restore [%s] from [%s]", path, backup.getAbsolutePath()), e);
            throw e;
        }
    }
}
