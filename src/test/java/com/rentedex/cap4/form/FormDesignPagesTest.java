/*
 * Drives the form designer's pages and Ajax methods through the started host, along with record
 * locks and condition checks. Each test signs in, publishes a fresh form through FormTestSupport
 * and loads it into design, either with checkAndLoadForm2Session or through its first designer
 * POST. It then changes the form with postJson, page or FormTestSupport.ajax calls. Results are
 * checked in three places: the designer's editing copy from design(), the stored form from
 * cache(), and database rows read with rows(). The editing copy is the state shared between calls:
 * pages render it, Ajax methods change it, and storing the form drops it. Names and codes carry
 * System.nanoTime(), so runs do not clash on stored rows.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.bind.CAP4FormBindDesignManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.boot.HostTestSupport.Answer;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

/** Bind, field and form design pages and Ajax methods, and record locks, from the started host. */
class FormDesignPagesTest {

    /**
     * Runs before each test, so every page and Ajax call below runs as a signed-in user. The lock
     * test shows that this user's id is 1001.
     */
    @BeforeEach
    void signIn() {
        FormTestSupport.signIn();
    }

    /**
     * Looks the manager up by bean name on every call. It holds the editing copy of each form in
     * design, and getEditingForm(false, id) answers null once that copy is dropped.
     */
    private static CAP4FormDesignManager design() {
        return FormTestSupport.bean("cap4FormDesignManager");
    }

    /**
     * Holds the stored forms, found by id or form code. initForm reads a form again, so an
     * assertion made after it sees stored state.
     */
    private static CAP4FormCacheManager cache() {
        return FormTestSupport.bean("cap4FormCacheManager");
    }

    /** A POST of a designer page's JSON form data (the _json_params parameter). */
    private static Answer postJson(String path, Map<String, ?> params) throws Exception {
        // The whole map becomes one JSON text, URL-encoded as the single _json_params value. For
        // example, formId "5" is sent as _json_params=%7B%22formId%22%3A%225%22%7D. A value that
        // is already JSON text, such as showFieldList, travels as a string inside that JSON.
        return HostTestSupport.post(path, "application/x-www-form-urlencoded",
                "_json_params=" + URLEncoder.encode(JSON.toJSONString(params), "UTF-8"));
    }

    /** The Ajax answer as JSON: a returned JSON text is parsed once more. */
    private static Object json(Answer a) {
        // Checks the status before parsing, so a failed call reports its answer instead of a JSON
        // parse error.
        assertEquals(200, a.status, a.toString());
        Object o = JSON.parse(a.body);
        // Some methods return their JSON as a JSON string. For example, the body
        // "{\"success\":true}" with outer quotes first parses to the String {"success":true}, and
        // the second parse gives a JSONObject. A string that does not start with { or [, and any
        // non-string result, is returned as parsed once.
        return o instanceof String && (((String) o).startsWith("{") || ((String) o).startsWith("[")) ? JSON.parse((String) o) : o;
    }

    /**
     * Takes alternating keys and values; each key must be a String. An odd count fails on kv[i +
     * 1], and a repeated key keeps its last value. LinkedHashMap keeps argument order in the
     * serialised JSON.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Designer pages render their model values in <dd id="..."> elements, and the tests search the
     * returned body for those elements.
     */
    private static String page(String path) throws Exception {
        Answer a = HostTestSupport.get(path);
        assertEquals(200, a.status, path + " -> " + a);
        return a.body;
    }

