/*
 * Saves one form record once, then checks that formula functions give the expected values on it.
 * Each check compiles a function from the text the designer writes into Groovy and runs it on the
 * record's formula values. Where a row gives a third value, it also selects the function's SQL
 * form from the record's row in the master table. The second test builds each function's
 * where-clause SQL and counts the record's row under it. Both tests need record() to have saved
 * the master first, because every SQL query looks the row up by the master's id.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.util.JDBCAgent;

/**
 * Each formula function, written as the designer writes it, turned into Groovy (and SQL where the function has an
 * SQL form of its own) and run on a stored record: master "Hello World", 1234.56, Friday 2026-12-11; rows 3, 7, 5.
 * Rows of the tables: formula, value, and where given the value of its SQL form selected from the record's row in MariaDB.
 */
class FormulaFunctionValuesTest {

    /**
     * Shared by both tests. Its name carries System.nanoTime(), so each run publishes a form of
     * its own.
     */
    private static FormBean form;
    /**
     * The one record every formula reads. Its id is bound into every SQL query, so it must be
     * saved before any check runs.
     */
    private static FormDataMasterBean master;

    /**
     * Runs once for the class, which is why form and master are static.
     */
    @BeforeAll
    static void record() throws Exception {
        form = FormTestSupport.publishedForm("Formula values " + System.nanoTime());
        master = FormDataMasterBean.newInstance(form);
        master.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        master.addFieldValue("field0001", "Hello World");
        master.addFieldValue("field0002", new BigDecimal("1234.56"));
        // The date is parsed with no time part, so it holds midnight. That is why time() gives
        // 00:00 and earliest/latest give 2026-12-11 00:00.
        master.addFieldValue("field0003", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-11"));
        // Only the first sub table is filled. Its field0004 rows hold "3", "7" and "5", so sum
        // gives 15, the average 15 / 3 = 5, max 7 and min 3.
        FormTableBean sub = form.getSubTableBean().get(0);
        for (String item : new String[] { "3", "7", "5" }) {
            // Rows are added in array order under the sub table's name. getSubValueByFirst
            // therefore expects 3 and getSubValueByLast expects 5.
            FormDataSubBean r = new FormDataSubBean(sub, master, true);
            r.addFieldValue("field0004", item);
            master.addSubData(sub.getTableName(), r);
        }
        ((FormApi4Cap4) FormTestSupport.bean("formApi4Cap4")).saveOrUpdateFormData(master, form.getId(), true);
    }

    /** Runs each row's formula on the record's values (with the given ones put over them) and its SQL on its row. */
    private static void check(Map<String, Object> with, String[]... rows) throws Exception {
        // The overrides are put over the record's formula values, so a given field shadows the
        // stored one. For example, field0001 reads "1001" instead of "Hello World" for the
        // organisation rows.
        Map<String, Object> values = master.getFormulaMap("componentType_formula");
        values.putAll(with);
        // Each row holds the formula text, the expected Groovy result as text, and optionally the
        // expected SQL result. The formula text is the assertion message, so a failure names the
        // function.
        for (String[] row : rows) {
            FormFormulaBean formula = new FormFormulaBean(form);
            formula.loadFromFormula(row[0]);
            // doResult gets the form id and a null field name. The result is compared only after
            // text() has normalized it.
            assertEquals(row[1], text(FormulaUtil.doResult(formula.getExecuteFormulaForGroove(), values, form.getId(), null)), row[0]);
            // Only rows with a third entry run SQL. Functions without an SQL form of their own are
            // given as two-entry rows.
            if (row.length > 2) {
                JDBCAgent jdbc = new JDBCAgent();
                try {
                    // The SQL expression is selected as column v from the master table, restricted
                    // to the record's id bound as the only parameter. A single row is expected,
                    // read by resultSetToMap.
                    jdbc.execute("select " + formula.getExecuteFormulaForSQL() + " as v from "
                            + form.getMasterTableBean().getTableName() + " where id = ?", Collections.singletonList(master.getId()));
                    assertEquals(row[2], text(jdbc.resultSetToMap().get("v")), formula.getExecuteFormulaForSQL());
                } finally {
                    // Closed in finally, so a failed assertion still releases the agent.
                    jdbc.close();
                }
            }
        }
    }

    /**
     * Runs the rows with no override values.
     */
    private static void check(String[]... rows) throws Exception {
        check(Collections.<String, Object>emptyMap(), rows);
    }

    /**
     * Lets results of any type be compared as strings. A BigDecimal is stripped of trailing zeros
     * and printed plainly, so 34.560 gives "34.56" and 1000, which strips to 1E+3, gives "1000". A
     * Date is formatted to the minute. Anything else goes through String.valueOf, so Boolean.TRUE
     * gives "true" and null gives "null".
     */
    private static String text(Object v) {
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        // Midnight of 2026-12-11 renders as "2026-12-11 00:00". A result already held as a string
        // passes through unchanged.
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format((Date) v);
        }
        return String.valueOf(v);
    }

