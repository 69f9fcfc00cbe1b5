/*
 * Runs trigger tasks and report requests through the host's real task ring and report queue. Tasks
 * are pushed as in-memory events, and their stored state or their listing in the queue monitor is
 * then polled. One test shows a serial and a parallel task both reaching the success state.
 * Another holds a task running on a latch to check how the monitor lists it with and without its
 * stored row. A third checks the queue Ajax counts against a stored TriggerQueueFull limit. The
 * last sends a report request through the queue. Each test restores what it changed in a finally
 * block.
 */
package com.rentedex.cap4.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.cap4.form.po.CAPFormTriggerTask.TriggerTaskState;
import com.rentedex.cap4.monitor.enums.ConfigEnum;
import com.rentedex.cap4.monitor.po.MonitorConfig;
import com.rentedex.cap4.monitor.service.MonitorConfigService;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.modules.trigger.FormTriggerExecuteUtil;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.UUIDLong;

/** The task ring's jobs as the host joins them (spring/cap4-task.xml). */
class TaskJobsTest {

    @Test
    void handedInTasksRunThroughTheRingAndTheirStateIsStored() throws Exception {
        TaskTestSupport.ring();
        FormBean form = new FormBean();
        form.setId(UUIDLong.longUUID());
        // The serial task's source form must be known to the host for it to be run through a main
        // ring.
        HostTestSupport.storeOlderForm(form);
        String mark = "ring-" + UUID.randomUUID();
        // The serial task uses the stored form's id. The parallel one takes a fresh random id. The
        // mark is stored as the source form name.
        CAPFormTriggerTask serial = TaskTestSupport.task(form.getId(), CAPFormTriggerTask.PARALLEL_UNABLE, mark);
        CAPFormTriggerTask parallel = TaskTestSupport.task(UUIDLong.longUUID(), CAPFormTriggerTask.PARALLEL_ABLE, mark);
        try {
            // One in-memory event carries both tasks. The push must be accepted.
            assertTrue(FormTriggerExecuteUtil.pushTriggerEvent(new TaskTestSupport.MemoryEvent(form.getId(), serial, parallel)));
            int done = TriggerTaskState.executeSuccess.getKey();
            // Waits up to 30 s for the task's stored state. The assertion then reports the state
            // actually reached.
            CAPFormTriggerTask p = TaskTestSupport.awaitState(parallel.getId(), done, 30000);
            assertEquals(done, p.getState().intValue(), "the parallel task, run by the task executors");
            CAPFormTriggerTask s = TaskTestSupport.awaitState(serial.getId(), done, 30000);
            assertEquals(done, s.getState().intValue(), "the serial task, run through a main ring");
            assertEquals(mark, s.getSourceFormName());
        } finally {
            TaskTestSupport.deleteTasks(serial.getId(), parallel.getId());
            HostTestSupport.removeOlderForm(form.getId());
        }
    }