    /**
     * Opens a new JDBCAgent per query and binds params in order. It returns one map per row, keyed
     * by column name, and closes the agent in finally, even if execute throws.
     */
    private static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute(sql, Arrays.asList(params));
            return jdbc.resultSetToList();
        } finally {
            jdbc.close();
        }
    }

    /**
     * Same as rows, but for statements whose result is not read.
     */
    private static void execute(String sql, Object... params) throws Exception {
        JDBCAgent jdbc = new JDBCAgent();
        try {
            jdbc.execute(sql, Arrays.asList(params));
        } finally {
            jdbc.close();
        }
    }

    @Test
    void anUnflowBindWithItsCodeAndLogFieldsIsDesignedAndStoredWithTheForm() throws Exception {
        // field0001 is Title, field0002 is Amount and field0003 is Day, as the pages and edits
        // below show.
        FormBean form = FormTestSupport.publishedForm("Bind " + System.nanoTime());
        String master = form.getMasterTableBean().getTableName();
        String code = "B" + System.nanoTime();
        // The first bind save loads the form into design and adds an unflow bind to its editing
        // copy. The bind shows one master field, named table.field.
        Answer saved = postJson("/cap4/bindDesign.do?method=bindAuthDesignSave", map("formId", String.valueOf(form.getId()),
                "name", "Open orders", "showFieldList", "[{\"name\":\"" + master + ".field0001\",\"display\":\"Title\"}]",
                "comments", "list of open orders"));
        // the save goes back to the bind page of the form
        assertEquals(200, saved.status, saved.toString());
        // The answer is the form's bind page, named bindDesign4CAP4.
        assertTrue(saved.body.contains("bindDesign4CAP4"), saved.body);
        // Sets the form code and the log fields on the same editing copy. Only the status is
        // checked here; the effect shows on the index page.
        assertEquals(200, postJson("/cap4/bindDesign.do?method=bindLogsAndCodeSave", map("formId", String.valueOf(form.getId()),
                "formCode", code, "logs", master + ".field0002")).status);
        String index = page("/cap4/bindDesign.do?method=index&formId=" + form.getId());
        // The log field is listed by its display, so field0002 appears as Amount.
        assertTrue(index.contains("<dd id=\"logs\">Amount</dd>"), index);

        // Passes because every field the bind names still exists. The bind-rules test below shows
        // the failing case.
        assertEquals(true, ((JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "checkHasBind4Publish",
                map("formId", form.getId())))).getBoolean("success"));
        // Stores the bind. The cache lookups below prove the code, the bind and its log fields
        // reached storage.
        JSONObject stored = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "designFormBind", map("formId", form.getId())));
        assertEquals(true, stored.getBoolean("success"), stored.toString());
        // read back from MariaDB into the cache
        FormBean reloaded = cache().getFormByFormCode(code);
        assertNotNull(reloaded, "the form is found by its stored code");
        assertEquals(form.getId(), reloaded.getId());
        List<FormBindAuthBean> binds = reloaded.getBind().getFormBindAuthList();
        assertEquals(1, binds.size(), binds.toString());
        assertEquals("Open orders", binds.get(0).getName());
        assertEquals(master + ".field0001", binds.get(0).getShowFieldList().get(0).getName());
        assertEquals(Arrays.asList(master + ".field0002"), reloaded.getBind().getLogFieldList());
        assertNull(design().getEditingForm(false, form.getId()), "the designer's copy is dropped once stored");
        // nobody has been given the right to use the stored bind yet
        assertEquals("\"You are not authorised to use this application\"", FormTestSupport.ajax("cap4FormManager",
                "validUnflowOperation", form.getId(), String.valueOf(binds.get(0).getId()), null, "").body);

        // a batch change of the stored bind's update fields is stored with the form
        CAP4FormBindDesignManager bindDesign = FormTestSupport.bean("cap4FormBindDesignManager");
        // Called on the bean directly, not over HTTP. Its arguments are the bind id, a JSON list
        // of update fields and 1, and it answers true.
        assertTrue(bindDesign.updateAuthBatch(String.valueOf(binds.get(0).getId()),
                "[{\"name\":\"" + master + ".field0002\",\"display\":\"Amount\"}]", 1));
        // initForm re-reads the stored form, so this checks storage, not a cached copy.
        List<SimpleObjectBean> updates = cache().initForm(form.getId()).getBind().getFormBindAuthList().get(0).getUpdateAuthList();
        assertEquals(1, updates.size(), updates.toString());
        assertEquals(master + ".field0002", updates.get(0).getName());
        assertEquals(form.getId(), cache().getFormByFormCode(code).getId(), "the rest of the bind is stored as it was");
    }

    @Test
    void bindDesignRefusesTakenNamesAndCodesAndChecksBindsBeforePublishing() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Bind rules " + System.nanoTime());
        FormBean other = FormTestSupport.publishedForm("Bind rules other " + System.nanoTime());
        String master = form.getMasterTableBean().getTableName();
        String id = String.valueOf(form.getId());
        // This bind searches on field0003, which the publish check at the end of this test depends
        // on.
        assertEquals(200, postJson("/cap4/bindDesign.do?method=bindAuthDesignSave", map("formId", id, "name", "Mine",
                "searchFieldList", "[{\"name\":\"" + master + ".field0003\"}]")).status);
        // a second bind of the same name is refused
        assertEquals(500, postJson("/cap4/bindDesign.do?method=bindAuthDesignSave", map("formId", id, "name", "Mine")).status);
        // The count is still 1, so the refused save added nothing to the editing copy.
        assertEquals(1, design().getEditingForm(false, form.getId()).getBind().getFormBindAuthList().size());

        // a code another form holds is refused
        String code = "C" + System.nanoTime();
        // The other form must be in design before its code can be saved.
        design().checkAndLoadForm2Session(other.getId(), "bind");
        assertEquals(200, postJson("/cap4/bindDesign.do?method=bindLogsAndCodeSave", map("formId", String.valueOf(other.getId()),
                "formCode", code)).status);
        // Stores the other form's code. json asserts the 200 status, so the code is now held in
        // storage.
        json(FormTestSupport.ajax("cap4FormDesignManager", "designFormBind", map("formId", other.getId())));
        // Saving the same code on a different form is refused with a 500.
        assertEquals(500, postJson("/cap4/bindDesign.do?method=bindLogsAndCodeSave", map("formId", id, "formCode", code)).status);

        // a bind naming a field the form no longer has stops the publishing
        FormBean editing = design().getEditingForm(false, form.getId());
        // Removes the field from the editing copy only, so the stored form is untouched while the
        // publish check sees it missing.
        editing.getMasterTableBean().getFields().remove(editing.getFieldBeanByName("field0003"));
        JSONObject check = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "checkHasBind4Publish", map("formId", form.getId())));
        assertEquals(false, check.getBoolean("success"));
        // The failure message names both the bind and the missing field.
        assertTrue(check.getString("msg").contains("Mine") && check.getString("msg").contains("field0003"), check.toString());
    }

    @Test
    void aFlowTemplateIsSavedEditedAndStoredAndItsProcessCodeIsChecked() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Flow tpl " + System.nanoTime());
        String number = "TN" + System.nanoTime();
        // templeteNumber is the process code checked at the end of this test. cycleState "1" with
        // a sender and a type turns on the cycle settings that the edit page returns under
        // cycleSetting.
        Map<String, Object> domain = map("formId", String.valueOf(form.getId()), "subject", "Monthly review", "templeteNumber", number,
                "canCopy", "1", "cycleState", "1", "cycleSender", "1001", "cycleType", "week");
        // fileArea is a list of attachments, each with a URL and a file name.
        Answer saved = postJson("/cap4/bindDesign.do?method=saveFlowTemplate", map("templateNameSet", domain,
                "fileArea", Arrays.asList(map("fileUrl", "42", "filename", "guide.pdf"))));
        assertEquals(200, saved.status, saved.toString());
        // The template exists only on the editing copy until saveForm2DB stores it.
        List<CtpTemplate> templates = design().getEditingForm(false, form.getId()).getBind().getFlowTemplateList();
        assertEquals(1, templates.size());
        Long templateId = templates.get(0).getId();

        Answer edit = HostTestSupport.get("/cap4/bindDesign.do?method=editFlowTemplate&formId=" + form.getId() + "&id=" + templateId);
        // The edit answer is JSON with HTML escaping, so it is unescaped before parsing.
        JSONObject t = JSON.parseObject(StringEscapeUtils.unescapeHtml(edit.body.trim()));
        assertEquals("Monthly review", t.getString("subject"), edit.body);
        assertEquals(number, t.getString("templeteNumber"));
        assertEquals("week", t.getJSONObject("cycleSetting").getString("cycleType"));
        // the same number on a second template of the form is refused
        domain.put("subject", "Another");
        // domain still carries the same templeteNumber, so this second save uses a number the form
        // already holds, and it is refused.
        assertEquals(500, postJson("/cap4/bindDesign.do?method=saveFlowTemplate", map("templateNameSet", domain)).status);

        JSONObject stored = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "saveForm2DB", map("formId", form.getId())));
        assertEquals(true, stored.getBoolean("success"), stored.toString());
        List<Map<String, Object>> row = rows("select subject, form_app_id from ctp_template where templete_number = ?", number);
        assertEquals(1, row.size(), row.toString());
        assertEquals("Monthly review", row.get(0).get("subject"));
        // form_app_id links the stored template to its form. The value is read through Number
        // because the driver's type for the column is not fixed here.
        assertEquals(form.getId().longValue(), ((Number) row.get(0).get("form_app_id")).longValue());

        // a process code held by a template of another name cannot be monitored under that name
        assertEquals("false", FormTestSupport.ajax("cap4FormDesignManager", "validateProcessMonitor", number, "", "Other").body);
        assertEquals("true", FormTestSupport.ajax("cap4FormDesignManager", "validateProcessMonitor", number, "", "Monthly review").body);
        assertEquals("false", FormTestSupport.ajax("cap4FormDesignManager", "validateProcessMonitor", "", "", "Monthly review").body);
    }

    @Test
    void theBindDialogsShowTheFormInDesign() throws Exception {
        // Uses the two-argument publishedForm; the next test and this one rely on the views and
        // operations it provides.
        FormBean form = FormTestSupport.publishedForm("Bind pages " + System.nanoTime(), true);
        // Returns the editing copy itself, so changes to it are seen by the pages rendered
        // afterwards.
        FormBean editing = design().checkAndLoadForm2Session(form.getId(), "bind");
        // Makes field0001 a choice control, so it becomes the one field offered on the archive
        // page.
        editing.getFieldBeanByName("field0001").setInputType("select");
        String auth = page("/cap4/bindDesign.do?method=bindAuthDesign&formId=" + form.getId());
        // The add element holds the key of the add authorisation type.
        assertTrue(auth.contains("<dd id=\"add\">" + Enums.FormAuthorizationType.add.getKey() + "</dd>"), auth);
        // The PC view list is rendered and is not empty.
        assertTrue(auth.contains("<dd id=\"pcViewList\">[") && !auth.contains("<dd id=\"pcViewList\">[]"), auth);
        String archive = page("/cap4/bindDesign.do?method=advancePigeonhole&formId=" + form.getId());
        // only master fields of choice controls are offered for archiving
        assertTrue(archive.contains("<dd id=\"fieldList\">[field0001(Title)]</dd>"), archive);
        // The cycle settings page needs no form id.
        assertTrue(page("/cap4/bindDesign.do?method=cycleSetting").contains("<h1>cycleSetting4CAP4</h1>"));

        // a flow form gets the flow bind page with its fill-in and handling operations
        editing.setFormType(Enums.FormType.processesForm.getKey());
        // Adds an update-type operation to the first view. Its id comes from longUUID, so it
        // cannot match an existing operation.
        FormAuthViewBean update = new FormAuthViewBean();
        update.setId(com.rentedex.ctp.util.UUIDLong.longUUID());
        update.setFormViewId(editing.getFormViewList().get(0).getId());
        update.setName("handle");
        update.setType(Enums.FormAuthorizationType.update.getKey());
        editing.getFormViewList().get(0).addAuthorizaton(update);
        String flow = page("/cap4/bindDesign.do?method=index&formId=" + form.getId());
        assertTrue(flow.contains("<h1>flowFormBindDesign4CAP4</h1>"), flow);
        // startOperation is the form's new (fill-in) operation, and nomorlOperation is the
        // handling operation added above.
        assertTrue(flow.contains("<dd id=\"startOperation\">" + editing.getNewFormAuthViewBean().getId() + "</dd>"), flow);
        assertTrue(flow.contains("<dd id=\"nomorlOperation\">" + update.getId() + "</dd>"), flow);
        // Rendering the flow page leaves a batchId attribute on the bind.
        assertNotNull(editing.getBind().getExtraAttr("batchId"));
    }

    @Test
    void theFieldDesignDialogsShowWhatTheyAreGiven() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Field pages " + System.nanoTime());
        design().checkAndLoadForm2Session(form.getId(), "field");
        String sub = form.getSubTableBean().get(0).getTableName();
        // receiverId r'1 comes back as calType with the quote both backslash-escaped and
        // HTML-escaped as &#039;.
        String adv = page("/cap4/fieldDesign.do?method=formulaAdvanceSet&fieldType=DECIMAL&formId=" + form.getId() + "&receiverId=r'1");
        assertTrue(adv.contains("<dd id=\"fieldType\">DECIMAL</dd>") && adv.contains("<dd id=\"calType\">r\\&#039;1</dd>"), adv);
        // A non-empty formatStr makes the page report hasSetted as true.
        String opinion = page("/cap4/fieldDesign.do?method=setFlowdealoptionFormat&formatStr=x");
        assertTrue(opinion.contains("<dd id=\"hasSetted\">true</dd>"), opinion);
        // Step 2, with the sub table on both sides, lists that table's fields; field0004 (Item) is
        // the sub table's field.
        String rel = page("/cap4/fieldDesign.do?method=subTableRelationSet&step=2&formId=" + form.getId() + "&fromSub=" + sub + "&toSub=" + sub);
        assertTrue(rel.contains("<dd id=\"fromFieldList\">[field0004(Item)]</dd>"), rel);
        // Without step, the page still renders the relation dialog.
        assertTrue(page("/cap4/fieldDesign.do?method=subTableRelationSet&formId=" + form.getId()).contains("subTableRelationSet"));
        assertTrue(page("/cap4/fieldDesign.do?method=advanceCheckRuleSet&formId=" + form.getId())
                .contains("<dd id=\"formId\">" + form.getId() + "</dd>"));
        assertTrue(page("/cap4/fieldDesign.do?method=repealAndEmpty").contains("repealAndEmptySet"));
        assertTrue(page("/cap4/fieldDesign.do?method=headerJs").contains("var _locale"));

        // removeEditingForm answers {"success":true} and drops the copy, as the next line checks.
        assertEquals("{\"success\":true}", page("/cap4/fieldDesign.do?method=removeEditingForm&formId=" + form.getId()).trim());
        assertNull(design().getEditingForm(false, form.getId()), "the designer's copy is dropped");
    }

    @Test
    void aFieldIsChangedInDesignAndTheChangeIsStored() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Field change " + System.nanoTime(), true);
        FormBean editing = design().checkAndLoadForm2Session(form.getId(), "field");
        String master = form.getMasterTableBean().getTableName();
        // A bind showing field0001 and field0003. Its status is not checked; the bind is needed so
        // that dropping field0003 can be seen to prune it.
        postJson("/cap4/bindDesign.do?method=bindAuthDesignSave", map("formId", String.valueOf(form.getId()), "name", "All",
                "showFieldList", "[{\"name\":\"" + master + ".field0001\"},{\"name\":\"" + master + ".field0003\"}]"));

        // the designer renames Amount, widens Title and drops Day
        Map<String, Object> tables = editing.getTableJsonObj4design();
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> fields = (List<Map<String, Object>>) ((Map<String, Object>) tables.get("front_formmain")).get("fieldInfo");
        fields.get(0).put("fieldLength", "500");
        fields.get(1).put("display", "Total");
        fields.remove(2);
        // The PC view keeps only the two remaining fields.
        Map<String, Object> view = map("id", String.valueOf(editing.getFormViewList().get(0).getId()), "name", "view",
                "fieldNames", "field0001,field0002", "viewContent", "");
        // Nests views, formInfo (with a repealAndEmpty advanced setting naming both fields) and
        // tableInfo. The whole structure is sent as one JSON string under formBaseInfo.
        Map<String, Object> info = map("formBaseInfo", map("views", map("pc", Arrays.asList(view), "mb", Arrays.asList()),
                "formInfo", map("id", String.valueOf(form.getId()), "formName", form.getFormName(), "formType", form.getFormType(),
                        "categoryId", "0", "advancedSettings",
                        map("repealAndEmpty", "{\"type\":\"custom\",\"showFieldList\":\"field0002,field0001\"}")), "tableInfo", tables));
        Object merged = json(FormTestSupport.ajax("cap4FormFieldDesignManager", "mergeBaseInfo", map("formBaseInfo", JSON.toJSONString(info))));
        // The merge answer already carries the new display Total.
        assertTrue(merged.toString().contains("Total"), merged.toString());
        // the bind no longer shows the dropped field
        List<?> shown = design().getEditingForm(false, form.getId()).getBind().getFormBindAuthList().get(0).getShowFieldList();
        // The bind's two shown fields drop to one once field0003 is gone.
        assertEquals(1, shown.size(), shown.toString());

        JSONObject stored = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "saveForm2DB", map("formId", form.getId())));
        assertEquals(true, stored.getBoolean("success"), stored.toString());
        // Read from the cache after saveForm2DB, so these checks see the stored fields.
        FormBean reloaded = cache().getForm(form.getId());
        assertEquals("Total", reloaded.getFieldBeanByName("field0002").getDisplay());
        // The field length is held as text, so "500" is compared as a string.
        assertEquals("500", reloaded.getFieldBeanByName("field0001").getFieldLength());
        assertNull(reloaded.getFieldBeanByName("field0003"));
        // the advanced settings are kept and shown with the fields' new names
        design().checkAndLoadForm2Session(form.getId(), "field");
        String advanced = page("/cap4/fieldDesign.do?method=formAdvancedSet&formId=" + form.getId());
        // The page is HTML-escaped, so &#034; is a double quote. The setting's field names are
        // shown by their displays, including the new display Total.
        assertTrue(advanced.contains("showFieldListText&#034;:&#034;[Title, Total]"), advanced);
    }

    @Test
    void fieldChangesAreCheckedAndTheirFollowUpsApplied() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Field checks " + System.nanoTime(), true);
        FormBean editing = design().checkAndLoadForm2Session(form.getId(), "field");
        // Describes field0002 as a VARCHAR text field, which the calls below treat as a change of
        // its type.
        String fieldInfo = JSON.toJSONString(map("name", "field0002", "display", "Amount", "fieldType", "VARCHAR", "type", "text"));
        // The first operation of the first view. authField gives it entries for both fields, and
        // the beans are kept so later changes to them can be observed.
        FormAuthViewBean op = editing.getFormViewList().get(0).getAllOperations().get(0);
        FormAuthViewFieldBean amount = authField(op, "field0002");
        FormAuthViewFieldBean title = authField(op, "field0001");

        // confirming a change of the field's type clears its default value and access in the operations
        assertEquals(200, FormTestSupport.ajax("cap4FormFieldDesignManager", "updateFormFieldChange", map("formId", form.getId(),
                "code", ResultInfoVO.CodeEnum.AUTH_DEFAULT.getKey(), "fieldInfo", fieldInfo)).status);
        // Only the changed field's entry is cleared; Title's default "5" is untouched, as the next
        // assertions show.
        assertTrue(Strings.isBlank(amount.getDefaultValue()), amount.getDefaultValue());
        assertNull(amount.getAccess());
        assertEquals("5", title.getDefaultValue());

        // a choice field bound to another enum loses its default values too
        editing.getFieldBeanByName("field0001").setInputType("select");
        // Arguments are the form id, the field name, enum id 77, true and false. The editing
        // copy's field takes the new enum id.
        assertEquals(200, FormTestSupport.ajax("cap4FormFieldDesignManager", "updateFormFieldBindEnum", form.getId(), "field0001",
                77L, true, false).status);
        assertEquals(77L, editing.getFieldBeanByName("field0001").getEnumId());
        // Because field0001 is now a choice control bound to a new enum, its operation default is
        // cleared as well.
        assertTrue(Strings.isBlank(title.getDefaultValue()), title.getDefaultValue());

        // A known relation attribute type answers a non-empty result list, while the unknown type
        // -9 fails with a 500.
        JSONObject attrs = (JSONObject) json(FormTestSupport.ajax("cap4FormFieldDesignManager", "getRelationAttrByType",
                FormRelationEnums.ToRelationAttrType.data_relation_member.getKey()));
        assertFalse(attrs.getJSONArray("result").isEmpty(), attrs.toString());
        assertEquals(500, FormTestSupport.ajax("cap4FormFieldDesignManager", "getRelationAttrByType", -9).status);
        // the forms (of kind 6, in use) of the designer's apps, named by their app
        long bizId = com.rentedex.ctp.util.UUIDLong.longUUID();
        String app = "App " + System.nanoTime();
        // Marks the form as kind 6 and in use so relationFormList lists it. The form type is put
        // back on the line straight after the call, before any assertion can fail.
        execute("update cap_form_definition set form_type = 6, use_flag = 1 where id = ?", form.getId());
        execute("insert into cap_biz_config (id, name, owner_id, create_date, update_date) values (?, ?, ?, now(), now())", bizId, app, 1001L);
        execute("insert into cap_biz_config_item (id, biz_id, form_id) values (?, ?, ?)", bizId + 1, bizId, form.getId());
        // Passes an empty map and a filter by the form's name.
        JSONObject list = (JSONObject) json(FormTestSupport.ajax("cap4FormFieldDesignManager", "relationFormList", map(),
                map("name", form.getFormName())));
        execute("update cap_form_definition set form_type = ? where id = ?", form.getFormType(), form.getId());
        JSONObject listed = list.getJSONArray("data").getJSONObject(0);
        assertEquals(form.getFormName(), listed.getString("name"), list.toString());
        // categoryId carries the name of the app that holds the form.
        assertEquals(app, listed.getString("categoryId"));
        assertEquals("No workflow", listed.getString("bindType"));

        JSONObject check = (JSONObject) json(FormTestSupport.ajax("cap4FormFieldDesignManager", "validateFormFieldChange",
                map("formId", form.getId(), "fieldInfo", fieldInfo)));
        // no part of the form objects to the type change of a field without data
        assertEquals(true, check.getBoolean("success"), check.toString());
        // a new field is not checked; without a form in design the check fails
        JSONObject fresh = (JSONObject) json(FormTestSupport.ajax("cap4FormFieldDesignManager", "validateFormFieldChange",
                map("formId", form.getId(), "fieldInfo", JSON.toJSONString(map("name", "field0099")))));
        assertEquals(true, fresh.getBoolean("success"), fresh.toString());
        // Form id 1 has no copy in design, so the check answers success false.
        JSONObject none = (JSONObject) json(FormTestSupport.ajax("cap4FormFieldDesignManager", "validateFormFieldChange",
                map("formId", 1L, "fieldInfo", fieldInfo)));
        assertEquals(false, none.getBoolean("success"), none.toString());
    }

    /**
     * Gives the operation an entry for the named field with default "5" and edit access. It
     * returns the same bean, so the test sees whatever the manager later clears or keeps on it.
     */
    private static FormAuthViewFieldBean authField(FormAuthViewBean op, String name) {
        FormAuthViewFieldBean f = new FormAuthViewFieldBean();
        f.setFieldName(name);
        f.setDefaultValue("5");
        f.setAccess("edit");
        op.addFormAuthorizationField(name, f);
        return f;
    }

    @Test
    void theFormInDesignIsNamedCheckedSavedAsACopyAndPublished() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Design " + System.nanoTime(), true);
        FormBean taken = FormTestSupport.publishedForm("Design taken " + System.nanoTime());
        // Loads the form in design mode; the renames below change only this editing copy until
        // designForm stores it.
        design().checkAndLoadForm2Session(form.getId(), "design");
        String newName = "Design renamed " + System.nanoTime();

        // A name another form already holds is refused. The third argument is passed as null.
        JSONObject refused = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "saveFrom",
                map("formId", form.getId(), "formName", taken.getFormName()), null));
        assertEquals(false, refused.getBoolean("success"), refused.toString());
        // A free name succeeds, and it changes the editing copy's name.
        JSONObject named = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "saveFrom",
                map("formId", form.getId(), "formName", newName, "desc", "renamed"), null));
        assertEquals(true, named.getBoolean("success"), named.toString());
        assertEquals(newName, design().getEditingForm(false, form.getId()).getFormName());

        // A name containing a slash fails validation, while the new, unused name passes.
        assertEquals(false, ((JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "validateFormName",
                map("formId", form.getId(), "formName", "a/b")))).getBoolean("success"));
        assertEquals(true, ((JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "validateFormName",
                map("formId", form.getId(), "formName", newName)))).getBoolean("success"));
        // Checking a taken name answers text that contains that name.
        assertTrue(json(FormTestSupport.ajax("cap4FormDesignManager", "validateFormNameRepeat", taken.getFormName(), null, "")).toString()
                .contains(taken.getFormName()));
        JSONObject publishable = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "validateGenerateData",
                map("formId", form.getId())));
        assertEquals(true, publishable.getBoolean("success"), publishable.toString());
        assertEquals("false", FormTestSupport.ajax("cap4FormDesignManager", "hasRedTemplete", String.valueOf(form.getId())).body);

        // saveAs puts a copy into design and answers its new id as formId. The copy starts in the
        // draft state.
        JSONObject copy = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "saveAs",
                map("formId", form.getId(), "formName", newName + " copy")));
        assertEquals(true, copy.getBoolean("success"), copy.toString());
        FormBean copied = design().getEditingForm(false, copy.getLong("formId"));
        assertEquals(Enums.FormStateEnum.draft.getKey(), copied.getState());
        assertEquals(newName + " copy", copied.getFormName());

        // designForm publishes the renamed form, so the new name reaches both the table row and
        // the cache.
        JSONObject published = (JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "designForm", map("formId", form.getId())));
        assertEquals(true, published.getBoolean("success"), published.toString());
        List<Map<String, Object>> row = rows("select name from cap_form_definition where id = ?", form.getId());
        assertEquals(newName, row.get(0).get("name"), row.toString());
        assertEquals(newName, cache().getForm(form.getId()).getFormName());

        // stored data of a field is unique until a value repeats
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        // Two stored rows get the same field0001 value; field0002 is left unset in both.
        for (int i = 0; i < 2; i++) {
            FormDataMasterBean r = FormDataMasterBean.newInstance(form);
            r.addFieldValue("field0001", "same");
            api.saveOrUpdateFormData(r, form.getId(), true);
        }
        // field0001 is reported not unique, while field0002, unset in both rows, is reported
        // unique.
        assertEquals(false, ((JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "formDataIsUnique",
                map("formId", form.getId(), "fields", "field0001")))).getBoolean("unique"));
        assertEquals(true, ((JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "formDataIsUnique",
                map("formId", form.getId(), "fields", "field0002")))).getBoolean("unique"));
        // An unknown control key answers success false, and the custom control list answers a JSON
        // array.
        assertEquals(false, ((JSONObject) json(FormTestSupport.ajax("cap4FormDesignManager", "downLoadCustomCtrl",
                map("key", "no-such-control")))).getBoolean("success"));
        assertTrue(json(FormTestSupport.ajax("cap4FormDesignManager", "getCustomList")) instanceof JSONArray);

        // the flow template categories of the designer's account
        long categoryId = com.rentedex.ctp.util.UUIDLong.longUUID();
        // A collaboration-type category for account 1, not deleted, which the category list for
        // the designer's account is expected to include.
        execute("insert into ctp_template_category (id, name, category_type, org_account_id, sort, is_delete) values (?, ?, ?, ?, ?, ?)",
                categoryId, "Purchasing", com.rentedex.ctp.common.ModuleType.collaboration.getKey(), 1L, 1, false);
        JSONArray categories = (JSONArray) json(FormTestSupport.ajax("cap4FormDesignManager", "getFormTemplateCategorys"));
        // Ids are compared as strings, so a numeric or string id in the JSON matches alike.
        assertTrue(categories.stream().anyMatch(c -> String.valueOf(categoryId).equals(((JSONObject) c).getString("id"))
                && "Purchasing".equals(((JSONObject) c).getString("name"))), categories.toString());
    }

    @Test
    void recordLocksAreTakenReadAndNamedToOtherEditors() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Locks " + System.nanoTime());
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        // The row is saved in the unflow-unlocked state, so the first lock can be taken.
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.addFieldValue("field0001", "locked");
        row.addFieldValue("field0003", new Date());
        api.saveOrUpdateFormData(row, form.getId(), true);
        // The row's id is set by the save above.
        String id = String.valueOf(row.getId());

        // setLockReturnString answers the JSON string "1" when it takes the lock, and "0" when the
        // lock is already held.
        assertEquals("\"1\"", FormTestSupport.ajax("cap4FormManager", "setLockReturnString", form.getId(), id, null).body);
        assertEquals("true", FormTestSupport.ajax("cap4FormManager", "checkLock", form.getId(), id).body);
        JSONArray state = (JSONArray) json(FormTestSupport.ajax("cap4FormManager", "getLockState", form.getId(), id));
        // Taking the lock moves the row to the unflow-locked state.
        assertEquals(Enums.FormDataStateEnum.UNFLOW_LOCKED.getKey(), state.getJSONObject(0).getIntValue("state"), state.toString());
        // a second lock is not taken
        assertEquals("\"0\"", FormTestSupport.ajax("cap4FormManager", "setLockReturnString", form.getId(), id, null).body);
        // checkDelete takes comma-separated ids. It answers true for this row alone, and false
        // once id 1 is added to the list.
        assertEquals("true", FormTestSupport.ajax("cap4FormManager", "checkDelete", form.getId(), id).body);
        assertEquals("false", FormTestSupport.ajax("cap4FormManager", "checkDelete", form.getId(), id + ",1").body);

        // an editor's lock: named to others, not to its holder
        CAP4FormManager manager = FormTestSupport.bean("cap4FormManager");
        // Answers an empty JSON string while no editor holds the record.
        assertEquals("\"\"", FormTestSupport.ajax("cap4FormManager", "checkDataLockForEdit", id, String.valueOf(form.getId()), null).body);
        // A lock held by user 1002 is reported to the signed-in user by that user's name. The
        // finally block unlocks, so the next step starts from an unlocked record.
        manager.lockFormData(row.getId(), 1002L, "pc");
        try {
            assertEquals("\"The data is being edited by Zhang Wei\"",
                    FormTestSupport.ajax("cap4FormManager", "checkDataLockForEdit", id, String.valueOf(form.getId()), null).body);
        } finally {
            manager.unlockFormData(row.getId());
        }
        // A lock held by 1001, the signed-in user, is not reported to its holder.
        manager.lockFormData(row.getId(), 1001L, "pc");
        try {
            assertEquals("\"\"", FormTestSupport.ajax("cap4FormManager", "checkDataLockForEdit", id, String.valueOf(form.getId()), null).body);
        } finally {
            manager.unlockFormData(row.getId());
        }
    }

    @Test
    void conditionsArePreEvaluatedAndTheFormAndTheEditorsCopyOfARecordAreRead() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Conditions " + System.nanoTime(), true);
        // Conditions name fields by display in braces. Amount exists; for the unknown {Nothing},
        // the answer differs from the valid one and names the unknown field.
        Answer ok = FormTestSupport.ajax("cap4FormManager", "preExcCondition", "{Amount}>1", "0", form.getId(), 0, false, false, null);
        Answer bad = FormTestSupport.ajax("cap4FormManager", "preExcCondition", "{Nothing}>1", "0", form.getId(), 0, false, false, null);
        assertEquals(200, ok.status, ok.toString());
        assertFalse(ok.body.equals(bad.body), ok + " / " + bad);
        assertTrue(bad.body.contains("Nothing"), bad.body);
        // A condition on master fields only answers the JSON string "false".
        assertEquals("\"false\"", FormTestSupport.ajax("cap4FormManager", "hasDifferSubTable", form.getId(), "{Amount}>1").body);
        assertEquals("true", FormTestSupport.ajax("cap4FormManager", "isEnabled", form.getId()).body);
        JSONObject read = (JSONObject) json(FormTestSupport.ajax("cap4FormManager", "getForm", form.getId()));
        assertEquals(form.getFormName(), read.getString("formName"));
        // For a record id with no editor's copy, the answer reports the data as deleted.
        assertTrue(FormTestSupport.ajax("cap4FormManager", "checkSessioMasterDataExists", "1", form.getId()).body.contains("deleted"));

        // the editor's copy of a record takes a value only for a field its operation lets the editor edit
        CAP4FormManager manager = FormTestSupport.bean("cap4FormManager");
        FormDataMasterBean data = FormDataMasterBean.newInstance(form);
        data.addFieldValue("field0001", "old");
        data.addFieldValue("field0002", 1);
        // Holds data as the editor's copy of a record that is never stored.
        manager.putSessioMasterDataBean(form, data, false, false);
        FormAuthViewBean op = form.getFormViewList().get(0).getAllOperations().get(0);
        // Only field0001 gets an entry with edit access; field0002 has none, so its update is not
        // applied.
        authField(op, "field0001");
        String dataId = String.valueOf(data.getId());
        // All arguments are strings: form id, operation id, record id, field name and value.
        manager.updateFieldValByName(String.valueOf(form.getId()), String.valueOf(op.getId()), dataId, "field0001", "new");
        manager.updateFieldValByName(String.valueOf(form.getId()), String.valueOf(op.getId()), dataId, "field0002", "9");
        assertEquals("new", data.getFieldValue("field0001"));
        // Read through String.valueOf because the held value may be a number or a string.
        assertEquals("1", String.valueOf(data.getFieldValue("field0002")));
        // a copy whose record is not stored is dropped
        assertEquals("The form data was deleted", manager.checkSessioMasterDataExists(dataId, form.getId()));
        // The failed existence check also removes the copy, so it can no longer be read.
        assertNull(manager.getSessioMasterDataBean(data.getId()));
    }
}
