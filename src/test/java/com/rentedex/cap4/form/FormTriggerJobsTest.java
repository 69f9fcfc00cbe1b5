/*
 * These tests cover the run-time half of triggers. A trigger is persisted as a business relation,
 * the source form is re-read into the cache so it carries the trigger's id, a record is saved on
 * the source, and doTrigger hands the work to the task ring. The first two tests build
 * FormTriggerBean and FormTriggerActionBean by hand and poll every 500 ms for up to 20 seconds.
 * They wait until the target data shows the effect and the stored task for the source form reaches
 * executeSuccess. The third test builds its trigger with the FormTriggerActionsTest helpers.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.rentedex.cap4.form.FormTriggerActionsTest.await;
import static com.rentedex.cap4.form.FormTriggerActionsTest.list;
import static com.rentedex.cap4.form.FormTriggerActionsTest.store;
import static com.rentedex.cap4.form.FormTriggerActionsTest.trigger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;

import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerTaskDAO;
import com.rentedex.cap4.form.modules.event.FormDataAfterSubmitEvent;
import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.UUIDLong;

/** Triggers at run time: data saved on one form fires its trigger through the task ring. */
class FormTriggerJobsTest {

    @Test
    @SuppressWarnings("unchecked")
    void savedDataFiresATriggerThatCreatesARecordInAnotherForm() throws Exception {
        // The source form is published without a view; only the target gets the add view whose ids
        // the trigger uses.
        FormBean source = FormTestSupport.publishedForm("Trigger source " + System.nanoTime());
        FormBean target = FormTestSupport.publishedForm("Trigger target " + System.nanoTime(), true);
        // The target's first auth view supplies the action's data right as "formViewId.authId".
        // Its id is also the one passed to doTrigger below.
        FormAuthViewBean add = target.getAllFormAuthViewBeans().get(0);
        String sourceMaster = source.getMasterTableBean().getTableName();
        String targetMaster = target.getMasterTableBean().getTableName();

        // the trigger: no condition (always met), one action creating an unflow record in the target
        FormTriggerBean trigger = new FormTriggerBean();
        trigger.setId(UUIDLong.longUUID());
        trigger.setName("copy title");
        trigger.setType(FormTriggerBean.TriggerBusinessType.FormOuter.getKey());
        trigger.setSourceFormId(source.getId());
        trigger.setTargetFormId(target.getId());
        trigger.setEnable(true);
        trigger.setCreateId(1001L);
        trigger.setCreateTime(new Date());
        FormTriggerActionBean action = new FormTriggerActionBean(trigger);
        action.setId(UUIDLong.longUUID());
        action.setName("create");
        action.setType(FormTriggerBean.TriggerType.CreateUnflow.getKey());
        // The data right is a single view.operation pair; the update tests give two, joined by a
        // comma.
        action.addParam(FormTriggerBean.ActionParam.DataRight.getKey(), add.getFormViewId() + "." + add.getId());
        List<SimpleObjectBean> entity = new ArrayList<SimpleObjectBean>();
        entity.add(new SimpleObjectBean("Role", "Sender"));
        action.addParam(FormTriggerBean.ActionParam.Entity.getKey(), entity);
        List<SimpleObjectBean> fill = new ArrayList<SimpleObjectBean>();
        SimpleObjectBean title = new SimpleObjectBean(targetMaster + ".field0001", sourceMaster + ".field0001");
        title.setType(FormTriggerBean.FillBackType.field.getKey());
        fill.add(title);
        action.addParam(FormTriggerBean.ActionParam.FillBack.getKey(), fill);
        trigger.getActionList().add(action);
        CAP4FormBusinessRelationDAO relations = FormTestSupport.bean("cap4FormBusinessRelationDAO");
        // Persists the trigger as a business relation, the stored form of a trigger.
        relations.save(trigger.toCAPFormBusinessRelation());
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        // The bean from publishedForm was built before the relation existed. Re-reading it through
        // initForm is what attaches the trigger id, and the assertion checks that it is there.
        source = cache.initForm(source.getId());
        assertTrue(source.getFormTriggerIdList().contains(trigger.getId()), "trigger read back with the form");

        // save a record on the source form and fire its triggers, as the runtime does after a save
        FormTestSupport.signIn();
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean row = FormDataMasterBean.newInstance(source);
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.setStartMemberId(1001L);
        String text = "fired " + System.nanoTime();
        // Synchronized, because events raised while the ring runs the task may be added from a
        // thread other than the test's.
        List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
        ((ConfigurableApplicationContext) HostTestSupport.context()).addApplicationListener((ApplicationEvent event) -> {
            if (event instanceof FormDataAfterSubmitEvent && event.getSource() instanceof FormDataMasterBean
                    && text.equals(((FormDataMasterBean) event.getSource()).getFieldValue("field0001"))) {
                heard.add(event.getSource());
            }
        });
        row.addFieldValue("field0001", text);
        row.addFieldValue("field0002", 5);
        api.saveOrUpdateFormData(row, source.getId(), true);
        api.doTrigger(ModuleType.cap4UnflowForm.getKey(), row.getId(), source.getId(), String.valueOf(add.getId()));

        // the ring runs the task: a record appears in the target form and the task is stored as done
        CAP4FormTriggerTaskDAO tasks = FormTestSupport.bean("cap4FormTriggerTaskDAO");
        List<FormDataMasterBean> created = new ArrayList<FormDataMasterBean>();
        List<CAPFormTriggerTask> stored = new ArrayList<CAPFormTriggerTask>();
        // Loops until three things hold: a matching target record exists, the task row exists, and
        // the first row's state is executeSuccess. When the deadline passes it stops instead, and
        // the assertions report what was found.
        long until = System.currentTimeMillis() + 20000L;
        while (System.currentTimeMillis() < until && (created.isEmpty() || stored.isEmpty()
                || !Integer.valueOf(CAPFormTriggerTask.TriggerTaskState.executeSuccess.getKey()).equals(stored.get(0).getState()))) {
            Thread.sleep(500L);
            created.clear();
            // The target is listed again on each pass and filtered by this run's unique title, so
            // records left by other tests are not counted.
            for (FormDataMasterBean d : api.findMasterDataList(new FlipInfo(), target.getId(), null, new HashMap<String, Object>())) {
                if (text.equals(String.valueOf(d.getFieldValue("field0001")))) {
                    created.add(d);
                }
            }
            Map<String, Object> params = new HashMap<String, Object>();
            // The source form name carries a nanoTime suffix, so the query returns only this
            // test's tasks.
            params.put("sourceFormName", source.getFormName());
            FlipInfo fi = new FlipInfo();
            // getTasks puts its rows into the FlipInfo. The data is checked for null before
            // copying, so an empty result leaves the list empty.
            tasks.getTasks(fi, params);
            stored.clear();
            if (fi.getData() != null) {
                stored.addAll((List<CAPFormTriggerTask>) fi.getData());
            }
        }
        assertEquals(1, created.size(), "one record created in " + targetMaster);
        assertFalse(stored.isEmpty(), "the trigger task is stored");
        assertEquals(trigger.getId(), stored.get(0).getTriggerId());
        assertEquals(CAPFormTriggerTask.TriggerTaskState.executeSuccess.getKey(), stored.get(0).getState());
        assertEquals(1, heard.size(), "the created record's after-submit event reaches the context's listeners, once");
        assertEquals(targetMaster, ((FormDataMasterBean) heard.get(0)).getFormTable().getTableName());
    }

