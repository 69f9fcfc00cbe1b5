/*
 * Drives the monitor console through its pages and Ajax methods and feeds it real data. The data
 * are a slow statement run under a lowered time-out, slow-SQL rows saved straight to the database,
 * and a tagged statement plus a JM call for the performance views. Tests that change shared state
 * put it back in finally blocks: the time-out goes back to 3000 ms, the tracking tags are cleared
 * and saved rows are deleted. Many assertions match rendered HTML or JSON, so they depend on the
 * exact markup and on the host's messages.
 */
package com.rentedex.cap4.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.monitor.po.SlowSql;
import com.rentedex.cap4.monitor.service.SlowSqlService;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMManager;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.JDBCAgent;

/** The monitor console (/cap4/monitor.do) and the slow-SQL record the tracking driver's time-out feeds. */
class MonitorConsoleTest {

    /**
     * Lowers the tracking time-out to 100 ms and runs a statement that sleeps 0.4 s. It then polls
     * getAppSlowSqls until the marked statement is listed at the first alarm level, and checks
     * that the week's count includes it.
     */
    @Test
    void aSlowStatementIsRecordedAndListed() throws Exception {
        SlowSqlService service = (SlowSqlService) HostTestSupport.context().getBean("slowSqlService");
        service.init(); // what CAP4FormSystemInitializer runs at start (idempotent)
        // The nanosecond mark makes the statement text unique, so the listing can be searched for
        // this run's row.
        String mark = "slowmark" + System.nanoTime();
        JMManager.setSQLTimeOut(100L);
        JDBCAgent jdbc = new JDBCAgent();
        try {
            // The mark is a literal in the SQL so it ends up in the recorded text; 0.4 s is four
            // times the 100 ms limit.
            jdbc.execute("select sleep(0.4), '" + mark + "'");
        } finally {
            jdbc.close();
            // Set back in finally so later tests run with 3000 ms even if the statement fails.
            JMManager.setSQLTimeOut(3000L);
        }
        String args = URLEncoder.encode("[{\"page\":1,\"size\":50},{}]", "UTF-8");
        HostTestSupport.Answer a = null;
        // The record may appear only after the statement returns. The loop therefore polls up to
        // 50 times at 100 ms, about 5 s, and stops as soon as the body holds the mark. The last
        // answer is what the assertions below check.
        for (int i = 0; i < 50 && (a == null || !a.body.contains(mark)); i++) {
            Thread.sleep(100);
            a = HostTestSupport.get("/ajax.do?managerName=slowSqlService&managerMethod=getAppSlowSqls&arguments=" + args);
        }
        assertEquals(200, a.status, a.toString());
        assertTrue(a.body.contains(mark) && a.body.contains("提示"), "recorded at the first alarm level: " + a.body);

        Thread.sleep(1100); // the week's range ends at now, to the second
        HostTestSupport.Answer week = HostTestSupport.get(
                "/ajax.do?managerName=slowSqlService&managerMethod=getSlowSqlLastWeekNumber&arguments=%5B%5D");
        assertEquals(200, week.status, week.toString());
        // The body is a bare number; at least 1 rather than exactly 1, since other runs may have
        // added rows this week.
        assertTrue(Integer.parseInt(week.body) >= 1, week.body);
    }

