/*
 * Decides whether a form trigger action runs for one data row, builds the context it runs with,
 * and saves its execution records afterwards. The public getContext first refuses an automatic run
 * whose masterId is caught in a recorded data loop. It then reuses a context already stored in the
 * thread context for the same masterId and action, or builds one through the private getContext.
 * The private getContext loads the form and master data, checks past records with
 * checkNeedExecute, and stores the new context in the thread. addDataExecute records links between
 * rows in a static map of up to 5000 entries, shared by all callers, which isExistInDataExecMap
 * walks through recursionCheckData; afterExecute saves the context's records and returns its
 * quartz data.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormTriggerConditionBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManagerImpl;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.TriggerTaskEvent;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.vo.FormTriggerQuartzDataVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.LRUMap;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Used as one shared instance: the static field below builds it when the class loads, and the
 * manager fields are then fetched from AppContext.
 */
public class FormTriggerExecutor {

    private final static Log LOGGER = CtpLogFactory.getLog(FormTriggerExecutor.class);
    //数据循环调用的关系
    private static LRUMap<Long, List<Long>> dataExecuteMap = new LRUMap<Long, List<Long>>(5000);
    /**
     * The full thread context key is this prefix plus masterId, "_" and the action ID, or 0 when
     * there is no action; for example masterId 12 and action 7 give "executeContext_12_7".
     */
    static final String TRIGGER_CONTEXT_KEY = "executeContext_";

    private CAP4FormManager cap4FormManager = (CAP4FormManager) AppContext.getBean("cap4FormManager");
    private CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
    private CAP4FormTriggerManager cap4FormTriggerManager = (CAP4FormTriggerManager) AppContext.getBean("cap4FormTriggerManager");
    private CAPFormDataCacheManagerImpl capFormDataCacheManager = (CAPFormDataCacheManagerImpl) AppContext.getBean("capFormDataCacheManager");

    /**
     * Private, so the only instance is the one made by the static field below.
     */
    private FormTriggerExecutor() {
    }

    private final static FormTriggerExecutor executor = new FormTriggerExecutor();

    /**
     * Every caller gets the same instance, so they all share the static loop map as well.
     */
    public static FormTriggerExecutor getInstance() {
        return executor;
    }

    /**
     * 用于最后调用执行子触发类的execute方法前设置触发执行的上下文信息
     * @param param 包含formBean、masterId等参数
     * @param triggerBean 触发器
     * @param actionBean 执行动作
     * @param event 触发事件
     * @return FormTriggerActionContext 上下文信息
     * @throws BusinessException
     * @throws SQLException
     */
    public FormTriggerActionContext getContext(Map<String, Object> param, FormTriggerBean triggerBean,
                                               FormTriggerActionBean actionBean, TriggerTaskEvent event) throws BusinessException, SQLException {

        // capEvent stays null when the event is null or of another type; the call is still made
        // and the null event goes into the new context.
        CAPFormTriggerEvent capEvent = null;
        if (event instanceof CAPFormTriggerEvent) {
            capEvent = (CAPFormTriggerEvent) event;
        } else {
            LOGGER.error("调度event为空，或者当前调度非CAPFormTriggerEvent");
        }

        // A missing masterId becomes 0.
        long masterId = ParamUtil.getLong(param, "masterId", 0L);
        // When the "isAuto" entry is present it is cast to boolean, so it must hold a Boolean.
        boolean isAuto = param.get("isAuto") == null ? false : (boolean) param.get("isAuto");

        //如果是自动触发，需要检查数据存在循环调用时，不执行子触发。
        // 保存的是主数据和从数据调用后的直接关系，可以判断出循环，如A->B->A的循环
        if (isAuto && isExistInDataExecMap(masterId)) {
            // isExistInDataExecMap has already removed this row's links, so a later call for the
            // same masterId passes unless addDataExecute records the links again.
            LOGGER.warn("警告：当前数据存在死循环，数据：" + masterId);
            return null;
        }

        FormTriggerActionContext context = null;
        //当前方法中创建的context对象保存到线程中。这里先获取线程中的对象，再去构造
        String key = masterId + "_" + (actionBean == null ? 0L : actionBean.getId());
        // Uses the same key format as the put at the end of the private getContext, so a second
        // call in the same thread for the same row and action gets the cached context and skips
        // the history check.
        if (AppContext.getThreadContext(TRIGGER_CONTEXT_KEY + key) != null) {
            context = (FormTriggerActionContext) AppContext.getThreadContext(TRIGGER_CONTEXT_KEY + key);
        }

        //线程中没有时重新构造
        if (context == null) {
            // The private overload is the one chosen here because capEvent is declared as
            // CAPFormTriggerEvent, which is the closer match.
            context = getContext(param, triggerBean, actionBean, capEvent);
        }
        // Null means the data row was deleted or its history shows that the action has already
        // run.
        if (context == null) {
            LOGGER.warn("此次触发不执行！");
            return null;
        }
        return context;
    }

