/*
 * Exercises the form engine end to end against one form, published once for the whole class,
 * through Spring beans and through the ajax and page requests the host answers. Each test signs
 * in, then reads, writes, deletes or designs against that shared form. Rows built by newRow are
 * saved through FormApi4Cap4 and read back by id or in the master list. Design tests first load
 * the form into the designer's session, because the design managers and pages work on that editing
 * copy. Page checks look for a marker string in the returned body, and ajax answers are compared
 * as raw body text.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.service.CAP4FormSystemInitializer;
import com.rentedex.cap4.form.service.CAP4FormTriggerExecuteInitializer;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.util.FlipInfo;

/** The jobs of the form engine, one test each, through the beans and URLs the host joins. */
class FormEngineJobsTest {

    /**
     * Published once in defineForm and shared by every test; the nanoTime suffix keeps its name
     * apart from forms left by earlier runs.
     */
    private static FormBean form;

    @BeforeAll
    static void defineForm() throws Exception {
        form = FormTestSupport.publishedForm("Orders " + System.nanoTime());
    }

    @BeforeEach
    void signIn() {
        FormTestSupport.signIn();
    }

    /**
     * Builds an unsaved master row of the shared form in the unflowed, unlocked state, with a
     * title in field0001, an amount in field0002 and the current date in field0003; callers save
     * it themselves.
     */
    private static FormDataMasterBean newRow(String title, int amount) {
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.addFieldValue("field0001", title);
        row.addFieldValue("field0002", amount);
        row.addFieldValue("field0003", new Date());
        return row;
    }

    @Test
    void startUpInitializersRunAndTheCacheReloadsFormsFromTheDatabase() {
        // The initializers are found as Spring beans of their common base type, and the map is
        // printed in the failure message so a missing one can be seen.
        Map<String, AbstractSystemInitializer> inits = HostTestSupport.context().getBeansOfType(AbstractSystemInitializer.class);
        assertTrue(inits.values().stream().anyMatch(i -> i instanceof CAP4FormSystemInitializer), inits.toString());
        assertTrue(inits.values().stream().anyMatch(i -> i instanceof CAP4FormTriggerExecuteInitializer), inits.toString());

        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        // After a full reload the shared form must still be found, which shows it is read back
        // from the database and not only held from the moment it was published.
        cache.initialize();
        FormBean reloaded = cache.getForm(form.getId());
        assertNotNull(reloaded, "the stored form is loaded by a full reload");
        assertEquals(form.getFormName(), reloaded.getFormName());
        // The reloaded definition must keep both tables and field0002; a reload that dropped a
        // table or field fails here.
        assertEquals(2, reloaded.getTableList().size());
        assertNotNull(reloaded.getFieldBeanByName("field0002"));
        // the registries filled at start-up
        assertNotNull(FormTriggerUtil.getTriggerActionByKey("Update"));
        assertNotNull(FormFieldUtil.getFormFieldCtrl("text"));
    }

    @Test
    void readsAFormItsTablesAndItsData() throws Exception {
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        assertEquals(form.getFormName(), api.getForm(form.getId()).getFormName());
        String master = form.getMasterTableBean().getTableName();
        assertEquals(master, api.getTable(master).getTableName());

        FormDataMasterBean row = newRow("first", 7);
        api.saveOrUpdateFormData(row, form.getId(), true);
        FormDataMasterBean read = api.findDataById(row.getId(), form.getId(), null);
        // String.valueOf compares the text whatever type the stored value comes back as.
        assertEquals("first", String.valueOf(read.getFieldValue("field0001")));
        // A fresh FlipInfo and an empty condition map list the form's master rows. Other tests add
        // rows to the same form, so only the presence of this row's id is checked.
        List<FormDataMasterBean> list = api.findMasterDataList(new FlipInfo(), form.getId(), null, new HashMap<String, Object>());
        assertTrue(list.stream().anyMatch(d -> row.getId().equals(d.getId())), list.toString());
    }

