/*
 * End-to-end tests for trigger actions other than create and update, each run against a published
 * throwaway form in the shared database. A test builds a trigger with one action through
 * trigger(), adds conditions or formulas, persists it with store(), then saves a record and fires
 * its triggers with saveAndFire(). The effects arrive asynchronously, so await() polls the
 * database, the Quartz scheduler or the task table until they appear. Names and markers carry
 * System.nanoTime() so that each test finds only its own rows. The helpers keep no shared state,
 * but store() must follow every change to the trigger, because it reloads the form that later
 * calls use.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.bind.CAP4FormBindDesignManager;
import com.rentedex.cap4.form.modules.engin.bind.CAP4FormBindQuartzJob;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerRecordDAO;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerTaskDAO;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateAuth;
import com.rentedex.ctp.common.po.usermessage.CtpUserMessage;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.UUIDLong;

/**
 * Trigger actions beyond create/update, fired through the task ring as after a save: message, auto insert,
 * write back (by formula, and the feedback of a distributed record), data service; their records and failures; and the
 * scheduled jobs run by Quartz (a trigger's time condition, a form's cycle flow).
 */
class FormTriggerActionsTest {

    /** A trigger of source (to target) with one action of the type and params. */
    static FormTriggerBean trigger(FormBean source, FormBean target, String actionType, Map<String, Object> params)
            throws Exception {
        // Builds the trigger in memory only; nothing is saved until store() is called, so
        // conditions and formulas can still be added by the caller.
        FormTriggerBean trigger = new FormTriggerBean();
        trigger.setId(UUIDLong.longUUID());
        trigger.setName(actionType + " " + trigger.getId());
        // The trigger's own type is not the action type but the owner type of that action's enum
        // entry, so one builder serves every action kind.
        trigger.setType(FormTriggerBean.TriggerType.getEnumByKey(actionType).getOwnerType().getKey());
        trigger.setSourceFormId(source.getId());
        trigger.setTargetFormId(target.getId());
        trigger.setEnable(true);
        trigger.setCreateId(1001L);
        trigger.setCreateTime(new Date());
        // The action is created with its owning trigger and is only reachable through the
        // trigger's action list, which gets it further down.
        FormTriggerActionBean action = new FormTriggerActionBean(trigger);
        action.setId(UUIDLong.longUUID());
        action.setName(actionType);
        action.setType(actionType);
        // Each entry is copied one by one, so a caller may reuse and change its map after this
        // call without touching this action.
        for (Map.Entry<String, Object> e : params.entrySet()) {
            action.addParam(e.getKey(), e.getValue());
        }
        trigger.getActionList().add(action);
        return trigger;
    }

    /** Stores the trigger as the designer does (relation row, record table) and gives its source form reloaded. */
    static FormBean store(FormTriggerBean trigger) throws Exception {
        CAP4FormBusinessRelationDAO relations = FormTestSupport.bean("cap4FormBusinessRelationDAO");
        // Persists the trigger as a business relation row, which is where the form reads its
        // triggers from on reload.
        relations.save(trigger.toCAPFormBusinessRelation());
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        // Reloads the source form so the returned bean carries the new trigger; callers replace
        // their form variable with it, and a stale bean would fire nothing.
        FormBean form = cache.initForm(trigger.getSourceFormId());
        CAP4FormTriggerRecordDAO records = FormTestSupport.bean("cap4FormTriggerRecordDAO");
        // The trigger record table is named from the form, and it must exist before any firing
        // tries to write its record.
        records.createTriggerRecordTable(FormTriggerUtil.getTriggerRecordName(form));
        return form;
    }

    /**
     * Gives the first auth view of the form as "viewId.authId", e.g. view 7 and auth 9 give "7.9";
     * tests join two of them with a comma for the DataRight param.
     */
    static String right(FormBean form) {
        FormAuthViewBean add = form.getAllFormAuthViewBeans().get(0);
        return add.getFormViewId() + "." + add.getId();
    }

    /** Saves a record of the form (with its body content) and fires its triggers as the runtime does after a save. */
    private static FormDataMasterBean saveAndFire(FormBean form, String title, Object day) throws Exception {
        // Saves with body content, the usual case; only the failure test skips it.
        return saveAndFire(form, title, day, true);
    }

