package com.rentedex.cap4.task;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.trigger.FormTriggerEventObject;
import com.rentedex.ctp.form.modules.trigger.FormTriggerExecuteUtil;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;
import com.rentedex.ctp.util.DBAgent;

/** The started task ring (spring/cap4-task.xml), trigger tasks and the host's member on the test thread. */
final class TaskTestSupport {

    private TaskTestSupport() {
    }

    /**
     * The host's taskExecuteManager, started. The form engine's CAP4FormTriggerExecuteInitializer starts it at boot
     * and registers it as the trigger pipeline; where that has not happened, it is started here, once.
     */
    static synchronized TaskExecuteManager ring() throws BusinessException {
        // A registered trigger adapter shows the initializer already ran, and then starting is
        // skipped. The method is synchronized so two tests cannot both start the ring.
        TaskExecuteManager ring = (TaskExecuteManager) HostTestSupport.context().getBean("taskExecuteManager");
        if (FormTriggerExecuteUtil.getTriggerExecuteAdapter() == null) {
            ring.init();
        }
        return ring;
    }

    /**
     * The host's reportTaskExecuteManager, started. CAP4FormSystemInitializer starts it as its last step at boot;
     * where that step was not reached, it is started here, once (its clean-up thread shows that it runs).
     */
    static synchronized ReportTaskExecuteManager reports() {
        ReportTaskExecuteManager queue = (ReportTaskExecuteManager) HostTestSupport.context().getBean("reportTaskExecuteManager");
        // The name must match the clean-up thread's name exactly; otherwise the queue would be
        // started a second time.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("Report clean thread".equals(t.getName())) {
                return queue;
            }
        }
        queue.init();
        return queue;
    }

    /** A trigger task of an older-engine (cross-version) source form, not yet stored. */
    static CAPFormTriggerTask task(long sourceFormId, int parallel, String mark) {
        CAPFormTriggerTask t = new CAPFormTriggerTask();
        t.setIdIfNew();
        t.setSourceFormId(sourceFormId);
        t.setTargetFormId(sourceFormId);
        // Using the task's own id as the source master id gives every task a distinct master
        // record.
        t.setSourceMasterId(t.getId());
        t.setActionId(1L);
        t.setParallel(parallel);
        // The cap3 source type marks the task as coming from the older engine.
        t.setSourceType(FormTriggerBean.TriggerEventSourceEnum.cap3.getKey());
        // The mark goes into both names so a test can tell its own tasks apart.
        t.setSourceFormName(mark);
        t.setTriggerName(mark);
        return t;
    }

    /** The stored task once it reaches the state, or the last stored version after the time-out. */
    static CAPFormTriggerTask awaitState(Long id, int state, long millis) throws InterruptedException {
        // The loop reads at least once, even for a zero time-out, and rechecks every 200 ms. It
        // returns null if the task was never stored, so callers must check the state themselves.
        long end = System.currentTimeMillis() + millis;
        CAPFormTriggerTask stored;
        do {
            stored = (CAPFormTriggerTask) DBAgent.get(CAPFormTriggerTask.class, id);
            // The null check comes first so that a stored task without a state does not fail on
            // unboxing.
            if (stored != null && stored.getState() != null && stored.getState() == state) {
                return stored;
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        return stored;
    }

    static void deleteTasks(Long... ids) {
        for (Long id : ids) {
            Object stored = DBAgent.get(CAPFormTriggerTask.class, id);
            // Ids with no stored task are skipped, so clean-up can run after a test that stopped
            // partway.
            if (stored != null) {
                DBAgent.delete(stored);
            }
        }
    }

    /** Signs the host's member in on this thread (as a request would). */
    static void signIn() {
        User user = new User();
        // Both properties must hold numbers; Long.valueOf throws NumberFormatException when one is
        // missing or not numeric.
        user.setId(Long.valueOf(SystemProperties.getInstance().getProperty("login.memberId")));
        user.setLoginAccount(Long.valueOf(SystemProperties.getInstance().getProperty("login.accountId")));
        AppContext.setCurrentUser(user);
    }

    /** An event held in memory that stands for the given tasks (what the trigger engine pushes after a save). */
    static final class MemoryEvent implements FormTriggerEventObject {
        private final Long formId;
        private final List<FormTriggerTaskObject> tasks;
        /**
         * The push time is fixed when the event is made, so every call returns the same time.
         */
        private final Date pushTime = new Date();

        MemoryEvent(Long formId, FormTriggerTaskObject... tasks) {
            this.formId = formId;
            // Arrays.asList gives a fixed-size list backed by the array, and every exec call
            // returns that same list; adding or removing elements throws.
            this.tasks = Arrays.asList(tasks);
        }

        @Override
        public Date getPushTime() {
            return pushTime;
        }

        @Override
        public Long getFormId() {
            return formId;
        }

        @Override
        public boolean isInMemory() {
            return true;
        }

        @Override
        public List<FormTriggerTaskObject> exec() {
            return tasks;
        }
    }
}