    @Test
    void writesUpdatesAndDeletesFormDataAndAnswersItsLock() throws Exception {
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean row = newRow("draft", 1);
        api.saveOrUpdateFormData(row, form.getId(), true);
        // updateData changes one field of one row, named by table and field, and its answer is
        // asserted true before the value is read back.
        assertTrue(api.updateData(row.getId(), form.getMasterTableBean().getTableName(), "field0001", "final"));
        assertEquals("final", String.valueOf(api.findDataById(row.getId(), form.getId(), null).getFieldValue("field0001")));

        // checkLock goes through the ajax route with the form id and the row id as text; for this
        // freshly saved row the body is the text false.
        HostTestSupport.Answer lock = FormTestSupport.ajax("cap4FormManager", "checkLock", form.getId(), String.valueOf(row.getId()));
        assertEquals(200, lock.status, lock.toString());
        assertEquals("false", lock.body);

        api.deleteData(row.getId(), form);
        // Once the row is deleted, findDataById answers null for its id.
        assertNull(api.findDataById(row.getId(), form.getId(), null));
    }

    @Test
    void preEvaluatesFormulasAndShowsTheFormulaEditor() throws Exception {
        // The same request is sent with a valid formula and with a broken one. Both answer 200, so
        // the two cases can only be told apart by their bodies.
        HostTestSupport.Answer ok = FormTestSupport.ajax("cap4FormManager", "preExcFormula", "{Amount}+1", "0",
                form.getId(), 0, false, false);
        assertEquals(200, ok.status, ok.toString());
        HostTestSupport.Answer bad = FormTestSupport.ajax("cap4FormManager", "preExcFormula", "{Amount}+", "0",
                form.getId(), 0, false, false);
        assertEquals(200, bad.status, bad.toString());
        // Only the difference between the two bodies is checked, not the wording of either.
        assertFalse(bad.body.equals(ok.body), ok + " / " + bad);

        // The formula help page is a plain GET, and the marker string shows which view was
        // rendered.
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/formula.do?method=formulaHelp");
        assertEquals(200, page.status, page.toString());
        assertTrue(page.body.contains("formulaHelp4CAP4"), page.body);
    }

    @Test
    void customFunctionNamesAreCheckedThroughAjax() throws Exception {
        // the answer is whether the name is already taken
        HostTestSupport.Answer a = FormTestSupport.ajax("cap4FormCustomFunctionManager", "checkFunctionName", null,
                "myFunction", form.getId());
        assertEquals(200, a.status, a.toString());
        // On the shared form the name myFunction is free, so the body is the text false.
        assertEquals("false", a.body);
    }

