/*
 * Checks rules the monitor's jobs depend on: MySQL explain analysis of a statement, and the
 * replacement of default settings by stored ones when they are reloaded. The explain test needs
 * the started host's database. The settings test writes two MonitorConfig rows, reloads them, then
 * in a finally block deletes them and puts the process-wide queue-full counter back to its earlier
 * value. The last test maps each config-log operation to its key and back.
 */
package com.rentedex.cap4.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.monitor.enums.ConfigEnum;
import com.rentedex.cap4.monitor.perf.po.ColumnIndexSuggest;
import com.rentedex.cap4.monitor.perf.po.SQLExplainResult;
import com.rentedex.cap4.monitor.perf.service.DBTypes;
import com.rentedex.cap4.monitor.perf.service.SQLExplainFactory;
import com.rentedex.cap4.monitor.perf.service.SQLExplainService;
import com.rentedex.cap4.monitor.po.CapConfigLog;
import com.rentedex.cap4.monitor.po.MonitorConfig;
import com.rentedex.cap4.monitor.service.MonitorConfigService;
import com.rentedex.cap4.task.Constants;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.util.DBAgent;

/** The rules the monitor's jobs rest on: explain analysis, stored monitor settings. */
class MonitorRulesTest {

    @Test
    void explainFlagsAFullScanAndGivesNothingForBadSql() {
        // Starting the host makes the database that the explain service queries available.
        HostTestSupport.host();
        SQLExplainService service = SQLExplainFactory.getService(DBTypes.MySQL);
        // The statement filters on sql_text with a plain where clause, and the analysis reports
        // that no index is used.
        SQLExplainResult r = service.analyze("select * from cap_slow_sql where sql_text = 'x'");
        assertFalse(r.isUseIndex());
        assertTrue(r.isNeedIndex(), "a filtered full scan needs an index");
        // For example, if the explain reports 100 rows, 30 + 500*100/10000 is 30 + 5 = 35 with
        // integer division, and times 10 gives 350.
        assertEquals(Long.valueOf((30 + 500 * r.getRows() / 10000) * 10), r.getNeedTime(), "without index: x10");
        ColumnIndexSuggest text = r.getTableIndexSuggests().get("cap_slow_sql").get(0);
        // The column sql_text yields the suggestion "text" because the underscore falls outside
        // the pattern.
        assertEquals("text", text.getColumn(), "the field pattern takes letters and digits only");
        assertFalse(text.isHasIndex());

        // A statement on an unknown table gives null rather than an exception.
        assertNull(service.analyze("select * from no_such_table_x where id = 1"));
    }

    @Test
    void storedSettingsReplaceTheDefaultsOnReload() throws Exception {
        MonitorConfigService service = (MonitorConfigService) HostTestSupport.context().getBean("monitorConfigService");
        // The counter is shared across the process, so its value is saved here to be restored in
        // the finally block.
        int before = Constants.getTaskAndEventFullCount().get();
        MonitorConfig full = config(ConfigEnum.TriggerQueueFull, "777");
        // SlowSqlSection holds comma-separated thresholds, here three of them.
        MonitorConfig section = config(ConfigEnum.SlowSqlSection, "2000,5000,8000");
        DBAgent.saveAll(Arrays.asList(full, section));
        try {
            // The reload reads the stored rows, and the TriggerQueueFull value is written into the
            // static counter, as the next assertion shows with 777.
            service.loadConfigs();
            assertEquals(777, Constants.getTaskAndEventFullCount().get());
            assertEquals("stored", service.getMonitorConfig(ConfigEnum.SlowSqlSection.getKey()).getDescription());
        } finally {
            DBAgent.deleteAll(Arrays.asList(full, section));
            Constants.getTaskAndEventFullCount().set(before);
        }
    }

    private static MonitorConfig config(ConfigEnum key, String value) {
        MonitorConfig c = new MonitorConfig();
        c.setIdIfNew();
        c.setKey(key.getKey());
        c.setValue(value);
        // The description "stored" is what lets the test tell a loaded row from a built-in
        // default.
        c.setDescription("stored");
        return c;
    }

    /** Each stored config-log operation code reads back as its own operation. */
    @Test
    void configLogOperationCodesReadBackAsTheirOwnOperation() {
        // Each constant's own key has to look up that same constant; two constants sharing a key
        // would make one of the lookups return the other.
        for (CapConfigLog.OperTypeEnum fOper : CapConfigLog.OperTypeEnum.values()) {
            assertSame(fOper, CapConfigLog.OperTypeEnum.getEnumByKey(fOper.getKey()));
        }
    }
}
