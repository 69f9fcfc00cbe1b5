package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.util.DBAgent;

/** The formula functions summarize*, compareEnumValue, selfFunction and calcDateTimeByWorkDayHour, run as the module runs them. */
class FormulaFunctionsTest {

    @BeforeAll
    static void boot() {
        HostTestSupport.host();
    }

    /** The Groovy the registered function emits for these arguments, run with the values. */
    private static Object run(String functionId, String args, Map<String, Object> values) throws Exception {
        FormFormulaBaseFunction f = FormulaFunctionUitl.getFunction(functionId);
        assertNotNull(f, functionId + " registered");
        String groovy = f.getFunctionName4Groove() + "(" + f.procFormulaStrForGroovy(args) + ")";
        return FormulaUtil.doResult(groovy, values);
    }

    @Test
    void summarizeFunctionsWorkOnSubtableRows() throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("field0002", Arrays.<Object>asList("4", new BigDecimal("10.5"), null, 1));
        assertEquals(0, new BigDecimal("15.5").compareTo((BigDecimal) run("summarizeSum", "field0002", values)));
        assertEquals(0, new BigDecimal("10.5").compareTo((BigDecimal) run("summarizeMax", "field0002", values)));
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) run("summarizeMin", "field0002", values)));
        BigDecimal aver = (BigDecimal) run("summarizeAver", "field0002", values);
        assertEquals(0, new BigDecimal("5.17").compareTo(aver.setScale(2, RoundingMode.HALF_UP)));
    }

    @Test
    void compareEnumValueComparesItemIdsAndEnumValues() throws Exception {
        long enumId = System.nanoTime();
        CtpEnumItem low = item(enumId, "1");
        CtpEnumItem high = item(enumId, "5");
        CtpEnumItem other = item(enumId + 1, "9");
        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("field0003", String.valueOf(high.getId()));
            values.put("field0004", low.getId());
            assertTrue((Boolean) run("compareEnumValue", "field0003,>,field0004", values));
            assertFalse((Boolean) run("compareEnumValue", "field0003,<,field0004", values));
            assertTrue((Boolean) run("compareEnumValue", "field0003,>=," + high.getId(), values));
            assertTrue((Boolean) run("compareEnumValue", "field0003,=," + high.getId(), values));
            assertFalse((Boolean) run("compareEnumValue", "field0003,<>," + high.getId(), values));
            assertTrue((Boolean) run("compareEnumValue", "field0003,<>,field0004", values));
            // items of different enums are never ordered against each other
            assertFalse((Boolean) run("compareEnumValue", "field0003,<," + other.getId(), values));
            // an empty field meets no comparison
            assertFalse((Boolean) run("compareEnumValue", "field0009,=," + high.getId(), values));
        } finally {
            DBAgent.delete(low);
            DBAgent.delete(high);
            DBAgent.delete(other);
        }
    }

    private static CtpEnumItem item(long enumId, String value) {
        CtpEnumItem i = new CtpEnumItem();
        i.setRefEnumid(enumId);
        i.setEnumvalue(value);
        i.setShowvalue("item " + value);
        i.setLevelNum(1);
        i.setState(1);
        DBAgent.save(i);
        return i;
    }

    @Test
    void selfFunctionRunsTheStoredAuditedCode() throws Exception {
        String suffix = String.valueOf(System.nanoTime());
        FormCustomFunction total = custom("total" + suffix, "field0001 * 2 + sum(field0002)", 0, 1);
        FormCustomFunction big = custom("big" + suffix, "field0001 > 10", 6, 1);
        FormCustomFunction unaudited = custom("raw" + suffix, "field0001", 1, 0);
        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("field0001", new BigDecimal("7"));
            values.put("field0002", Arrays.<Object>asList(1, 2, 3));
            assertEquals(0, new BigDecimal("20").compareTo(
                    (BigDecimal) run("selfFunction", "'total" + suffix + "',field0001,field0002", values)));
            assertEquals(Boolean.FALSE, run("selfFunction", "'big" + suffix + "',field0001", values));
            values.put("field0001", new BigDecimal("11"));
            assertEquals(Boolean.TRUE, run("selfFunction", "'big" + suffix + "',field0001", values));
            final Map<String, Object> v = values;
            final String raw = "'raw" + suffix + "'";
            assertThrows(BusinessException.class, () -> run("selfFunction", raw, v));
            assertThrows(BusinessException.class, () -> run("selfFunction", "'missing" + suffix + "'", v));
        } finally {
            DBAgent.delete(total);
            DBAgent.delete(big);
            DBAgent.delete(unaudited);
        }
    }

    private static FormCustomFunction custom(String name, String code, int returnType, int auditState) {
        FormCustomFunction f = new FormCustomFunction();
        f.setFormId(-1L);
        f.setFunctionName(name);
        f.setCodeText(code);
        f.setFunctionParam("field0001|");
        f.setReturnType(returnType);
        f.setAuditState(auditState);
        f.setVersion("4.0");
        DBAgent.save(f);
        return f;
    }

    @Test
    void calcDateTimeByWorkDayHourSkipsWeekends() throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("field0005", "2026-12-11 20:00"); // a Friday
        // 4 hours left on Friday, Saturday and Sunday skipped, 6 hours on Monday
        assertEquals("2026-12-14 06:00", run("calcDateTimeByWorkDayHour", "field0005,10", values));
        assertEquals("2026-12-11 22:30", run("calcDateTimeByWorkDayHour", "field0005,2.5", values));
        values.put("field0005", "2026-12-14 03:00"); // a Monday: back over the weekend
        assertEquals("2026-12-11 19:00", run("calcDateTimeByWorkDayHour", "field0005,-8", values));
        values.put("field0005", "2026-12-12 10:00"); // a Saturday: counting starts on Monday
        assertEquals("2026-12-14 01:00", run("calcDateTimeByWorkDayHour", "field0005,1", values));
    }
}