    @Test
    void queueMonitorListsTheRunningTaskWithItsStoredRowOrWithoutOne() throws Exception {
        TaskExecuteManager ring = TaskTestSupport.ring();
        // The ring's free capacity with nothing of this test running, used in the finally block to
        // know when the slow task has left.
        int idle = ring.capacityLeft(0);
        FormBean form = new FormBean();
        form.setId(UUIDLong.longUUID());
        HostTestSupport.storeOlderForm(form);
        String mark = "running-" + UUID.randomUUID();
        final CountDownLatch release = new CountDownLatch(1);
        // The task blocks on the latch for at most 60 s, keeps the interrupt flag if interrupted,
        // then runs normally.
        FormTriggerTask slow = new FormTriggerTask() { // an older-engine task that runs until released
            @Override
            public int exec(boolean needPre) {
                try {
                    release.await(60, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.exec(needPre);
            }
        };
        // The task is given an id plus the stored form as source and target. The mark goes in as
        // the trigger name, which the monitor shows as relationName.
        slow.setIdIfNew();
        slow.setSourceFormId(form.getId());
        slow.setTargetFormId(form.getId());
        slow.setTriggerName(mark);
        try {
            assertTrue(FormTriggerExecuteUtil.pushTriggerEvent(new TaskTestSupport.MemoryEvent(form.getId(), slow)));
            String running = "";
            // Polls every 200 ms, for up to 30 s, until the running list shows the mark.
            for (long end = System.currentTimeMillis() + 30000; !running.contains(mark) && System.currentTimeMillis() < end; ) {
                Thread.sleep(200);
                running = runningTasks();
            }
            assertTrue(running.contains("\"relationName\":\"" + mark + "\""), "named from its stored row: " + running);

            // Deleting the stored row while the task still runs leaves the monitor without the
            // name to show.
            TaskTestSupport.deleteTasks(slow.getId());
            running = runningTasks();
            assertFalse(running.contains(mark), running);
            assertTrue(running.contains("\"ringType\""), "still listed, by its ring alone: " + running);
        } finally {
            release.countDown();
            // Deleting again covers a failure before the earlier delete.
            TaskTestSupport.deleteTasks(slow.getId());
            // Waits up to 30 s until capacity is back at its idle value.
            for (long end = System.currentTimeMillis() + 30000; ring.capacityLeft(0) < idle && System.currentTimeMillis() < end; ) {
                Thread.sleep(100); // the released task leaves the ring before the next test counts it
            }
            HostTestSupport.removeOlderForm(form.getId());
        }
    }

    /** A fresh snapshot of the ring, then its running tasks, through the queue monitor's Ajax. */
    private static String runningTasks() throws Exception {
        // The snapshot call must come first. Only the running-task answer is returned, but both
        // must answer 200.
        String[] calls = {"getTaskRingSnapshot&arguments=" + URLEncoder.encode("[{}]", "UTF-8"),
                "getRunningTaskInfo&arguments=" + URLEncoder.encode("[{\"page\":1,\"size\":20},{}]", "UTF-8")};
        String body = null;
        for (String call : calls) {
            HostTestSupport.Answer a = HostTestSupport.get("/ajax.do?managerName=taskQueueManager&managerMethod=" + call);
            assertEquals(200, a.status, call + " " + a);
            body = a.body;
        }
        return body;
    }

    @Test
    void queueAjaxCountsWaitingTasksAgainstTriggerQueueFull() throws Exception {
        TaskTestSupport.ring();
        MonitorConfigService monitor = (MonitorConfigService) HostTestSupport.context().getBean("monitorConfigService");
        // The full-count is shared state. Its value is saved here and put back in the finally
        // block.
        int before = Constants.getTaskAndEventFullCount().get();
        MonitorConfig full = new MonitorConfig();
        full.setIdIfNew();
        // A stored TriggerQueueFull config. After `loadConfigs`, the limit reads back as 4321
        // through the Ajax.
        full.setKey(ConfigEnum.TriggerQueueFull.getKey());
        full.setValue("4321");
        String mark = "wait-" + UUID.randomUUID();
        // The task is only built here. It is saved after the baseline counts are taken.
        CAPFormTriggerTask waiting = TaskTestSupport.task(UUIDLong.longUUID(), CAPFormTriggerTask.PARALLEL_ABLE, mark);
        try {
            DBAgent.save(full);
            monitor.loadConfigs();
            assertEquals("4321", ajax("getTaskEventFullCount", "[]"));
            // Baselines: waiting tasks counted now and capacity left now.
            int count = Integer.parseInt(ajax("getTaskEventCount", "[]"));
            int left = Integer.parseInt(ajax("capacityLeft", "[]"));

            DBAgent.save(waiting); // stored as waiting (state 0), as after a restart before the ring reloads it
            // One stored waiting task adds one to the count and takes one from capacity. For
            // example, a count of 7 becomes "8", and 4321 left becomes "4320".
            assertEquals(String.valueOf(count + 1), ajax("getTaskEventCount", "[]"));
            assertEquals(String.valueOf(left - 1), ajax("capacityLeft", "[]"));
            // Filtered by the unique source form name, the page must hold exactly this task, shown
            // as waiting.
            String page = ajax("getTaskEvents", "[{\"page\":1,\"size\":20},{\"sourceFormName\":\"" + mark + "\"}]");
            assertTrue(page.contains("\"total\":1") && page.contains(mark) && page.contains("待执行"), page);
        } finally {
            // Removes the config row and the task, then puts the shared limit back.
            DBAgent.delete(full);
            TaskTestSupport.deleteTasks(waiting.getId());
            Constants.getTaskAndEventFullCount().set(before);
        }
    }

    @Test
    void reportRequestIsAnsweredThroughTheQueue() throws Exception {
        ReportTaskExecuteManager queue = TaskTestSupport.reports();
        // The request's params carry the signed-in user's id.
        TaskTestSupport.signIn();
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // A design id of -1 matches no design, so the engine answers with zero rows.
            params.put("designId", -1L);
            params.put("userId", AppContext.currentUserId());
            Map<String, Object> req = new HashMap<String, Object>();
            // A unique request id, used again below to poll for the result.
            req.put(ReportTaskExecuteManagerImpl.reqIdKey, "job-" + UUID.randomUUID());
            req.put(ReportTaskExecuteManagerImpl.reqParamsKey, params);
            // The call waits for the worker. Code Ok means the engine's answer is in data.
            Map<String, Object> r = queue.addReportReq(req);
            assertEquals(ReportTaskExecuteManagerImpl.ResultEnum.Ok.getKey(), r.get("code"), r.toString());
            assertEquals(0, ((Map<?, ?>) r.get("data")).get("total"), "the report engine's answer: no such design, no rows");
            // the worker wakes the caller before it drops the request from its list: Wait or Fail, never the result again
            assertNotEquals(ReportTaskExecuteManagerImpl.ResultEnum.Ok.getKey(),
                    queue.getReport(String.valueOf(req.get("reqId"))).get("code"), "a result is handed out once");
        } finally {
            // Clearing the thread context keeps the sign-in from leaking into later tests on this
            // thread.
            AppContext.clearThreadContext();
        }
    }

    /**
     * Sends one call to the task manager's Ajax. A non-200 answer fails with the method and the
     * answer.
     */
    private static String ajax(String method, String args) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get("/ajax.do?managerName=taskExecuteManager&managerMethod=" + method
                + "&arguments=" + URLEncoder.encode(args, "UTF-8"));
        assertEquals(200, a.status, method + " " + a);
        return a.body;
    }
}
