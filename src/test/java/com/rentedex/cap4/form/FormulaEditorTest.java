/*
 * Drives the form formula editor end to end against a running host. One published form is built
 * once for the class, and a sign-in runs before every test. Most tests reach the editor through
 * formula.do pages and Ajax calls to the form managers. The helpers page, shown and ajaxObject
 * each require a 200 status, then return the answer, the text of a dd element of the rendered
 * view, or a parsed JSON object. The custom function test depends on its order: the form is loaded
 * into the design session before it saves or deletes, and it is stored before the audit listing.
 * The last tests call the formula validation and the org function directly.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.formula.function.FormulaOrgFunction;
import com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.dao.OrgDataStore;

/** The formula editor's dialogs and the custom functions of a form, over HTTP and Ajax. */
class FormulaEditorTest {

    /**
     * Shared by every test and built once in defineForm, so all tests read and change the same
     * published form and its editing copy.
     */
    private static FormBean form;

    @BeforeAll
    static void defineForm() throws Exception {
        // The nanoTime suffix keeps repeated runs from reusing a form name.
        form = FormTestSupport.publishedForm("Formulas " + System.nanoTime());
    }

    @BeforeEach
    void signIn() {
        // Runs before every test, so each test starts signed in whatever the earlier tests did.
        FormTestSupport.signIn();
    }

    private static HostTestSupport.Answer page(String method, String query) throws Exception {
        // The query is appended as is, so callers pass it starting with & and already URL-encoded;
        // formId always points at the shared form.
        HostTestSupport.Answer a = HostTestSupport.get("/cap4/formula.do?method=" + method + "&formId=" + form.getId() + query);
        // A non-200 status fails the test here, with the method name and the whole answer in the
        // message, so callers only read the body.
        assertEquals(200, a.status, method + ": " + a);
        return a;
    }

    /** The text the view shows under the model name (dd id="name"). */
    private static String shown(HostTestSupport.Answer a, String name) {
        String start = "<dd id=\"" + name + "\">";
        // Finds the first opening tag for the name; a missing tag fails the assertion before
        // substring is reached.
        int i = a.body.indexOf(start);
        assertTrue(i >= 0, name + " missing: " + a.body);
        // Takes the text from just after the opening tag up to the first </dd> after it; if no
        // closing tag follows, indexOf gives -1 and substring throws.
        return a.body.substring(i + start.length(), a.body.indexOf("</dd>", i));
    }

    private static JSONObject ajaxObject(String bean, String method, Object... args) throws Exception {
        // The body is parsed as one JSON object, so this helper only suits manager methods that
        // answer an object.
        HostTestSupport.Answer a = FormTestSupport.ajax(bean, method, args);
        assertEquals(200, a.status, method + ": " + a);
        return JSON.parseObject(a.body);
    }

    @Test
    void formulaDialogsOfferTheFieldsOfTheForm() throws Exception {
        // With no extra query, the index view lists the form's fields as name(label) pairs.
        HostTestSupport.Answer index = page("index", "");
        assertTrue(shown(index, "fieldList").contains("field0002(Amount)"), index.body);

        assertTrue(page("customFunctionHelp", "").body.contains("<h1>customFunctionHelp</h1>"));

        // For like, only field0001 and field0004 are offered, not the Amount or Day fields.
        HostTestSupport.Answer like = page("like", "&fieldName=field0001&function_str=like");
        assertEquals("{Title}", shown(like, "fieldDisplay"));
        assertEquals("[field0001(Title), field0004(Item)]", shown(like, "fieldList"));

        HostTestSupport.Answer in = page("in", "&fieldName=field0001");
        assertEquals("{Title}", shown(in, "fieldDisplay"));
        assertTrue(shown(in, "compHtml").contains("fieldvalue1"), in.body);

        // %2B is the URL-encoded plus sign: the view shows + as the display but reports the
        // function as calcDate.
        HostTestSupport.Answer date = page("dateCal", "&fieldName=field0003&fieldType=TIMESTAMP&function_str=%2B");
        assertEquals("+", shown(date, "function_display"));
        assertEquals("calcDate", shown(date, "function_str"));
        assertEquals("[field0003(Day)]", shown(date, "fieldList"));

        // With field0001 given as filterFields, the getMod list holds only field0002.
        HostTestSupport.Answer mod = page("getMod", "&fieldName=field0002&filterFields=field0001");
        assertEquals("[field0002(Amount)]", shown(mod, "fieldList"));

        HostTestSupport.Answer extend = page("extend", "&fieldName=field0002");
        assertEquals("{Amount}", shown(extend, "fieldDisplay"));
        // The extend view reports the field type by its enum key, here the key of DECIMAL for
        // Amount.
        assertEquals(Enums.FieldType.DECIMAL.getKey(), shown(extend, "fieldType"));

        // getPreRow shows the second field from oFieldName apart from the list, as oField.
        HostTestSupport.Answer preRow = page("getPreRow", "&fieldName=field0004&oFieldName=field0001");
        assertEquals("[field0004(Item)]", shown(preRow, "fieldList"));
        assertEquals("field0001(Title)", shown(preRow, "oField"));
    }