    @Test
    @SuppressWarnings("unchecked")
    void savedDataFiresAnUpdateTriggerThatWritesAFieldOfAnotherFormsRecord() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Update source " + System.nanoTime());
        FormBean target = FormTestSupport.publishedForm("Update target " + System.nanoTime(), true);
        FormAuthViewBean edit = target.getAllFormAuthViewBeans().get(0);
        String sourceMaster = source.getMasterTableBean().getTableName();
        String targetMaster = target.getMasterTableBean().getTableName();
        FormTestSupport.signIn();
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        String key = "key " + System.nanoTime();
        // The target record to be written: it carries the shared key and amount 1. The trigger
        // should change it to 7.
        FormDataMasterBean existing = FormDataMasterBean.newInstance(target);
        existing.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        existing.setStartMemberId(1001L);
        existing.addFieldValue("field0001", key);
        existing.addFieldValue("field0002", 1);
        api.saveOrUpdateFormData(existing, target.getId(), true);

        // the trigger: an Update action matching target.field0001 = source.field0001, writing field0002
        FormTriggerBean trigger = new FormTriggerBean();
        trigger.setId(UUIDLong.longUUID());
        trigger.setName("update amount");
        trigger.setType(FormTriggerBean.TriggerBusinessType.FormOuter.getKey());
        trigger.setSourceFormId(source.getId());
        trigger.setTargetFormId(target.getId());
        trigger.setEnable(true);
        trigger.setCreateId(1001L);
        trigger.setCreateTime(new Date());
        FormTriggerActionBean action = new FormTriggerActionBean(trigger);
        action.setId(UUIDLong.longUUID());
        action.setName("update");
        action.setType(FormTriggerBean.TriggerType.Update.getKey());
        // Here the data right is the same view.operation pair given twice, joined by a comma.
        String right = edit.getFormViewId() + "." + edit.getId();
        action.addParam(FormTriggerBean.ActionParam.DataRight.getKey(), right + "," + right);
        List<SimpleObjectBean> entity = new ArrayList<SimpleObjectBean>();
        entity.add(new SimpleObjectBean("Role", "Sender"));
        action.addParam(FormTriggerBean.ActionParam.Entity.getKey(), entity);
        Map<String, String> match = new HashMap<String, String>();
        match.put("field0001", "field0001");
        // The relation condition pairs field0001 with field0001. The target record is found
        // because its title equals the saved record's key.
        action.setRelationConditionMap(match);
        List<SimpleObjectBean> fill = new ArrayList<SimpleObjectBean>();
        // The fill back copies the source amount into the target's field0002, so 7 is the expected
        // result.
        SimpleObjectBean amount = new SimpleObjectBean(targetMaster + ".field0002", sourceMaster + ".field0002");
        amount.setType(FormTriggerBean.FillBackType.field.getKey());
        fill.add(amount);
        action.addParam(FormTriggerBean.ActionParam.FillBack.getKey(), fill);
        trigger.getActionList().add(action);
        CAP4FormBusinessRelationDAO relations = FormTestSupport.bean("cap4FormBusinessRelationDAO");
        relations.save(trigger.toCAPFormBusinessRelation());
        CAP4FormCacheManager cache = FormTestSupport.bean("cap4FormCacheManager");
        source = cache.initForm(source.getId());

