/*
 * Declares the step that turns one trigger task into an array of preparation items for the ring
 * queue, so one task can yield several items.
 */
package com.rentedex.cap4.task;

import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;

/**
 * 资源准备：把任务转成环形队列所需的准备数据
 */
public interface IQueueSourceItem {

    PrepareItem[] prepareData(FormTriggerTaskObject task);
}
