package com.rentedex.cap4.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.monitor.service.SlowSqlService;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMManager;
import com.rentedex.ctp.util.JDBCAgent;

/** The monitor console (/cap4/monitor.do) and the slow-SQL record the tracking driver's time-out feeds. */
class MonitorConsoleTest {

    @Test
    void aSlowStatementIsRecordedAndListed() throws Exception {
        SlowSqlService service = (SlowSqlService) HostTestSupport.context().getBean("slowSqlService");
        service.init(); // what CAP4FormSystemInitializer runs at start (idempotent)
        String mark = "slowmark" + System.nanoTime();
        JMManager.setSQLTimeOut(100L);
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute("select sleep(0.4), '" + mark + "'");
        } finally {
            jdbc.close();
            JMManager.setSQLTimeOut(3000L);
        }
        String args = URLEncoder.encode("[{\"page\":1,\"size\":50},{}]", "UTF-8");
        HostTestSupport.Answer a = null;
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
        assertTrue(Integer.parseInt(week.body) >= 1, week.body);
    }

    @Test
    void consolePagesShowTheirData() throws Exception {
        for (String action : new String[] {"index", "slowSQL", "setting", "running", "app", "form"}) {
            HostTestSupport.Answer a = HostTestSupport.get("/cap4/monitor.do?method=" + action);
            assertEquals(200, a.status, action + " " + a);
        }
        HostTestSupport.Answer sum = HostTestSupport.get("/cap4/monitor.do?method=showSqlSum");
        assertEquals(200, sum.status, sum.toString());
        assertTrue(sum.body.contains("id=\"sqlSum\""), sum.body);
        HostTestSupport.Answer jm = HostTestSupport.get("/cap4/monitor.do?method=JMIndex&runType=view");
        assertEquals(200, jm.status, jm.toString());
        HostTestSupport.Answer config = HostTestSupport.get("/cap4/monitor.do?method=config");
        assertEquals(200, config.status, config.toString());
        HostTestSupport.Answer nav = HostTestSupport.get("/cap4/monitor.do?method=nav");
        assertEquals(200, nav.status, nav.toString());
        assertTrue(nav.body.contains("id=\"taskCount\"") && nav.body.contains("id=\"slowSqlCount\""), nav.body);
    }

    @Test
    void theLogActionRecordsTheSignedInMember() throws Exception {
        String member = SystemProperties.getInstance().getProperty("login.memberId");
        long before = countConfigLogs(member);
        assertEquals(200, HostTestSupport.get("/cap4/monitor.do?method=log").status);
        assertEquals(before + 1, countConfigLogs(member), "user, unit, IP and time are filled from the request");
    }

    private static long countConfigLogs(String member) throws Exception {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute("select count(*) c from cap_config_log where user_id = ? and oper_ip is not null",
                    Arrays.asList(Long.valueOf(member)));
            return ((Number) jdbc.resultSetToMap().values().iterator().next()).longValue();
        } finally {
            jdbc.close();
        }
    }
}