    private static FormDataMasterBean saveAndFire(FormBean form, String title, Object day, boolean content) throws Exception {
        // Signs in first so the save and the trigger run have a current user.
        FormTestSupport.signIn();
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.setStartMemberId(1001L);
        // The fixed amount of 5 in field0002 is what the conditions rely on: it passes {Amount}>1
        // and {Amount}<10, and tripled it gives 15.
        row.addFieldValue("field0001", title);
        row.addFieldValue("field0002", 5);
        // A null day leaves field0003 unset, which the tests without a time condition use.
        if (day != null) {
            row.addFieldValue("field0003", day);
        }
        api.saveOrUpdateFormData(row, form.getId(), true);
        // Without the body content an auto insert fails; the failure test passes false to get
        // exactly that.
        if (content) {
            FormTriggerUtil.saveDataAndContent(form, row, 1001L, "");
        }
        // Fires the triggers of the saved row as an unflowed form record, through the same first
        // auth view that right() names.
        api.doTrigger(ModuleType.cap4UnflowForm.getKey(), row.getId(), form.getId(),
                String.valueOf(form.getAllFormAuthViewBeans().get(0).getId()));
        return row;
    }

    /** The records of the form whose title is the text. */
    private static List<FormDataMasterBean> withTitle(FormBean form, String text) throws Exception {
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        List<FormDataMasterBean> list = new ArrayList<FormDataMasterBean>();
        // Reads the master records with an empty filter and keeps those whose title matches;
        // String.valueOf turns a missing title into "null" instead of throwing.
        for (FormDataMasterBean d : api.findMasterDataList(new FlipInfo(), form.getId(), null, new HashMap<String, Object>())) {
            if (text.equals(String.valueOf(d.getFieldValue("field0001")))) {
                list.add(d);
            }
        }
        return list;
    }

    /**
     * Polls until the result is Boolean.TRUE or a non-empty List, or the time is up, and returns
     * the last result either way so the caller's assertion reports a timeout.
     */
    static <T> T await(long millis, Callable<T> poll) throws Exception {
        long until = System.currentTimeMillis() + millis;
        T value = poll.call();
        // Any other result type never ends the wait early; with 20000 ms and a 500 ms sleep, a
        // poll that never succeeds is called about 41 times.
        while (!Boolean.TRUE.equals(value) && !(value instanceof List && !((List<?>) value).isEmpty())
                && System.currentTimeMillis() < until) {
            Thread.sleep(500L);
            value = poll.call();
        }
        return value;
    }

    /** A collaboration template of the target form whose flow starts with the form's add operation. */
    static CtpTemplate flowTemplate(FormBean target, boolean deleted) throws Exception {
        // Stores a workflow whose start node opens the target form with its add operation, so a
        // collaboration started from this template can create the form record.
        Long workflowId = HostTestSupport.storeWorkflowTemplate("<process><node id=\"start\" formOperation=\"" + right(target) + "\"/></process>");
        CtpTemplate template = new CtpTemplate();
        template.setIdIfNew();
        template.setFormAppId(target.getId());
        template.setSubject("flow " + target.getFormName());
        template.setWorkflowId(workflowId);
        template.setModuleType(ModuleType.collaboration.getKey());
        template.setState(TemplateEnum.State.normal.ordinal());
        // The deleted flag is written as given; every call here passes false.
        template.setDelete(deleted);
        template.setSystem(true);
        template.setMemberId(1001L);
        template.setOrgAccountId(1L);
        template.setCreateDate(new Date());
        // Saved straight through DBAgent, without going through the template manager.
        DBAgent.save(template);
        return template;
    }

    /** A time condition on the source's field When, as the trigger designer reads it. */
    static FormTriggerConditionBean when(FormTriggerBean trigger, FormTriggerBean.TimeFrequency frequency) {
        // The condition reads only these two keys here; the field When is named in the formula and
        // not by its column.
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("timeFrequency", frequency.getKey());
        m.put("conditionFormula", "{When}");
        return new FormTriggerConditionBean(trigger, m, null);
    }

    /**
     * Gives a mutable ArrayList rather than a fixed-size view, in the shape the action params
     * take.
     */
    static List<SimpleObjectBean> list(SimpleObjectBean... beans) {
        List<SimpleObjectBean> l = new ArrayList<SimpleObjectBean>();
        Collections.addAll(l, beans);
        return l;
    }

