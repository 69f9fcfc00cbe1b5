/*
 * Exercises more form-engine jobs, each on forms published fresh by its own test: serial-number
 * generation and reset, business relations that fill a source form from a target form, the
 * operation (auth) designer's pages and ajax methods, and the interflow design pages for a form of
 * the older engine. Every test signs in first, and nanoTime in the names keeps runs apart. Ajax
 * answers are checked on their raw bodies, and designer changes are read back from the editing
 * copy through CAP4FormManager.getEditingForm. The interflow test removes its older-engine form in
 * a finally block.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.interflow.trigger.design.FormTriggerCap4Trigger3BaseDesignManager;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialNumberDAO;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.UUIDLong;

/** More jobs of the form engine: serial numbers, relations. */
class FormMoreJobsTest {

    @BeforeEach
    void signIn() {
        FormTestSupport.signIn();
    }

    @Test
    void serialNumbersAreGeneratedStoredAndReset() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Serials " + System.nanoTime());
        // The stored serial number starts at value 7; the assertions below show the 4 and the S
        // giving its digit count and prefix.
        FormSerialNumber po = FormTestSupport.storedSerialNumber(form, "SN" + System.nanoTime(), 4, "S", 7L);
        SerialNumberDAO dao = FormTestSupport.bean("serialNumberDAO");

        CAP4SerialNumberManager serials = FormTestSupport.bean("cap4SerialNumberManager");
        // Each call returns the current value, formatted, and then advances it. Value 7 gives
        // S0007, value 8 gives S0008, and the stored value is left at 9.
        assertEquals("S0007", serials.getSerialNumberValue(po.getId()));
        assertEquals("S0008", serials.getSerialNumberValue(po.getId()));
        assertEquals(Long.valueOf(9L), dao.selectById(po.getId()).getValue());

