/*
 * An immutable three-part key (form definition, task, data) for task locks. Equality and hashing
 * use all three ids, so instances work as hash-map and hash-set keys.
 */
package com.rentedex.cap4.task;

/**
 * 任务锁信息：表单定义Id、任务Id、数据Id（未指定数据时为0）
 */
public class TaskLockObj {

    private final long formId;
    private final long taskId;
    private final long dataId;

    /**
     * The two-argument form sets dataId to 0, the value that stands for no specific data.
     */
    public TaskLockObj(long formId, long taskId) {
        this(formId, taskId, 0L);
    }

    public TaskLockObj(long formId, long taskId, long dataId) {
        this.formId = formId;
        this.taskId = taskId;
        this.dataId = dataId;
    }

    public long getFormId() {
        return formId;
    }

    public long getTaskId() {
        return taskId;
    }

    public long getDataId() {
        return dataId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass means a subclass such as RunningTaskInfo never equals a plain
        // TaskLockObj with the same ids.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        TaskLockObj other = (TaskLockObj) obj;
        return formId == other.formId && taskId == other.taskId && dataId == other.dataId;
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit id to 32 bits as Long.hashCode does, then combines the three results
        // with the usual multiplier of 31.
        int result = (int) (formId ^ (formId >>> 32));
        result = 31 * result + (int) (taskId ^ (taskId >>> 32));
        result = 31 * result + (int) (dataId ^ (dataId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "formId=" + formId + ",taskId=" + taskId + ",dataId=" + dataId;
    }
}