    @Test
    void aMessageTriggerStoresTheMessageForItsReceiverAndItsTriggerRecord() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Message source " + System.nanoTime(), true);
        String marker = "note " + System.nanoTime();
        Map<String, Object> params = new HashMap<String, Object>();
        // {Title} is replaced with the saved record's title, so the stored text becomes "<marker>
        // about title <marker>".
        params.put(FormTriggerBean.ActionParam.MsgContent.getKey(), marker + " about {Title}");
        params.put(FormTriggerBean.ActionParam.Entity.getKey(), list(new SimpleObjectBean("Member", "1001")));
        // DataRight is the form's own add right twice, since source and target are the same form.
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), right(source) + "," + right(source));
        FormTriggerBean trigger = trigger(source, source, FormTriggerBean.TriggerType.Message.getKey(), params);
        source = store(trigger);

        final FormDataMasterBean row = saveAndFire(source, "title " + marker, null);

        final Map<String, Object> p = new HashMap<String, Object>();
        p.put("receiverId", 1001L);
        p.put("content", marker + "%");
        // The LIKE pattern finds messages that start with the unique marker, so exactly one match
        // means one receiver and no repeated firing.
        List<?> messages = await(20000L, () -> DBAgent.find("from CtpUserMessage where receiverId = :receiverId and content like :content", p));
        assertEquals(1, messages.size(), "one message stored for member 1001");
        assertEquals(marker + " about title " + marker, ((CtpUserMessage) messages.get(0)).getContent());

        final CAP4FormTriggerManager triggers = FormTestSupport.bean("cap4FormTriggerManager");
        final FormBean form = source;
        final Long actionId = trigger.getActionList().get(0).getId();
        // Trigger records are kept per source record, trigger and action, so all three ids are
        // needed to find this one.
        List<CAP4FormTriggerRecord> records = await(10000L, () -> triggers.getRecordList(form, row.getId(), trigger.getId(), actionId));
        assertFalse(records.isEmpty(), "the trigger record is stored");
        assertEquals(FormTriggerBean.TriggerState.TRIGGERED.getKey(), records.get(0).getState().intValue());

        // an update of the record that cannot be written (no source record) leaves the stored record as it was
        CAP4FormTriggerRecord unwritable = new CAP4FormTriggerRecord();
        unwritable.setId(records.get(0).getId());
        unwritable.setState(FormTriggerBean.TriggerState.UNTRIGGER.getKey());
        triggers.saveOrUpdate(form, unwritable);
        records = triggers.getRecordList(form, row.getId(), trigger.getId(), actionId);
        // Both the count and the TRIGGERED state are checked again, so any overwrite or extra row
        // fails here.
        assertEquals(1, records.size(), "the stored record is kept");
        assertEquals(FormTriggerBean.TriggerState.TRIGGERED.getKey(), records.get(0).getState().intValue());
    }

    @Test
    void aMessageWithoutALinkRightToARoleThatNoOneHoldsInTheFieldsAccountReachesOnlyItsOtherReceivers() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Message role " + System.nanoTime(), true);
        String marker = "role note " + System.nanoTime();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.MsgContent.getKey(), marker);
        // member 1001, and the holders of role Cashier (none) in the account that field Title names
        params.put(FormTriggerBean.ActionParam.Entity.getKey(),
                list(new SimpleObjectBean("Member", "1001"), new SimpleObjectBean("FormField", "Account_field0001_Title_Cashier")));
        source = store(trigger(source, source, FormTriggerBean.TriggerType.Message.getKey(), params));

        saveAndFire(source, "1", null);
        final Map<String, Object> p = new HashMap<String, Object>();
        p.put("content", marker);
        // The first poll only waits for the message to exist; its result is read again below.
        await(20000L, () -> DBAgent.find("from CtpUserMessage where content = :content", p));
        // The extra pause gives late messages to other receivers time to land, so the count below
        // would catch them.
        Thread.sleep(2000L);
        List<Long> receivers = new ArrayList<Long>();
        for (Object m : DBAgent.find("from CtpUserMessage where content = :content", p)) {
            receivers.add(((CtpUserMessage) m).getReceiverId());
        }
        // Comparing to a singleton list checks both that 1001 got it and that nobody else did.
        assertEquals(Collections.singletonList(1001L), receivers, "the message goes to member 1001 only");
    }

    @Test
    void aTriggerWithATimeConditionIsScheduledAndRunByQuartzAtItsTime() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Timed source " + System.nanoTime(), true, true);
        final FormBean target = FormTestSupport.publishedForm("Timed target " + System.nanoTime(), true);
        String targetMaster = target.getMasterTableBean().getTableName();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), right(target));
        params.put(FormTriggerBean.ActionParam.Entity.getKey(), list(new SimpleObjectBean("Role", "Sender")));
        // A FillBack pair is target column first, source column second: the created record's title
        // is copied from the source title.
        SimpleObjectBean title = new SimpleObjectBean(targetMaster + ".field0001", source.getMasterTableBean().getTableName() + ".field0001");
        title.setType(FormTriggerBean.FillBackType.field.getKey());
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(title));
        FormTriggerBean trigger = trigger(source, target, FormTriggerBean.TriggerType.CreateUnflow.getKey(), params);
        // A time condition with frequency once makes the save schedule a job instead of acting at
        // once.
        trigger.setDateCondition(when(trigger, FormTriggerBean.TimeFrequency.once));
        source = store(trigger);

        final String text = "timed " + System.nanoTime();
        // field0003 is set six seconds ahead, the time the once-only job runs at.
        FormDataMasterBean row = saveAndFire(source, text, new Timestamp(System.currentTimeMillis() + 6000L));
        // Trigger jobs are grouped by trigger id and named "triggerId_rowId", one per source
        // record.
        String job = trigger.getId() + "_" + row.getId();
        assertTrue(await(10000L, () -> QuartzHolder.hasQuartzJob(String.valueOf(trigger.getId()), job)), "the job is scheduled");
        assertTrue(withTitle(target, text).isEmpty(), "nothing created before the time");
        // Up to 30 seconds covers the six-second delay and the scheduler's own latency.
        List<FormDataMasterBean> created = await(30000L, () -> withTitle(target, text));
        assertEquals(1, created.size(), "Quartz ran the trigger at its time: one record in the target");
        // A once-only job leaves no schedule behind, so its name is checked to be gone.
        assertTrue(await(10000L, () -> !QuartzHolder.hasQuartzJob(String.valueOf(trigger.getId()), job)), "a once-only job is gone after its run");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCycleFlowTemplateIsScheduledAndQuartzStartsItsCollaboration() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Cycle flow " + System.nanoTime(), true);
        CtpTemplate template = flowTemplate(form, false);
        // Gives member 1001 use of the template, the same member that the cycle sender names.
        CtpTemplateAuth auth = new CtpTemplateAuth();
        auth.setModuleId(template.getId());
        auth.setModuleType(template.getModuleType());
        auth.setAuthType("Member");
        auth.setAuthId(1001L);
        auth.setSort(0);
        TemplateManager templates = FormTestSupport.bean("templateManager");
        templates.saveCtpTemplateAuths(Collections.singletonList(auth));
        // the cycle setting as the bind design keeps it with the form's flow template: daily from now, sent by admin
        Map<String, String> cycle = new HashMap<String, String>();
        cycle.put("cycleState", "1");
        cycle.put("cycleSender", "Member|1001");
        cycle.put("cycleType", "day");
        template.putExtraAttr("cycleSetting", cycle);
        // Sets the template on the form bean's bind, the list of flow templates the cycle setting
        // travels with.
        form.getBind().setFlowTemplateList(new ArrayList<CtpTemplate>(Collections.singletonList(template)));

        CAP4FormBindDesignManager binds = FormTestSupport.bean("cap4FormBindDesignManager");
        binds.newFormBindQuartzJob(form.getId());
        // The bind job name is the fixed prefix plus the template id, in the bind group.
        String job = CAP4FormBindQuartzJob.FORMBIND_JOBNAME + template.getId();
        // The finally block removes the daily job even when an assertion fails, so it does not
        // keep starting flows after the test.
        try {
            assertTrue(QuartzHolder.hasQuartzJob(CAP4FormBindQuartzJob.FORMBIND_GROUPNAME, job), "the cycle flow is scheduled");
            final CollaborationApi collaborations = FormTestSupport.bean("collaborationApi");
            final Map<String, Object> byTemplate = new HashMap<String, Object>();
            byTemplate.put("templeteId", template.getId());
            // Polls the collaborations started from the template, looked up by its id under the
            // key the API expects.
            List<Map<String, Object>> sent = await(20000L, () -> (List<Map<String, Object>>) collaborations.getSummarysAndTemplates(new FlipInfo(), byTemplate).getData());
            assertEquals(1, sent.size(), "Quartz ran the job: one collaboration of the template");
            assertEquals(1001L, ((Number) sent.get(0).get("startMemberId")).longValue());
            FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
            // The summary links the form record the started flow created, which must then exist in
            // the form.
            Long recordId = (Long) sent.get(0).get("formRecordid");
            assertTrue(api.findDataById(recordId, form.getId(), null) != null, "its form record is stored");
        } finally {
            binds.delFormBindQuartzJob(form.getId());
        }
        assertFalse(QuartzHolder.hasQuartzJob(CAP4FormBindQuartzJob.FORMBIND_GROUPNAME, job), "the schedule is removed with the form's");
    }

    @Test
    void anAutoInsertTriggerAddsACopyOfTheRecordToItsOwnFormWhenItsConditionHolds() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Auto insert " + System.nanoTime(), true);
        String master = form.getMasterTableBean().getTableName();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), right(form) + "," + right(form));
        // The FillBack value is the formula {Title}, so the copy gets the fired record's title and
        // nothing else.
        SimpleObjectBean title = new SimpleObjectBean(master + ".field0001", "{Title}");
        title.setType(FormTriggerBean.FillBackType.field.getKey());
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(title));
        FormTriggerBean trigger = trigger(form, form, FormTriggerBean.TriggerType.AutoInsert.getKey(), params);
        // only records with an amount over 1 fire it: the copy (no amount) does not fire again
        FormTriggerConditionBean condition = new FormTriggerConditionBean(trigger);
        condition.setId(UUIDLong.longUUID());
        FormFormulaBean over = new FormFormulaBean(form);
        over.loadFromFormula("{Amount}>1");
        condition.setConditionFormula(over);
        trigger.setFilterCondition(condition);
        final FormBean stored = store(trigger);

        final String text = "auto " + System.nanoTime();
        FormDataMasterBean row = saveAndFire(stored, text, null);
        // The Boolean form of await: it ends once a second record with the title exists.
        await(20000L, () -> withTitle(stored, text).size() > 1);
        // The pause lets a copy that wrongly fires again add its own copy before the checks run.
        Thread.sleep(3000L);
        CAP4FormTriggerManager triggers = FormTestSupport.bean("cap4FormTriggerManager");
        Long actionId = trigger.getActionList().get(0).getId();
        assertFalse(triggers.getRecordList(stored, row.getId(), trigger.getId(), actionId).isEmpty(), "the record fired it");
        List<FormDataMasterBean> copies = withTitle(stored, text);
        assertTrue(copies.size() > 1, "a copy with the record's title");
        // Each record other than the original must be a copy without amount and without a trigger
        // record of its own.
        for (FormDataMasterBean copy : copies) {
            if (!copy.getId().equals(row.getId())) {
                assertEquals(null, copy.getFieldValue("field0002"), "the copy takes the title only");
                assertTrue(triggers.getRecordList(stored, copy.getId(), trigger.getId(), actionId).isEmpty(), "a copy does not fire it");
            }
        }
    }

    @Test
    void failingTriggerActionsStoreTheirReasonInTheRunLogAndChangeNothing() throws Exception {
        final FormBean form = FormTestSupport.publishedForm("Failing triggers " + System.nanoTime(), true);
        String master = form.getMasterTableBean().getTableName();
        SimpleObjectBean title = new SimpleObjectBean(master + ".field0001", "{Title}");
        title.setType(FormTriggerBean.FillBackType.field.getKey());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), right(form) + "," + right(form));
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(title));
        // The first auto insert has the add right but fails on the missing body content.
        store(trigger(form, form, FormTriggerBean.TriggerType.AutoInsert.getKey(), params));
        // a second one without the right to add records
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), "0.0,0.0");
        // The second store reloads the form with both triggers on it.
        final FormBean stored = store(trigger(form, form, FormTriggerBean.TriggerType.AutoInsert.getKey(), params));

        // a record saved without its body content
        final String text = "failing " + System.nanoTime();
        saveAndFire(stored, text, null, false);
        final Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", form.getId());
        // Returns the two failure descriptions only once both are logged, and an empty list
        // otherwise so polling goes on; more than two matches would also poll until the timeout.
        List<String> reasons = await(20000L, () -> {
            List<String> r = new ArrayList<String>();
            for (Object log : DBAgent.find("from CapRunningLog where formId = :formId", p)) {
                String d = ((CapRunningLog) log).getDescription();
                // Only run log lines containing this text count as failures; other log lines of
                // the form are ignored.
                if (d != null && d.contains("失败")) {
                    r.add(d);
                }
            }
            return r.size() == 2 ? r : new ArrayList<String>();
        });
        assertEquals(2, reasons.size(), "both failures logged: " + reasons);
        String all = String.join("|", reasons);
        // Each of the two expected reason texts must appear in one of the logged descriptions.
        assertTrue(all.contains("当前单据正文数据不存在"), all);
        assertTrue(all.contains("没有设置目标数据的新建权限"), all);
        // Neither failing action may add a record: only the saved one carries the title.
        assertEquals(1, withTitle(stored, text).size(), "no record added");
    }

    @Test
    void aWriteBackTriggerWritesItsFormulaResultIntoTheSavedRecord() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Write back " + System.nanoTime(), true);
        String master = form.getMasterTableBean().getTableName();
        // setIdIfNew gives the formula its id now, because the FillBack entry below references it
        // by that id.
        FormFormulaBean triple = new FormFormulaBean(form);
        triple.loadFromFormula("{Amount}*3");
        triple.setIdIfNew();
        SimpleObjectBean amount = new SimpleObjectBean(master + ".field0002", String.valueOf(triple.getId()));
        // The formula type makes the value read as a formula id instead of a column name.
        amount.setType(FormTriggerBean.FillBackType.formula.getKey());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), right(form) + "," + right(form));
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(amount));
        FormTriggerBean trigger = trigger(form, form, FormTriggerBean.TriggerType.BillInner.getKey(), params);
        // The formula must also be registered on the trigger to be part of its formula list.
        trigger.addFormula(triple);
        // amounts under 10 are tripled once: the written record (15) does not fire it again
        FormTriggerConditionBean condition = new FormTriggerConditionBean(trigger);
        condition.setId(UUIDLong.longUUID());
        FormFormulaBean under = new FormFormulaBean(form);
        under.loadFromFormula("{Amount}<10");
        condition.setConditionFormula(under);
        trigger.setFilterCondition(condition);
        FormulaDAO formulas = FormTestSupport.bean("formulaDAO");
        // The trigger's formulas are inserted before the trigger is stored, so they exist when the
        // trigger runs.
        formulas.insertList(trigger.getCtpFormulaList());
        final FormBean stored = store(trigger);

        final String text = "write back " + System.nanoTime();
        final FormDataMasterBean row = saveAndFire(stored, text, null);
        final FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        // Waits until the amount is no longer the saved 5.
        await(20000L, () -> new BigDecimal(String.valueOf(api.findDataById(row.getId(), stored.getId(), null).getFieldValue("field0002"))).intValue() != 5);
        // The pause would let a second run finish, which would turn 15 into 45.
        Thread.sleep(3000L);
        Object now = api.findDataById(row.getId(), stored.getId(), null).getFieldValue("field0002");
        assertEquals(15, new BigDecimal(String.valueOf(now)).intValue(), "5 tripled once");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aDataServiceTriggerWhoseServiceHasNoProviderIsStoredAsAFailedTask() throws Exception {
        final FormBean source = FormTestSupport.publishedForm("Data service source " + System.nanoTime(), true);
        FormBean target = FormTestSupport.publishedForm("Data service target " + System.nanoTime(), true);
        Map<String, Object> params = new HashMap<String, Object>();
        // A random business id keeps this interface definition and its relation apart from other
        // tests.
        params.put("businessId", String.valueOf(UUIDLong.longUUID()));
        params.put("versionId", "1");
        params.put("methodName", "createOrder");
        // The triggerType param sets the kind of action the data service stands in for, here
        // creating an unflowed record.
        params.put("triggerType", FormTriggerBean.TriggerType.CreateUnflow.getKey());
        FormTriggerBean trigger = trigger(source, target, FormTriggerBean.TriggerType.DataMagicInterface.getKey(), params);
        // the service's interface is defined, but no provider package implements it (none can be installed)
        MagicInterfaceDefineEntity createOrder = new MagicInterfaceDefineEntity();
        createOrder.setIdIfNew();
        createOrder.setBusinessId(String.valueOf(params.get("businessId")));
        createOrder.setVersionId("1");
        createOrder.setMethodName("createOrder");
        createOrder.setName("Create order");
        createOrder.setServiceType(MagicEnums.BusinessMethodType.TRIGGER_CREATE.getType());
        createOrder.setFormId(source.getId());
        IMagicInterfaceDefineDao interfaces = FormTestSupport.bean("magicInterfaceDefineDao");
        interfaces.saveDefine(createOrder);
        // the call point of the action, handed to the version 1 engine, maps that interface
        MagicReflectionRelationPO relation = new MagicReflectionRelationPO();
        relation.setIdIfNew();
        relation.setBusinessId(String.valueOf(params.get("businessId")));
        relation.setVersionId("1");
        relation.setCalleeBusinessId(String.valueOf(params.get("businessId")));
        relation.setCalleeVersionId("1");
        relation.setFormId(source.getId());
        // The calling point is "triggerId_actionId", the key that ties this relation to the action
        // being fired.
        relation.setCallingPoint(trigger.getId() + "_" + trigger.getActionList().get(0).getId());
        relation.setCallingType(MagicEnums.BusinessMethodType.TRIGGER_CREATE.getType());
        relation.setStatus(1);
        relation.setInvokeSort(0);
        // The mapping names only the interface method; there is no provider to carry it out, so
        // the task is expected to fail.
        relation.setMappingConfig("[{\"methodName\":\"createOrder\"}]");
        relation.setCreateDate(new Date());
        IMagicReflectionRelationDao relations = FormTestSupport.bean("magicReflectionRelationDao");
        relations.save(relation);
        // Both rows are saved before the trigger is stored and fired, so the action can find them.
        FormBean stored = store(trigger);

        saveAndFire(stored, "service " + System.nanoTime(), null);
        final CAP4FormTriggerTaskDAO tasks = FormTestSupport.bean("cap4FormTriggerTaskDAO");
        final Map<String, Object> byForm = new HashMap<String, Object>();
        byForm.put("sourceFormName", source.getFormName());
        // Tasks are looked up by the source form name; a null page of data is treated as no tasks.
        List<CAPFormTriggerTask> failed = await(20000L, () -> {
            FlipInfo fi = new FlipInfo();
            tasks.getTasks(fi, byForm);
            List<CAPFormTriggerTask> l = new ArrayList<CAPFormTriggerTask>();
            for (CAPFormTriggerTask t : fi.getData() == null ? new ArrayList<CAPFormTriggerTask>() : (List<CAPFormTriggerTask>) fi.getData()) {
                // Integer.equals on the enum key means a task with a null state is simply skipped.
                if (Integer.valueOf(CAPFormTriggerTask.TriggerTaskState.executeFail.getKey()).equals(t.getState())) {
                    l.add(t);
                }
            }
            return l;
        });
        assertEquals(1, failed.size(), "the task is stored as failed");
        assertEquals(trigger.getId(), failed.get(0).getTriggerId());
    }

    @Test
    void aDistributedRecordChangedInItsTargetFormIsWrittenBackToItsSource() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Distribute source " + System.nanoTime(), true);
        final FormBean target = FormTestSupport.publishedForm("Distribute target " + System.nanoTime(), true);
        String sourceMaster = source.getMasterTableBean().getTableName();
        String targetMaster = target.getMasterTableBean().getTableName();
        // The distribution copies the source title into the target, which is how the copy is found
        // again.
        SimpleObjectBean title = new SimpleObjectBean(targetMaster + ".field0001", sourceMaster + ".field0001");
        title.setType(FormTriggerBean.FillBackType.field.getKey());
        // The feedback pair is reversed, source column first: the target's amount is written back
        // into the source amount.
        SimpleObjectBean back = new SimpleObjectBean(sourceMaster + ".field0002", targetMaster + ".field0002");
        back.setType(FormTriggerBean.FillBackType.field.getKey());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), right(target) + "," + right(target));
        // The receiver entity is the sender role, the same as in the timed trigger test.
        params.put(FormTriggerBean.ActionParam.Entity.getKey(), list(new SimpleObjectBean("Role", "Sender")));
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(title));
        params.put(FormTriggerBean.ActionParam.FeedBack.getKey(), list(back));
        final FormBean stored = store(trigger(source, target, FormTriggerBean.TriggerType.Distribution.getKey(), params));
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        // The target is reloaded so the copy is read and fired through the form as now stored.
        final FormBean storedTarget = cache.initForm(target.getId());

        final String text = "distributed " + System.nanoTime();
        final FormDataMasterBean row = saveAndFire(stored, text, null);
        List<FormDataMasterBean> copies = await(20000L, () -> withTitle(storedTarget, text));
        assertEquals(1, copies.size(), "the record is distributed to the target form");

        // the copy's amount changes in the target form: its feedback writes it back into the source record
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        // The copy is read again in full from the target, so it is saved back with all its fields.
        FormDataMasterBean copy = api.findDataById(copies.get(0).getId(), storedTarget.getId(), null);
        copy.addFieldValue("field0002", 42);
        api.saveOrUpdateFormData(copy, storedTarget.getId(), true);
        // Firing the target copy's triggers is what runs the feedback into the source record.
        api.doTrigger(ModuleType.cap4UnflowForm.getKey(), copy.getId(), storedTarget.getId(), String.valueOf(storedTarget.getAllFormAuthViewBeans().get(0).getId()));
        final FormApi4Cap4 a = api;
        // Waits until the source record shows 42, the value set on the copy.
        await(20000L, () -> new BigDecimal(String.valueOf(a.findDataById(row.getId(), stored.getId(), null).getFieldValue("field0002"))).intValue() == 42);
        assertEquals(42, new BigDecimal(String.valueOf(api.findDataById(row.getId(), stored.getId(), null).getFieldValue("field0002"))).intValue());
    }

    @Test
    void scheduledTriggersFollowTheirFrequencyAndLoseTheirScheduleWithTheirTrigger() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Schedule rules " + System.nanoTime(), true, true);
        // The trigger is never stored; only its id, its date condition and the row built below are
        // used.
        FormTriggerBean trigger = trigger(form, form, FormTriggerBean.TriggerType.Message.getKey(), new HashMap<String, Object>());
        trigger.setDateCondition(when(trigger, FormTriggerBean.TimeFrequency.day));
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        // field0003 is an hour in the past, so a once-only run would already be due and missed.
        row.addFieldValue("field0003", new Timestamp(System.currentTimeMillis() - 3600000L));
        Map<String, String> params = new HashMap<String, String>();
        params.put("triggerId", String.valueOf(trigger.getId()));
        params.put("formId", String.valueOf(form.getId()));
        params.put("moduleId", String.valueOf(row.getId()));
        params.put("userId", "1001");
        // Group and job names follow the same pattern as the timed trigger test.
        String group = String.valueOf(trigger.getId());
        String job = trigger.getId() + "_" + row.getId();
        CAP4FormTriggerManager triggers = FormTestSupport.bean("cap4FormTriggerManager");

        // once, at a time already past: not scheduled
        triggers.addTriggerQuartzJob(params, row, when(trigger, FormTriggerBean.TimeFrequency.once));
        assertFalse(QuartzHolder.hasQuartzJob(group, job));
        // daily from a past time: scheduled for its next day
        triggers.addTriggerQuartzJob(params, row, trigger.getDateCondition());
        assertTrue(QuartzHolder.hasQuartzJob(group, job));
        // the trigger switched off: its schedules go
        trigger.setEnable(false);
        // The update of the disabled trigger drops its jobs, so the job name is gone.
        triggers.updateTriggerQuartzJob(trigger, false, null, null);
        assertFalse(QuartzHolder.hasQuartzJob(group, job));

        // a job whose trigger is not (or no longer) on its form removes its whole group when it runs
        params.put("triggerJobName", job);
        params.put("dateDataIds", String.valueOf(row.getId()));
        // The first job is due now and repeats hourly; its trigger is not on the form, so its run
        // is what removes the group.
        QuartzHolder.newQuartzJob(group, job, new Date(), null, 3600000L, -1, "cap4FormTriggerQuartzJob", params);
        // The second job in the same group is not due for an hour, so only the first job's run can
        // make it disappear.
        QuartzHolder.newQuartzJob(group, job + "_next", new Date(System.currentTimeMillis() + 3600000L), null, 3600000L, -1,
                "cap4FormTriggerQuartzJob", params);
        assertTrue(await(10000L, () -> !QuartzHolder.hasQuartzJob(group, job + "_next")), "the group is removed by the run");
    }
}
