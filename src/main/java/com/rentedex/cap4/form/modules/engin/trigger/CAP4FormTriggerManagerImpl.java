/*
 * Turns trigger requests into queued trigger events, keeps the execution records of trigger
 * actions, schedules time-conditioned triggers and writes running logs. Each doTrigger form and
 * doTriggerAfterCommit builds a map of extra attributes and ends in fireWithUser. fireWithUser
 * drops the request when the form is missing, disabled or has no triggers, maps a flow summary to
 * its record id and subject, and hands taskExecuteManager a CAPFormTriggerEvent carrying the
 * attributes as JSON. Records live in a per-form table named by
 * FormTriggerUtil.getTriggerRecordName. Scheduled jobs are grouped by trigger id and named
 * triggerId_recordId.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.log.CapRunningLogManager;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.po.CapRunningLog;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerQuartzDataVo;
import com.rentedex.cap4.task.TaskExecuteManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Triggers of forms. A trigger request (a record saved, a flow node passed, a schedule due, a
 * trigger of another form done) becomes a trigger event queued on the task engine
 * (TaskExecuteManager), which turns it into the tasks of the triggers that hold for the record
 * (CAP4FormTriggerTaskEventManagerImpl). The callers pass, in order: the module type, the module
 * id (the record id of unflow data, the flow summary id of flow data), the form id and the right
 * (the view right id) or the source trigger and action.
 */
public class CAP4FormTriggerManagerImpl implements CAP4FormTriggerManager {

