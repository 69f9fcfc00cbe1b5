/*
 * Tests that relations and triggers between forms, designed through the designer's Ajax methods
 * and .do pages, are stored as rows, mirrored in the form cache, listed, shown and removed
 * together with what hangs on them. Each test builds its own published forms, with
 * System.nanoTime() in their names so that forms from earlier tests in the same host never share a
 * name. The helpers at the bottom carry the shared paths. saveUserRelation and saveMessageTrigger
 * post what the designer posts and return the new id, and rows reads the stored rows straight from
 * the DAO so they can be compared with the cache. ajax and page fail the test unless the host
 * answers 200, so the tests that expect a 500 call the host themselves.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.beanloader.FormBusinessRelationLoader;
import com.rentedex.cap4.form.beanloader.FormBusinessTriggerLoader;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormTriggerDesignManager;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.util.UUIDLong;

/**
 * Relations and triggers designed through the designer's entry points: the Ajax managers
 * cap4FormInnerBusinessManager / cap4FormBusinessRelationManager, the trigger design manager and the pages of
 * /cap4/formInnerBusiness.do, on forms made by FormTestSupport.
 */
class RelationDesignTest {

    /**
     * Every page call appends a method name and its query to this prefix, so
     * "editRelation&type=view..." becomes the full request path.
     */
    private static final String PAGE = "/cap4/formInnerBusiness.do?method=";

    @Test
    void aRelationIsDesignedStoredCachedListedAndShown() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Order " + System.nanoTime());
        FormBean target = browsableForm("Stock " + System.nanoTime());
        String name = "Pick stock " + System.nanoTime();
        // Passing "0" as the id makes a new relation, and the helper returns the id the manager
        // gave it; at the end of this test that returned id is passed back to replace the row
        // instead.
        String id = saveUserRelation(source, target, "0", name);

        // get(0) relies on the fresh source form holding only this one relation.
        CAPFormBusinessRelation row = rows(source.getId(), "relation").get(0);
        assertEquals(Long.valueOf(id), row.getId());
        assertEquals(name, row.getName());
        assertEquals(target.getId(), row.getTargetFormId());
        // The cache keeps the relation bean under its id and also the relation id in the source
        // form's own id list, so both are checked.
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        assertEquals(name, cache.getFormRelationshipBean(Long.valueOf(id)).getName());
        assertTrue(cache.getForm(source.getId()).getFormRelationshipIdList().contains(Long.valueOf(id)));

        // getRelationConfigInfo answers the stored relation as JSON. Each shipList entry is itself
        // JSON text, so the field0001-from-field0002 pair set by saveUserRelation is matched as a
        // substring.
        JSONObject config = JSON.parseObject(ajax("getRelationConfigInfo", Collections.singletonMap("relationId", id)));
        assertEquals(name, config.getString("name"));
        assertEquals("0", config.getString("interface"));
        assertEquals(String.valueOf(target.getId()), config.getJSONObject("targetInfo").getString("targetFormId"));
        assertTrue(config.getJSONArray("shipList").getString(0).contains("\"field0001\":\"field0002\""), config.toString());
        String inner = ajax("getFormInnerBusiness", Collections.singletonMap("sourceFormId", String.valueOf(source.getId())));
        assertTrue(inner.contains(name), inner);
        Map<String, Object> src = new HashMap<String, Object>();
        src.put("formId", String.valueOf(target.getId()));
        src.put("sourceType", "cap4form");
        // The target's tables come back as one string: the master table name, a comma, then the
        // first sub table name.
        JSONObject targetInfo = JSON.parseObject(ajax("getFormSource4Relation", src));
        assertEquals(target.getMasterTableBean().getTableName() + "," + target.getSubTableBean().get(0).getTableName(),
                targetInfo.getString("tableName"));

        // In view mode formId=0 is passed, yet the page still names the source form, which it
        // finds through the relation. tableNumber is the part of the master table name after its
        // first underscore, so a name like "a_b" shows "b".
        String page = page("editRelation&type=view&relationId=" + id + "&formId=0");
        assertTrue(page.contains("<dd id=\"formBean\">" + source.getFormName() + "</dd>") && page.contains(name)
                && page.contains("<dd id=\"tableNumber\">" + source.getMasterTableBean().getTableName().split("_")[1]), page);

