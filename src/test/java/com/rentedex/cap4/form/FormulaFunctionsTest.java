/*
 * Checks registered formula functions as the module runs them. Each call is compiled from a
 * one-call formula into Groovy and run by FormulaUtil.doResult, either with values alone or also
 * with a form id and target field name. Some tests first publish a form, save records, serial
 * numbers, enum items or custom functions. Enum items and custom functions are deleted again in
 * finally blocks. Tests of functions that read "the record the request holds" first hand a master
 * bean to the form manager through putSessioMasterDataBean, and later calls see whichever bean was
 * put last.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialNumberDAO;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.util.DBAgent;

/** The formula functions summarize*, compareEnumValue, selfFunction and calcDateTimeByWorkDayHour, run as the module runs them. */
class FormulaFunctionsTest {

    @BeforeAll
    static void boot() {
        // Runs once, before any test in the class.
        HostTestSupport.host();
    }

    /** The Groovy a formula calling the registered function with these arguments turns into, run with the values. */
    private static Object run(String functionId, String args, Map<String, Object> values) throws Exception {
        // Uses the values-only doResult, with no form or field. The last case of the preRow test
        // relies on this to get a BusinessException.
        return FormulaUtil.doResult(groovy(functionId, args), values);
    }

    /** As run, for the given form and the field the formula gives. */
    private static Object run(String functionId, String args, Map<String, Object> values, Long formId, String field)
            throws Exception {
        // Passes a form id and a field name. serialNumber uses the field to decide which number to
        // hand out, and a null field is found from the form.
        return FormulaUtil.doResult(groovy(functionId, args), values, formId, field);
    }

    /**
     * Asserts the id is registered before compiling, so a misspelled function fails here with its
     * name. It builds text such as "preRow(field0004)" on a formula bean created with no form.
     */
    private static String groovy(String functionId, String args) throws Exception {
        assertNotNull(FormulaFunctionUitl.getFunction(functionId), functionId + " registered");
        FormFormulaBean formula = new FormFormulaBean();
        formula.loadFromFormula(functionId + "(" + args + ")");
        return formula.getExecuteFormulaForGroove();
    }

    /**
     * Appends a row in call order with item in field0004, group in field0009 and "start " + item
     * in field0010. preRow walks this order.
     */
    private static FormDataSubBean row(FormDataMasterBean master, FormTableBean sub, String item, String group) {
        FormDataSubBean r = new FormDataSubBean(sub, master, true);
        r.addFieldValue("field0004", item);
        r.addFieldValue("field0009", group);
        r.addFieldValue("field0010", "start " + item);
        master.addSubData(sub.getTableName(), r);
        return r;
    }

    /** The values a sub row's formula sees (master and that row), as the form data manager gives them. */
    private static Map<String, Object> rowValues(FormBean form, FormDataMasterBean master, FormDataSubBean r) {
        // Only the given row is passed as the sub data, with its table name, so the map holds the
        // master's values plus that one row's.
        return master.getFormulaMap(form, "componentType_formula", Collections.singletonList(r), r.getTableName());
    }

    @Test
    void preRowReadsThePreviousRowOfTheRecordTheRequestHolds() throws Exception {
        FormBean form = FormTestSupport.publishedForm("PreRow " + System.nanoTime());
        FormTableBean sub = form.getSubTableBean().get(0);
        FormDataMasterBean master = FormDataMasterBean.newInstance(form);
        FormDataSubBean first = row(master, sub, "a", "g1");
        FormDataSubBean second = row(master, sub, "b", "g2");
        FormDataSubBean third = row(master, sub, "c", "g1");
        CAP4FormManager formManager = FormTestSupport.bean("cap4FormManager");
        // preRow reads the rows from the record the request holds, so the master must be put there
        // before the run calls. The rows are a/g1, b/g2, c/g1.
        formManager.putSessioMasterDataBean(form, master, false, false);

        // the form is that of the record the request holds
        assertEquals("a", run("preRow", "field0004", rowValues(form, master, second)));
        assertEquals("b", run("preRow", "field0004", rowValues(form, master, third)));
        // The first row has no earlier row, so the result is an empty string.
        assertEquals("", run("preRow", "field0004", rowValues(form, master, first)));
        // the nearest earlier row with the same key values; else this row's start field
        assertEquals("a", run("preRow", "field0004,field0009", rowValues(form, master, third)));
        // The second row's group g2 has no earlier row. preRow falls back to this row's field0010,
        // "start b".
        assertEquals("start b", run("preRow", "field0004,field0009,field0010", rowValues(form, master, second)));
        // without a form nothing can be read
        final Map<String, Object> none = new HashMap<String, Object>();
        assertThrows(BusinessException.class, () -> run("preRow", "field0004", none));
    }