        FormDataMasterBean row = FormDataMasterBean.newInstance(source);
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.setStartMemberId(1001L);
        row.addFieldValue("field0001", key);
        row.addFieldValue("field0002", 7);
        api.saveOrUpdateFormData(row, source.getId(), true);
        api.doTrigger(ModuleType.cap4UnflowForm.getKey(), row.getId(), source.getId(), String.valueOf(edit.getId()));

        CAP4FormTriggerTaskDAO tasks = FormTestSupport.bean("cap4FormTriggerTaskDAO");
        Object amountNow = null;
        List<CAPFormTriggerTask> stored = new ArrayList<CAPFormTriggerTask>();
        long until = System.currentTimeMillis() + 20000L;
        // amountNow stays null until the existing record turns up in the listing. The loop then
        // runs until it reads 7 and the task is done, or until 20 seconds pass.
        while (System.currentTimeMillis() < until && (amountNow == null || new BigDecimal(String.valueOf(amountNow)).intValue() != 7
                || stored.isEmpty() || !Integer.valueOf(CAPFormTriggerTask.TriggerTaskState.executeSuccess.getKey()).equals(stored.get(0).getState()))) {
            Thread.sleep(500L);
            for (FormDataMasterBean d : api.findMasterDataList(new FlipInfo(), target.getId(), null, new HashMap<String, Object>())) {
                // The listing is matched on the id of the record saved before the trigger, not on
                // its title. A new record with the same key would not count.
                if (d.getId().equals(existing.getId())) {
                    amountNow = d.getFieldValue("field0002");
                }
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sourceFormName", source.getFormName());
            FlipInfo fi = new FlipInfo();
            tasks.getTasks(fi, params);
            stored.clear();
            if (fi.getData() != null) {
                stored.addAll((List<CAPFormTriggerTask>) fi.getData());
            }
        }
        // The result is read through BigDecimal, so a decimal amount such as 7.00 still compares
        // as 7.
        assertEquals(7, new BigDecimal(String.valueOf(amountNow)).intValue(), "the target record's amount was updated");
        assertFalse(stored.isEmpty(), "the trigger task is stored");
        assertEquals(trigger.getId(), stored.get(0).getTriggerId());
        assertEquals(CAPFormTriggerTask.TriggerTaskState.executeSuccess.getKey(), stored.get(0).getState());
    }

