/*
 * Loads config.properties from a given folder once per path string and caches the result. Later
 * getInstance calls with the same path return the same properties without reading the file again.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The broker's own settings: config.properties in the broker's folder (Version=...).
 */
public class ConfigurationManager {

    private static final String FILE_NAME = "config.properties";
    private static final Map<String, ConfigurationManager> instances = new HashMap<>();

    private final Properties properties = new Properties();

    private ConfigurationManager(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    /**
     * synchronized guards the unsynchronized HashMap. The key is the path string exactly as given,
     * so "dir" and "dir/" are loaded separately.
     */
    public static synchronized ConfigurationManager getInstance(String path) throws ConfigurationException {
        ConfigurationManager instance = instances.get(path);
        if (instance == null) {
            File file = new File(path, FILE_NAME);
            try {
                instance = new ConfigurationManager(file);
            } catch (IOException e) {
                // A failed load is not cached, so the next call tries to read the file again.
                throw new ConfigurationException("Can't read " + file.getAbsolutePath(), e);
            }
            instances.put(path, instance);
        }
        return instance;
    }

    public String getProperty(String key) {
        // Returns null for a key that is not in the file.
        return properties.getProperty(key);
    }
}
