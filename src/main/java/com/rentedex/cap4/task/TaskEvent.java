package com.rentedex.cap4.task;

import com.rentedex.cap4.form.modules.engin.trigger.TriggerTaskEvent;

/**
 * 保存到数据库的触发事件（旧模式事件），由TaskEventManager转换成任务
 */
public interface TaskEvent extends TriggerTaskEvent {

    /**
     * 事件Id，转换任务时按此加锁
     */
    Long getId();
}