    @Test
    void anUpdateTriggerWithoutADataRightStillWritesTheTargetRecord() throws Exception {
        // Both forms have the add view here: the target for the trigger helper, and the source so
        // doTrigger can pass its first auth view.
        FormBean source = FormTestSupport.publishedForm("Update no right source " + System.nanoTime(), true);
        final FormBean target = FormTestSupport.publishedForm("Update no right target " + System.nanoTime(), true);
        String key = "no right " + System.nanoTime();
        FormTestSupport.signIn();
        final FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean existing = FormDataMasterBean.newInstance(target);
        existing.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        existing.addFieldValue("field0001", key);
        existing.addFieldValue("field0002", 1);
        api.saveOrUpdateFormData(existing, target.getId(), true);

        // as the designer keeps an update whose data right was not set: no DataRight param
        SimpleObjectBean amount = new SimpleObjectBean(target.getMasterTableBean().getTableName() + ".field0002",
                source.getMasterTableBean().getTableName() + ".field0002");
        amount.setType(FormTriggerBean.FillBackType.field.getKey());
        Map<String, Object> params = new HashMap<String, Object>();
        // Only Entity and FillBack are given. The missing DataRight is the case under test.
        params.put(FormTriggerBean.ActionParam.Entity.getKey(), list(new SimpleObjectBean("Role", "Sender")));
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(amount));
        FormTriggerBean trigger = trigger(source, target, FormTriggerBean.TriggerType.Update.getKey(), params);
        // Replaces the relation condition on the action the helper built, matching records on
        // field0001.
        trigger.getActionList().get(0).setRelationConditionMap(Collections.singletonMap("field0001", "field0001"));
        // source becomes the bean store returns, so the record below is built against the form
        // that carries the trigger.
        source = store(trigger);

        FormDataMasterBean row = FormDataMasterBean.newInstance(source);
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.setStartMemberId(1001L);
        row.addFieldValue("field0001", key);
        row.addFieldValue("field0002", 7);
        api.saveOrUpdateFormData(row, source.getId(), true);
        // Unlike the first two tests, doTrigger gets the source form's own auth view id.
        api.doTrigger(ModuleType.cap4UnflowForm.getKey(), row.getId(), source.getId(), String.valueOf(source.getAllFormAuthViewBeans().get(0).getId()));
        final Long id = existing.getId();
        // await is given a condition here: it polls the target record by id until its amount has
        // gone from 1 to 7.
        assertTrue(await(20000L, () -> new BigDecimal(String.valueOf(api.findDataById(id, target.getId(), null).getFieldValue("field0002"))).intValue() == 7),
                "the target record's amount is written");
    }
}