    /**
     * A mutable one-entry map of override values for check.
     */
    private static Map<String, Object> with(String field, Object value) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put(field, value);
        return m;
    }

    /**
     * Each group of rows is one check call. Only the organisation group and the latest/earliest
     * group pass override values.
     */
    @Test
    void eachFunctionGivesItsValueOnTheRecord() throws Exception {
        // text
        check(new String[] { "len({field0001})", "11" },
                new String[] { "like({field0001},'World')", "true", "1" },
                new String[] { "not_like({field0001},'World')", "false", "0" },
                new String[] { "toUpper({field0002})", "壹仟贰佰叁拾肆点伍陆" },
                new String[] { "toUpperForLong({field0002})", "壹仟贰佰叁拾肆元伍角陆分" },
                new String[] { "toUpperForShort({field0002})", "壹贰叁肆点伍陆" });
        // numbers
        check(new String[] { "getInt({field0002})", "1234" },
                new String[] { "getMod({field0002},100)", "34.56" },
                new String[] { "sum({field0004})", "15" },
                new String[] { "aver({field0004})", "5" },
                new String[] { "max({field0004})", "7" },
                new String[] { "min({field0004})", "3" });
        // dates
        check(new String[] { "year({field0003})", "2026", "2026" },
                new String[] { "month({field0003})", "12", "12" },
                new String[] { "day({field0003})", "11", "11" },
                new String[] { "weekday({field0003})", "6", "6" },
                new String[] { "date({field0003})", "2026-12-11", "2026-12-11" },
                new String[] { "time({field0003})", "00:00", "00:00" },
                new String[] { "to_date('2026-01-02')", "2026-01-02 00:00", "2026-01-02" },
                new String[] { "differDate({field0003},'2026-12-01')", "10", "10" },
                new String[] { "differDateTime({field0003},'2026-12-10 12:00')", "12" },
                new String[] { "calcDate({field0003},3)", "2026-12-14" },
                new String[] { "calcDateTime({field0003},1.5)", "2026-12-11 01:30" },
                new String[] { "calcDateTimeByHour({field0003},5)", "2026-12-11 05:00" },
                new String[] { "calcDateByWorkDay({field0003},1)", "2026-12-14" },
                new String[] { "calcDateTimeByWorkDay({field0003},1)", "2026-12-14 00:00" },
                new String[] { "differDateByWorkDay('2026-12-14',{field0003})", "1" },
                new String[] { "differDateTimeByWorkDay('2026-12-14 10:00',{field0003})", "1" },
                new String[] { "earliest({field0003})", "2026-12-11 00:00" },
                new String[] { "latest({field0003})", "2026-12-11 00:00" });
        // organisation: member 1001 (department 2001) holds DepManager there; 1004 (department 2003) does not
        check(with("field0001", "1001"), new String[] { "in({field0001},'1001,1002')", "true" },
                new String[] { "in({field0001},'1002')", "false" },
                new String[] { "include('1001,1002',{field0001})", "true" },
                new String[] { "include({field0001},'1001,1002')", "false" },
                new String[] { "isRole({field0001},'DepManager',true,true,true)", "true" },
                new String[] { "isNotRole({field0001},'DepManager',true,true,true)", "false" },
                new String[] { "isRole('1004','DepManager',true,true,true)", "false" });
        // sub-table rows
        check(new String[] { "getSubValueByFirst({field0004})", "3" },
                new String[] { "getSubValueByLast({field0004})", "5" },
                new String[] { "getSubValueByMax({field0004},{field0004})", "7" },
                new String[] { "getSubValueByMin({field0004},{field0004})", "3" });
        // For that call this list stands in for the sub table values of field0004. The dates are
        // out of order, so latest must pick 2026-03-01 and earliest 2026-01-05, rather than the
        // last or first element.
        List<Object> days = Arrays.<Object>asList("2026-01-05", "2026-03-01", "2026-02-01");
        check(with("field0004", days), new String[] { "getSubValueByLatest({field0004},{field0004})", "2026-03-01" },
                new String[] { "getSubValueByEarliest({field0004},{field0004})", "2026-01-05" });
        // conditions over the rows
        check(new String[] { "exist({field0004}='7')", "true" },
                new String[] { "exist({field0004}='9')", "false" },
                new String[] { "all({field0004}<>'9')", "true" },
                new String[] { "all({field0004}<>'7')", "false" },
                new String[] { "sumif({field0004},{field0004}<>'7')", "8" },
                new String[] { "averif({field0004},{field0004}<>'7')", "4" },
                new String[] { "maxif({field0004},{field0004}<>'7')", "5" },
                new String[] { "minif({field0004},{field0004}<>'3')", "5" });
    }

    /**
     * A condition holds on the record exactly when the count of its row under the clause is 1.
     */
    @Test
    void whereClausesOfTheFunctionsFindTheRecordInMariaDB() throws Exception {
        // Each pair is a where formula and the expected count. For example, the stored month is
        // 12, so month = 11 gives 0, and field0001 holds "Hello World", so in(...,'1001') gives 0.
        String[][] rows = { { "like({field0001},'World')", "1" }, { "not_like({field0001},'World')", "0" },
                { "year({field0003}) = 2026", "1" }, { "month({field0003}) = 11", "0" }, { "day({field0003}) = 11", "1" },
                { "weekday({field0003}) = 6", "1" }, { "date({field0003}) = '2026-12-11'", "1" },
                { "time({field0003}) = '00:00'", "1" }, { "{field0003} = to_date('2026-12-11')", "1" },
                { "differDate({field0003},'2026-12-01') = 10", "1" },
                { "differDateTime({field0003},'2026-12-10 12:00') > 0", "1" },
                { "in({field0001},'1001')", "0" } };
        for (String[] row : rows) {
            FormFormulaBean formula = new FormFormulaBean(form);
            formula.loadFromFormula(row[0]);
            // The clause's SQL text and its bound parameters come back separately, and both are
            // needed for the query.
            FormQueryWhereClause where = formula.getExecuteFormulaForWhereClauseSQL(form, true, true);
            // The id comes first because "id = ?" precedes the clause in the statement, and the
            // clause's own parameters follow in order. The ArrayList wraps singletonList because
            // that list cannot take addAll.
            List<Object> params = new ArrayList<Object>(Collections.singletonList(master.getId()));
            params.addAll(where.getQueryParams());
            JDBCAgent jdbc = new JDBCAgent();
            try {
                // The clause is wrapped in parentheses, so an "or" inside it cannot widen the
                // match beyond the record's id.
                jdbc.execute("select count(*) as c from " + form.getMasterTableBean().getTableName() + " where id = ? and ("
                        + where.getAllSqlClause() + ")", params);
                // The count is read from column c and rendered by text(), giving "1" or "0". The
                // clause SQL is the failure message.
                assertEquals(row[1], text(jdbc.resultSetToMap().get("c")), where.getAllSqlClause());
            } finally {
                jdbc.close();
            }
        }
    }
}
