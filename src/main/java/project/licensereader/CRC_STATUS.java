package project.licensereader;

/**
 * Outcome of the last LicenseFile check: new content, unchanged, or checksum/read failure.
 */
public enum CRC_STATUS {
    NEW,
    SAME,
    ERROR
}
