package project.commands;

/**
 * Asks the broker to stop a recording before its time is up.
 */
public class StopRecording {
}