    @Test
    void customFunctionsAreWrittenSavedWithTheFormListedAndAudited() throws Exception {
        CAP4FormDesignManager design = FormTestSupport.bean("cap4FormDesignManager");
        // Loads the editing copy into the session; saveOrUpdateCustomFunction and getEditingForm
        // below act on that copy, not on the stored form.
        design.checkAndLoadForm2Session(form.getId(), "");
        // The function goes in _json_params as a JSON map, so the map is serialised and
        // URL-encoded before it joins the query.
        Map<String, Object> fn = new HashMap<String, Object>();
        fn.put("formId", String.valueOf(form.getId()));
        fn.put("functionName", "addOne");
        fn.put("functionParam", "a");
        fn.put("selectParam", "field0002");
        fn.put("codeText", "return a + 1");
        fn.put("returnType", "1");
        page("saveOrUpdateCustomFunction", "&_json_params=" + URLEncoder.encode(JSON.toJSONString(fn), "UTF-8"));
        CAP4FormManager forms = FormTestSupport.bean("cap4FormManager");
        FormCustomFunction saved = forms.getEditingForm(form.getId()).getCustomFunctionList().get(0);
        // The stored parameter joins functionParam and selectParam with a bar: a and field0002
        // become a|field0002.
        assertEquals("a|field0002", saved.getFunctionParam());

        HostTestSupport.Answer list = page("customFunctionList", "&formulaType=formulaType_number&fieldName=field0002");
        assertEquals("formulaType_number", shown(list, "formulaType"));
        // preGroovyCode answers a JSON string, so the raw body is compared with its quotes.
        assertEquals("\"success\"", FormTestSupport.ajax("cap4FormCustomFunctionManager", "preGroovyCode", "addOne",
                "return a + 1", 1).body);

        // edited in the designer's dialog
        HostTestSupport.Answer edit = page("formulaFunctionDesign", "&id=" + saved.getId()
                + "&componentType=componentType_formula&formulaType=formulaType_number");
        // For a number formula, the edit dialog shows java.math.BigDecimal as the function's
        // return type.
        assertEquals("java.math.BigDecimal", shown(edit, "returnTypeDisplay"));
        assertTrue(shown(edit, "ffcustomArea").contains("functionName=addOne"), edit.body);
        // Adding the saved id makes the second save update the same function, renaming addOne to
        // plusOne instead of adding another.
        fn.put("id", String.valueOf(saved.getId()));
        fn.put("functionName", "plusOne");
        page("saveOrUpdateCustomFunction", "&_json_params=" + URLEncoder.encode(JSON.toJSONString(fn), "UTF-8"));

        // listed for number formulas only, then stored with the form
        Map<String, Object> numbers = new HashMap<String, Object>();
        numbers.put("formId", String.valueOf(form.getId()));
        numbers.put("returnType", "formulaType_number");
        // customFunctionList takes a paging object and a condition map; for number formulas it
        // answers only the renamed function, and its selectParam reads back as a, though field0002
        // was sent.
        JSONArray listed = ajaxObject("cap4FormCustomFunctionManager", "customFunctionList", new JSONObject(), numbers)
                .getJSONArray("data");
        assertEquals(1, listed.size(), listed.toJSONString());
        assertEquals("plusOne", listed.getJSONObject(0).getString("functionName"));
        assertEquals("a", listed.getJSONObject(0).getString("selectParam"));
        // Changing only returnType to text filters the same function out, leaving an empty data
        // array.
        numbers.put("returnType", "text");
        assertEquals(0, ajaxObject("cap4FormCustomFunctionManager", "customFunctionList", new JSONObject(), numbers)
                .getJSONArray("data").size());
        Map<String, Object> formOnly = new HashMap<String, Object>();
        formOnly.put("formId", String.valueOf(form.getId()));
        assertEquals("true", FormTestSupport.ajax("cap4FormCustomFunctionManager", "checkFunctionName", null, "plusOne",
                form.getId()).body);
        // saveForm2DB writes the editing copy to the database, and the audit listing below reads
        // from that stored state.
        HostTestSupport.Answer stored = FormTestSupport.ajax("cap4FormDesignManager", "saveForm2DB", formOnly);
        assertEquals(200, stored.status, stored.toString());

        // the audit page: one page of stored functions, its audit state changed in MariaDB and in the cache
        JSONObject row = ajaxObject("cap4FormCustomFunctionManager", "selectCustomFuncByFlipInfo", new JSONObject(), formOnly)
                .getJSONArray("data").getJSONObject(0);
        // Each row carries the form's name and the audit state as display text; the new function
        // starts unaudited.
        assertEquals(form.getFormName(), row.getString("formName"));
        assertEquals(Enums.FormCustomFuncAuditEnum.UNAUDITED.getText(), row.getString("auditState"));
        // Copies formOnly, so the audit map carries the formId plus the function id and the new
        // state key, all as strings.
        Map<String, Object> audit = new HashMap<String, Object>(formOnly);
        audit.put("id", String.valueOf(saved.getId()));
        audit.put("auditState", String.valueOf(Enums.FormCustomFuncAuditEnum.AUDITEDPASS.getKey()));
        assertEquals(200, FormTestSupport.ajax("cap4FormCustomFunctionManager", "updateAuditState", audit).status);
        row = ajaxObject("cap4FormCustomFunctionManager", "selectCustomFuncByFlipInfo", new JSONObject(), formOnly)
                .getJSONArray("data").getJSONObject(0);
        assertEquals(Enums.FormCustomFuncAuditEnum.AUDITEDPASS.getText(), row.getString("auditState"));
        // The key is boxed with Integer.valueOf so that assertEquals compares two Integer objects
        // rather than an int with an Integer.
        assertEquals(Integer.valueOf(Enums.FormCustomFuncAuditEnum.AUDITEDPASS.getKey()),
                forms.getForm(form.getId(), false).getCustomFunctionList().get(0).getAuditState());

        // deleted from the form in design
        design.checkAndLoadForm2Session(form.getId(), "");
        // ids holds a single id here; after the deletion the editing copy has no custom functions
        // left.
        page("delCustomFunction", "&ids=" + saved.getId());
        assertTrue(forms.getEditingForm(form.getId()).getCustomFunctionList().isEmpty());
    }

