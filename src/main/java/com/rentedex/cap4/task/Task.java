/*
 * Defines an executable task exposing its id, group id and refer-group id, and whether processing
 * may start.
 */
package com.rentedex.cap4.task;

import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;

/**
 * 从事件转换过来的可执行任务
 *
 */
public interface Task extends FormTriggerTaskObject {

    Long getId();

    /**
     * 获取正在处理的相关任务 ID
     */
    Long getReferGroupId();

    Long getGroupId();


    /**
     * 是否可以启动处理
     */
    boolean canNotify();

}
