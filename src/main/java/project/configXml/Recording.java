package project.configXml;

import java.util.Map;
import java.util.Set;

/**
 * What to record: the folder of the .rec files, for how long, and the ports by server (no ports: all of its ports).
 */
public class Recording {

    private String path;
    private long recordingMs;
    private Map<String, Set<String>> ports;

    public Recording(String path, long recordingMs, Map<String, Set<String>> ports) {
        this.path = path;
        this.recordingMs = recordingMs;
        this.ports = ports;
    }

    public String getPath() {
        return path;
    }

    public long getRecordingMs() {
        return recordingMs;
    }

    public Map<String, Set<String>> getPorts() {
        return ports;
    }
}