    /**
     * 构造触发上下文，并检查历史执行记录
     * @param param 包含formBean、masterId等参数
     * @param triggerBean 触发器
     * @param actionBean 执行动作
     * @param event 触发事件
     * @return FormTriggerActionContext 上下文信息
     * @throws BusinessException
     * @throws SQLException
     */
    private FormTriggerActionContext getContext(Map<String, Object> param,
                                                FormTriggerBean triggerBean, FormTriggerActionBean actionBean, CAPFormTriggerEvent event)
            throws BusinessException, SQLException {

        //表单
        FormBean formBean = (FormBean) param.get("FormBean");
        // When the caller gives no FormBean, it is loaded from the cache by "formId", which
        // defaults to 0.
        if (formBean == null) {
            long formId = ParamUtil.getLong(param, "formId", 0L);
            formBean = cap4FormCacheManager.getForm(formId);
        }
        //还原FormBean，子触发需此数据
        param.put("FormBean", formBean);

        long masterId = ParamUtil.getLong(param, "masterId", 0L);
        // Reads the master row by its ID within this form; a null result means the row no longer
        // exists.
        FormDataMasterBean masterBean = capFormDataCacheManager.get4Data(masterId, formBean.getId());

        //数据已被删除时不执行触发
        if (masterBean == null) {
            LOGGER.error("当前数据被删除，不执行触发！");
            return null;
        }
        // Stored in param so that the context and the child trigger can read the row.
        param.put("masterBean", masterBean);
        // Comma-free string of sub-row IDs; checkNeedExecute matches the latest record's source
        // sub ID against it.
        String subDataIds = ParamUtil.getString(param, "dateSubDataIds");

        // Built before the history check because checkNeedExecute writes "triggerContentDesc" into
        // this context's param.
        FormTriggerActionContext context = new FormTriggerActionContext(param, triggerBean, actionBean, event);

        //有触发器和动作时才获取执行记录，反馈分发不获取
        if (triggerBean != null && actionBean != null) {
            List<CAP4FormTriggerRecord> recordList = new ArrayList<CAP4FormTriggerRecord>();
            // Distribution, DataMagicInterface and DataMagicOuterForm actions are the
            // distribution-like types; feedback is one of these whose target form is the current
            // form.
            boolean isDistribution = actionBean.getType().equals(FormTriggerBean.TriggerType.Distribution.getKey())
                    || actionBean.getType().equals(FormTriggerBean.TriggerType.DataMagicInterface.getKey())
                    || actionBean.getType().equals(FormTriggerBean.TriggerType.DataMagicOuterForm.getKey());
            //是否反馈
            boolean isFeedBack = isDistribution && formBean.getId().equals(triggerBean.getTargetFormId());
            LOGGER.info("是否反馈isFeedBack" + isFeedBack + " 表单ID：" + formBean.getId() + " 主表Number:" + formBean.getMasterTableBean().getTableName() + " 目标表ID：" + triggerBean.getTargetFormId());

            // For feedback recordList stays empty, so checkNeedExecute finds no record and returns
            // false.
            if (!isFeedBack) {
                recordList = cap4FormTriggerManager.getRecordList(formBean, masterId, triggerBean.getId(),
                        actionBean.getId());
            }

            // On true the action is skipped and no context is stored in the thread.
            if (checkNeedExecute(context, formBean, triggerBean, actionBean, recordList, subDataIds, masterId)) {
                return null;
            }
            context.setRecord4History(recordList);
        }

        //当前方法中创建的context对象保存到线程中，后续同数据的触发可直接从上下文获取
        String key = masterBean.getId() + "_" + (actionBean == null ? 0L : actionBean.getId());
        // Only contexts that pass the checks are cached, so later triggers on the same row and
        // action in this thread reuse them.
        AppContext.putThreadContext(TRIGGER_CONTEXT_KEY + key, context);

        return context;
    }

