/*
 * Executes one form trigger task on behalf of a ring. allowExecute refuses when a running task has
 * the same form id, and with checkDataId set, also the same data id. Both preExecTask and execTask
 * pick a path by whether the source form is in the CAP4 form cache: uncached forms use the task's
 * own methods, cached ones go through TaskEventManager. execTask wraps the work in a monitor call,
 * persists the task state through the DAO in every outcome, and returns the state key. A null task
 * object makes both phases succeed without doing anything.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerTaskDAO;
import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.monitor.utils.CAP4MonitorUtil;
import com.rentedex.cap4.task.IQueueExecItem;
import com.rentedex.cap4.task.RunningTaskInfo;
import com.rentedex.cap4.task.TaskEventManager;
import com.rentedex.cap4.task.TaskLockObj;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
* 用于执行单元
 * 
 * 
 */
public class QueueExecItem implements IQueueExecItem {
    private static final Log log = LogFactory.getLog(QueueExecItem.class);

    private TaskEventManager taskEventManager;
    private BusinessManager businessManager4;
    private CAP4FormCacheManager cap4FormCacheManager;
    private CAP4FormTriggerTaskDAO cap4FormTriggerTaskDAO;
    private JMMonitorService jmMonitorService;

    /**
     * Collaborators are looked up by bean name when the object is built, so instances can only be
     * created once the application context holds these beans.
     */
    public QueueExecItem() {
        this.taskEventManager = (TaskEventManager) AppContext.getBean("taskEventManager");
        this.businessManager4 = (BusinessManager) AppContext.getBean("businessManager4");
        this.cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        this.cap4FormTriggerTaskDAO = (CAP4FormTriggerTaskDAO) AppContext.getBean("cap4FormTriggerTaskDAO");
        this.jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");
    }

    /**
     * With false, any running task of the same form blocks; with true, only one with the same form
     * and data id blocks.
     */
    private boolean checkDataId = false;

    @Override
    public boolean allowExecute(long formDefineId, long formDataId, RunningTaskInfo[] runningTasks) {
        return notAllowExecSameForm(formDefineId, formDataId, runningTasks);
    }