    @Test
    void customFunctionCodeIsReadFromAnUploadedFile() throws Exception {
        // The two lines are encoded as GBK, not UTF-8, so the comparison below holds only if
        // readCodeFromFile decodes GBK bytes correctly.
        File code = File.createTempFile("function", ".groovy");
        Files.write(code.toPath(), "// the total\nreturn \"总计\" + a\n".getBytes(Charset.forName("GBK")));
        FileManager files = FormTestSupport.bean("fileManager");
        // FileManager.save stores the temp file under the form category and gives the id that
        // readCodeFromFile takes.
        Long id = files.save(code, ApplicationCategoryEnum.form, code.getName(), new Date(), true).getId();
        JSONObject read = ajaxObject("cap4FormCustomFunctionManager", "readCodeFromFile", id);
        assertEquals("success", read.getString("result"));
        // The file's trailing newline is dropped in the returned info, while the newline between
        // the lines is kept.
        assertEquals("// the total\nreturn \"总计\" + a", read.getString("info"), "its lines kept");
        // a file that is not stored: no code, the failure told
        JSONObject missing = ajaxObject("cap4FormCustomFunctionManager", "readCodeFromFile", id + 1);
        assertNotEquals("success", missing.getString("result"));
        assertFalse(missing.containsKey("info"));
    }

    /** The editor's check of a formula: "" when the formula is valid. */
    private static String checked(String method, String formula, String type) throws Exception {
        // preExcFormula gets eight arguments and the other check methods get a ninth, null; the 0
        // and the two false values are the same in both calls.
        HostTestSupport.Answer a = "preExcFormula".equals(method)
                ? FormTestSupport.ajax("cap4FormManager", method, formula, type, form.getId(), 0, false, false)
                : FormTestSupport.ajax("cap4FormManager", method, formula, type, form.getId(), 0, false, false, null);
        assertEquals(200, a.status, formula + ": " + a);
        // The body is a JSON string parsed to a Java string: empty means the formula is valid, and
        // any other text reports a problem.
        return JSON.parseObject(a.body, String.class);
    }