    /**
     * 根据历史执行记录检查是否已经执行
     * @param context Trigger上下文参数
     * @param formBean 表单
     * @param triggerBean 触发器
     * @param actionBean 动作
     * @param recordList 历史触发记录
     * @param subDataIds 子表ID
     * @param masterId 主表ID
     * @return 已执行过返回true，此次不执行
     * @throws BusinessException
     */
    private boolean checkNeedExecute(FormTriggerActionContext context, FormBean formBean, FormTriggerBean triggerBean,
                                     FormTriggerActionBean actionBean, List<CAP4FormTriggerRecord> recordList, String subDataIds, long masterId) throws BusinessException {

        // Defaults to false, so the action runs unless a matching record shows it already did.
        boolean hasTriggered = false;

        //取最近一次记录
        CAP4FormTriggerRecord tempRecord = null;
        if (Strings.isNotEmpty(recordList)) {
            StringBuilder contentDesc = new StringBuilder();
            for (CAP4FormTriggerRecord record : recordList) {
                if (Strings.isNotEmpty(record.getTriggerContentDesc())) {
                    String desc = record.getTriggerContentDesc();
                    // Keeps only the text before the first "|"; records with "A|B" and "C" give
                    // "A|C|".
                    if (desc.contains("|")) {
                        desc = desc.split("\\|")[0];
                    }
                    contentDesc.append(desc).append("|");
                }
                // Picks the record with the latest lastTriggerTime; on a tie the one earlier in
                // the list is kept.
                if (tempRecord == null || record.getLastTriggerTime().compareTo(tempRecord.getLastTriggerTime()) > 0) {
                    tempRecord = record;
                }
            }
            // The joined description is stored both on the trigger, keyed by masterId, and in the
            // context's param.
            triggerBean.putExtraAttr("triggerContentDesc_" + masterId, contentDesc.toString());
            context.getParam().put("triggerContentDesc", contentDesc.toString());
        }

        if (tempRecord != null) {
            if (formBean.isFlowForm()) {
                // Rebuilds the trigger as it was saved in the record's JSON, so the check uses its
                // settings at that time.
                FormTriggerBean oldBean = new FormTriggerBean(tempRecord.getTriggerJson());

                // A trigger no longer listed on the form, or one that fired at the pre-ratify flow
                // point, does not block a new run.
                boolean perRatifyFlag = !formBean.getFormTriggerIdList().contains(oldBean.getId())
                        || FormTriggerBean.TriggerPoint.FlowState_PerRatify.getKey().equals(oldBean.getTriggerPoint());
                if (perRatifyFlag) {
                    //触发器已不在表单中或为预审批触发点时，不视为已执行
                    hasTriggered = false;
                } else {
                    // Only a record in the TRIGGERED state counts as done.
                    if (tempRecord.getState().intValue() == FormTriggerBean.TriggerState.TRIGGERED.getKey()) {
                        hasTriggered = true;
                    }
                }
            } else {
                //回到源表的反馈分发不检查执行记录
                if (!actionBean.getType().equals(FormTriggerBean.TriggerType.Distribution.getKey()) || !formBean.getId().equals(triggerBean.getTargetFormId())) {
                    // Non-flow forms: feedback Distribution back to the source form skips this
                    // whole check.
                    FormTriggerConditionBean timeCondition = triggerBean.getDateCondition();
                    // Empty when there is no date condition, so it never equals the "once" key.
                    String time = timeCondition == null ? "" : timeCondition.getTimeFrequency();
                    // True when no sub-row IDs were given, or when the record's source sub ID is
                    // found in the string by String.contains.
                    boolean subDateFlag = StringUtil.checkNull(subDataIds) ||
                            subDataIds.contains(String.valueOf(tempRecord.getSourceSubId()));
                    // The history only blocks a trigger that fires on first meeting its condition,
                    // and then only if it has no time condition or runs once for matching sub
                    // data.
                    boolean unFlowFlag = triggerBean.isConditionFirstMet()
                            && (!triggerBean.hasTimeCondition() ||
                            (time.equals(FormTriggerBean.TimeFrequency.once.getKey()) && subDateFlag));

                    if (unFlowFlag) {
                        if (tempRecord.getState().intValue() == FormTriggerBean.TriggerState.TRIGGERED.getKey()) {
                            hasTriggered = true;
                        }
                    }
                }

            }
        }
        return hasTriggered;
    }