    /**
     * Returns true when execution is allowed and skips null entries. Example: a task runs on form
     * 7, data 3, and this item has form 7, data 5; the result is false with checkDataId off and
     * true with it on.
     */
    private boolean notAllowExecSameForm(long formId, long formDataId,
                                         RunningTaskInfo[] aRunningTasks) {
        for (RunningTaskInfo info : aRunningTasks) {
            if (info == null) {
                continue;
            }
            if (formId == info.getFormId()) {
                if (!checkDataId) {
                    return false;
                }
                if (formDataId == info.getDataId()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Package-private and set through setTaskObject; null means there is nothing to run.
     */
    FormTriggerTaskObject taskObject;

    @Override
    public boolean preExecTask() {
        boolean result = true;
        if (taskObject == null) {
            return true;
        }
        Long singleStart = System.currentTimeMillis();
        FormTriggerTask task = (FormTriggerTask) taskObject;
        try {
            log.info("start pre：" + task.toString());
            // A form missing from the CAP4 cache lets the task handle its own pre-execution.
            if (cap4FormCacheManager.getForm(task.getSourceFormId()) == null) {
                result = task.preExecTask();
            } else {
                CAPFormTriggerTask capFormTriggerTask = null;
                if(task instanceof CAPFormTriggerTask){
                    capFormTriggerTask = (CAPFormTriggerTask)task;
                    // Non-CAP4 task objects leave capFormTriggerTask null when it is passed to the
                    // event manager.
                    capFormTriggerTask.setState(CAPFormTriggerTask.TriggerTaskState.executeFail.getKey());
                }
                result = taskEventManager.preExecTask(capFormTriggerTask);
            }
        } catch (Exception e) {
            log.error("preExec Exception2：" + task.getId() + e.getMessage(), e);
            result = false;
            // Any exception turns into false; the finally block still logs the result and elapsed
            // time.
            return result;
        } finally {
            Long singleEnd = System.currentTimeMillis();
            log.info("preExec：" + task.getId() + " 结果：" + result + " 耗时:" + (singleEnd - singleStart));
        }
        return result;
    }

    @Override
    public int execTask() {
        // This default success is what is returned when no task object is set.
        int result = CAPFormTriggerTask.TriggerTaskState.executeSuccess.getKey();
        try {
            if (taskObject == null) {
                return result;
            }
            Long singleStart = System.currentTimeMillis();
            FormTriggerTask task = (FormTriggerTask) taskObject;
            JMCallingObj jmCallingObj = null;
            try {
                // Opens a monitor call tagged with the action and trigger names; the innermost
                // finally ends it even if the DAO update or logging fails.
                jmCallingObj = jmMonitorService.putJMCall(task.getSourceFormId(), task.getActionName()+"|"+task.getTriggerName(), "QueueExecItem.execTask",task.getSourceUserName());
                log.info("开始执行任务：" + task.toString());
                if (cap4FormCacheManager.getForm(task.getSourceFormId()) == null) {
                    result = task.exec(false);
                    // An executeNext result is not stored; any other result becomes the task's
                    // state.
                    if (result != CAPFormTriggerTask.TriggerTaskState.executeNext.getKey()) {
                        task.setState(result);
                    }

                } else {
                    CAPFormTriggerTask capFormTriggerTask = null;
                    if (task instanceof CAPFormTriggerTask) {
                        capFormTriggerTask = (CAPFormTriggerTask) task;
                        //防止不对，这里直接给一个失败的信息
                        capFormTriggerTask.setState(CAPFormTriggerTask.TriggerTaskState.executeFail.getKey());
                    }
                    //有业务配置的表单，监控标签中同时带上业务配置信息
                    try {
                        // A tagging failure is only logged at info level and does not stop
                        // execution.
                        BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(capFormTriggerTask.getSourceFormId());
                        FormBean formBean = cap4FormCacheManager.getForm(capFormTriggerTask.getSourceFormId());
                        if(null != bizConfigBean){
                            // Forms with a business configuration are tagged with both business
                            // and form tags, other forms with the form tag only.
                            JMTrackUtils.getAndNew("跟踪SQL", "执行任务", CAP4MonitorUtil.contactTag(bizConfigBean),CAP4MonitorUtil.contactTag(formBean));
                        }else{
                            JMTrackUtils.getAndNew("跟踪SQL", "执行任务", CAP4MonitorUtil.contactTag(formBean));
                        }
                    }catch (Exception e){
                        log.info("监控植入失败");
                    }
                    // If handleTask throws, the executeFail preset above stays as the task's state
                    // and is what the DAO persists.
                    result = taskEventManager.handleTask(capFormTriggerTask, false);
                    if (result != CAPFormTriggerTask.TriggerTaskState.executeNext.getKey()) {
                        capFormTriggerTask.setState(result);
                    }
                }
            }catch (Exception e) {
                log.error("触发任务执行异常2：" + task.getId() + e.getMessage(), e);
            } finally {
                try {

                    // Runs after success and after an exception in the execution block alike, so
                    // the last state set on the task is always written.
                    cap4FormTriggerTaskDAO.update(task);
                    Long singleEnd = System.currentTimeMillis();
                    log.info("执行任务：" + task.getId() + " 结果："
                            + CAPFormTriggerTask.TriggerTaskState.getByKey(task.getState().intValue()).getName() + " 耗时:"
                            + (singleEnd - singleStart));
                    // Clears the SQL tracking started with getAndNew for this task.
                    JMTrackUtils.clearTrack();

                } catch (Exception e) {
                    log.error("触发任务执行线程异常", e);
                } finally {
                    jmMonitorService.endJMCall(jmCallingObj);
                }
            }

        } catch (Exception e) {
            // This outer catch keeps execTask from throwing; the caller gets whatever result was
            // last assigned.
            log.error("触发任务执行线程异常", e);
        }

        return result;
    }

    @Override
    public String toString() {
        // Empty string when no task is set.
        return taskObject == null ? "" : taskObject.toString();
    }

    public void setCheckDataId(boolean checkDataId) {
        this.checkDataId = checkDataId;
    }

    public void setTaskObject(FormTriggerTaskObject taskObject) {
        this.taskObject = taskObject;
    }

    @Override
    public FormTriggerTaskObject getTaskObject() {
        return taskObject;
    }

}