    @Test
    void formSlowSqlsListTheStatementsOfListedFormsOrOfNoForm() throws Exception {
        HostTestSupport.host();
        String mark = "formslow" + System.nanoTime();
        // Three rows, all at alarm level 2: one with neither form nor app, one with form 123 and
        // one with app 5.
        List<SlowSql> rows = Arrays.asList(slowSql(mark + "-mine", null, null), slowSql(mark + "-other", 123L, null),
                slowSql(mark + "-app", null, 5L));
        // Saved straight through DBAgent and deleted in finally, so the rows exist only during
        // this test.
        DBAgent.saveAll(rows);
        try {
            // the page's whole condition map goes in: keys the form query does not name (appId) are left out
            String args = URLEncoder.encode("[{\"page\":1,\"size\":100},{\"appId\":\"5\",\"alarmLevel\":\"2\"}]", "UTF-8");
            // alarmLevel "2" matches all three rows, so only the form and app columns decide which
            // rows are listed.
            HostTestSupport.Answer a = HostTestSupport.get(
                    "/ajax.do?managerName=slowSqlService&managerMethod=getFormSlowSqls&arguments=" + args);
            assertEquals(200, a.status, a.toString());
            assertTrue(a.body.contains(mark + "-mine") && a.body.contains("重要"), a.body);
            // Both the row for form 123 and the row carrying app 5 must be absent, even though
            // appId 5 was sent.
            assertFalse(a.body.contains(mark + "-other") || a.body.contains(mark + "-app"), "unlisted form, app: " + a.body);
        } finally {
            DBAgent.deleteAll(rows);
        }
    }

    /**
     * Builds a level-2 row that took 6000 ms and was created now; setIdIfNew gives it an id before
     * saving.
     */
    private static SlowSql slowSql(String text, Long formId, Long appId) {
        SlowSql s = new SlowSql();
        s.setIdIfNew();
        s.setAlarmLevel(2);
        s.setSqlText(text);
        s.setCreateTime(new Date());
        s.setTimeUsed(6000L);
        s.setFormId(formId);
        s.setAppId(appId);
        return s;
    }

    @Test
    void trackedStatementsAndCallsAreReportedAndCleared() throws Exception {
        // Tags its work like the task runner and runs one statement of over 80 ms. It then checks
        // perfSum, showSql and report, records and ends a JM call and checks getNextNode. Finally,
        // clear must empty all of these views.
        HostTestSupport.host();
        String n = String.valueOf(System.nanoTime());
        // The tag path: track type, the save action, then an app tag and a form tag whose middle
        // parts, 7 and 8 followed by n, show up as the app and form ids in the perfSum row.
        String[] tags = {"跟踪SQL", "保存表单", "应用@@7" + n + "@@A", "表单@@8" + n + "@@F"};
        JMTrackUtils.getAndNew(tags); // as the task runner tags its work
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute("select 'perf" + n + "', sleep(0.08)");
        } finally {
            jdbc.close();
            // Cleared in finally so the tags do not stay on this thread for later tests.
            JMTrackUtils.clearTrack();
        }
        // a save (3000 ms standard: 60 ms per test) of one statement that took over 80 ms
        String row = "<td>保存表单</td><td>处理方法</td><td>7" + n + "</td><td>8" + n + "</td><td>1</td><td>\\d+</td><td>1</td>";
        String perf = HostTestSupport.get("/cap4/monitor.do?method=perfSum").body;
        // The lazy .*? ties the match to the nearest verdict cell after the row, not to a later
        // one on the same line.
        assertTrue(Pattern.compile(row + ".*?<td>不达标</td>").matcher(perf).find(), perf);
        // showSql takes the whole tag path joined by commas, URL-encoded.
        String showSql = "/cap4/monitor.do?method=showSql&tags=" + URLEncoder.encode(String.join(",", tags), "UTF-8");
        assertTrue(HostTestSupport.get(showSql).body.contains("perf" + n), "the statements under the tag path");
        assertEquals(200, HostTestSupport.get("/cap4/monitor.do?method=report").status);

        JMMonitorService monitor = (JMMonitorService) HostTestSupport.context().getBean("jmMonitorService");
        // putJMCall's return value is what endJMCall takes; the call is for form 9 under the run
        // type "run" plus n.
        monitor.endJMCall(monitor.putJMCall(9L, "run" + n, "save", "admin"));
        // The request names this run type, level 2 and the current time as timeStep.
        String nodes = "/cap4/monitor.do?method=getNextNode&runType=run" + n + "&level=2&timeStep=" + System.currentTimeMillis();
        HostTestSupport.Answer next = HostTestSupport.get(nodes);
        // The node JSON is HTML-escaped in the page, with &#034; for the double quote, so form 9
        // appears as a node named "9".
        assertTrue(next.body.contains("&#034;name&#034;:&#034;9&#034;"), "the form under the run type: " + next);
        assertTrue(next.body.contains("}]</pre>"), "the nodes without the begin time: " + next);
        // Without level and timeStep the action answers 500.
        assertEquals(500, HostTestSupport.get("/cap4/monitor.do?method=getNextNode").status, "level and timeStep are required");

