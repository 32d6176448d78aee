/*
 * Lists the two execution types a command can have: ON_DEMAND and PERIODIC.
 */
package project.configXml;

public enum COMMAND_EXECUTION_TYPE {
    ON_DEMAND,
    PERIODIC
}
