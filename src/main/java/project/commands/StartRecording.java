package project.commands;

import project.configXml.Recording;

/**
 * Asks the broker to record the messages of some ports into .rec files.
 */
public class StartRecording {

    private final Recording config;

    public StartRecording(Recording config) {
        this.config = config;
    }

    public Recording getConfig() {
        return config;
    }
}
