/*
 * Possible server states: up, down, unknown or partially up.
 */
package project.portStatus;

public enum SERVER_STATUS {
    UP,
    DOWN,
    UNKNOWN,
    PARTIAL
}
