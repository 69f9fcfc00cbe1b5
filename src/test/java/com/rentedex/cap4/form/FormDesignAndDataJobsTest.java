/*
 * Runs form jobs against a running host as the member signed in before each test. Each test
 * publishes a fresh form named with System.nanoTime(), drives it through designer beans, Ajax
 * calls or the form API, and checks the stored rows with SQL through JDBCAgent. The helpers build
 * ordered maps, parse Ajax answers, run queries, and load, change and store a form design. Only
 * the calculation-copy test removes its forms, tables and serial number afterwards.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.template.TemplateTestSupport;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.cap.api.manager.CAPFormManagerImpl;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.util.JDBCAgent;

/** Forms designed, copied and changed through the designer and the operation centre; records written, deleted and exported. */
class FormDesignAndDataJobsTest {

    @BeforeEach
    void signIn() {
        FormTestSupport.signIn();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Arguments alternate key and value; keys must be Strings, and an odd count fails on
        // reading the missing last value.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The Ajax answer as JSON (a returned JSON text parsed once more). */
    private static JSONObject ajax(String bean, String method, Object... args) throws Exception {
        HostTestSupport.Answer a = FormTestSupport.ajax(bean, method, args);
        // Any status other than 200 fails with the whole answer as the message.
        assertEquals(200, a.status, a.toString());
        Object o = JSON.parse(a.body);
        // A body that parses to a String is JSON sent as text and is parsed again; any other
        // result is cast to JSONObject, so an array body would fail here.
        return o instanceof String ? JSON.parseObject((String) o) : (JSONObject) o;
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute(sql, Arrays.asList(params));
            return jdbc.resultSetToList();
        } finally {
            // Closing in finally releases the agent even when the query throws.
            jdbc.close();
        }
    }

    private static CAP4FormCacheManager cache() {
        return FormTestSupport.bean("cap4FormCacheManager");
    }

    /** The form taken into design, merged as the designer sends it (with one more master field, when given) and stored by action. */
    @SuppressWarnings("unchecked")
    private static void design(FormBean form, Map<String, Object> field, String action) throws Exception {
        CAP4FormDesignManager design = FormTestSupport.bean("cap4FormDesignManager");
        // The form is loaded into the designer session in field mode, which the later Ajax action
        // stores from.
        FormBean editing = design.checkAndLoadForm2Session(form.getId(), "field");
        Map<String, Object> tables = editing.getTableJsonObj4design();
        if (field != null) {
            ((List<Object>) ((Map<String, Object>) tables.get("front_formmain")).get("fieldInfo")).add(field);
        }
        FormTestSupport.mergeBaseInfo(form, editing, tables, "field0001,field0002,field0005");
        // action names the cap4FormDesignManager method, e.g. designForm or saveForm2DB, and it
        // must report success.
        JSONObject stored = ajax("cap4FormDesignManager", action, map("formId", form.getId()));
        assertEquals(true, stored.getBoolean("success"), stored.toString());
    }

    @Test
    void aCalculatedFieldIsPublishedAndARecordIsCreatedFromJson() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Calc " + System.nanoTime(), true);
        // field0005 doubles field0002 and keeps two decimals through the "20,2" length.
        design(form, map("name", "field0005", "display", "Double", "type", "text", "fieldType", "DECIMAL",
                "fieldLength", "20,2", "formulaInfo", "{field0002}*2"), "designForm");
        FormBean loaded = cache().initForm(form.getId());
        // The formula must come back from storage as exactly one condition.
        assertEquals(1, loaded.getFieldBeanByName("field0005").getFormConditionList().size());

