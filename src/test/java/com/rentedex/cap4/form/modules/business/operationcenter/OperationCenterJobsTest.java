/*
 * Integration tests of the operation centre pages and the cap4OperationCenterManager Ajax methods
 * on the running host. The ajax helper sends a raw JSON argument array and returns the whole
 * answer without checking its status, so tests can assert refusals by status as well as by body.
 * The tests cover pages and the dataset list, refusal of unknown input, creating a dataset and
 * setting its members, and turning a text field that holds a number into a decimal field while
 * keeping its value.
 */
package com.rentedex.cap4.form.modules.business.operationcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.FormTestSupport;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.boot.HostTestSupport;

/** The operation centre: /cap4/operationCenter.do and Ajax cap4OperationCenterManager (datasets, field changes). */
class OperationCenterJobsTest {

    /**
     * The arguments are passed as JSON text already written by the caller, URL-encoded, with no
     * further serialising.
     */
    private static HostTestSupport.Answer ajax(String method, String args) throws Exception {
        return HostTestSupport.get("/ajax.do?managerName=cap4OperationCenterManager&managerMethod=" + method
                + "&arguments=" + URLEncoder.encode(args, "UTF-8"));
    }

    @Test
    void pagesAndDatasetsAnswer() throws Exception {
        HostTestSupport.Answer index = HostTestSupport.get("/cap4/operationCenter.do?method=index");
        assertEquals(200, index.status, index.toString());
        assertTrue(index.body.contains("<dd id=\"remainDays\">"), index.body);
        // Two arguments: paging and an empty condition map.
        HostTestSupport.Answer sets = ajax("showFormDataset", "[{\"page\":1,\"size\":20},{}]");
        assertEquals(200, sets.status, sets.toString());
        assertTrue(sets.body.contains("\"page\":1"), sets.body);
    }

    @Test
    void unknownFormsAndMissingTemplatesAreRefused() throws Exception {
        // This call with empty conditions answers with status 500.
        assertEquals(500, ajax("getSummarysAndTemplates", "[{\"page\":1,\"size\":20},{}]").status);
        // Ids "1" and "123" name no form here, so the call must fail with a 4xx or 5xx status.
        assertTrue(ajax("clearFormData", "[\"1\",\"123\"]").status >= 400);
    }

    @Test
    void theCentresPagesAndTheFormDatasetsWithTheirAuthorisation() throws Exception {
        for (String m : new String[] {"listOperationApp", "colEdit", "operationNav", "reportDataAuth", "historyLog", "clearFormData",
                "clearSpecifyData"}) {
            HostTestSupport.Answer page = HostTestSupport.get("/cap4/operationCenter.do?method=" + m);
            assertEquals(200, page.status, m + ": " + page);
        }
        assertTrue(HostTestSupport.get("/cap4/managementCenter.do?method=index").body.contains("<h1>workbench</h1>"));
        // The form id is quoted as a JSON string for the arguments; the answers hold it as a
        // number, hence the replace calls below.
        String form = "\"" + FormTestSupport.publishedForm("数据集").getId() + "\"";
        ajax("generateDataset", "[" + form + "]");
        // A newly generated dataset has no members.
        assertTrue(ajax("showFormDataset", "[{\"page\":1,\"size\":100000},{}]").body.contains("\"formId\":" + form.replace("\"", "") + ",\"memberIds\":[]"));
        // Members are given as one comma-separated string and listed back as a number array.
        ajax("saveOrUpdateFormDatasetAuth", "[" + form + ",\"1001,1003\"]");
        assertTrue(ajax("showFormDataset", "[{\"page\":1,\"size\":100000},{}]").body.contains(form.replace("\"", "") + ",\"memberIds\":[1001,1003]"));
        ajax("deleteFormDataset", "[" + form + "]");
        // After deletion the form id no longer appears anywhere in the list.
        assertTrue(!ajax("showFormDataset", "[{\"page\":1,\"size\":100000},{}]").body.contains(form.replace("\"", "")));
    }

    /** A text field holding numbers becomes a number field while the form keeps its data (maintenance). */
    @Test
    void aTextFieldBecomesANumberWithItsData() throws Exception {
        FormBean form = FormTestSupport.publishedForm("改类型");
        String table = form.getMasterTableBean().getTableName();
        try (Connection c = ((DataSource) HostTestSupport.context().getBean("dataSource")).getConnection();
             Statement st = c.createStatement()) {
            // Row 7 holds the text '12.5', which the type change must keep as a number.
            st.executeUpdate("insert into " + table + " (id, field0001) values (7, '12.5')");
        }
        String id = String.valueOf(form.getId());
        assertTrue(ajax("getFieldForChangeFieldType", "[" + id + "]").body.contains("field0001"));
        // The answer holds JSON text inside a JSON string, so its quotes arrive escaped; DECIMAL
        // must be among the types offered.
        assertTrue(ajax("getTargetFieldForChange", "[" + id + ",\"field0001\"]").body.contains("\\\"canChangeFieldType\\\":[\\\"DECIMAL\\\""));
        String check = ajax("validateFormFieldChangeOnMaintenance", "[{\"formId\":\"" + id
                + "\",\"fieldInfo\":\"{\\\"name\\\":\\\"field0001\\\",\\\"inputType\\\":\\\"DECIMAL\\\"}\"}]").body;
        // recordCount 1 is the single row inserted above.
        assertTrue(check.contains("\\\"recordCount\\\":1") && check.contains("\\\"success\\\":true"), check);
        // Two decimal digits and length 20 turn the stored '12.5' into the decimal 12.50.
        String changed = ajax("changeFieldData", "[{\"formId\":\"" + id + "\",\"fieldName\":\"field0001\",\"newInputType\":\"DECIMAL\","
                + "\"newFieldType\":\"DECIMAL\",\"newDigit\":\"2\",\"newFieldLength\":\"20\"}]").body;
        assertTrue(changed.contains("\\\"success\\\":\\\"true\\\""), changed);
        try (Connection c = ((DataSource) HostTestSupport.context().getBean("dataSource")).getConnection();
             ResultSet rs = c.createStatement().executeQuery("select field0001 from " + table + " where id = 7")) {
            assertTrue(rs.next());
            assertEquals("DECIMAL", rs.getMetaData().getColumnTypeName(1));
            // compareTo ignores scale, so 12.5 and 12.50 compare equal.
            assertEquals(0, new java.math.BigDecimal("12.50").compareTo(rs.getBigDecimal(1)));
        }
        // Once the field is a number it is no longer offered as a text field to change.
        assertTrue(!ajax("getFieldForChangeFieldType", "[" + id + "]").body.contains("field0001"), "no longer a text field");
        // Each of the last three calls lacks required input or names an unknown form, and is
        // refused in the body.
        assertTrue(ajax("changeFieldData", "[{\"formId\":\"" + id + "\"}]").body.contains("\\\"success\\\":\\\"false\\\""));
        assertTrue(ajax("validateFormFieldChangeOnMaintenance", "[{\"formId\":\"1\"}]").body.contains("\\\"success\\\":false"));
        assertTrue(ajax("clearSpecifiedFormData", "[{\"templateId\":\"1\",\"summaryIds\":\"1\"}]").body.contains("\"success\":false"));
    }
}