    @Test
    void theFormulaCheckTakesSystemVariablesAndFieldDivisorsAndRefusesAMissingOperator() throws Exception {
        // A condition may compare a field with a bracketed system variable; type 0 is passed for a
        // condition.
        assertEquals("", checked("preExcCondition", "{Title}==[Department of the current user]", "0"));
        assertEquals("", checked("preExcFormula", "getMod({Amount},{Amount})", "formulaType_number"));
        // Two operands with no operator between them give a non-empty answer.
        assertNotEquals("", checked("preExcFormula", "{Amount} {Amount}", "formulaType_number"));
    }

    /** On a package import every member value a condition names that this system lacks is reported, also under and/or. */
    @Test
    void anImportReportsTheMissingMembersOfEveryComparisonOfACondition() throws Exception {
        // A clone is changed so the shared form keeps its field types; in the clone Title becomes
        // a member field, so its comparisons name members.
        FormBean owners = form.clone();
        owners.getFieldBeanByName("field0001").setInputType(FormFieldComEnum.EXTEND_MEMBER.getKey());
        // Each comparison naming an unknown member counts once: one for a single comparison, and
        // two when two comparisons are joined by and, or by or with brackets.
        assertEquals(1, FormulaValidate.validateFormula4BizRedirect("{Title}='::Ghost::-42'", owners).size());
        assertEquals(2, FormulaValidate.validateFormula4BizRedirect("{Title}='::Ghost::-42' and {Title}='::Ghost::-43'", owners).size());
        assertEquals(2, FormulaValidate.validateFormula4BizRedirect("({Title}='::Ghost::-42') or ({Title}='::Ghost::-43')", owners).size());
    }

    @Test
    void theDesignerSavesTheFormsBasicSettingsIntoTheGivenResult() throws Exception {
        CAP4FormDesignManager design = FormTestSupport.bean("cap4FormDesignManager");
        // saveFrom works on the editing copy, which is loaded into the session first.
        design.checkAndLoadForm2Session(form.getId(), "");
        Map<String, Object> basic = new HashMap<String, Object>();
        basic.put("formId", String.valueOf(form.getId()));
        basic.put("formName", form.getFormName() + " renamed");
        // The result map that is sent in comes back with step kept and with success and formName
        // added.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("step", "basic");
        JSONObject saved = ajaxObject("cap4FormDesignManager", "saveFrom", basic, result);
        assertEquals("basic", saved.getString("step"));
        assertEquals(Boolean.TRUE, saved.getBoolean("success"));
        assertEquals(form.getFormName() + " renamed", saved.getString("formName"));
        CAP4FormManager forms = FormTestSupport.bean("cap4FormManager");
        assertEquals(form.getFormName() + " renamed", forms.getEditingForm(form.getId()).getFormName());
        // Removes the editing copy, so the rename made here does not stay in the session for later
        // tests.
        design.removeEditForm(false, form.getId());
    }

    /** The unit with its child units is the signed-in account and the accounts below it at any depth. */
    @Test
    @SuppressWarnings("unchecked")
    void theUnitWithChildUnitsListsTheAccountsBelowIt() throws Exception {
        // Reaches the private accounts map of the OrgDataStore singleton by reflection and puts
        // test accounts straight into it.
        Field field = OrgDataStore.class.getDeclaredField("accounts");
        field.setAccessible(true);
        Map<Long, V3xOrgAccount> accounts = (Map<Long, V3xOrgAccount>) field.get(OrgDataStore.getInstance());
        // Each pair is id and superior: 91 sits under account 1 and 92 under 91, a chain two
        // levels below 1.
        long[][] below = {{91L, 1L}, {92L, 91L}};
        try {
            for (long[] b : below) {
                V3xOrgAccount a = new V3xOrgAccount();
                a.setId(b[0]);
                a.setOrgAccountId(b[0]);
                a.setSuperior(b[1]);
                accounts.put(b[0], a);
            }
            // Account 1 is the signed-in user's unit, so the answer is 1 followed by 91 and 92,
            // comma-separated.
            assertEquals("1,91,92", FormulaOrgFunction.org_currentUserIncludeChildUnitId());
        } finally {
            // Removes both accounts even when the assertion fails; afterwards the unit with its
            // child units is only 1 again.
            accounts.remove(91L);
            accounts.remove(92L);
        }
        assertEquals("1", FormulaOrgFunction.org_currentUserIncludeChildUnitId());
    }
}