        // The formula names the serial number by variable name, and getSerialNumber4FormBean finds
        // its id through it; only the in-memory field bean is changed.
        form.getFieldBeanByName("field0001").setFormulaData("serialNumber('" + po.getVariableName() + "')");
        assertTrue(serials.getSerialNumber4FormBean(form).contains(po.getId()));
        // The reset takes the serial numbers the form uses and sets their stored value back to 1,
        // from 9 here.
        serials.resetSerialNumber(form);
        assertEquals(Long.valueOf(1L), dao.selectById(po.getId()).getValue());
    }

    @Test
    void relationsAreSavedCheckedListedAndFillTheSourceForm() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Relation from " + System.nanoTime());
        FormBean target = FormTestSupport.publishedForm("Relation to " + System.nanoTime());
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean targetRow = FormDataMasterBean.newInstance(target);
        targetRow.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        targetRow.addFieldValue("field0001", "from the target");
        // The target row is saved first, so the relation has data to copy at run time.
        api.saveOrUpdateFormData(targetRow, target.getId(), true);

        // A single mapping copies the target's field0001 into the source's field0001;
        // relationMapList holds one entry wrapping that mapping list.
        Map<String, Object> mapping = new HashMap<String, Object>();
        mapping.put("source", "field0001");
        mapping.put("target", "field0001");
        Map<String, Object> oneMapping = new HashMap<String, Object>();
        oneMapping.put("mapping", Collections.singletonList(mapping));
        List<Object> relationMapList = new ArrayList<Object>();
        relationMapList.add(oneMapping);
        Map<String, Object> info = new HashMap<String, Object>();
        String name = "Fill " + System.nanoTime();
        // An id of "0" goes with a name not used before, and the name is later found in the
        // listing, so the save creates a relation.
        info.put("id", "0");
        info.put("name", name);
        info.put("state", "1");
        info.put("relationType", "2");
        info.put("sourceFormId", String.valueOf(source.getId()));
        info.put("targetFormId", String.valueOf(target.getId()));
        info.put("targetTable", target.getMasterTableBean().getTableName());
        info.put("relationMapList", relationMapList);
        HostTestSupport.Answer saved = FormTestSupport.ajax("cap4FormBusinessRelationManager", "saveBusinessRelation", info);
        assertEquals(200, saved.status, saved.toString());
        assertTrue(saved.body.contains("success"), saved.body);

        HostTestSupport.Answer taken = FormTestSupport.ajax("cap4FormBusinessRelationManager", "validateRelationName",
                source.getId(), "", name);
        // Once saved, the name is reported as taken for the source form, so the body is the text
        // false.
        assertEquals("false", taken.body, taken.toString());
        HostTestSupport.Answer list = FormTestSupport.ajax("cap4FormBusinessRelationManager", "getBusinessRelationByFormId",
                source.getId(), target.getId());
        // The listing asked for by source and target ids must include the new relation's name.
        assertTrue(list.body.contains(name), list.toString());

        // at run time the relation fills the source form's field from the target form's data
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        FormBean cachedSource = cache.getForm(source.getId());
        // The saved relation is attached to the cached source form, whose relation id list now has
        // exactly one entry.
        assertEquals(1, cachedSource.getFormRelationshipIdList().size());
        // the designer marks the filled field with its relation (a field attribute of the form's definition)
        cachedSource.getFieldBeanByName("field0001").setRelationId(cachedSource.getFormRelationshipIdList().get(0));
        FormDataMasterBean sourceRow = FormDataMasterBean.newInstance(cachedSource);
        CAP4FormRelationActionManager relations = FormTestSupport.bean("cap4FormRelationActionManager");
        // dealSysRelation fills field0001 of the new source row from the target's saved row, and
        // the value read back must be the target's text.
        relations.dealSysRelation(cachedSource, sourceRow, null, cachedSource.getFieldBeanByName("field0001"), null,
                new HashSet<String>());
        assertEquals("from the target", String.valueOf(sourceRow.getFieldValue("field0001")));
    }

    @Test
    void theAuthDesignPageAndItsAjaxMethodsWorkOnTheFormInDesign() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Auth design " + System.nanoTime(), true);
        FormViewBean view = form.getFormViewList().get(0);
        FormAuthViewBean add = view.getOperations().get(0);
        String m = "cap4FormAuthDesignManager";
        HostTestSupport.Answer page = HostTestSupport.get("/cap4/authDesign.do?method=index&formId=" + form.getId());
        assertEquals(200, page.status, page.toString());
        // The index page must show the first operation's name and the view id.
        assertTrue(page.body.contains(add.getName()) && page.body.contains(String.valueOf(view.getId())), page.body);
        String show = Enums.FormAuthorizationType.show.getKey();
        // Each designer action is opened as a GET on the same controller. Only status 200 is
        // checked, and the action is named in the failure message.
        for (String action : new String[] { "formDesignAuthSlave", "formDesignHighAuthSlave", "formDesignAuthDefault&fieldName=field0001",
                "highAuthDesign", "highAuthFieldAuthDesign", "fieldAuthAdvanceSet&fieldName=field0004&viewType=view",
                "saveAs&initOperationType=" + show, "views4SaveAs", "auths4SaveAs&initOperationType=" + show }) {
            HostTestSupport.Answer a = HostTestSupport.get("/cap4/authDesign.do?method=" + action + "&formId=" + form.getId());
            assertEquals(200, a.status, action + " " + a);
        }

        // a new update operation of the view, every field editable
        Map<String, Object> auth = new HashMap<String, Object>();
        for (FormFieldBean f : form.getAllFieldBeans()) {
            auth.put(f.getName() + "_access", Enums.FieldAccessType.edit.getKey());
        }
        Map<String, Object> info = new HashMap<String, Object>();
        // An authId of "0" with defaultAuth false adds a new update operation, named Edit it, to
        // the form's first view.
        info.put("authId", "0");
        info.put("authTypeValue", Enums.FormAuthorizationType.update.getKey());
        info.put("viewId", String.valueOf(view.getId()));
        info.put("formId", String.valueOf(form.getId()));
        info.put("defaultAuth", "false");
        info.put("authTitle", "Edit it");
        info.put("highAuths", "");
        HostTestSupport.Answer saved = FormTestSupport.ajax(m, "saveOrUpdateAuth", auth, info);
        assertEquals(200, saved.status, saved.toString());
        CAP4FormManager formManager = FormTestSupport.bean("cap4FormManager");
        FormAuthViewBean edit = null;
        // The new operation's id is only known by finding it by name in the editing copy; if the
        // name repeated, the last match would be kept.
        for (FormAuthViewBean a : formManager.getEditingForm(form.getId()).getFormView(view.getId()).getOperations()) {
            if ("Edit it".equals(a.getName())) {
                edit = a;
            }
        }
        assertTrue(edit != null, "the operation is in the form in design");
        HostTestSupport.Answer got = FormTestSupport.ajax(m, "getAuthById4Edit", edit.getId(), form.getId());
        // The operation's edit data lists each field's access, so field0002 shows the edit key,
        // and the title Edit it appears as well.
        assertTrue(got.body.contains("\"field0002_access\":\"" + Enums.FieldAccessType.edit.getKey() + "\"")
                && got.body.contains("Edit it"), got.toString());

        // name checks: taken in the view, free elsewhere
        Map<String, Object> name = new HashMap<String, Object>();
        name.put("formId", form.getId());
        name.put("viewId", view.getId());
        name.put("viewValues", String.valueOf(view.getId()));
        name.put("authName", "Edit it");
        // Edit it is now taken in this view, so both checks answer false; the by-forms check
        // answers true for the unused name.
        assertTrue(FormTestSupport.ajax(m, "checkAuthNameRepeat", name).body.contains("false"));
        assertTrue(FormTestSupport.ajax(m, "checkAuthNameRepeatByForms", name).body.contains("false"));
        name.put("authName", "Unused");
        assertTrue(FormTestSupport.ajax(m, "checkAuthNameRepeatByForms", name).body.contains("true"));

        // save as a new operation, then over the first one
        Map<String, Object> as = new HashMap<String, Object>();
        // saveAsType new copies Edit it as Copy of edit. The same map with update then writes it
        // over the add operation, named by its view id and operation id joined by a dot.
        as.put("saveAsType", "new");
        as.put("formId", form.getId());
        as.put("oldAuthId", edit.getId());
        as.put("oldViewId", view.getId());
        as.put("viewValues", String.valueOf(view.getId()));
        as.put("authName", "Copy of edit");
        as.put("operationType", "");
        HostTestSupport.Answer copied = FormTestSupport.ajax(m, "saveAsByType", as);
        assertTrue(copied.body.contains("true"), copied.toString());
        as.put("saveAsType", "update");
        as.put("updateAuthIds", view.getId() + "." + add.getId());
        HostTestSupport.Answer over = FormTestSupport.ajax(m, "saveAsByType", as);
        assertTrue(over.body.contains("true"), over.toString());
        // After the overwrite, field0001 of the add operation has edit access, copied from Edit
        // it.
        assertEquals(Enums.FieldAccessType.edit.getKey(), formManager.getEditingForm(form.getId()).getFormView(view.getId())
                .getAuthorizaton(add.getId()).getFormAuthorizationField("field0001").getAccess());

        // the list of operations, then one deleted
        Map<String, Object> list = new HashMap<String, Object>();
        list.put("initOperationType", Enums.FormAuthorizationType.show.getKey());
        list.put("formId", String.valueOf(form.getId()));
        list.put("operationType", "");
        list.put("formView", "");
        HostTestSupport.Answer paged = FormTestSupport.ajax(m, "authListPageing", new HashMap<String, Object>(), list);
        // Operations are listed under view-id.operation-id keys. Once deleteAuthByIds removes Edit
        // it, its key no longer appears in the list.
        assertTrue(paged.body.contains("Copy of edit") && paged.body.contains(view.getId() + "." + edit.getId()), paged.toString());
        HostTestSupport.Answer deleted = FormTestSupport.ajax(m, "deleteAuthByIds",
                Collections.singletonList(String.valueOf(edit.getId())), view.getId(), form.getId());
        assertTrue(deleted.body.contains("success"), deleted.toString());
        assertTrue(!FormTestSupport.ajax(m, "authListPageing", new HashMap<String, Object>(), list).body.contains(
                view.getId() + "." + edit.getId()));

        // a serial number whose display is longer than the field
        FormSerialNumber po = new FormSerialNumber();
        po.setId(Math.abs(UUIDLong.longUUID())); // the check takes digits only
        po.setVariableName("LONG" + System.nanoTime());
        po.setDigit(4);
        // With this long prefix the shown number does not fit field0002, so that field's answer is
        // the JSON string SerialNumberLengthTooLarge, while field0001's answer is the empty JSON
        // string.
        po.setPrefix("A-PREFIX-LONGER-THAN-TWENTY");
        po.setValue(1L);
        po.setRuleReset(0);
        po.setAccountId(1L);
        po.setCreateDate(new Date());
        po.setCurrentMarkDate(new Date());
        ((SerialNumberDAO) FormTestSupport.bean("serialNumberDAO")).saveForceFlush(po);
        ((FormCacheManager) FormTestSupport.bean("formCacheManager")).addFormSerialNumberBean(po.getId(), new FormSerialNumberBean(po));
        assertEquals("\"SerialNumberLengthTooLarge\"",
                FormTestSupport.ajax(m, "checkSerialNumberLength", "field0002", String.valueOf(po.getId()), form.getId()).body);
        assertEquals("\"\"", FormTestSupport.ajax(m, "checkSerialNumberLength", "field0001", String.valueOf(po.getId()), form.getId()).body);
    }

    @Test
    void theInterFlowDesignPagesShowAFormOfTheOlderEngine() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Interflow source " + System.nanoTime());
        // A form of the older engine's own FormBean type, made by the test support; the finally
        // block below removes it.
        com.rentedex.ctp.form.bean.FormBean target = FormTestSupport.olderForm("Older target " + System.nanoTime());
        try {
            HostTestSupport.Answer templates = HostTestSupport.get("/cap4/capInterFlow.do?method=selectTemplate&targetFormId=" + target.getId());
            assertEquals(200, templates.status, templates.toString());
            // While the older form is an information form, its template list includes Old
            // template.
            assertTrue(templates.body.contains("Old template"), templates.body);
            HostTestSupport.Answer fields = HostTestSupport.get("/cap4/capInterFlow.do?method=batchSelectFields&type=relation&formId=" + target.getId());
            assertEquals(200, fields.status, fields.toString());
            // A non-empty field list is rendered as the list's text, showing Left2RightVO objects.
            // An id that names no form gives an empty list, which shows as [].
            assertTrue(fields.body.contains("[com.rentedex.cap4.form.modules.component.Left2RightVO@"), fields.body);
            HostTestSupport.Answer none = HostTestSupport.get("/cap4/capInterFlow.do?method=batchSelectFields&formId=" + UUIDLong.longUUID());
            assertTrue(none.body.contains("<dd id=\"fieldList\">[]</dd>"), none.body);
            HostTestSupport.Answer design = HostTestSupport.get("/cap4/capInterFlow.do?method=editTrigger2Cap3Form&formId=" + source.getId()
                    + "&targetId=" + target.getId());
            assertEquals(200, design.status, design.toString());
            // an information form of the older engine takes the unflow create action, not the flow one
            assertTrue(design.body.contains(target.getFormName()) && design.body.contains("<dd id=\"targetFormType\">6</dd>")
                    && design.body.contains("FormTriggerCap4Create3UnFlowDesignManager")
                    && !design.body.contains("FormTriggerCap4Create3FlowDesignManager"), design.body);
            // the design manager of the action reads back what it took from the designer's page
            FormTriggerBean trigger = new FormTriggerBean();
            trigger.setSourceFormId(source.getId());
            trigger.setTargetFormId(target.getId());
            // The first unflow template key of the older form's bind is used as the template the
            // designer page would send.
            String templateId = target.getBind().getUnFlowTemplateMap().keySet().iterator().next();
            Map<String, String> page = new HashMap<String, String>();
            page.put("actionId", "");
            page.put("actionType", "Cap4Create3UnFlow");
            page.put("templateId", templateId);
            // flowMem names member 1001 in the name|type|id form, and the fill-back entries map
            // field0001 to field0001.
            page.put("flowMem", "admin|Member|1001");
            page.put("fillBackKey", "field0001");
            page.put("fillBackType", "field");
            page.put("fillBackValue", "field0001");
            FormTriggerCap4Trigger3BaseDesignManager unflow = FormTestSupport.bean("formTriggerCap4Create3UnFlowDesignManager");
            // getActionFromMap builds the action from the page map, and getParamFromAction reads
            // it back. The template content, fill-back key and target form id must all survive
            // that round trip.
            Map<String, Object> back = unflow.getParamFromAction(trigger, unflow.getActionFromMap(trigger, page));
            assertEquals("Old template", back.get("content"), back.toString());
            assertEquals("field0001", back.get("fillBackKey"));
            assertEquals(target.getId(), back.get("formId"));
            // Once the older form is stored again as a process form, the design page reports
            // targetFormType 1 and offers the flow create action, and Old template drops out of
            // the template list.
            target.setFormType(com.rentedex.ctp.form.util.Enums.FormType.processesForm.getKey());
            HostTestSupport.storeOlderForm(target);
            HostTestSupport.Answer flow = HostTestSupport.get("/cap4/capInterFlow.do?method=editTrigger2Cap3Form&formId=" + source.getId()
                    + "&targetId=" + target.getId());
            assertTrue(flow.body.contains("<dd id=\"targetFormType\">1</dd>")
                    && flow.body.contains("FormTriggerCap4Create3FlowDesignManager"), flow.body);
            HostTestSupport.Answer flowTemplates = HostTestSupport.get("/cap4/capInterFlow.do?method=selectTemplate&targetFormId=" + target.getId());
            assertEquals(200, flowTemplates.status, flowTemplates.toString());
            assertTrue(!flowTemplates.body.contains("Old template"), flowTemplates.body);
        } finally {
            // Removed in finally, so a failed assertion leaves no older-engine form behind for
            // later tests.
            HostTestSupport.removeOlderForm(target);
        }
    }
}
