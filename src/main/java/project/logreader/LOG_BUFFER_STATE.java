package project.logreader;

/**
 * Where a receiver's MessageBuffer keeps the messages it gets.
 */
public enum LOG_BUFFER_STATE {
    /**
     * valueOf and name() use these constant names, so renaming one changes what they match.
     */
    SAVE_TO_MEMORY,
    SAVE_TO_FILE
}
