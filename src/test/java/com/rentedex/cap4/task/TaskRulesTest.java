/*
 * Pins down the counting rules under the task ring and the report queue. Capacity is the limit
 * minus stored and new tasks. For an older-engine form, each record adds one task per trigger. A
 * report queue that was never started keeps every request, answers each caller with its position,
 * refuses past 100, and still counts cancelled requests. The report cache keeps the last value set
 * for a key. Shared settings and stored forms are put back in finally blocks.
 */
package com.rentedex.cap4.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.task.ReportTaskExecuteManagerImpl.ResultEnum;
import com.rentedex.cap4.template.cache.CAPReportGuavaCache;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.util.UUIDLong;

/** The rules the task ring and the report queue rest on: capacity against the queue limit, the 100-request queue, the report cache. */
class TaskRulesTest {

    @Test
    void capacityIsFullOnceStoredTasksPlusNewOnesReachTheLimit() throws Exception {
        TaskExecuteManager ring = TaskTestSupport.ring();
        int before = Constants.getTaskAndEventFullCount().get();
        FormBean form = new FormBean(); // a form of the older engine: one task per trigger and record
        form.setId(UUIDLong.longUUID());
        try {
            // Tasks already counted against the limit. For example, a limit of 1000 with 990 left
            // gives used = 10.
            int used = before - ring.capacityLeft(0);
            // With the limit set to used + 4 (14 in that example), exactly 4 places are left.
            Constants.getTaskAndEventFullCount().set(used + 4);
            assertEquals(4, ring.capacityLeft());
            assertFalse(ring.isCapacityFull());
            assertFalse(ring.isCapacityFull(3));
            // Full once the new tasks reach the places left: 3 fit, 4 fill them.
            assertTrue(ring.isCapacityFull(4));
            assertEquals(-1, ring.capacityLeft(5), "goes negative past the limit");

            HostTestSupport.storeOlderForm(form);
            // The form has no triggers yet, so even 9 records add nothing.
            assertFalse(ring.isCapacityFull(9, form.getId()), "no triggers: the records add nothing");
            form.getTriggerList().add("t1");
            form.getTriggerList().add("t2");
            // The form is stored again so the ring sees the two triggers.
            HostTestSupport.storeOlderForm(form);
            assertFalse(ring.isCapacityFull(1, form.getId()));
            // 1 record × 2 triggers = 2 stays below 4, while 2 × 2 = 4 reaches it.
            assertTrue(ring.isCapacityFull(2, form.getId()), "2 records x 2 triggers");

            // A limit equal to the tasks already counted leaves nothing free.
            Constants.getTaskAndEventFullCount().set(used);
            assertTrue(ring.isCapacityFull());
        } finally {
            Constants.getTaskAndEventFullCount().set(before);
            HostTestSupport.removeOlderForm(form.getId());
        }
    }

    @Test
    void reportQueueHoldsAHundredRequestsThenAsksToRetry() throws Exception {
        // not started: no worker takes the requests, so they stay queued
        ReportTaskExecuteManagerImpl queue = new ReportTaskExecuteManagerImpl();
        TaskTestSupport.signIn();
        try {
            // Fills the queue with exactly 100 requests, q0 to q99.
            for (int i = 0; i < 100; i++) {
                if (i < 20) {
                    // the first 20 callers wait (up to 10 s) for their answer: a permit lets the wait end at once
                    LockSupport.unpark(Thread.currentThread());
                }
                Map<String, Object> r = queue.addReportReq(req("q" + i));
                if (i < 20) {
                    assertEquals(ResultEnum.Wait.getKey(), r.get("code"), "no answer in time: " + r);
                    assertEquals(1000, r.get("refresh"), "asks again at once");
                } else {
                    assertEquals(ResultEnum.Wait.getKey(), r.get("code"), r.toString());
                    // A request's index is its position in the queue, and it is asked to poll
                    // again after (index + 1) s. q20, for example, gets index 20 and refresh
                    // 21000.
                    assertEquals(i, r.get("index"));
                    assertEquals((i + 1) * 1000, r.get("refresh"));
                }
            }
            // The 101st request is refused with Retry.
            assertEquals(ResultEnum.Retry.getKey(), queue.addReportReq(req("q100")).get("code"), "the queue is full");

            Map<String, Object> polled = queue.getReport("q50");
            assertEquals(ResultEnum.Wait.getKey(), polled.get("code"));
            // Polling reports the same position: 50 requests are ahead of q50.
            assertEquals(50, polled.get("index"));
            assertEquals(50, queue.getCurentTaskBeforeCount("q50"));
            // An id that was never queued gives Fail.
            assertEquals(ResultEnum.Fail.getKey(), queue.getReport("unknown").get("code"));

            assertTrue(queue.cancelReport("q0"));
            // A cancelled request reads as Fail when polled.
            assertEquals(ResultEnum.Fail.getKey(), queue.getReport("q0").get("code"), "cancelled");
            assertEquals(ResultEnum.Retry.getKey(), queue.addReportReq(req("q100")).get("code"),
                    "the cancelled request stays in the queue until a worker takes it");

            // A request with no params entry is rejected with a `BusinessException`.
            assertThrows(BusinessException.class,
                    () -> queue.addReportReq(Collections.<String, Object>singletonMap("reqId", "no-params")));
        } finally {
            AppContext.clearThreadContext();
        }
    }

    @Test
    void reportCacheKeepsTheValueSetAgainForAKey() {
        TaskTestSupport.reports(); // its start sets the report cache up
        String key = "r" + UUIDLong.longUUID();
        try {
            CAPReportGuavaCache.instance.set(key, "first");
            // Setting the same key again replaces the first value.
            CAPReportGuavaCache.instance.set(key, "second");
            assertEquals("second", CAPReportGuavaCache.instance.get(key));
        } finally {
            // Removes the entry even if the assertion fails.
            CAPReportGuavaCache.instance.remove(key);
        }
    }

    /**
     * Builds the smallest valid request: an id plus an empty params map.
     */
    private static Map<String, Object> req(String id) {
        Map<String, Object> req = new HashMap<String, Object>();
        req.put(ReportTaskExecuteManagerImpl.reqIdKey, id);
        req.put(ReportTaskExecuteManagerImpl.reqParamsKey, new HashMap<String, Object>());
        return req;
    }
}