        String master = loaded.getMasterTableBean().getTableName();
        // The first operation of the first view is used as the operation that creates the record.
        long add = loaded.getFormViewList().get(0).getAllOperations().get(0).getId();
        CAPFormManagerImpl capFormManager = FormTestSupport.bean("capFormManager");
        // Fields are given by display name under the master table name, so Amount 21 becomes
        // field0002 and the formula stores 21 × 2 as 42.00.
        Long id = capFormManager.getFormDataMasterBeanByDataJson(form.getId(), String.valueOf(add),
                JSON.toJSONString(map(master, map("Title", "from json", "Amount", "21"))), 1);
        assertEquals("[{field0001=from json, field0005=42.00}]",
                rows("select field0001, field0005 from " + master + " where id = ?", id).toString());
    }

    @Test
    void aCopyOfAFormGetsItsOwnTables() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Copied " + System.nanoTime(), true);
        CAP4FormDesignManager design = FormTestSupport.bean("cap4FormDesignManager");
        // The source is loaded into the session in design mode before saveAs copies it.
        design.checkAndLoadForm2Session(form.getId(), "design");
        JSONObject copy = ajax("cap4FormDesignManager", "saveAs", map("formId", form.getId(), "formName", form.getFormName() + " copy"));
        Long copyId = copy.getLong("formId");
        assertEquals(true, ajax("cap4FormDesignManager", "designForm", map("formId", copyId)).getBoolean("success"));

        FormBean copied = cache().getForm(copyId);
        JSONObject tables = JSON.parseObject(String.valueOf(rows("select field_info from cap_form_definition where id = ?", copyId)
                .get(0).get("field_info")));
        JSONObject sub = tables.getJSONArray("formsons").getJSONObject(0);
        // Neither the copy's master table nor its first sub table may share a name or id with any
        // of the source's tables.
        for (JSONObject t : new JSONObject[] {tables.getJSONObject("front_formmain"), sub}) {
            assertNull(form.getTableByTableName(t.getString("tableName")), t.toString());
            assertTrue(form.getTableList().stream().noneMatch(s -> s.getId().equals(t.getLong("id"))), t.toString());
        }
        // The copied sub table must point at the copy's own master table, not the source's.
        assertEquals(tables.getJSONObject("front_formmain").getString("tableName"), sub.getString("ownerTable"));

        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean r = FormDataMasterBean.newInstance(copied);
        r.addFieldValue("field0001", "in the copy");
        api.saveOrUpdateFormData(r, copyId, true);
        // Saving in the copy must write nothing to the source's master table.
        assertTrue(rows("select id from " + form.getMasterTableBean().getTableName()).isEmpty());
    }

    @Test
    void aCopyOfAFormWithCalculationsComputesAsItsSource() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Calc copied " + System.nanoTime(), true);
        FormSerialNumber serial = FormTestSupport.storedSerialNumber(form, "No" + System.nanoTime(), 3, "N", 1);
        // copy starts as the source so the finally block can name a form even if saveAs never
        // runs.
        FormBean copy = form;
        try {
            // The first rule doubles when field0002 is over 4 and the fallback adds it to itself,
            // so 4 gives 4 + 4 = 8 and 5 and 6 give 10 and 12; both branches double.
            design(form, map("name", "field0005", "display", "Double", "type", "text", "fieldType", "DECIMAL", "fieldLength", "20,2",
                    "formulaInfo", "[{\"condition\":\"{field0002}>4\",\"formula\":\"{field0002}*2\"},{\"formula\":\"{field0002}+{field0002}\"}]"),
                    "designForm");
            design(cache().initForm(form.getId()), map("name", "field0006", "display", "No", "type", "text", "fieldType", "VARCHAR",
                    "fieldLength", "100", "formulaInfo", "serialNumber('" + serial.getVariableName() + "')"), "designForm"); // as loaded
            // The form is rebuilt from storage and loaded in design mode so saveAs copies the
            // stored formulas and serial field.
            cache().initForm(form.getId());
            FormTestSupport.<CAP4FormDesignManager>bean("cap4FormDesignManager").checkAndLoadForm2Session(form.getId(), "design");
            Long copyId = ajax("cap4FormDesignManager", "saveAs", map("formId", form.getId(), "formName", form.getFormName() + " copy"))
                    .getLong("formId");
            assertEquals(true, ajax("cap4FormDesignManager", "designForm", map("formId", copyId)).getBoolean("success"));

            copy = cache().initForm(copyId); // as after a restart
            String master = copy.getMasterTableBean().getTableName();
            String add = String.valueOf(copy.getFormViewList().get(0).getAllOperations().get(0).getId());
            CAPFormManagerImpl capFormManager = FormTestSupport.bean("capFormManager");
            List<Object> doubled = new ArrayList<Object>();
            // 4 sits on the boundary of the > 4 rule, so both branches are exercised.
            for (String amount : new String[] {"4", "5", "6"}) {
                Long id = capFormManager.getFormDataMasterBeanByDataJson(copyId, add, JSON.toJSONString(map(master, map("Amount", amount))), 1);
                doubled.add(rows("select field0005 from " + master + " where id = ?", id).get(0).get("field0005"));
            }
            assertEquals("[8.00, 10.00, 12.00]", doubled.toString());
        } finally { // both forms, their tables and the serial number go
            // The ids are joined with a comma; if the copy never came to exist, the source id
            // appears twice.
            FormTestSupport.<CAP4FormListManager>bean("cap4FormListManager").deleteForms(form.getId() + "," + copy.getId());
            JDBCAgent jdbc = new JDBCAgent();
            try {
                for (FormBean f : new FormBean[] {form, copy}) {
                    for (FormTableBean t : f.getTableList()) {
                        // if exists keeps the cleanup going when a table is already gone.
                        jdbc.execute("drop table if exists " + t.getTableName());
                    }
                }
                jdbc.execute("delete from form_serial_number where id = ?", Arrays.asList(serial.getId()));
            } finally {
                jdbc.close();
            }
        }
    }

    @Test
    void deletingARecordLeavesTheFormsOtherRecords() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Delete one " + System.nanoTime());
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormTableBean subTable = form.getSubTableBean().get(0);
        List<FormDataMasterBean> records = new ArrayList<FormDataMasterBean>();
        // The first record is deleted later and the second must survive in both the master and the
        // sub table.
        for (String title : new String[] {"gone", "kept"}) {
            FormDataMasterBean r = FormDataMasterBean.newInstance(form);
            assertEquals(Long.valueOf(1001L), r.getStartMemberId(), "the signed-in member creates it");
            r.addFieldValue("field0001", title);
            // Each record gets one sub line holding the same title, so the sub table shows which
            // record's lines remain.
            FormDataSubBean line = new FormDataSubBean(subTable, r, true);
            line.addFieldValue("field0004", title);
            r.setSubData(subTable.getTableName(), new ArrayList<FormDataSubBean>(Arrays.asList(line)));
            api.saveOrUpdateFormData(r, form.getId(), true);
            records.add(r);
        }
        // Only the record titled "gone" is deleted.
        api.deleteData(records.get(0).getId(), form);

        assertEquals("[{field0001=kept}]", rows("select field0001 from " + form.getMasterTableBean().getTableName()).toString());
        assertEquals("[{field0004=kept}]", rows("select field0004 from " + subTable.getTableName()).toString());
        assertNull(api.findDataById(records.get(0).getId(), form, null));
    }

    @Test
    void aFormWithCheckRulesIsStoredAndChecksARecordByTheRuleItMeets() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Check rules " + System.nanoTime());
        // Amount over 10 maps to forceCheck 1 and Amount under 5 to forceCheck 2.
        form.setCheckRuleList(FormDesignUtil.changeFormula2ConditionBeanList(form, "[{\"condition\":\"{Amount}>10\",\"forceCheck\":1},"
                + "{\"condition\":\"{Amount}<5\",\"forceCheck\":2}]", Enums.FormulaConditionType.FORM_CHECK.getKey(), null));
        CAP4FormManager forms = FormTestSupport.bean("cap4FormManager");
        // The rules are saved and the form rebuilt, so the checks run on the stored rules.
        forms.saveOrUpdateFormBean(form);
        FormBean loaded = cache().initForm(form.getId());
        assertEquals(2, loaded.getCheckRuleList().size());
        FormDataMasterBean r = FormDataMasterBean.newInstance(loaded);
        // An amount of 3 meets only the under-5 rule, so its forceCheck value "2" is the one
        // returned.
        r.addFieldValue("field0002", 3);
        assertEquals("2", loaded.getCheckRuleFormula(r.getFormulaMap("componentType_condition")).get("forceCheck"));
        assertEquals("", forms.validate(form.getId(), r));
    }

    @Test
    void aFieldChangedToANumberIsListedOnce() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Retyped " + System.nanoTime());
        String changed = FormTestSupport.ajax("cap4OperationCenterManager", "changeFieldData", map("formId", String.valueOf(form.getId()),
                "fieldName", "field0001", "newInputType", "DECIMAL", "newFieldType", "DECIMAL", "newDigit", "2", "newFieldLength", "20")).body;
        // The success flag is matched with escaped quotes because the body is JSON text wrapped in
        // a string.
        assertTrue(changed.contains("\\\"success\\\":\\\"true\\\""), changed);
        String fieldInfo = String.valueOf(rows("select field_info from cap_form_definition where id = ?", form.getId()).get(0).get("field_info"));
        // The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
        // occurrences; one listing gives two pieces and a count of 1.
        assertEquals(1, fieldInfo.split("\"name\":\"field0001\"", -1).length - 1, fieldInfo);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aDateTimeFieldWithRecordsChangedToTextKeepsItsValuesToTheMinute() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Time to text " + System.nanoTime(), true, true);
        FormDataMasterBean r = FormDataMasterBean.newInstance(form);
        // The value carries seconds; the expected text after the change stops at the minute.
        r.addFieldValue("field0003", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09"));
        FormTestSupport.<FormApi4Cap4>bean("formApi4Cap4").saveOrUpdateFormData(r, form.getId(), true);

        FormBean editing = FormTestSupport.<CAP4FormDesignManager>bean("cap4FormDesignManager").checkAndLoadForm2Session(form.getId(), "field");
        Map<String, Object> tables = editing.getTableJsonObj4design();
        for (Map<String, Object> f : (List<Map<String, Object>>) ((Map<String, Object>) tables.get("front_formmain")).get("fieldInfo")) {
            if ("field0003".equals(f.get("name"))) {
                // Only field0003 is retyped to a 255-character text column.
                f.putAll(map("type", "text", "fieldType", "VARCHAR", "fieldLength", "255"));
            }
        }
        FormTestSupport.mergeBaseInfo(form, editing, tables, "field0001,field0003");
        assertEquals(true, ajax("cap4FormDesignManager", "designForm", map("formId", form.getId())).getBoolean("success"));

        assertEquals("[{field0003=2024-05-06 07:08}]", rows("select field0003 from " + form.getMasterTableBean().getTableName()).toString());
    }

    @Test
    void aStoredDealOptionFieldOfTheOldFormatIsReadInTheCurrentOne() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Deal option " + System.nanoTime());
        // The stored field_info is edited directly, bypassing the designer, to plant a field in
        // the old format.
        JSONObject tables = JSON.parseObject(String.valueOf(rows("select field_info from cap_form_definition where id = ?", form.getId())
                .get(0).get("field_info")));
        // The deal-option field is stored with "name|date", which loading must turn into
        // "name,date".
        tables.getJSONObject("front_formmain").getJSONArray("fieldInfo").add(map("id", "1", "name", "field0005", "display", "Opinion",
                "type", "flowdealoption", "fieldType", "VARCHAR", "fieldLength", "255", "formatType", "name|date"));
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute("update cap_form_definition set field_info = ? where id = ?", Arrays.asList(tables.toJSONString(), form.getId()));
        } finally {
            jdbc.close();
        }
        assertEquals("name,date", cache().initForm(form.getId()).getFieldBeanByName("field0005").getFormatType());
    }

    @Test
    void aDesignedNumberWithoutFormatIsExportedAsItsValue() throws Exception {
        FormBean form = TemplateTestSupport.publishedForm("Export plain " + System.nanoTime(), "plain");
        // No field is added; the design is stored as it stands through saveForm2DB.
        design(form, null, "saveForm2DB");
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean r = FormDataMasterBean.newInstance(form);
        // The record is saved as unflowed and unlocked.
        r.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        r.addFieldValue("field0002", 25);
        api.saveOrUpdateFormData(r, form.getId(), true);

        // The authority named "plain" is looked up; get() throws if the form has none.
        String bind = String.valueOf(form.getBind().getFormBindAuthList().stream().filter(b -> "plain".equals(b.getName())).findFirst()
                .get().getId());
        HttpURLConnection c = (HttpURLConnection) new URL(HostTestSupport.baseUrl()
                + "/cap4/businessTemplateController.do?method=exportUnflowExcel&type=exportData&size=10&formId=" + form.getId()
                + "&bindAuthId=" + bind).openConnection();
        // The whole response is read into memory and the first sheet checked.
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(IOUtils.toByteArray(c.getInputStream()))).getSheetAt(0);
        // the record's row under the header rows: Amount
        assertEquals("25", sheet.getRow(sheet.getLastRowNum()).getCell(1).toString());
    }
}