    private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormTriggerManagerImpl.class);

    /** Bean of the scheduled trigger job. */
    static final String QUARTZ_JOB_BEAN = "cap4FormTriggerQuartzJob";

    /**
     * Source of forms and trigger beans; fireWithUser reads the form from it on every request.
     */
    private CAP4FormCacheManager cap4FormCacheManager;

    /**
     * Receives every trigger event that fireWithUser builds.
     */
    private TaskExecuteManager taskExecuteManager;

    /**
     * Reads and writes the per-form trigger record tables; every call gets its table name from
     * FormTriggerUtil.getTriggerRecordName.
     */
    private CAP4FormTriggerRecordDAO cap4FormTriggerRecordDAO;

    /**
     * Cache of form records: doPreWrite reads from it, and rollBackWithHolding evicts from it.
     */
    private CAPFormDataCacheManager capFormDataCacheManager;

    private CapRunningLogManager capRunningLogManager;

    /**
     * May be left unset; newLog then writes logs without the business app's id and name.
     */
    private BusinessManager businessManager4;

    // ------------------------------------------------------------------ firing

    @Override
    public void doTrigger(int triggerType, long formId, long masterDataId, String triggerPoint) throws BusinessException, SQLException {
        // Passes no changed fields and false, so the request goes out marked as not automatic.
        doTrigger(triggerType, formId, masterDataId, triggerPoint, null, false);
    }

    /**
     * @param triggerType the module type
     * @param formId the module id
     * @param masterDataId the form id
     * @param triggerPoint the right (view right id)
     * @param sameFormDataSuccess the fields the save changed
     * @param isSync whether another trigger fired it (automatic)
     */
    @Override
    public void doTrigger(int triggerType, long formId, long masterDataId, String triggerPoint, List<String> sameFormDataSuccess, boolean isSync)
            throws BusinessException, SQLException {
        // The second and third arguments go to fire as module id and form id, in that order;
        // isSync is stored as the automatic flag.
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put(FormTriggerConstant.TRIGGER_PARAM_RIGHTSTR, triggerPoint);
        extra.put(FormTriggerConstant.TRIGGER_PARAM_IS_AUTO, isSync);
        if (sameFormDataSuccess != null) {
            extra.put(FormTriggerConstant.TRIGGER_PARAM_MODIFY_FIELDS, sameFormDataSuccess);
        }
        // conditionState stays null on this path, so no flow point is attached to the event.
        fire(triggerType, formId, masterDataId, null, extra, FormTriggerBean.TriggerEventSourceEnum.form);
    }

    /** A scheduled trigger is due for a record. */
    @Override
    public void doTrigger(FormTriggerQuartzDataVo quartzData) throws BusinessException, SQLException {
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put(FormTriggerConstant.TRIGGER_PARAM_RIGHTSTR, quartzData.getRightStr());
        extra.put(FormTriggerConstant.TRIGGER_PARAM_IS_AUTO, quartzData.getAuto());
        // Marks the event as coming from a schedule.
        extra.put(FormTriggerConstant.TRIGGER_PARAM_ISTIMEJOB, true);
        if (quartzData.getModifiedFields() != null) {
            extra.put(FormTriggerConstant.TRIGGER_PARAM_MODIFY_FIELDS, quartzData.getModifiedFields());
        }
        // The locale is stored as its toString text, so fireWithUser keeps it instead of taking
        // the current thread's locale.
        if (quartzData.getLocale() != null) {
            extra.put(FormTriggerConstant.TRIGGER_PARAM_USER_LOCALE, quartzData.getLocale().toString());
        }
        // A member id of zero or less means no user. The event then carries no user id at all,
        // rather than the thread's user as fire would give.
        Long userId = quartzData.getMemberId() > 0 ? quartzData.getMemberId() : null;
        fireWithUser(quartzData.getModuleType(), quartzData.getMasterId(), quartzData.getFormId(), null, extra,
                FormTriggerBean.TriggerEventSourceEnum.form, userId);
    }

    /** A trigger of another record (sourceTriggerId, sourceActionId) wrote this record. */
    @Override
    public void doTrigger(int triggerType, long formId, long masterDataId, long dataId, long recordId, List<String> sameFormDataSuccess)
            throws BusinessException {
        // Passes a null triggerPoint, so the right string goes in as null.
        doTrigger(triggerType, formId, masterDataId, dataId, recordId, sameFormDataSuccess, null);
    }

    @Override
    public void doTrigger(int triggerType, long formId, long masterDataId, long dataId, long recordId, List<String> sameFormDataSuccess,
            String triggerPoint) throws BusinessException {
        Map<String, Object> extra = new HashMap<String, Object>();
        // dataId is stored as the source trigger id and recordId as the source action id, both as
        // strings; this path always marks the request automatic.
        extra.put(FormTriggerConstant.TRIGGER_PARAM_SOURCE_TRIGGER_ID, String.valueOf(dataId));
        extra.put(FormTriggerConstant.TRIGGER_PARAM_SOURCE_ACTION_ID, String.valueOf(recordId));
        extra.put(FormTriggerConstant.TRIGGER_PARAM_RIGHTSTR, triggerPoint);
        extra.put(FormTriggerConstant.TRIGGER_PARAM_IS_AUTO, true);
        if (sameFormDataSuccess != null) {
            extra.put(FormTriggerConstant.TRIGGER_PARAM_MODIFY_FIELDS, sameFormDataSuccess);
        }
        // fire's SQLException is wrapped, so this overload throws only BusinessException.
        try {
            fire(triggerType, formId, masterDataId, null, extra, FormTriggerBean.TriggerEventSourceEnum.form);
        } catch (SQLException e) {
            throw new BusinessException("触发异常：" + formId, e);
        }
    }

    /** As the plain form, isSync ("true"/"false") saying whether another trigger fired it. */
    @Override
    public void doTrigger(int triggerType, long formId, long masterDataId, String triggerPoint, List<String> sameFormDataSuccess, String isSync)
            throws BusinessException, SQLException {
        // Boolean.parseBoolean accepts "true" in any letter case; null or any other text gives
        // false.
        doTrigger(triggerType, formId, masterDataId, triggerPoint, sameFormDataSuccess, Boolean.parseBoolean(isSync));
    }

    /** A flow node of the affair's flow has been passed (triggerPoint). */
    @Override
    public void doTrigger(CtpAffair affair, int triggerType, long formId, FormTriggerBean.TriggerPoint triggerPoint, String extra)
            throws BusinessException, SQLException {
        // With no affair, nothing is queued.
        if (affair == null) {
            return;
        }
        Map<String, Object> ext = new HashMap<String, Object>();
        // A blank extra leaves the right string out of the attributes altogether.
        if (Strings.isNotBlank(extra)) {
            ext.put(FormTriggerConstant.TRIGGER_PARAM_RIGHTSTR, extra);
        }
        // The affair's object id is the module id and the point's key becomes the condition state.
        // The affair's member is the user, whatever user the thread holds.
        fireWithUser(triggerType, affair.getObjectId(), formId, triggerPoint == null ? null : triggerPoint.getKey(), ext,
                FormTriggerBean.TriggerEventSourceEnum.form, affair.getMemberId());
    }

    /** The trigger request of a save, after its transaction is committed. */
    @Override
    public void doTriggerAfterCommit(CAP4FormTriggerFireEvent fireEvent) throws BusinessException, SQLException {
        // Uses the member, locale and IP address captured when the event was built on the saving
        // thread, not those of the worker thread that calls this. Locale and IP are added only
        // when non-null.
        Map<String, Object> extra = new HashMap<String, Object>();
        extra.put(FormTriggerConstant.TRIGGER_PARAM_RIGHTSTR, fireEvent.getTriggerPoint());
        extra.put(FormTriggerConstant.TRIGGER_PARAM_IS_AUTO, fireEvent.isSync());
        if (fireEvent.getSameFormDataSuccess() != null) {
            extra.put(FormTriggerConstant.TRIGGER_PARAM_MODIFY_FIELDS, fireEvent.getSameFormDataSuccess());
        }
        if (fireEvent.getLocale() != null) {
            extra.put(FormTriggerConstant.TRIGGER_PARAM_USER_LOCALE, fireEvent.getLocale().toString());
        }
        if (fireEvent.getIpAddress() != null) {
            extra.put(FormTriggerConstant.TRIGGER_PARAM_USER_IPADDR, fireEvent.getIpAddress());
        }
        // The event's formId and masterDataId are passed as module id and form id.
        fireWithUser(fireEvent.getTriggerType(), fireEvent.getFormId(), fireEvent.getMasterDataId(), null, extra,
                FormTriggerBean.TriggerEventSourceEnum.form, fireEvent.getMemberId());
    }

    private void fire(int moduleType, long moduleId, long formId, String conditionState, Map<String, Object> extra,
            FormTriggerBean.TriggerEventSourceEnum source) throws BusinessException, SQLException {
        // With no signed-in user, the event goes out without a user id.
        Long userId = AppContext.getCurrentUser() == null ? null : AppContext.currentUserId();
        fireWithUser(moduleType, moduleId, formId, conditionState, extra, source, userId);
    }

    /** Queues the trigger event of a record (nothing when the form has no triggers). */
    private void fireWithUser(int moduleType, long moduleId, long formId, String conditionState, Map<String, Object> extra,
            FormTriggerBean.TriggerEventSourceEnum source, Long userId) throws BusinessException, SQLException {
        // A missing or disabled form is logged and skipped; an enabled form with a null or empty
        // trigger id list is skipped silently.
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        if (formBean == null || !formBean.isEnabled()) {
            LOGGER.info("表单不存在或已停用，不触发：" + formId);
            return;
        }
        if (formBean.getFormTriggerIdList() == null || formBean.getFormTriggerIdList().isEmpty()) {
            return;
        }
        // The module id is taken as the record id unless the form is a flow form whose summary
        // yields a record id. For example, if a flow summary has record id R and a non-blank
        // subject, masterId becomes R and the title becomes the subject; otherwise the module id
        // and the form name stay.
        long masterId = moduleId;
        String title = formBean.getFormName();
        if (formBean.isFlowForm()) {
            ColSummary summary = FormTriggerUtil.getColSummaryByContent(moduleId);
            if (summary != null && summary.getFormRecordid() != null) {
                masterId = summary.getFormRecordid();
                if (Strings.isNotBlank(summary.getSubject())) {
                    title = summary.getSubject();
                }
            }
        }
        // The copy leaves the caller's map unchanged; every caller here passes a non-null map,
        // which this constructor needs.
        Map<String, Object> attrs = new HashMap<String, Object>(extra);
        attrs.put(FormTriggerConstant.TRIGGER_PARAM_FORM_ID, String.valueOf(formId));
        attrs.put(FormTriggerConstant.TRIGGER_PARAM_MASTER_ID, masterId);
        attrs.put(FormTriggerConstant.TRIGGER_PARAM_TITLE, title);
        if (userId != null) {
            attrs.put(FormTriggerConstant.TRIGGER_PARAM_USER_ID, String.valueOf(userId));
        }
        // Locale and IP are taken from the current thread only when the caller gave none and a
        // user is signed in; the after-commit and schedule paths may set them first from their own
        // data.
        if (!attrs.containsKey(FormTriggerConstant.TRIGGER_PARAM_USER_LOCALE) && AppContext.getCurrentUser() != null) {
            attrs.put(FormTriggerConstant.TRIGGER_PARAM_USER_LOCALE, String.valueOf(AppContext.getLocale()));
        }
        if (!attrs.containsKey(FormTriggerConstant.TRIGGER_PARAM_USER_IPADDR) && AppContext.getCurrentUser() != null) {
            attrs.put(FormTriggerConstant.TRIGGER_PARAM_USER_IPADDR, AppContext.getRemoteAddr());
        }
        CAPFormTriggerEvent event = new CAPFormTriggerEvent();
        event.setIdIfNew();
        event.setFormId(formId);
        event.setFormName(formBean.getFormName());
        event.setMasterId(masterId);
        event.setTitle(title);
        event.setUserId(userId);
        event.setModuleType(moduleType);
        event.setModuleId(moduleId);
        event.setConditionState(conditionState);
        // Everything beyond the event's own columns, such as the right string, the automatic flag
        // and the changed fields, travels in this JSON text.
        event.setExtendAttr(JSONUtil.toJSONString(attrs));
        event.setSourceType(source.getKey());
        event.setState(0);
        event.setCreateTime(new Date());
        LOGGER.info("触发事件：表单 " + formBean.getFormName() + " 数据 " + masterId + " 模块 " + moduleType + "/" + moduleId);
        // Queuing is the last step, so any early return above means nothing is queued.
        taskExecuteManager.addTaskEvent(event);
    }

    // ------------------------------------------------------------------ triggers and records

    /**
     * The form's triggers, in the form's order; which of them run for the record (enabled, their
     * conditions, the flow point) the task event manager decides.
     */
    @Override
    public List<FormTriggerBean> getNeedExecTriggerList(FormBean form, long masterId) throws BusinessException {
        // Null trigger ids, and ids with no trigger bean in the cache, are left out; a null form
        // or a null id list gives an empty list.
        List<FormTriggerBean> list = new ArrayList<FormTriggerBean>();
        if (form == null || form.getFormTriggerIdList() == null) {
            return list;
        }
        for (Long id : form.getFormTriggerIdList()) {
            FormTriggerBean t = id == null ? null : cap4FormCacheManager.getFormTriggerBean(id);
            if (t != null) {
                list.add(t);
            }
        }
        return list;
    }

    @Override
    public List<CAP4FormTriggerRecord> getRecordList(FormBean form, Long masterId, Long recordId, Long dataId) throws BusinessException {
        // The three getRecordList forms differ only in the filter handed to the DAO; each reads
        // the form's own record table.
        return cap4FormTriggerRecordDAO.getRecordList(FormTriggerUtil.getTriggerRecordName(form), masterId, recordId, dataId);
    }

    @Override
    public List<CAP4FormTriggerRecord> getRecordList(FormBean form, Long masterId, Long recordId, String fieldName) throws BusinessException {
        return cap4FormTriggerRecordDAO.getRecordList(FormTriggerUtil.getTriggerRecordName(form), masterId, recordId, fieldName);
    }

    @Override
    public List<CAP4FormTriggerRecord> getRecordList(FormBean form, Long masterId, String fieldName) throws BusinessException {
        return cap4FormTriggerRecordDAO.getRecordList(FormTriggerUtil.getTriggerRecordName(form), masterId, fieldName);
    }

    @Override
    public int saveOrUpdate(FormBean form, CAP4FormTriggerRecord record) throws BusinessException {
        String table = FormTriggerUtil.getTriggerRecordName(form);
        // createTriggerRecordTable is called before every write here, so the writes do not take
        // the table's existence for granted.
        cap4FormTriggerRecordDAO.createTriggerRecordTable(table);
        return cap4FormTriggerRecordDAO.saveOrUpdate(table, record);
    }

    @Override
    public int saveOrUpdate(FormBean form, List<CAP4FormTriggerRecord> recordList) throws BusinessException {
        // A null or empty list returns 0 without touching the table.
        if (recordList == null || recordList.isEmpty()) {
            return 0;
        }
        String table = FormTriggerUtil.getTriggerRecordName(form);
        cap4FormTriggerRecordDAO.createTriggerRecordTable(table);
        return cap4FormTriggerRecordDAO.saveOrUpdate(table, recordList);
    }

    @Override
    public void saveAll(FormBean form, List<CAP4FormTriggerRecord> recordList) throws BusinessException {
        // A null or empty list returns before any table call.
        if (recordList == null || recordList.isEmpty()) {
            return;
        }
        String table = FormTriggerUtil.getTriggerRecordName(form);
        cap4FormTriggerRecordDAO.createTriggerRecordTable(table);
        cap4FormTriggerRecordDAO.saveAll(table, recordList);
    }

    // ------------------------------------------------------------------ schedules

    /**
     * Schedules a trigger with a time condition for a record: the condition's date formula,
     * worked out over the record, is when it runs; the frequency repeats it daily or weekly (a
     * monthly or yearly trigger is scheduled for its next date, and scheduled again when the
     * record is saved again). The job's group is the trigger id.
     */
    @Override
    public void addTriggerQuartzJob(Map<String, String> logParam, FormDataMasterBean masterData, FormTriggerConditionBean condition) throws Exception {
        // With no condition, no formula or no record, nothing is scheduled.
        if (condition == null || condition.getConditionFormula() == null || masterData == null) {
            return;
        }
        String groovy = condition.getConditionFormula().getExecuteFormulaForGroove();
        // The formula runs over the record's formula values. Only a Date result is scheduled; a
        // blank formula, null or any other result type is logged and dropped.
        Object result = Strings.isBlank(groovy) ? null : FormulaUtil.doResult(groovy, masterData.getFormulaMap("componentType_formula"));
        if (!(result instanceof Date)) {
            LOGGER.info("时间条件没有得到日期，不加入调度：" + logParam);
            return;
        }
        Date begin = (Date) result;
        String frequency = condition.getTimeFrequency();
        Date now = new Date();
        long interval = 0L;
        // Daily and weekly give a fixed repeat interval in milliseconds: 86,400,000 and
        // 604,800,000.
        if (FormTriggerBean.TimeFrequency.day.getKey().equals(frequency)) {
            interval = 24L * 60 * 60 * 1000;
        } else if (FormTriggerBean.TimeFrequency.week.getKey().equals(frequency)) {
            interval = 7L * 24 * 60 * 60 * 1000;
        } else if (FormTriggerBean.TimeFrequency.month.getKey().equals(frequency)
                || FormTriggerBean.TimeFrequency.year.getKey().equals(frequency)) {
            // The date is moved forward in whole months or years until it is no longer before now.
            // For example, a begin three months and a day ago takes four additions and lands a
            // month less a day ahead. interval stays 0, so this becomes a one-off job.
            Calendar c = Calendar.getInstance();
            c.setTime(begin);
            int field = FormTriggerBean.TimeFrequency.month.getKey().equals(frequency) ? Calendar.MONTH : Calendar.YEAR;
            while (c.getTime().before(now)) {
                c.add(field, 1);
            }
            begin = c.getTime();
        }
        // Only a one-off job whose date has passed is dropped; a daily or weekly job keeps a past
        // start date. An unknown frequency also gives a one-off job.
        if (interval == 0L && begin.before(now)) {
            LOGGER.info("时间条件的日期已过，不加入调度：" + logParam);
            return;
        }
        // Works on a copy, so logParam is left unchanged.
        Map<String, String> params = new HashMap<String, String>(logParam);
        String triggerId = params.get(FormTriggerConstant.TRIGGER_PARAM_TRIGGER_ID);
        // For trigger 7 and record 42, the job is named "7_42" and placed in group "7", giving one
        // job per trigger and record.
        String jobName = triggerId + "_" + masterData.getId();
        params.put(FormTriggerConstant.TRIGGER_PARAM_TRIGGER_JOB_NAME, jobName);
        // the job reads its records as "dataId,...", their starters as "dataId_memberId,..." and their modules as
        // "dataId_moduleId,..."
        String dataId = String.valueOf(masterData.getId());
        params.put(FormTriggerConstant.TRIGGER_PARAM_DATE_DATAIDS, dataId);
        // For record 42 and user 5, the user id becomes "42_5". The module id is written the same
        // way into the date module ids, while the plain module id stays.
        if (params.get(FormTriggerConstant.TRIGGER_PARAM_USER_ID) != null) {
            params.put(FormTriggerConstant.TRIGGER_PARAM_USER_ID, dataId + "_" + params.get(FormTriggerConstant.TRIGGER_PARAM_USER_ID));
        }
        if (params.get(FormTriggerConstant.TRIGGER_PARAM_MODULE_ID) != null) {
            params.put(FormTriggerConstant.TRIGGER_PARAM_DATE_MODULEIDS, dataId + "_" + params.get(FormTriggerConstant.TRIGGER_PARAM_MODULE_ID));
        }
        if (interval > 0) {
            // Repeating job: starts at begin, with no end date, the interval above and -1 as the
            // repeat count.
            QuartzHolder.newQuartzJob(triggerId, jobName, begin, null, interval, -1, QUARTZ_JOB_BEAN, params);
        } else {
            // One-off job at begin.
            QuartzHolder.newQuartzJob(triggerId, jobName, begin, QUARTZ_JOB_BEAN, params);
        }
        LOGGER.info("触发加入时间调度：" + jobName + " " + begin);
    }

    /**
     * A trigger's schedules after the trigger changed: a disabled trigger (or a changed time
     * condition, isZCDZ) loses its schedules; the named job (quartzJobName) goes in any case, and
     * the records schedule again when they are saved.
     */
    @Override
    public void updateTriggerQuartzJob(FormTriggerBean trigger, boolean isZCDZ, String cron, String quartzJobName) throws BusinessException {
        // A null trigger changes nothing.
        if (trigger == null) {
            return;
        }
        String group = String.valueOf(trigger.getId());
        // A disabled trigger, isZCDZ true or no time condition removes every job in the trigger's
        // group, which covers all of its records. Otherwise only the named job goes, and nothing
        // goes when the name is blank; cron is only logged.
        if (!trigger.isEnable() || isZCDZ || !trigger.hasTimeCondition()) {
            QuartzHolder.deleteQuartzJobByGroup(group);
        } else if (Strings.isNotBlank(quartzJobName)) {
            QuartzHolder.deleteQuartzJobByGroupAndJobName(group, quartzJobName);
        }
        LOGGER.info("更新触发调度：" + trigger.getName() + " " + (cron == null ? "" : cron));
    }

    /**
     * Runs now, on the calling thread, the write-off triggers (table write-back) of a record for
     * a flow point, without queueing: the record's enabled triggers of that point whose
     * condition holds (type: only the actions of that type, all when blank).
     */
    @Override
    public void doPreWrite(int taskId, long eventId, FormBean form, long dataId, FormTriggerBean.TriggerPoint tg, String type)
            throws BusinessException, SQLException {
        // form must be non-null because its id is read. A record missing from the data cache runs
        // nothing.
        FormDataMasterBean master = capFormDataCacheManager.get4Data(dataId, form.getId());
        if (master == null) {
            return;
        }
        for (FormTriggerBean trigger : getNeedExecTriggerList(form, dataId)) {
            // A null tg skips the point check, so every enabled trigger whose condition holds for
            // the record runs.
            if (!trigger.isEnable() || !trigger.isMatchCondition(master) || (tg != null && !trigger.isMatchTriggerPoint(master, tg))) {
                continue;
            }
            for (FormTriggerActionBean action : trigger.getActionList()) {
                if (Strings.isNotBlank(type) && !type.equals(action.getType())) {
                    continue;
                }
                FormTriggerBaseAction actionManager = FormTriggerUtil.getTriggerActionByKey(action.getType());
                // Action types with no registered action class are skipped.
                if (actionManager == null) {
                    continue;
                }
                Map<String, Object> param = new HashMap<String, Object>();
                param.put(FormTriggerConstant.TRIGGER_PARAM_FORM_ID, String.valueOf(form.getId()));
                param.put(FormTriggerConstant.TRIGGER_PARAM_FORM_BEAN, form);
                param.put(FormTriggerConstant.TRIGGER_PARAM_MASTER_ID, dataId);
                param.put(FormTriggerConstant.TRIGGER_PARAM_CONDITION_STATE, tg == null ? null : tg.getKey());
                // The params carry the form bean itself, the "prewrite" mark, and the caller's
                // task and event ids for the action.
                param.put("prewrite", "true");
                param.put("taskId", taskId);
                param.put("eventId", eventId);
                // Actions run one after another on this thread, in trigger order and then action
                // order.
                FormTriggerUtil.doTriggerExecute(actionManager, param, trigger, action, null);
            }
        }
    }

    @Override
    public void rollBackWithHolding(long masterId) throws BusinessException, SQLException {
        // Passes no form, so only the record's cache entry is evicted.
        rollBackWithHolding(masterId, null, null, null);
    }

    /**
     * Undoes what the write-off triggers of a record wrote, before the record is saved again: the
     * records of the record's triggers (form given) are set back to "not triggered", the
     * deleted sub rows' (delSet) records removed, and the cached target records evicted.
     */
    @Override
    public void rollBackWithHolding(long masterId, Set<Long> delSet, FormBean form, Map<Long, FormDataMasterBean> masterMap)
            throws BusinessException, SQLException {
        // With no form, the trigger records are not touched; only the record's cache entry goes.
        if (form == null) {
            capFormDataCacheManager.remove(masterId);
            return;
        }
        String table = FormTriggerUtil.getTriggerRecordName(form);
        List<CAP4FormTriggerRecord> records = cap4FormTriggerRecordDAO.getRecordListByMasterId(table, masterId);
        List<CAP4FormTriggerRecord> changed = new ArrayList<CAP4FormTriggerRecord>();
        List<Long> removed = new ArrayList<Long>();
        for (CAP4FormTriggerRecord r : records) {
            // A record whose source sub row is in delSet is deleted and skips the steps below,
            // including eviction of its target record.
            if (delSet != null && r.getSourceSubId() != null && delSet.contains(r.getSourceSubId())) {
                removed.add(r.getId());
                continue;
            }
            // Only TRIGGERED records are reset to UNTRIGGER, with the last trigger time set to
            // now; records in any other state keep it.
            if (r.getState() != null && r.getState() == FormTriggerBean.TriggerState.TRIGGERED.getKey()) {
                r.setState(FormTriggerBean.TriggerState.UNTRIGGER.getKey());
                r.setLastTriggerTime(new Date());
                changed.add(r);
            }
            // The target record the action made or wrote is evicted, so the next read reloads it.
            if (r.getTriggerContentId() != null && r.getTriggerContentId() > 0) {
                capFormDataCacheManager.remove(r.getTriggerContentId());
            }
        }
        // Deletes go before updates, each as a single DAO call.
        if (!removed.isEmpty()) {
            cap4FormTriggerRecordDAO.delete(table, removed.toArray(new Long[removed.size()]));
        }
        if (!changed.isEmpty()) {
            cap4FormTriggerRecordDAO.saveOrUpdate(table, changed);
        }
        // Records in masterMap are evicted too, and the record itself last.
        if (masterMap != null) {
            for (Long id : masterMap.keySet()) {
                capFormDataCacheManager.remove(id);
            }
        }
        capFormDataCacheManager.remove(masterId);
    }

    /**
     * Records on the context that the action did its work for the record (one record per sub row
     * of dataId, or one for the master when there is none): masterId is the content the action
     * made or wrote, recordId its description.
     */
    @Override
    public void getNewRecord(TriggerActionContext context, Long masterId, String recordId, FormTriggerBean.TriggerState state, Collection<Long> dataId)
            throws BusinessException {
        // A null or empty dataId gives a single record with sub id 0, standing for the master;
        // three sub ids give three records.
        if (dataId == null || dataId.isEmpty()) {
            getNewRecord(context, masterId, recordId, state, 0L);
            return;
        }
        for (Long subId : dataId) {
            getNewRecord(context, masterId, recordId, state, subId);
        }
    }

    @Override
    public void getNewRecord(TriggerActionContext context, Long masterId, String pRecordId, FormTriggerBean.TriggerState state, Long dataId)
            throws BusinessException {
        FormTriggerBean trigger = context.getTriggerBean();
        FormTriggerActionBean action = context.getActionBean();
        // Each null input becomes 0 or empty text and a null state counts as TRIGGERED, so none of
        // these fields is left null.
        CAP4FormTriggerRecord record = new CAP4FormTriggerRecord();
        record.setNewId();
        record.setSourceMasterId(context.getMasterBean() == null ? 0L : context.getMasterBean().getId());
        record.setSourceSubId(dataId == null ? 0L : dataId);
        record.setTargetFormId(trigger == null ? 0L : trigger.getTargetFormId());
        record.setTriggerId(trigger == null ? 0L : trigger.getId());
        record.setActionId(action == null ? 0L : action.getId());
        record.setActionType(action == null ? "" : action.getType());
        record.setTriggerContentId(masterId == null ? 0L : masterId);
        record.setTriggerContentDesc(pRecordId == null ? "" : pRecordId);
        record.setState(state == null ? FormTriggerBean.TriggerState.TRIGGERED.getKey() : state.getKey());
        record.setLastTriggerTime(new Date());
        record.setCreateId(AppContext.getCurrentUser() == null ? 0L : AppContext.currentUserId());
        // The trigger's JSON snapshot is stored with the record.
        record.setTriggerJson(trigger == null ? "" : trigger.toJSon4Record());
        // The record is only added to the context's list; nothing here writes it to the table. A
        // context other than FormTriggerActionContext cannot take it and raises BusinessException.
        if (context instanceof FormTriggerActionContext) {
            ((FormTriggerActionContext) context).getRecords().add(record);
        } else {
            throw new BusinessException("触发上下文不能记录执行结果：" + context);
        }
    }

    // ------------------------------------------------------------------ logs

    /**
     * Writes a running log of the form's app: objRecordId is the operator, operation the
     * operator's organisation name, extra the IP address (as the callers pass them). Logging never
     * stops the caller.
     */
    @Override
    public void saveLog(FormBean form, FormDataMasterBean masterData, String msg, Enums.CapLogType logType, Long objRecordId, String operation,
            String extra) {
        // Any exception while building or saving the log is logged and swallowed.
        try {
            CapRunningLog log = newLog(form, msg, logType, objRecordId, operation, extra);
            // With a record, its id, starter and start date replace the record id 0, creator and
            // creation date.
            if (masterData != null) {
                log.setRecordId(masterData.getId());
                log.setCreator(masterData.getStartMemberId());
                log.setCreateDate(masterData.getStartDate());
            }
            capRunningLogManager.saveRunningLog(log);
        } catch (Exception e) {
            LOGGER.error("日志记录异常！", e);
        }
    }

    @Override
    public void saveLog(FormBean form, String msg, Enums.CapLogType logType, Long objRecordId, String operation, String extra) throws BusinessException {
        // Unlike the form above, failures here reach the caller.
        capRunningLogManager.saveRunningLog(newLog(form, msg, logType, objRecordId, operation, extra));
    }

    private CapRunningLog newLog(FormBean form, String msg, Enums.CapLogType logType, Long operator, String orgName, String ip)
            throws BusinessException {
        CapRunningLog log = new CapRunningLog();
        log.setIdIfNew();
        // form must be non-null; without a business manager or a matching app, the log has no app
        // id or name.
        BizConfigBean biz = businessManager4 == null ? null : businessManager4.findBizConfigByFormId(form.getId());
        if (biz != null) {
            log.setBizId(biz.getId());
            log.setBizName(biz.getName());
        }
        log.setFormId(form.getId());
        log.setFormName(form.getFormName());
        // 0 means no record; saveLog with master data replaces it.
        log.setRecordId(0L);
        log.setOperateType(logType == null ? null : logType.getKey());
        log.setOperator(operator);
        log.setOperateDate(new Date());
        log.setOperatorOrgName(orgName);
        log.setIpAddress(ip);
        log.setDescription(msg);
        return log;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setTaskExecuteManager(TaskExecuteManager taskExecuteManager) {
        this.taskExecuteManager = taskExecuteManager;
    }

    public void setCap4FormTriggerRecordDAO(CAP4FormTriggerRecordDAO cap4FormTriggerRecordDAO) {
        this.cap4FormTriggerRecordDAO = cap4FormTriggerRecordDAO;
    }

    public void setCapFormDataCacheManager(CAPFormDataCacheManager capFormDataCacheManager) {
        this.capFormDataCacheManager = capFormDataCacheManager;
    }

    public void setCapRunningLogManager(CapRunningLogManager capRunningLogManager) {
        this.capRunningLogManager = capRunningLogManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }
}
