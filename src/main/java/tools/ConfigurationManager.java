package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The broker's own settings: config.properties in the broker's folder (Version=...).
 */
public class ConfigurationManager {

    private static final String FILE_NAME = "config.properties";
    private static final Map<String, ConfigurationManager> instances = new ConcurrentHashMap<>();

    private final Properties properties = new Properties();

    private ConfigurationManager(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    public static ConfigurationManager getInstance(String path) throws ConfigurationException {
        File file = new File(path, FILE_NAME);
        try {
            return instances.computeIfAbsent(path, key -> {
                try {
                    return new ConfigurationManager(file);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (IllegalStateException e) {
            throw new ConfigurationException("Can't read " + file.getAbsolutePath(), e.getCause());
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }
}
