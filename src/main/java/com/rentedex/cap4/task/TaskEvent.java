package com.rentedex.cap4.task;

import com.rentedex.ctp.form.modules.trigger.FormTriggerEventObject;

/**
 * 保存到数据库的触发事件（旧模式事件），由TaskEventManager转换成任务
 */
public interface TaskEvent extends FormTriggerEventObject {

    /**
     * 事件Id，转换任务时按此加锁
     */
    Long getId();
}