    /**
     * Walks every row reachable from masterId's direct targets; if masterId shows up again there
     * is a loop, for example 5→[6] and 6→[5] gives the set {6, 5}.
     */
    private boolean isExistInDataExecMap(long masterId) {
        List<Long> toMasterList = dataExecuteMap.get(masterId);
        if (Strings.isNotEmpty(toMasterList)) {
            Set<Long> idSet = new LinkedHashSet<Long>();
            for (Long toMasterId : toMasterList) {
                // Starts at depth 0 with a limit of 10, which bounds how deep the walk goes into
                // long chains.
                recursionCheckData(toMasterId, 0, 10, idSet);
            }
            if (idSet.contains(masterId)) {
                // Removing the entry breaks the recorded loop, so it is reported only once.
                dataExecuteMap.remove(masterId);
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param masterId 当前数据ID
     * @param currentIndex 当前检查的循环层级
     * @param maxIndex 最大检查的循环层级
     * @param set 存储初始和当前数据的关系
     * @return 关联到的数据ID集合
     */
    private Set<Long> recursionCheckData(long masterId, int currentIndex, int maxIndex, Set<Long> set) {
        // The caller's set is filled in place and returned; a new set is made only for a null
        // argument.
        Set<Long> list = set;
        if (list == null) {
            list = new LinkedHashSet<Long>();
        }
        list.add(masterId);
        // The ID is added before the depth test, so with a limit of 10 the rows at depth 11 are
        // collected but not expanded.
        if (currentIndex > maxIndex) return list; //超过最大层级不再检查，避免递归过深

        int nextIndex = currentIndex + 1;
        // A depth of -1 keeps nextIndex at -1, so the depth test above never ends the walk when
        // maxIndex is not negative.
        if (currentIndex == -1 || maxIndex == -1) {
            nextIndex = -1;
        }
        if (Strings.isNotEmpty(dataExecuteMap.get(masterId))) {
            for (Long toMasterId : dataExecuteMap.get(masterId)) {
                // add returns false for an ID already in the set, so each row is expanded at most
                // once and loops in the map end.
                if (list.add(toMasterId)) {
                    Set<Long> tempList = recursionCheckData(toMasterId, nextIndex, maxIndex, list);
                    list.addAll(tempList);
                }
            }
        }
        return list;
    }

    /**
     * 记录主从数据执行关系，用于自动触发时检查循环调用
     * @param masterId 上级表数据ID
     * @param toMasterId 当前表数据ID
     */
    public void addDataExecute(long masterId, long toMasterId) {
        // Records one directed link from a source row to a row it led to; each target is kept only
        // once per source.
        List<Long> toMasterList = dataExecuteMap.get(masterId);
        if (Strings.isEmpty(toMasterList)) {
            toMasterList = new LinkedList<Long>();
        }
        if (!toMasterList.contains(toMasterId)) {
            toMasterList.add(toMasterId);
        }
        // The list is put back every time, because a new list has to be stored when there was
        // none.
        dataExecuteMap.put(masterId, toMasterList);
    }

    /**
     * 保存本次触发的执行记录
     * @param context 上下文参数
     * @return 本次触发收集的定时参数
     */
    public Set<FormTriggerQuartzDataVo> afterExecute(FormTriggerActionContext context) throws BusinessException {
        //触发记录
        if (Strings.isNotEmpty(context.getRecords())) {

            // With no records nothing is saved, but the quartz data is still returned.
            FormTriggerBean triggerBean = context.getTriggerBean();
            FormTriggerActionBean actionBean = context.getActionBean();

            FormBean recordForm = context.getFormBean();
            //反馈分发时记录写入源表
            if (triggerBean != null && actionBean != null && actionBean.getType().equals(FormTriggerBean.TriggerType.Distribution.getKey()) && context.getFormBean().getId().equals(triggerBean.getTargetFormId())) {
                // For feedback Distribution the records belong to the source form, so they are
                // saved against that form and not the current one.
                recordForm = cap4FormCacheManager.getForm(triggerBean.getSourceFormId());
            }

            cap4FormTriggerManager.saveOrUpdate(recordForm, context.getRecords());
        }
        // Returns the quartz data collected during execution, which is gathered whether or not any
        // records were saved.
        return context.getQuartzDataVoList();
    }


}
