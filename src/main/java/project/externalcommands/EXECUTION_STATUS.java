/*
 * Status values a CommandResult reports; new results start as UNKNOWN.
 */
package project.externalcommands;

public enum EXECUTION_STATUS {
	UNKNOWN,
	NEW,
	OK,
	ERROR
}
