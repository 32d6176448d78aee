package project.commands;

import project.configXml.Receiver;

/**
 * The broker's answer to a CheckConnection: SUCCESS, or FAIL with the reason in text.
 */
public class CheckConnectionResult {

    public static enum Result {
        SUCCESS,
        FAIL
    }

    public final Receiver receiver;
    public final Result result;
    public final String text;

    public CheckConnectionResult(Receiver receiver, Result result, String text) {
        this.receiver = receiver;
        this.result = result;
        this.text = text;
    }
}