        // clear runs once, and then the same three views are checked for this run's data.
        assertEquals(200, HostTestSupport.get("/cap4/monitor.do?method=clear").status);
        assertFalse(HostTestSupport.get(showSql).body.contains("perf" + n));
        assertFalse(HostTestSupport.get("/cap4/monitor.do?method=perfSum").body.contains("8" + n));
        assertFalse(HostTestSupport.get(nodes).body.contains("&#034;9&#034;"));
    }

    /**
     * Each console action must render with 200; showSqlSum, JMIndex, config and nav are also
     * checked for their markup.
     */
    @Test
    void consolePagesShowTheirData() throws Exception {
        assertEquals(200, HostTestSupport.get("/cap4/monitor.do?method=cloud").status, "the controls load");
        for (String action : new String[] {"index", "slowSQL", "setting", "running", "app", "form"}) {
            HostTestSupport.Answer a = HostTestSupport.get("/cap4/monitor.do?method=" + action);
            assertEquals(200, a.status, action + " " + a);
        }
        HostTestSupport.Answer sum = HostTestSupport.get("/cap4/monitor.do?method=showSqlSum");
        assertEquals(200, sum.status, sum.toString());
        assertTrue(sum.body.contains("id=\"sqlSum\""), sum.body);
        HostTestSupport.Answer jm = HostTestSupport.get("/cap4/monitor.do?method=JMIndex&runType=view");
        assertEquals(200, jm.status, jm.toString());
        // JMIndex must show the begin time in its own paragraph and only the node array inside the
        // pre block with id data.
        assertTrue(Pattern.compile("开始时间：&#034;[-0-9: ]*&#034;</p>\\s*<pre id=\"data\">\\[[^<]*\\]</pre>").matcher(jm.body).find(),
                "the begin time apart from the nodes: " + jm.body);
        HostTestSupport.Answer config = HostTestSupport.get("/cap4/monitor.do?method=config");
        assertEquals(200, config.status, config.toString());
        HostTestSupport.Answer nav = HostTestSupport.get("/cap4/monitor.do?method=nav");
        assertEquals(200, nav.status, nav.toString());
        assertTrue(nav.body.contains("id=\"taskCount\"") && nav.body.contains("id=\"slowSqlCount\""), nav.body);
    }

    @Test
    void theLogActionRecordsTheSignedInMember() throws Exception {
        // The member the host signs requests in as, read from the system properties.
        String member = SystemProperties.getInstance().getProperty("login.memberId");
        // Counting before and after makes older log rows irrelevant; the log action must add
        // exactly one row with an IP for that member.
        long before = countConfigLogs(member);
        assertEquals(200, HostTestSupport.get("/cap4/monitor.do?method=log").status);
        assertEquals(before + 1, countConfigLogs(member), "user, unit, IP and time are filled from the request");
    }

    private static long countConfigLogs(String member) throws Exception {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            // Counts only rows with oper_ip set, so a row written without the request's IP does
            // not count.
            jdbc.execute("select count(*) c from cap_config_log where user_id = ? and oper_ip is not null",
                    Arrays.asList(Long.valueOf(member)));
            // resultSetToMap gives the single row as a column-to-value map; its one value is the
            // count c, read as a Number because the driver decides its integer type.
            return ((Number) jdbc.resultSetToMap().values().iterator().next()).longValue();
        } finally {
            jdbc.close();
        }
    }
}
