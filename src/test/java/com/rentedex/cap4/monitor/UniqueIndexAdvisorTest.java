/*
 * Checks the unique-field index advisor end to end against a real table. The test makes a
 * throwaway table with three rows and stores a matching form that declares field0001 unique. It
 * records one run for that field in `UniqueIndexUtil`'s cache, then drives the advisor through its
 * Ajax and page URLs: list, advice, index creation, view, re-optimisation and clean-up.
 * `information_schema` confirms that the index exists. The finally block removes the run, the form
 * and the table, whatever failed.
 */
package com.rentedex.cap4.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.monitor.util.UniqueIndexUtil;
import com.rentedex.ctp.util.JDBCAgent;

/** The unique-field index advisor: runs recorded by the form runtime, advice, and an index made on the form table. */
class UniqueIndexAdvisorTest {

    @Test
    void advisesAndIndexesTheBusiestUniqueField() throws Exception {
        assumeTrue(HostTestSupport.context().containsBean("cap4FormCacheManager"), "the CAP4 form cache is wired");
        // The id is a fixed base plus the nanoTime remainder, so reruns rarely reuse an id. For
        // example, a remainder of 123456 gives 890000123456.
        long formId = 890000000000L + System.nanoTime() % 1000000L;
        // The table is named from the same six-digit remainder. With the id above it becomes
        // formmain_uq123456.
        String table = "formmain_uq" + formId % 1000000L;
        // The advice, index and view calls all identify the field by this "formId|fieldName" key,
        // the same key the run is cached under.
        String key = formId + "|field0001";
        // The table is created before the try block, so the finally block only drops a table that
        // exists.
        sql("create table " + table + " (id bigint primary key, field0001 varchar(100))");
        try {
            // Three distinct values: the advice is expected to report a count of 3 for this field.
            sql("insert into " + table + " values (1, 'a'), (2, 'b'), (3, 'c')");
            // The advisor resolves the key's form id to this form to find the table and field to
            // work on.
            HostTestSupport.storeOlderForm(form(formId, table));
            Map<String, String> sqlInfo = new HashMap<String, String>();
            sqlInfo.put("sql", "select id from " + table + " where field0001 = ?");
            // Seeds one recorded run under the key, with the field's display name and the select
            // the run used. The listing and advice read this record.
            UniqueIndexUtil.putCache(formId, "唯一" + formId, null, 40L, key,
                    Collections.singletonMap("field0001", "编号"), sqlInfo);

            // The Ajax arguments are a JSON array: paging first, then a filter object. An empty
            // filter lists every run.
            assertTrue(ajax("getIndexList", "[{\"page\":1,\"size\":20},{}]").contains("唯一" + formId));
            String advice = ajax("getOptimization", "[{\"page\":1,\"size\":20},{\"id\":\"" + key + "\"}]");
            assertTrue(advice.contains("\"count\":3") && advice.contains("\"isOptimization\":true"), advice);
            // The index call answers "1" once it has made the index.
            assertEquals("1", ajax("createIndexForField", "[\"" + key + "\",\"field0001\"]"));
            JDBCAgent jdbc = new JDBCAgent();
            try {
                // The primary key is on id, so any statistics row for field0001 can only come from
                // the index made just above.
                jdbc.execute("select count(*) c from information_schema.statistics where table_schema = database()"
                        + " and table_name = ? and column_name = 'field0001'", Arrays.asList(table));
                // The query has one column, so the first map value is the count.
                assertEquals("1", String.valueOf(jdbc.resultSetToMap().values().iterator().next()));
            } finally {
                jdbc.close();
            }
            // The key is percent-encoded twice here, while the optimization call below encodes it
            // once.
            HostTestSupport.Answer view = HostTestSupport.get("/cap4/uniqueIndexMonitor.do?method=optimizationView&id="
                    + URLEncoder.encode(URLEncoder.encode(key, "UTF-8"), "UTF-8"));
            // The view shows the row count, then per-table counts in parentheses. Here that is 3
            // rows, all in the one table.
            assertTrue(view.body.contains("3(" + table + ":3)"), view.body);

            String page = "/cap4/uniqueIndexMonitor.do?method=";
            assertTrue(HostTestSupport.get(page + "index").body.contains("唯一字段索引"));
            String made = HostTestSupport.get(page + "optimization&fieldName=field0001&id=" + URLEncoder.encode(key, "UTF-8")).body;
            // The field is already indexed, so a second request must still report only success.
            assertTrue(made.contains("true") && !made.contains("false"), "the index is made again: " + made);
            assertTrue(HostTestSupport.get(page + "cleanData").body.contains("true"));
            // After cleanData, the run record is gone from the listing.
            assertFalse(ajax("getIndexList", "[{\"page\":1,\"size\":20},{}]").contains("唯一" + formId), "runs dropped");
        } finally {
            // Clean-up runs in reverse order of setup: cached run, stored form, then the table.
            UniqueIndexUtil.uniqueRunInfo.remove(key);
            HostTestSupport.removeOlderForm(formId);
            sql("drop table if exists " + table);
        }
    }

    /**
     * The field's owner table, the main table's name and the form's unique list must all name the
     * same table and field for the advisor to connect them.
     */
    private static FormBean form(long formId, String table) {
        FormFieldBean field = new FormFieldBean();
        field.setName("field0001");
        field.setDisplay("编号");
        field.setFieldLength("100");
        field.setOwnerTableName(table);
        FormTableBean master = new FormTableBean();
        master.setTableName(table);
        master.setMainTable(true);
        master.setFormId(formId);
        master.setFieldsByName(new ArrayList<FormFieldBean>(Collections.singletonList(field)));
        FormBean form = new FormBean();
        form.setId(formId);
        form.setFormName("唯一" + formId);
        form.setTableList(new ArrayList<FormTableBean>(Collections.singletonList(master)));
        List<List<String>> unique = new ArrayList<List<String>>();
        // The unique list holds groups of field names. Here there is one group containing only
        // field0001.
        unique.add(Collections.singletonList("field0001"));
        form.setUniqueFieldList(unique);
        return form;
    }

    /**
     * Each statement gets its own `JDBCAgent`, which is closed even if the statement throws.
     */
    private static void sql(String sql) throws Exception {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute(sql);
        } finally {
            jdbc.close();
        }
    }

    /**
     * The JSON arguments are URL-encoded into the query string. A non-200 answer fails with the
     * method name and the answer.
     */
    private static String ajax(String method, String args) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get("/ajax.do?managerName=uniqueIndexService&managerMethod=" + method
                + "&arguments=" + URLEncoder.encode(args, "UTF-8"));
        assertEquals(200, a.status, method + " " + a);
        return a.body;
    }
}
