/*
 * Checks the monitor's job pages and Ajax managers against the running host. The cache, task-queue
 * and trigger-failure pages must render with their titles, and a logged trigger failure must be
 * listed by keyword. The seeded slow-SQL thresholds must be loaded, and the MySQL-type explain
 * service must read a query plan. The cache monitor must list, filter and delete log entries
 * written through CacheLogUtils. Cache tests start the cache engine themselves when no form data
 * cache manager is registered yet, and cacheAjax wraps the calls that must answer 200.
 */
package com.rentedex.cap4.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.impl.redisobj.CacheLogUtils;
import com.rentedex.cap4.cache.impl.redisobj.ConnectLogObj;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataLoaderContext;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataPojo;
import com.rentedex.cap4.monitor.enums.ConfigEnum;
import com.rentedex.cap4.monitor.perf.po.SQLExplainResult;
import com.rentedex.cap4.monitor.perf.service.DBTypes;
import com.rentedex.cap4.monitor.perf.service.SQLExplainFactory;
import com.rentedex.cap4.monitor.service.MonitorConfigService;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.util.log.FormSingLogUtil;

/** The monitor's jobs as the host joins them (spring/cap4-monitor.xml). */
class MonitorJobsTest {

    /**
     * Each pair is a page and a title text it must contain; both taskQueue index actions are
     * expected to show the same title.
     */
    @Test
    void monitorPagesRender() throws Exception {
        String[][] pages = {
                {"/cap4/cacheMonitor.do?method=index", "缓存运行状态"},
                {"/cap4/cacheMonitor.do?method=getErrorLogList", "缓存错误日志"},
                {"/cap4/cacheMonitor.do?method=getDataAsyncList", "异步数据信息"},
                {"/cap4/taskQueue.do?method=index", "触发任务队列"},
                {"/cap4/taskQueue.do?method=index1", "触发任务队列"},
                {"/cap4/triggerFaiLog.do?method=showTriggerFailLog", "触发失败日志"}};
        for (String[] page : pages) {
            HostTestSupport.Answer a = HostTestSupport.get(page[0]);
            assertEquals(200, a.status, page[0] + " " + a);
            assertTrue(a.body.contains(page[1]), page[0] + " " + a.body);
        }
    }

    @Test
    void triggerFailureLogListsTheRecordedFailure() throws Exception {
        // A random UUID mark makes the keyword match only this entry, hence the expected total of
        // 1.
        String mark = "fail-" + UUID.randomUUID();
        // The message carries the mark so the keyword search below finds it; the second argument
        // is null.
        FormSingLogUtil.getInstance().saveLogForCap4("触发执行失败 " + mark, null);
        String args = URLEncoder.encode("[{\"page\":1,\"size\":20},{\"keyword\":\"" + mark + "\"}]", "UTF-8");
        HostTestSupport.Answer a = HostTestSupport.get(
                "/ajax.do?managerName=triggerFailManager&managerMethod=getTriggerFailLogList&arguments=" + args);
        assertEquals(200, a.status, a.toString());
        assertTrue(a.body.contains(mark) && a.body.contains("\"total\":1"), a.body);
    }

    @Test
    void monitorSettingsAreLoadedAtStart() throws Exception {
        MonitorConfigService service = (MonitorConfigService) HostTestSupport.context().getBean("monitorConfigService");
        // The value for the SlowSqlSection key is the comma list 2000,5000,8000.
        assertEquals("2000,5000,8000", service.getMonitorConfig(ConfigEnum.SlowSqlSection.getKey()).getValue(),
                "the slow SQL thresholds the initializer seeds (no row stored)");
    }

    @Test
    void sqlExplainOverMariaDb() {
        HostTestSupport.host();
        SQLExplainResult r = SQLExplainFactory.getService(DBTypes.MySQL)
                .analyze("select * from cap_monitor_config where id > 0 order by id");
        assertNotNull(r);
        assertTrue(r.isUseIndex());
        assertEquals(1, r.getNest());
        assertTrue(r.getTableIndexSuggests().get("cap_monitor_config").get(0).isUseIndex());
    }

    @Test
    void cacheMonitorShowsTheFormDataCache() throws Exception {
        HostTestSupport.host();
        // The form data cache manager is looked up by its pojo and loader context classes; init
        // runs only when none is registered, so a second test does not start the engine again.
        if (CacheEngine.getInstance().getCacheManager(CAPFormDataPojo.class, CAPFormDataLoaderContext.class) == null) {
            CacheEngine.getInstance().init(); // as the form data cache manager does at start
        }
        // %5B%7B%7D%5D is [{}] URL-encoded: one empty map argument.
        HostTestSupport.Answer a = HostTestSupport.get(
                "/ajax.do?managerName=cacheMonitorManager&managerMethod=getCacheMonitorInfo&arguments=%5B%7B%7D%5D");
        assertEquals(200, a.status, a.toString());
        assertTrue(a.body.contains("\"state\"") && a.body.contains("\"dataAsync\""), a.body);
    }

