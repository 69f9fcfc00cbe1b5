/* Stand-in for the platform's trigger task (what the trigger engine queues and runs): only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

import java.util.List;

public interface FormTriggerTaskObject {

    /** The task's id. */
    long getTaskId();

    /** The form the task writes to. */
    Long getTargetFormId();

    /** Whether the task may run beside others on the same form. */
    boolean canParallel();

    /** Tasks that must finish before this one (the live list). */
    <T> List<T> getDependTasks();

    /** Tasks this one holds back (the live list). */
    <T> List<T> getBlockTasks();

    boolean isScheduled();

    void setScheduled(boolean scheduled);

    /** The event the task was just built from; null for a task read back from storage. */
    FormTriggerEventObject getEvent();
}
