/* Stand-in for the platform's workflow process-log actions: only the members this module calls. */
package com.rentedex.ctp.common.processlog;

public enum ProcessLogAction {
    createFlow(1, "Trigger created a flow: {0}"),
    createUnFlow(2, "Trigger created an unflow form record: {0}"),
    updateData(3, "Trigger updated form data: {0}");

    private final int key;

    private final String pattern;

    ProcessLogAction(int key, String pattern) {
        this.key = key;
        this.pattern = pattern;
    }

    public int getKey() {
        return key;
    }

    /** The text of the log entry, {0} … standing for the parameters. */
    public String getPattern() {
        return pattern;
    }
}