        // saved again under its id: the row is replaced, the cache follows
        saveUserRelation(source, target, id, "Renamed " + name);
        // Saving under the existing id leaves one row, not two, and the cached bean carries the
        // new name as well.
        List<CAPFormBusinessRelation> after = rows(source.getId(), "relation");
        assertEquals(1, after.size());
        assertEquals("Renamed " + name, after.get(0).getName());
        assertEquals("Renamed " + name, cache.getFormRelationshipBean(Long.valueOf(id)).getName());
        // With an empty second argument, the name just saved is answered "false".
        assertEquals("false", FormTestSupport.ajax("cap4FormBusinessRelationManager", "validateRelationName", source.getId(), "",
                "Renamed " + name).body);
    }

    @Test
    void aTriggerIsDesignedStoredCachedAndShownOnItsPages() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Ticket " + System.nanoTime());
        FormBean target = FormTestSupport.publishedForm("Desk " + System.nanoTime(), true);
        // "formOuter" makes a trigger aimed at the target form; the same helper is used below with
        // "dataInterface".
        String id = saveMessageTrigger(source, target, "Tell the desk", "formOuter");

        CAPFormBusinessRelation row = rows(source.getId(), "trigger").get(0);
        assertEquals(Long.valueOf(id), row.getId());
        // The action list is stored inside the row's content, so the action type and its message
        // text both appear in it.
        assertTrue(row.getContent().contains("Message") && row.getContent().contains("a ticket came"), row.getContent());
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        assertEquals("Tell the desk", cache.getFormTriggerBean(Long.valueOf(id)).getName());
        // a trigger to another form is listed between the two forms, not among the form's inner business
        String between = FormTestSupport.ajax("cap4FormBusinessRelationManager", "getBusinessRelationByFormId", target.getId(),
                source.getId()).body;
        // Asked with the target id first and the source id second, the between-forms listing
        // carries the trigger.
        assertTrue(between.contains("Tell the desk"), between);
        assertFalse(ajax("getFormInnerBusiness", Collections.singletonMap("sourceFormId", String.valueOf(source.getId())))
                .contains("Tell the desk"));

        // Each trigger page is opened in view mode and is identified by the design manager it
        // names. formId=0 again leaves the page to find the source through the trigger.
        String edit = page("editTrigger&type=view&formId=0&triggerId=" + id);
        assertTrue(edit.contains("<dd id=\"targetFormName\">" + target.getFormName() + "</dd>")
                && edit.contains("<dd id=\"sourceFormBean\">" + source.getFormName() + "</dd>")
                && edit.contains("FormTriggerMessageDesignManager"), edit);
        String outer = page("editTrigger2OuterForm&type=view&triggerId=" + id);
        assertTrue(outer.contains("<dd id=\"targetFormBean\">" + target.getFormName() + "</dd>")
                && outer.contains("<dd id=\"sourceFormBean\">" + source.getFormName() + "</dd>")
                && outer.contains("field0004(Item)") && outer.contains("FormTriggerCreateUnflowDesignManager"), outer);
        String magic = page("editTrigger2DataMagic&type=view&triggerId=" + id);
        assertTrue(magic.contains("<dd id=\"sourceFormBean\">" + source.getFormName() + "</dd>")
                && magic.contains("FormTriggerCreateFlowDesignManager"), magic);
        // The self-trigger page takes the source form's id and no trigger id.
        String self = page("editTrigger4FormSelf&type=view&formId=" + source.getId());
        assertTrue(self.contains("<dd id=\"formBean\">" + source.getFormName() + "</dd>")
                && self.contains("FormTriggerAutoInsertDesignManager"), self);

        // the designer reads the trigger and its action back, checks names, and deletes it
        String editor = FormTestSupport.ajax("cap4FormTriggerDesignManager", "editTrigger",
                "{\"formId\":\"" + source.getId() + "\",\"triggerId\":\"" + id + "\"}").body;
        assertTrue(editor.contains("\"name\":\"Tell the desk\"") && editor.contains("\"id\":\"Message\""), editor);
        String actions = FormTestSupport.ajax("cap4FormTriggerDesignManager", "getActionList", "{\"triggerId\":\"" + id + "\"}").body;
        assertTrue(actions.contains("\"msgContent\":\"a ticket came\"") && actions.contains("\"messageMem\":\"Member|1001\""), actions);
        // Arguments are name, form id, trigger id. With no trigger id the taken name answers
        // "false"; passing the trigger's own id answers "true", so a trigger may keep its own
        // name.
        assertEquals("false", FormTestSupport.ajax("cap4FormTriggerDesignManager", "validateTriggerName", "Tell the desk",
                String.valueOf(source.getId()), "").body);
        assertEquals("true", FormTestSupport.ajax("cap4FormTriggerDesignManager", "validateTriggerName", "Tell the desk",
                String.valueOf(source.getId()), id).body);
        // a data-service trigger's mapping onto its service is deleted with it
        String service = saveMessageTrigger(source, target, "Ask the service", "dataInterface");
        MagicReflectionRelationPO mapping = new MagicReflectionRelationPO();
        mapping.setIdIfNew();
        // The calling point joins the trigger id and its first action id with an underscore, so
        // trigger 5 with action 7 gives "5_7". Deleting the trigger must find the mapping by this
        // key.
        String point = service + "_" + cache.getFormTriggerBean(Long.valueOf(service)).getActionList().get(0).getId();
        mapping.setCallingPoint(point);
        IMagicReflectionRelationDao mappings = FormTestSupport.bean("magicReflectionRelationDao");
        mappings.saveAll(Collections.singletonList(mapping));
        // The mapping is confirmed as stored first, so its absence after the delete shows that the
        // delete removed it.
        assertEquals(1, mappings.getReflectionRelationByCallPoint(point).size());
        // Both triggers are deleted in one call, which takes a list of ids.
        assertEquals(200, FormTestSupport.ajax("cap4FormTriggerDesignManager", "deleteTrigger", java.util.Arrays.asList(id, service)).status);
        // No trigger rows are left for the source form, the data-service trigger included.
        assertTrue(rows(source.getId(), "trigger").isEmpty());
        assertTrue(mappings.getReflectionRelationByCallPoint(point).isEmpty());
        // The delete also clears the cache: the trigger bean is gone and the form's trigger id
        // list no longer holds the id.
        assertNull(cache.getFormTriggerBean(Long.valueOf(id)));
        assertFalse(cache.getForm(source.getId()).getFormTriggerIdList().contains(Long.valueOf(id)));
    }

    @Test
    void editionChecksRefuseDesignAndDeletionAndTheStateSwitchFollowsTheFormsData() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Guarded " + System.nanoTime());
        FormBean target = browsableForm("Guarded stock " + System.nanoTime());
        // A relation is stored first so that there is something for the refused delete to leave in
        // place.
        String id = saveUserRelation(source, target, "0", "Guarded " + System.nanoTime());
        // designing (new/modify) needs an edition plug-in this program does not hold; viewing does not
        for (String url : new String[] {"editRelation&type=new&formId=" + source.getId(),
            "editRelation&type=modify&relationId=" + id, "editTrigger&type=new&formId=" + source.getId(),
            "customerTrigger&type=new&formId=" + source.getId()}) {
            // Each of the new and modify design pages answers 500 here, whereas the view pages in
            // the other tests answer 200.
            assertEquals(500, HostTestSupport.get(PAGE + url).status, url);
        }
        // The method name is used exactly as the manager spells it.
        HostTestSupport.Answer delete = FormTestSupport.ajax("cap4FormBusinessRelationManager", "deleteBUsinessRelation",
                Long.valueOf(id));
        assertEquals(500, delete.status, delete.toString());
        assertTrue(delete.body.contains("You have no right to do this"), delete.body);
        // The refused delete leaves the row in place.
        assertEquals(1, rows(source.getId(), "relation").size());

        // The state switch is allowed while the source form holds no data, and refused once a
        // single record of it is saved.
        assertEquals("true", FormTestSupport.ajax("cap4FormBusinessRelationManager", "canSwitchRelationState", source.getId()).body);
        FormDataMasterBean data = FormDataMasterBean.newInstance(source);
        // The record is saved in the UNFLOW_UNLOCK state, with one master field filled.
        data.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        data.addFieldValue("field0001", "held");
        ((com.rentedex.cap4.form.api.FormApi4Cap4) FormTestSupport.bean("formApi4Cap4")).saveOrUpdateFormData(data, source.getId(), true);
        assertEquals("false", FormTestSupport.ajax("cap4FormBusinessRelationManager", "canSwitchRelationState", source.getId()).body);
    }

    @Test
    void idsWithNothingStoredAreAnsweredAsNothing() throws Exception {
        // A fresh random id that no row was stored under.
        long unknown = UUIDLong.longUUID();
        // Both loaders answer null for an id with no row, and so does the cache.
        assertNull(new FormBusinessRelationLoader().load(String.valueOf(unknown), null));
        assertNull(new FormBusinessTriggerLoader().load(String.valueOf(unknown), null));
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        assertNull(cache.getFormRelationshipBean(unknown));
        // A missing relation is serialized by the Ajax layer as the four-letter text "null", not
        // as an error.
        assertEquals("null", ajax("getRelationConfigInfo", Collections.singletonMap("relationId", String.valueOf(unknown))));
        // The modify page with an unknown trigger answers 500; the host is called directly because
        // page() would fail on anything but 200.
        HostTestSupport.Answer gone = HostTestSupport.get(PAGE + "editTrigger2OuterForm&type=modify&triggerId=" + unknown);
        assertEquals(500, gone.status, gone.toString());
        CAP4FormTriggerDesignManager design = FormTestSupport.bean("cap4FormTriggerDesignManager");
        FormBean form = FormTestSupport.publishedForm("Lone " + System.nanoTime());
        Map<String, String> trigger = new HashMap<String, String>();
        trigger.put("formId", String.valueOf(form.getId()));
        trigger.put("name", "Odd");
        Map<String, String> action = Collections.singletonMap("actionType", "NoSuchAction");
        try {
            // The design manager is called as a bean rather than through Ajax, so its
            // BusinessException reaches the test, and the message must name the unknown action
            // type.
            design.saveTrigger2DB(trigger, Collections.singletonList(action));
            // AssertionError is not a BusinessException, so if the save succeeds this escapes the
            // catch and fails the test.
            throw new AssertionError("an unknown action type was saved");
        } catch (com.rentedex.ctp.common.exceptions.BusinessException e) {
            assertTrue(e.getMessage().contains("NoSuchAction"), e.getMessage());
        }
        // The refused trigger leaves no row behind.
        assertTrue(rows(form.getId(), "trigger").isEmpty());
    }

    @Test
    void collectRelationsAreCheckedForLoops() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Collect " + System.nanoTime());
        String master = form.getMasterTableBean().getTableName();
        String sub = form.getSubTableBean().get(0).getTableName();
        // In a collect mapping, sourceField is read from the fromTable and targetField belongs to
        // the toTable; here the sub table feeds the master table of the same form.
        Map<String, Object> pair = new HashMap<String, Object>();
        pair.put("targetField", "field0001");
        pair.put("sourceField", "field0004");
        Map<String, Object> one = new HashMap<String, Object>();
        one.put("fromTable", sub);
        one.put("toTable", master);
        one.put("mapping", Collections.singletonList(pair));
        // A target id of 0 and targetType relationCurrentForm make the collect relation point back
        // at its own form.
        Map<String, Object> info = relationInfo(form.getId(), 0L, "0", "Sum items", FormRelationshipTypes.COLLECT, one);
        info.put("targetType", "relationCurrentForm");
        // The answer body is parsed, turned back into text and parsed again, and "result" is read
        // as text and parsed once more, so this works whether each layer arrives as an object or
        // as a JSON string.
        String id = JSON.parseObject(JSON.parseObject(JSON.parse(ajax("saveFormInnerRelation", info)).toString())
                .getString("result")).getString("id");
        FormRelationshipMapBean stored = ((CAP4FormCacheManager) FormTestSupport.bean("cap4FormCacheManager"))
                .getFormRelationshipBean(Long.valueOf(id)).getRelationMapList().get(0);
        // The stored mapping places the button on the collect's toTable and records the
        // fromTable-to-toTable pair as its collect mapping.
        assertEquals(master, stored.getButtonLocation());
        assertEquals(Collections.singletonMap(sub, master), stored.getCollectMapping());

        Map<String, Object> check = new HashMap<String, Object>();
        check.put("formId", String.valueOf(form.getId()));
        check.put("fromTable", master);
        check.put("toTable", sub);
        // Collecting master into sub would close a loop with the stored sub-into-master relation,
        // so the check answers success false.
        assertEquals("{\"success\":false}", ajax("checkLoopCollect", check));
        check.put("relationId", id);
        // Once the stored relation's own id is passed, the same master-to-sub pair is accepted.
        assertEquals("{\"success\":true}", ajax("checkLoopCollect", check));
    }

    @Test
    void dataServiceAndOlderFormPagesShowWhatTheirSourceOffers() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Buyer " + System.nanoTime());
        FormBean target = browsableForm("Seller " + System.nanoTime());
        String id = saveUserRelation(source, target, "0", "Seller pick " + System.nanoTime());
        // the relation's data service method on the target form, as the relation saved it
        Map<String, Object> params = ((CAP4FormCacheManager) FormTestSupport.bean("cap4FormCacheManager"))
                .getFormRelationshipBean(Long.valueOf(id)).getRelationMapList().get(0).getParams();
        String service = String.valueOf(((IMagicInterfaceDefineDao) FormTestSupport.bean("magicInterfaceDefineDao"))
                .loadDefineById(String.valueOf(params.get("businessId")), String.valueOf(params.get("versionId")),
                        String.valueOf(params.get("methodName"))).getId());

        // This page takes the data-service definition's id as its formId.
        String choose = page("formInputChoose&formId=" + service);
        assertTrue(choose.contains("<dd id=\"fieldList\">[field0002(") && choose.contains("<dd id=\"systemVarList\">[creator"), choose);
        String attributes = page("selectMagicAttribute&magicInterfaceId=" + service);
        // The attribute list is rendered through the default toString of Left2RightVO, so only the
        // class name and the "@" are matched.
        assertTrue(attributes.contains("<dd id=\"sysList\">[com.rentedex.cap4.form.modules.component.Left2RightVO@"), attributes);
        String views = page("selectViewByMagic&targetId=" + service);
        assertTrue(views.contains("browse"), views);
        assertTrue(page("relationSelectorSet4Magic&magicInterfaceId=" + service + "&formId=" + source.getId())
                .contains("relationSelectorSet"));

        // A form of the older engine; it is removed in the finally block, so a failing assertion
        // does not leave it in the host.
        com.rentedex.ctp.form.bean.FormBean older = FormTestSupport.olderForm("Older " + System.nanoTime());
        try {
            String cap3 = page("relationSelectorSet4Cap3&formId=" + source.getId() + "&targetFormId=" + older.getId());
            assertTrue(cap3.contains(older.getFormName()) && cap3.contains("Old title") && cap3.contains(source.getFormName()), cap3);
            String cap3Views = page("selectView4Cap3&formId=" + older.getId());
            assertTrue(cap3Views.contains("Old view"), cap3Views);
        } finally {
            HostTestSupport.removeOlderForm(older);
        }
        // These two pages need no form or service and are only checked for a fixed marker.
        assertTrue(page("dataMagicInterfaceShow").contains("magicFormRelation"));
        assertTrue(page("renameInterface").contains("FORM FLOW ORGANIZATION"));
    }

    /** The relation types of the designer's page (FormRelationEnums.ViewSelectType keys). */
    private static final class FormRelationshipTypes {
        /**
         * The user-pick relation type, used by saveUserRelation.
         */
        static final String USER = "1";
        /**
         * The collect type, used in the loop test.
         */
        static final String COLLECT = "3";
    }

    /** A published form (FormTestSupport) whose view has a "browse" (show) operation besides "add". */
    private static FormBean browsableForm(String name) throws Exception {
        // The true flag is the same one the trigger test uses for its target form.
        FormBean form = FormTestSupport.publishedForm(name, true);
        FormAuthViewBean show = new FormAuthViewBean();
        show.setId(UUIDLong.longUUID());
        // The show right is added to the first view, the one that the view-selection page is
        // checked against.
        show.setFormViewId(form.getFormViewList().get(0).getId());
        show.setName("browse");
        show.setType(Enums.FormAuthorizationType.show.getKey());
        form.getFormViewList().get(0).addAuthorizaton(show);
        ((CAP4FormManager) FormTestSupport.bean("cap4FormManager")).saveOrUpdateFormBean(form);
        return ((CAP4FormCacheManager) FormTestSupport.bean("cap4FormCacheManager")).initForm(form.getId());
    }

    /** saveFormInnerRelation as the relation designer sends it: the user picks a target record by field0001,
     * whose field0002 fills field0001. Gives the relation's id. */
    private static String saveUserRelation(FormBean source, FormBean target, String id, String name) throws Exception {
        Map<String, Object> pair = new HashMap<String, Object>();
        pair.put("source", "field0001");
        pair.put("target", "field0002");
        Map<String, Object> one = new HashMap<String, Object>();
        // The user picks the target record through field0001, and the single mapping pair fills
        // the source's field0001 from the target's field0002.
        one.put("selectedField", "field0001");
        one.put("mapping", Collections.singletonList(pair));
        // The shown column is qualified by the target's master table name.
        one.put("showFieldList", target.getMasterTableBean().getTableName() + ".field0002");
        one.put("showFieldListText", "Amount");
        // These five options of the pick are all switched off.
        for (String k : new String[] {"fillInRow", "editFieldValue", "autoFillRepeat", "viewThrough", "listThrough"}) {
            one.put(k, "0");
        }
        Map<String, Object> info = relationInfo(source.getId(), target.getId(), id, name, FormRelationshipTypes.USER, one);
        // The target is an outer form reached as a data source, with the target's master table
        // named as its table.
        info.put("targetType", "magicOuterForm");
        info.put("targetSourceType", "cap4form");
        info.put("targetTable", target.getMasterTableBean().getTableName());
        // JSON.parse followed by toString lets the body be either a JSON object or a JSON string
        // holding one; the save must report success before the id is read.
        JSONObject answer = JSON.parseObject(JSON.parse(ajax("saveFormInnerRelation", info)).toString());
        assertTrue(answer.getBooleanValue("success"), answer.toString());
        return answer.getJSONObject("result").getString("id");
    }

    /**
     * Builds the top-level fields shared by every relation save: the id ("0" for a new one), the
     * name, state "1", the type key and both form ids as text. The one mapping is wrapped in a
     * single-element list.
     */
    private static Map<String, Object> relationInfo(long sourceId, long targetId, String id, String name, String type,
            Map<String, Object> mapping) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("id", id);
        info.put("name", name);
        info.put("state", "1");
        info.put("relationType", type);
        info.put("sourceFormId", String.valueOf(sourceId));
        info.put("targetId", String.valueOf(targetId));
        info.put("relationMapList", Collections.singletonList(mapping));
        return info;
    }

    /** A trigger of source to target with one message action, saved through the trigger design manager's Ajax. */
    private static String saveMessageTrigger(FormBean source, FormBean target, String name, String type) throws Exception {
        Map<String, String> trigger = new HashMap<String, String>();
        trigger.put("formId", String.valueOf(source.getId()));
        trigger.put("name", name);
        trigger.put("type", type);
        trigger.put("targetFormId", String.valueOf(target.getId()));
        Map<String, String> action = new HashMap<String, String>();
        action.put("actionType", "Message");
        action.put("msgContent", "a ticket came");
        // The same message content and recipient are matched later in the getActionList answer.
        action.put("messageMem", "Member|1001");
        List<Map<String, String>> actions = new ArrayList<Map<String, String>>();
        actions.add(action);
        // The trigger map and the action list are passed as two separate Ajax arguments.
        HostTestSupport.Answer a = FormTestSupport.ajax("cap4FormTriggerDesignManager", "saveTrigger2DB", trigger, actions);
        assertEquals(200, a.status, a.toString());
        // The body is the new id in JSON; parsing it and taking String.valueOf gives the id as
        // text whether it arrives as a number or as a string.
        return String.valueOf(JSON.parse(a.body));
    }

    private static List<CAPFormBusinessRelation> rows(long sourceFormId, String type) throws Exception {
        // Rows are read from the DAO rather than the cache, so the tests can check the store and
        // the cache separately.
        return ((CAP4FormBusinessRelationDAO) FormTestSupport.bean("cap4FormBusinessRelationDAO")).selectByFormIdAndType(sourceFormId, type);
    }

    private static String ajax(String method, Object argument) throws Exception {
        // Always calls the inner business manager; the other managers are called through
        // FormTestSupport.ajax directly.
        HostTestSupport.Answer a = FormTestSupport.ajax("cap4FormInnerBusinessManager", method, argument);
        assertEquals(200, a.status, a.toString());
        return a.body;
    }

    private static String page(String action) throws Exception {
        HostTestSupport.Answer a = HostTestSupport.get(PAGE + action);
        // Any status other than 200 fails the test and reports both the action and the answer.
        assertEquals(200, a.status, action + " " + a);
        return a.body;
    }
}