    @Test
    void uniqueLooksForTheValueInOtherRecordsOfTheFormsTable() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Unique " + System.nanoTime());
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean stored = FormDataMasterBean.newInstance(form);
        stored.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        stored.addFieldValue("field0001", "taken");
        FormDataSubBean storedRow = new FormDataSubBean(form.getSubTableBean().get(0), stored, true);
        storedRow.addFieldValue("field0004", "row taken");
        stored.addSubData(storedRow.getTableName(), storedRow);
        // The saved record holds "taken" in field0001 and "row taken" in its single sub row.
        api.saveOrUpdateFormData(stored, form.getId(), true);

        FormDataMasterBean fresh = FormDataMasterBean.newInstance(form);
        fresh.addFieldValue("field0001", "taken");
        // fresh is never saved, so any clash must come from the stored record.
        Map<String, Object> values = fresh.getFormulaMap("componentType_condition");
        // "taken" is held by the stored record, so false. Once the value is "free" the result is
        // true.
        assertEquals(Boolean.FALSE, run("unique", "field0001", values, form.getId(), null));
        values.put("field0001", "free");
        assertEquals(Boolean.TRUE, run("unique", "field0001", values, form.getId(), null));
        // the record itself does not count
        assertEquals(Boolean.TRUE, run("unique", "field0001", stored.getFormulaMap("componentType_condition"), form.getId(), null));
        // sub table values: taken in another record, or twice in this one
        values.put("field0004", Arrays.<Object>asList("row free", "row taken"));
        // "row taken" is held by the stored record's row, so false. Two "row free" entries clash
        // within this record, also false.
        assertEquals(Boolean.FALSE, run("unique", "field0004", values, form.getId(), null));
        values.put("field0004", Arrays.<Object>asList("row free", "row free"));
        assertEquals(Boolean.FALSE, run("unique", "field0004", values, form.getId(), null));
        // With "free" in field0001 and the list "row free" plus an empty string, the combined
        // condition below holds.
        values.put("field0004", Arrays.<Object>asList("row free", ""));
        // a check rule's condition, the form being that of the record the request holds
        ((CAP4FormManager) FormTestSupport.bean("cap4FormManager")).putSessioMasterDataBean(form, fresh, false, false);
        assertTrue(FormulaUtil.isMatch("unique(field0001) && unique(field0004)", values));
    }

    @Test
    void serialNumberDrawsTheFormsSerialOncePerFieldAndRow() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Serial formula " + System.nanoTime());
        // The expected results N005, then N006 and a stored value of 7 show that draws start from
        // the stored value 5.
        FormSerialNumber po = FormTestSupport.storedSerialNumber(form, "SF" + System.nanoTime(), 3, "N", 5L);
        SerialNumberDAO dao = FormTestSupport.bean("serialNumberDAO");
        FormCacheManager serialCache = FormTestSupport.bean("formCacheManager");
        // The serial bean is put in the form cache under the serial number's id before any draw.
        serialCache.addFormSerialNumberBean(po.getId(), new FormSerialNumberBean(po));
        String call = "'" + po.getVariableName() + "'";
        // field0001's formula data is this call. That is how the field is found when run is given
        // a null field.
        form.getFieldBeanByName("field0001").setFormulaData("serialNumber(" + call + ")");

        FormDataMasterBean master = FormDataMasterBean.newInstance(form);
        CAP4FormManager formManager = FormTestSupport.bean("cap4FormManager");
        // This master has no needProduceValue attribute, so the draw below gives an empty string.
        formManager.putSessioMasterDataBean(form, master, false, false);
        // a record that does not produce numbers gets none
        assertEquals("", run("serialNumber", call, master.getFormulaMap("componentType_formula"), form.getId(), "field0001"));
        FormDataMasterBean produced = FormDataMasterBean.newInstance(form);
        // Setting needProduceValue to "true" makes this record produce numbers. It replaces the
        // earlier master as the request's record.
        produced.putExtraAttr("needProduceValue", "true");
        formManager.putSessioMasterDataBean(form, produced, false, false);
        Map<String, Object> values = produced.getFormulaMap("componentType_formula");
        assertEquals("N005", run("serialNumber", call, values, form.getId(), "field0001"));
        // drawn once for the field of the record; the field is found from the form when not given
        assertEquals("N005", run("serialNumber", call, values, form.getId(), null));
        // A different field draws the next number: 5 went to field0001, 6 goes here, and the
        // stored value becomes 7.
        assertEquals("N006", run("serialNumber", call, values, form.getId(), "field0002"));
        assertEquals(Long.valueOf(7L), dao.selectById(po.getId()).getValue());
        // the form data manager's calculation gives the field its number
        FormFormulaBean action = new FormFormulaBean(form);
        action.loadFromFormula("serialNumber(" + call + ")");
        // The same call set as a calculation action on field0001 is used by calcAll. The field
        // receives N005, the number already drawn for it, not a third one.
        FormConditionActionBean calc = new FormConditionActionBean();
        calc.setActionFormulaBean(action);
        form.getFieldBeanByName("field0001").setFormConditionList(Collections.singletonList(calc));
        CAP4FormDataManager data = FormTestSupport.bean("cap4FormDataManager");
        data.calcAll(form, produced, null, false, true, false, false);
        assertEquals("N005", produced.getFieldValue("field0001"));
    }

    @Test
    void summarizeFunctionsWorkOnSubtableRows() throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        // The list mixes a String, a BigDecimal, a null and an Integer. A sum of 15.5 shows "4" is
        // read as 4 and null is skipped.
        values.put("field0002", Arrays.<Object>asList("4", new BigDecimal("10.5"), null, 1));
        // compareTo is used instead of equals, so a result of 15.50 still matches 15.5.
        assertEquals(0, new BigDecimal("15.5").compareTo((BigDecimal) run("summarizeSum", "field0002", values)));
        assertEquals(0, new BigDecimal("10.5").compareTo((BigDecimal) run("summarizeMax", "field0002", values)));
        // A minimum of 1 rather than 0 shows null is not taken as zero.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) run("summarizeMin", "field0002", values)));
        // 15.5 / 3 = 5.1666…, which rounds to 5.17, so null is left out of the count as well.
        // Dividing by 4 would give 3.875.
        BigDecimal aver = (BigDecimal) run("summarizeAver", "field0002", values);
        assertEquals(0, new BigDecimal("5.17").compareTo(aver.setScale(2, RoundingMode.HALF_UP)));
    }

    @Test
    void compareEnumValueComparesItemIdsAndEnumValues() throws Exception {
        // nanoTime serves as an enum id not shared with other enums. enumId + 1 makes a second,
        // separate enum.
        long enumId = System.nanoTime();
        CtpEnumItem low = item(enumId, "1");
        CtpEnumItem high = item(enumId, "5");
        CtpEnumItem other = item(enumId + 1, "9");
        try {
            Map<String, Object> values = new HashMap<String, Object>();
            // field0003 holds the high item's id as a String and field0004 the low item's id as a
            // Long. The expected results follow the enum values 5 and 1: 5 > 1 is true.
            values.put("field0003", String.valueOf(high.getId()));
            values.put("field0004", low.getId());
            assertTrue((Boolean) run("compareEnumValue", "field0003,>,field0004", values));
            assertFalse((Boolean) run("compareEnumValue", "field0003,<,field0004", values));
            // The right side may be a literal item id instead of a field name.
            assertTrue((Boolean) run("compareEnumValue", "field0003,>=," + high.getId(), values));
            assertTrue((Boolean) run("compareEnumValue", "field0003,=," + high.getId(), values));
            assertFalse((Boolean) run("compareEnumValue", "field0003,<>," + high.getId(), values));
            assertTrue((Boolean) run("compareEnumValue", "field0003,<>,field0004", values));
            // items of different enums are never ordered against each other
            assertFalse((Boolean) run("compareEnumValue", "field0003,<," + other.getId(), values));
            // an empty field meets no comparison
            assertFalse((Boolean) run("compareEnumValue", "field0009,=," + high.getId(), values));
        } finally {
            // The saved items are deleted even when an assertion fails.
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
        // Saved, so the item has the id the comparisons use.
        DBAgent.save(i);
        return i;
    }

    @Test
    void selfFunctionRunsTheStoredAuditedCode() throws Exception {
        String suffix = String.valueOf(System.nanoTime());
        // total doubles field0001 and adds the sum of field0002. big returns field0001 > 10. raw
        // is saved with audit state 0, the other two with 1.
        FormCustomFunction total = custom("total" + suffix, "field0001 * 2 + sum(field0002)", 0, 1);
        FormCustomFunction big = custom("big" + suffix, "field0001 > 10", 6, 1);
        FormCustomFunction unaudited = custom("raw" + suffix, "field0001", 1, 0);
        try {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("field0001", new BigDecimal("7"));
            values.put("field0002", Arrays.<Object>asList(1, 2, 3));
            // 7 * 2 + (1 + 2 + 3) = 20.
            assertEquals(0, new BigDecimal("20").compareTo(
                    (BigDecimal) run("selfFunction", "'total" + suffix + "',field0001,field0002", values)));
            // 7 > 10 is false. After field0001 becomes 11, 11 > 10 is true.
            assertEquals(Boolean.FALSE, run("selfFunction", "'big" + suffix + "',field0001", values));
            values.put("field0001", new BigDecimal("11"));
            assertEquals(Boolean.TRUE, run("selfFunction", "'big" + suffix + "',field0001", values));
            final Map<String, Object> v = values;
            final String raw = "'raw" + suffix + "'";
            // The function saved with audit state 0 is refused with a BusinessException, as is a
            // name with no stored function.
            assertThrows(BusinessException.class, () -> run("selfFunction", raw, v));
            assertThrows(BusinessException.class, () -> run("selfFunction", "'missing" + suffix + "'", v));
        } finally {
            DBAgent.delete(total);
            DBAgent.delete(big);
            DBAgent.delete(unaudited);
        }
    }

    /**
     * Saves a custom function under the given name, which the tests suffix with nanoTime so the
     * name is unique to the run. selfFunction finds it by that name.
     */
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
        // 2.5 hours from Friday 20:00 stays within Friday: 22:30.
        assertEquals("2026-12-11 22:30", run("calcDateTimeByWorkDayHour", "field0005,2.5", values));
        values.put("field0005", "2026-12-14 03:00"); // a Monday: back over the weekend
        // Going back 8 hours: 3 hours to Monday 00:00, the weekend skipped, then 5 more hours back
        // from Friday's midnight gives Friday 19:00.
        assertEquals("2026-12-11 19:00", run("calcDateTimeByWorkDayHour", "field0005,-8", values));
        values.put("field0005", "2026-12-12 10:00"); // a Saturday: counting starts on Monday
        // One hour counted from Monday 00:00 gives 01:00.
        assertEquals("2026-12-14 01:00", run("calcDateTimeByWorkDayHour", "field0005,1", values));
    }
}