    @Test
    void triggerDesignPageListsTheTriggerActions() throws Exception {
        // The form id is passed as a query parameter, and the marker shows that the
        // customerTrigger view was rendered.
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/formInnerBusiness.do?method=customerTrigger&formId="
                + form.getId());
        assertEquals(200, page.status, page.toString());
        assertTrue(page.body.contains("customerTrigger"), page.body);
    }

    @Test
    void fieldDesignAnswersWhetherAFieldHoldsData() throws Exception {
        // the designer opens the form first (its editing copy)
        CAP4FormDesignManager design = FormTestSupport.bean("cap4FormDesignManager");
        design.checkAndLoadForm2Session(form.getId(), "field");
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        // Saving a row gives field0001 data, so isHasData, asked about the editing copy loaded
        // just above, answers the text true.
        api.saveOrUpdateFormData(newRow("held", 3), form.getId(), true);
        HostTestSupport.Answer a = FormTestSupport.ajax("cap4FormFieldDesignManager", "isHasData", "field0001", form.getId());
        assertEquals(200, a.status, a.toString());
        assertEquals("true", a.body);
    }

    @Test
    @SuppressWarnings("unchecked")
    void serialNumbersOfAFormAreFoundInItsDefaultsAndFormulas() throws Exception {
        // A separate form gets two stored serial numbers: one is used as a default value and the
        // other through a formula.
        FormBean numbered = FormTestSupport.publishedForm("Numbered " + System.nanoTime(), true);
        FormSerialNumber byDefault = FormTestSupport.storedSerialNumber(numbered, "SD" + System.nanoTime(), 3, "D", 1L);
        FormSerialNumber byFormula = FormTestSupport.storedSerialNumber(numbered, "SF" + System.nanoTime(), 3, "F", 1L);
        // The form is loaded into the cache again after the serial numbers are stored, and the
        // result replaces the local reference.
        numbered = ((CAP4FormCacheManager) FormTestSupport.bean("cap4FormCacheManager")).initForm(numbered.getId());
        // in the designer, field0002's formula draws the one and the add operation gives field0001 the other as its default value
        CAP4FormDesignManager design = FormTestSupport.bean("cap4FormDesignManager");
        FormBean editing = design.checkAndLoadForm2Session(numbered.getId(), "field");
        // The designer's tables come back as nested maps; entry 1 of front_formmain's fieldInfo
        // list is field0002, and its formulaInfo is set to call serialNumber with the formula
        // serial number's variable name.
        Map<String, Object> tables = editing.getTableJsonObj4design();
        ((List<Map<String, Object>>) ((Map<String, Object>) tables.get("front_formmain")).get("fieldInfo")).get(1)
                .put("formulaInfo", "serialNumber('" + byFormula.getVariableName() + "')");
        FormViewBean view = editing.getFormViewList().get(0);
        FormTestSupport.mergeBaseInfo(numbered, editing, tables, "field0001,field0002,field0003");
        Map<String, Object> auth = new HashMap<String, Object>();
        // In the add operation every field is made editable, and field0001 then gets the default
        // serial number by id, with its variable name as the shown name.
        for (String f : editing.getAllFieldNames()) {
            auth.put(f + "_access", Enums.FieldAccessType.edit.getKey());
        }
        auth.put("field0001_defaultValueType", "serialNumber");
        auth.put("field0001_defaultValue", String.valueOf(byDefault.getId()));
        auth.put("field0001_showName", byDefault.getVariableName());
        auth.put("field0001_isInitNull", "0");
        FormAuthViewBean add = view.getOperations().get(0);
        // The operation payload names the view's first operation by id and type, marks it as the
        // default operation and gives it no high auths.
        Map<String, Object> op = new JSONObject().fluentPut("authId", String.valueOf(add.getId())).fluentPut("authTypeValue", add.getType())
                .fluentPut("viewId", String.valueOf(view.getId())).fluentPut("formId", String.valueOf(numbered.getId()))
                .fluentPut("defaultAuth", "true").fluentPut("authTitle", add.getName()).fluentPut("highAuths", "");
        // saveOrUpdateAuth takes the field map first and the operation map second.
        assertEquals(200, FormTestSupport.ajax("cap4FormAuthDesignManager", "saveOrUpdateAuth", auth, op).status);
        CAP4SerialNumberManager serials = FormTestSupport.bean("cap4SerialNumberManager");
        // The set comparison ignores order but fails on a missing or an extra id, so exactly the
        // two serial numbers must be found in the editing copy.
        assertEquals(new HashSet<Long>(Arrays.asList(byDefault.getId(), byFormula.getId())),
                serials.getSerialNumber4FormBean(design.getEditingForm(false, numbered.getId())));
    }

    @Test
    void bindAndFieldDesignPagesRenderForAFormInDesign() throws Exception {
        CAP4FormDesignManager design = FormTestSupport.bean("cap4FormDesignManager");
        // The form is loaded into the session in design mode before the bind and field design
        // pages are requested.
        design.checkAndLoadForm2Session(form.getId(), "design");
        // Each pair holds a URL prefix and a marker that the page body must contain.
        String[][] pages = {
            {"/cap4/bindDesign.do?method=index&formId=", "bindDesign4CAP4"},
            {"/cap4/fieldDesign.do?method=formAdvancedSet&formId=", "formAdvancedSet"},
        };
        StringBuilder failed = new StringBuilder();
        for (String[] p : pages) {
            HostTestSupport.Answer a = HostTestSupport.get(p[0] + form.getId());
            if (a.status != 200 || !a.body.contains(p[1])) {
                // For a failed page, up to 1500 characters are kept, starting at the first
                // "Message" in the body, or at 0 if there is none. For example, an 800-character
                // body with no "Message" gives start 0 and end min(800, 1500) = 800.
                failed.append(p[0]).append(" -> ").append(a.status).append(' ')
                        .append(a.body.substring(Math.max(0, a.body.indexOf("Message")), Math.min(a.body.length(), Math.max(0, a.body.indexOf("Message")) + 1500))).append('\n');
            }
        }
        // Failures are gathered first and asserted once, so a single run reports every page that
        // failed.
        assertEquals("", failed.toString());
    }
}
