/*
 * Each test publishes forms through FormTestSupport, builds triggers with the
 * FormTriggerActionsTest helpers (trigger, store, flowTemplate, list, right, await), saves records
 * with save, and then waits, because the trigger actions run in the task ring and not in the
 * saving call. A trigger has to be stored before the record that should fire it is saved. The form
 * bean that store returns is the one handed to save. Every form is published with its add view,
 * because save fires through the form's first auth view.
 */
package com.rentedex.cap4.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.rentedex.cap4.form.FormTriggerActionsTest.await;
import static com.rentedex.cap4.form.FormTriggerActionsTest.flowTemplate;
import static com.rentedex.cap4.form.FormTriggerActionsTest.list;
import static com.rentedex.cap4.form.FormTriggerActionsTest.right;
import static com.rentedex.cap4.form.FormTriggerActionsTest.store;
import static com.rentedex.cap4.form.FormTriggerActionsTest.trigger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.cap4.form.api.FormApi4Cap4;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.UUIDLong;

/** Trigger actions that start a flow or write into other records, fired through the task ring after a save. */
class FormTriggerFlowTest {

    /**
     * Builds an unlocked unflow record started by member 1001 with only the title and amount set,
     * saves it with saveOrUpdateFormData and then with FormTriggerUtil.saveDataAndContent. With
     * fire false the record is only saved, which is how the bystander records are made. With fire
     * true it also asks for the form's triggers. This needs at least one auth view on the form, or
     * get(0) fails.
     */
    private static FormDataMasterBean save(FormBean form, String title, int amount, boolean fire) throws Exception {
        FormTestSupport.signIn();
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        FormDataMasterBean row = FormDataMasterBean.newInstance(form);
        row.setState(Enums.FormDataStateEnum.UNFLOW_UNLOCK.getKey());
        row.setStartMemberId(1001L);
        row.addFieldValue("field0001", title);
        row.addFieldValue("field0002", amount);
        api.saveOrUpdateFormData(row, form.getId(), true);
        FormTriggerUtil.saveDataAndContent(form, row, 1001L, "");
        if (fire) {
            // The trigger is asked for as an unflow-form save, with the id of the first auth view
            // standing for the operation that did the save.
            api.doTrigger(ModuleType.cap4UnflowForm.getKey(), row.getId(), form.getId(),
                    String.valueOf(form.getAllFormAuthViewBeans().get(0).getId()));
        }
        return row;
    }

    /**
     * Reads field0002 back from the database through a String into a BigDecimal, so a stored 6 and
     * a stored 6.00 both give 6. A missing value becomes "null" and throws NumberFormatException.
     */
    private static int amount(FormBean form, Long id) throws Exception {
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        return new BigDecimal(String.valueOf(api.findDataById(id, form.getId(), null).getFieldValue("field0002"))).intValue();
    }

