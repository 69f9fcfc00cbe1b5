/*
 * Turns one trigger task into exactly one prepare item. Its lock info is built from the target
 * form id and task id. The depend and block lists are copied into lock arrays. A new QueueExecItem
 * holds the task.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.cap4.task.IQueueSourceItem;
import com.rentedex.cap4.task.PrepareItem;
import com.rentedex.cap4.task.TaskLockObj;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;

public class QueueSourceItem implements IQueueSourceItem {

    @Override
    public PrepareItem[] prepareData(FormTriggerTaskObject task) {
        PrepareItem result = new PrepareItem();
        result.setLockInfo(this.convertTask2LockObj(task));
        //要求输入的是全量的简要信息，不用二次转换
        result.setDependTasks(task.getDependTasks() == null ? null : task.getDependTasks().toArray(
            new TaskLockObj[0]));
        // A null list stays null rather than becoming an empty array.
        result.setBlockTasks(task.getBlockTasks() == null ? null : task.getBlockTasks()
            .toArray(new TaskLockObj[0]));
        // checkDataId keeps its default of false, so any running task on the same form blocks this
        // item.
        QueueExecItem execItem = new QueueExecItem();
        execItem.setTaskObject(task);
        result.setExecItem(execItem);
        return new PrepareItem[] { result };
    }

    private TaskLockObj[] convertTaskArr2LockObjArr(FormTriggerTaskObject[] taskObjects) {
        if (taskObjects == null || taskObjects.length <= 0) {
            return new TaskLockObj[0];
        }
        int length = taskObjects.length;
        TaskLockObj[] lockObjArr = new TaskLockObj[length];
        for (int i = 0; i < length; i++) {
            lockObjArr[i] = this.convertTask2LockObj(taskObjects[i]);

        }
        return lockObjArr;
    }

    private TaskLockObj convertTask2LockObj(FormTriggerTaskObject taskObject) {
        // Uses the target form id, not the source form id, and sets no data id.
        return new TaskLockObj(taskObject.getTargetFormId(), taskObject.getTaskId());
    }
}
