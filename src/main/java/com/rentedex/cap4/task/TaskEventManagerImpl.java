/*
 * Implements TaskEventManager with placeholders only: every method ignores its arguments and
 * returns a new empty list, false, zero or null, and nothing is stored or queued, so addEvent
 * reports each event as not added.
 */
package com.rentedex.cap4.task;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;
import com.rentedex.ctp.util.FlipInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 表数据任务监听处理管理
 *
 */
public class TaskEventManagerImpl implements TaskEventManager {
    private static final Log log = LogFactory.getLog(TaskEventManagerImpl.class);

    public TaskEventManagerImpl() {
    }

    @Override
    public List<Task> getExecuteTasks() {
        // A fresh list is returned on each call, so a caller may modify it without affecting later
        // calls.
        return new ArrayList<Task>();
    }

    @Override
    public FlipInfo getTaskEvents(FlipInfo fi, Map<String, Object> param) {
        // Returns null rather than a FlipInfo, so callers must check for null before reading it.
        return null;
    }

    @Override
    public boolean save2Execute(Task task) {
        return false;
    }

    @Override
    public List<Task> eventTransferTask(TaskEvent event) {
        return new ArrayList<Task>();
    }

    @Override
    public boolean preExecTask(Task task) throws BusinessException {
        // Returns false for every task without inspecting it.
        return false;
    }

    @Override
    public int handleTask(Task task, boolean needPre) {
        return 0;
    }

    @Override
    public boolean save(FormTriggerTaskObject task) throws BusinessException {
        return false;
    }

    @Override
    public boolean addEvent(TaskEvent event) {
        return false;
    }

    @Override
    public int getPendingEventCount() {
        return 0;
    }

    @Override
    public List<TaskEvent> getPendingEvent() {
        return new ArrayList<TaskEvent>();
    }

    @Override
    public int getExecuteTasksCount() {
        return 0;
    }

    @Override
    public Task getTaskById(Long taskId) throws BusinessException {
        // Returns null for any id, since no tasks are ever kept.
        return null;
    }
}