    @Test
    @SuppressWarnings("unchecked")
    void aCreateFlowTriggerAddsATargetRecordAndSendsItAsACollaborationOfItsTemplate() throws Exception {
        FormBean source = FormTestSupport.publishedForm("Flow source " + System.nanoTime(), true);
        final FormBean target = FormTestSupport.publishedForm("Flow target " + System.nanoTime(), true);
        // flowTemplate builds a flow template on the target form. Here it is passed false; the
        // failing test passes true to get the deleted one.
        CtpTemplate template = flowTemplate(target, false);

        String targetMaster = target.getMasterTableBean().getTableName();
        // A field fill back: the target master's field0001 takes the value of the source master's
        // field0001. The test then expects to find it in the record the flow creates.
        SimpleObjectBean title = new SimpleObjectBean(targetMaster + ".field0001", source.getMasterTableBean().getTableName() + ".field0001");
        title.setType(FormTriggerBean.FillBackType.field.getKey());
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.TemplateId.getKey(), String.valueOf(template.getId()));
        params.put(FormTriggerBean.ActionParam.Entity.getKey(), list(new SimpleObjectBean("Role", "Sender")));
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(title));
        final FormTriggerBean trigger = trigger(source, target, FormTriggerBean.TriggerType.CreateFlow.getKey(), params);
        final FormBean stored = store(trigger);

        final String text = "flow " + System.nanoTime();
        // Saving with fire true is what starts the chain. The amount 5 plays no part in this test.
        final FormDataMasterBean row = save(stored, text, 5, true);

        final CollaborationApi collaborations = FormTestSupport.bean("collaborationApi");
        final Map<String, Object> byTemplate = new HashMap<String, Object>();
        // The key is spelled "templeteId", the spelling this query reads. Filtering by the
        // template keeps collaborations sent by other tests out of the count.
        byTemplate.put("templeteId", template.getId());
        // Polls the collaboration list for up to 20 seconds, since the flow is sent by the ring
        // after save returns. Exactly one collaboration is then expected.
        List<Map<String, Object>> sent = await(20000L,
                () -> (List<Map<String, Object>>) collaborations.getSummarysAndTemplates(new FlipInfo(), byTemplate).getData());
        assertEquals(1, sent.size(), "one collaboration sent from the template");
        assertEquals(1001L, ((Number) sent.get(0).get("startMemberId")).longValue(), "sent by the record's sender");
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        // formRecordid links the collaboration to the record it created in the target form.
        // Reading that record proves the fill back copied the saved title.
        Long recordId = (Long) sent.get(0).get("formRecordid");
        assertEquals(text, api.findDataById(recordId, target.getId(), null).getFieldValue("field0001"), "its record holds the title");

        final CAP4FormTriggerManager triggers = FormTestSupport.bean("cap4FormTriggerManager");
        final Long actionId = trigger.getActionList().get(0).getId();
        // Trigger records are looked up by form, source record, trigger and action, so this finds
        // only what this save produced.
        List<CAP4FormTriggerRecord> records = await(10000L, () -> triggers.getRecordList(stored, row.getId(), trigger.getId(), actionId));
        assertFalse(records.isEmpty(), "the trigger record is stored");
        assertEquals(FormTriggerBean.TriggerState.TRIGGERED.getKey(), records.get(0).getState().intValue());
    }

    @Test
    void aWriteBackToOtherRecordsWritesTheRecordsItsConditionChoosesButNotTheSavedOne() throws Exception {
        FormBean form = FormTestSupport.publishedForm("Write other " + System.nanoTime(), true);
        FormDataMasterBean other = save(form, "other", 1, false);
        String master = form.getMasterTableBean().getTableName();
        FormFormulaBean added = new FormFormulaBean(form);
        // Target plus source: in the fill back, {Amount} is the written record's own amount and
        // {f.field0002} is the saved record's. A record at 1 therefore becomes 1 + 5 = 6.
        added.loadFromFormula("{Amount}+{f.field0002}");
        added.setIdIfNew();
        SimpleObjectBean amount = new SimpleObjectBean(master + ".field0002", String.valueOf(added.getId()));
        amount.setType(FormTriggerBean.FillBackType.formula.getKey());
        Map<String, Object> params = new HashMap<String, Object>();
        // The data right is given twice, joined by a comma, in the same form as the other
        // write-back actions here.
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), right(form) + "," + right(form));
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(amount));
        FormTriggerBean trigger = trigger(form, form, FormTriggerBean.TriggerType.BillOuter.getKey(), params);
        trigger.addFormula(added);
        // the records to write: chosen by the saved record's amount
        FormTriggerConditionBean bills = new FormTriggerConditionBean(trigger);
        bills.setId(UUIDLong.longUUID());
        bills.setType(FormTriggerBean.ConditionType.targetBill.getKey());
        FormFormulaBean five = new FormFormulaBean(form);
        five.loadFromFormula("{Amount}==5");
        bills.setConditionFormula(five);
        trigger.getActionList().get(0).setRelationCondition(bills);
        FormulaDAO formulas = FormTestSupport.bean("formulaDAO");
        // The trigger's formulas are inserted before store, so they can be found by id when the
        // action runs.
        formulas.insertList(trigger.getCtpFormulaList());
        final FormBean stored = store(trigger);

        // a record whose amount is not 5 chooses no record
        FormDataMasterBean seven = save(stored, "seven", 7, true);
        // There is nothing to poll for when nothing should change, so the test gives the ring a
        // fixed 5 seconds and then checks that the bystander still holds 1.
        Thread.sleep(5000L);
        assertEquals(1, amount(stored, other.getId()), "nothing written when the condition fails");
        // 5 chooses every other record of the form: each gets its own amount plus the saved one's (f.), the written 6 and 12 choose none
        final FormDataMasterBean row = save(stored, "saved", 5, true);
        final Long otherId = other.getId();
        // Waits for the first change, then lets 3 more seconds pass. A second write would then
        // show as 11 instead of 6.
        await(20000L, () -> amount(stored, otherId) != 1);
        Thread.sleep(3000L);
        assertEquals(6, amount(stored, otherId), "the other record's amount plus 5, once");
        // The record "seven" was saved before the condition was met. Now it is chosen too: 7 + 5 =
        // 12.
        assertEquals(12, amount(stored, seven.getId()));
        assertEquals(5, amount(stored, row.getId()), "the saved record is not written");
        CAP4FormTriggerManager triggers = FormTestSupport.bean("cap4FormTriggerManager");
        List<CAP4FormTriggerRecord> records = triggers.getRecordList(stored, row.getId(), trigger.getId(), trigger.getActionList().get(0).getId());
        // One trigger record for each of the two written records, the bystander and "seven". The
        // saved record gets none.
        assertEquals(2, records.size(), "a trigger record for each written record");
        assertEquals(FormTriggerBean.TriggerState.TRIGGERED.getKey(), records.get(0).getState().intValue());
    }

    @Test
    void flowAndWriteBackTriggersThatCannotRunStoreTheirReasonAndChangeNothing() throws Exception {
        final FormBean form = FormTestSupport.publishedForm("Failing flow " + System.nanoTime(), true);
        FormBean target = FormTestSupport.publishedForm("Failing flow target " + System.nanoTime(), true);
        FormDataMasterBean other = save(form, "other", 1, false);
        // a flow from a deleted template
        CtpTemplate deleted = flowTemplate(target, true);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.TemplateId.getKey(), String.valueOf(deleted.getId()));
        params.put(FormTriggerBean.ActionParam.Entity.getKey(), list(new SimpleObjectBean("Role", "Sender")));
        store(trigger(form, target, FormTriggerBean.TriggerType.CreateFlow.getKey(), params));
        // a write back to other records without the condition choosing them
        String master = form.getMasterTableBean().getTableName();
        // An inline formula fill back, with no targetBill condition on the action.
        SimpleObjectBean amount = new SimpleObjectBean(master + ".field0002", "{Amount}");
        amount.setType(FormTriggerBean.FillBackType.formula.getKey());
        params = new HashMap<String, Object>();
        params.put(FormTriggerBean.ActionParam.DataRight.getKey(), right(form) + "," + right(form));
        params.put(FormTriggerBean.ActionParam.FillBack.getKey(), list(amount));
        // The bean from the second store is the one saved below.
        FormBean stored = store(trigger(form, form, FormTriggerBean.TriggerType.BillOuter.getKey(), params));

        save(stored, "failing", 5, true);
        final Map<String, Object> p = new HashMap<String, Object>();
        p.put("formId", form.getId());
        // Collects this form's running-log descriptions that contain the failure marker. It
        // returns an empty list unless exactly two are found, so await keeps polling until both
        // actions have logged.
        List<String> reasons = await(20000L, () -> {
            List<String> r = new ArrayList<String>();
            for (Object log : DBAgent.find("from CapRunningLog where formId = :formId", p)) {
                String d = ((CapRunningLog) log).getDescription();
                if (d != null && d.contains("失败")) {
                    r.add(d);
                }
            }
            return r.size() == 2 ? r : new ArrayList<String>();
        });
        String all = String.join("|", reasons);
        // Each expected reason text must appear somewhere in the joined descriptions. The joined
        // text is the failure message, so any reason that is missing can be seen.
        assertTrue(all.contains("模板不存在，或者模板已经删除"), all);
        assertTrue(all.contains("获取目标单据条件为空"), all);
        CollaborationApi collaborations = FormTestSupport.bean("collaborationApi");
        Map<String, Object> byTemplate = new HashMap<String, Object>();
        byTemplate.put("templeteId", deleted.getId());
        // Nothing was sent from the deleted template, no record appeared in the target form, and
        // the bystander keeps its 1.
        assertTrue(collaborations.getSummarysAndTemplates(new FlipInfo(), byTemplate).getData().isEmpty(), "nothing sent");
        FormApi4Cap4 api = FormTestSupport.bean("formApi4Cap4");
        assertTrue(api.findMasterDataList(new FlipInfo(), target.getId(), null, new HashMap<String, Object>()).isEmpty(), "no flow record");
        assertEquals(1, amount(stored, other.getId()), "no record written");
    }
}