    @Test
    void cacheLogPagesListAndDeleteTheLoggedEntries() throws Exception {
        HostTestSupport.host();
        if (CacheEngine.getInstance().getCacheManager(CAPFormDataPojo.class, CAPFormDataLoaderContext.class) == null) {
            CacheEngine.getInstance().init();
        }
        String mark = "cachelog-" + UUID.randomUUID();
        // A connect entry with the mark as its id, and an async entry whose exception message
        // holds the mark; doSaveLog writes both lists.
        ConnectLogObj log = new ConnectLogObj().setConnectid(mark).setState("connect").setTime(System.currentTimeMillis());
        ConnectLogObj async = new ConnectLogObj().setTime(System.currentTimeMillis());
        async.setEx(new IllegalStateException(mark));
        new CacheLogUtils().doSaveLog(Collections.singletonList(log), Collections.singletonList(async));

        // the state (which the index page asks first) names the log file the other pages read
        assertTrue(cacheAjax("getCacheMonitorInfo", "[{}]").contains("\"logFile\""));
        // Today's date in yyyy-MM-dd is the time filter that makes getLogInfo read today's log.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String logs = "[{\"page\":1,\"size\":20},{\"time\":\"" + today + "\"}]";
        assertTrue(cacheAjax("getLogInfo", logs).contains(mark));
        // A date with no log answers 500 with the host's message naming that date, not an empty
        // page.
        HostTestSupport.Answer none = HostTestSupport.get("/ajax.do?managerName=cacheMonitorManager&managerMethod=getLogInfo"
                + "&arguments=" + URLEncoder.encode("[{\"page\":1,\"size\":20},{\"time\":\"2001-01-01\"}]", "UTF-8"));
        assertTrue(none.status == 500 && none.body.contains("2001-01-01当天没有日志信息"), none.toString());

        // The async list is searched for the mark in its pos field; if several entries match, the
        // last one's id is kept.
        String sid = null;
        for (Object o : JSON.parseArray(cacheAjax("getDataAsyncInfo", "[{}]"))) {
            if (((JSONObject) o).getString("pos").contains(mark)) {
                sid = ((JSONObject) o).getString("id");
            }
        }
        assertNotNull(sid, "the async entry is listed");
        // Deleting by id answers the string "true". The entry must then be gone, and deleteAllLog
        // must leave today's log at total 0.
        assertEquals("true", cacheAjax("deleteDataAsyncInfoById", "[\"" + sid + "\"]"));
        assertFalse(cacheAjax("getDataAsyncInfo", "[{}]").contains(mark));
        assertEquals("true", cacheAjax("deleteAllLog", "[{}]"));
        assertTrue(cacheAjax("getLogInfo", logs).contains("\"total\":0"), "today's log is emptied");
    }

    /**
     * Sends one cache monitor Ajax call with URL-encoded arguments, fails the test unless it
     * answers 200, and returns the raw body.
     */
    private static String cacheAjax(String method, String args) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get("/ajax.do?managerName=cacheMonitorManager&managerMethod=" + method
                + "&arguments=" + URLEncoder.encode(args, "UTF-8"));
        assertEquals(200, a.status, method + " " + a);
        return a.body;
    }

    @Test
    void taskQueueSnapshotAndItsInputQueue() throws Exception {
        // The snapshot must report the thread and input queue counts; the input queue page needs
        // only a data array, which may be empty.
        HostTestSupport.Answer snap = HostTestSupport.get(
                "/ajax.do?managerName=taskQueueManager&managerMethod=getTaskRingSnapshot&arguments=%5B%7B%7D%5D");
        assertEquals(200, snap.status, snap.toString());
        assertTrue(snap.body.contains("\"threadCount\"") && snap.body.contains("\"inputQueueCount\""), snap.body);
        String args = URLEncoder.encode("[{\"page\":1,\"size\":20},{}]", "UTF-8");
        HostTestSupport.Answer a = HostTestSupport.get(
                "/ajax.do?managerName=taskQueueManager&managerMethod=getInputQueueTaskInfo&arguments=" + args);
        assertEquals(200, a.status, a.toString());
        assertTrue(a.body.contains("\"data\":["), a.body);
    }
}
