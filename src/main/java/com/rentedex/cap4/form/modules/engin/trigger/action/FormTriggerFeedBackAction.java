/*
 * Writes values from the current form record back into the target form's master record that the
 * same trigger earlier distributed from. preExecute finds the first distribution record for this
 * trigger and module and defers the action while the target master data is locked. It passes that
 * record to execute through the thread context key "bilateralBackTriggerRecord", and execute
 * queries again when the key is empty. doTriggerExecute locks the target, copies mapped values
 * into its master and sub-table rows, then validates, saves, logs and fires the target's own
 * triggers, unlocking in a finally block. Failures inside it are reported through sendErrorMsg.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.cap4.form.vo.FormTriggerRecordVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 业务关系
 * 表单触发执行类——执行反馈
 * 1、检查触发是否启用，目标表单是否存在且可用
 * 2、取出分发记录，取第一个作为触发执行记录，不存在则提示
 * 3、执行的具体逻辑
 * a、查询目标表单的master数据
 * b、将主表填充的数据赋值到目标表单主表中
 * c、根据子子的记录，将填充的子表数据赋值到目标表单对应的子表行中
 * d、根据子主的记录，将填充的主表数据赋值到目标表单对应的子表行中
 * e、校验后插入或更新目标表单数据，并记录更新日志
 */
public class FormTriggerFeedBackAction extends FormTriggerCreateBaseAction {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerFeedBackAction.class);

    @Override
    public String getId() {
        // The FeedBack trigger type key is returned as this action's identifier.
        return FormTriggerBean.TriggerType.FeedBack.getKey();
    }

    @Override
    public boolean preExecute(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean, CAPFormTriggerEvent event) {
        try {
            FormTriggerActionContext context = FormTriggerExecutor.getInstance().getContext(param, triggerBean, actionBean, event);
            if (context == null) {
                return true;
            }
            // 获取目标表单
            Long toFormId = context.getTriggerBean().getSourceFormId();
            FormBean toFormBean = cap4FormCacheManager.getForm(toFormId);
            // 目标表单，空或者未启用不执行
            if (toFormBean == null || !cap4FormCacheManager.isEnabled(toFormBean)) {
                return true;
            }
            // 取出来源master记录
            List<CAP4FormTriggerRecord> records = cap4FormTriggerManager.getRecordList(toFormBean, triggerBean.getId(), Long.valueOf(context.getModuleId()), FormTriggerBean.TriggerType.Distribution.getKey());
            if (Strings.isEmpty(records)) {
                return true;
            }
            // 获取第一个分发记录
            CAP4FormTriggerRecord record = records.get(0);
            Long targetDataId = record.getSourceMasterId();
            // 检查数据是否被占用
            Lock lock = cap4FormManager.getLock(targetDataId);
            if (lock != null) {
                LOGGER.warn("目标数据数据被锁 " + targetDataId + "，暂缓执行！");
                return false;
            }
            // Read back by execute, which skips its own query when this value is present.
            AppContext.putThreadContext("bilateralBackTriggerRecord", record);

        } catch (Exception e) {
            // 如果预执行发生异常不影响正常的执行逻辑
            LOGGER.error(triggerBean.getName() + "预执行反馈时异常：", e);
        }
        return super.preExecute(param, triggerBean, actionBean, event);

    }

    @Override
    public void execute(FormTriggerActionContext context) throws BusinessException {
        // 设置执行日志动作类型
        if (context.isMagic()) {
            context.setLogOperateType(Enums.CapLogType.MAGICDISTRIBUTE);
        } else {
            context.setLogOperateType(Enums.CapLogType.DISTRIBUTE);
        }
        // 检查当前触发是否停用,如果停用不执行
        if (!context.getTriggerBean().isEnable()) {
            LOGGER.error("当前触发已停用，不执行");
            saveCheckErrMsg(context, "当前触发已停用，不执行！");
            return;
        }
        // 刚由同一触发执行过同步更新时，不执行此反馈
        if (context.getParam().containsKey("sourceTriggerId")) {
            Long sourceTriggerId = Long.valueOf(context.getParam().get("sourceTriggerId").toString());
            if (sourceTriggerId.equals(context.getTriggerBean().getId())) {
                LOGGER.error("刚执行完同步更新新建/更新，此反馈先不执行!");
                saveCheckErrMsg(context, "刚执行完同步更新新建/更新，此反馈先不执行！");
                return;
            }
        }
        // 获取目标表单
        Long toFormId = context.getTriggerBean().getSourceFormId();
        FormBean toFormBean = cap4FormCacheManager.getForm(toFormId);
        // 目标表单，空或者未启用
        if (toFormBean == null || !cap4FormCacheManager.isEnabled(toFormBean)) {
            LOGGER.error("找不到目标表单或者目标表单不可用，不执行此动作");
            saveCheckErrMsg(context, "找不到目标表单或者目标表单不可用，不执行此动作！");
            return;
        }
        // Null when preExecute returned early or threw before storing the record.
        CAP4FormTriggerRecord record = (CAP4FormTriggerRecord) AppContext.getThreadContext("bilateralBackTriggerRecord");
        if (record == null) {
            // For magic contexts the query uses the magic action's type instead of Distribution.
            String actionType = FormTriggerBean.TriggerType.Distribution.getKey();
            if (context.isMagic()) {
                actionType = context.getMagicAction().getType();
            }
            // 预执行未取到记录时，重新取来源master记录
            List<CAP4FormTriggerRecord> records = cap4FormTriggerManager.getRecordList(toFormBean, context.getTriggerBean().getId(), Long.valueOf(context.getModuleId()), actionType);
            if (Strings.isEmpty(records)) {
                sendErrorMsg(context, toFormBean, "更新执行记录不存在！", false);
                return;
            }
            record = records.get(0);
        }
        // Any failure, including the BusinessException wrapped by doTriggerExecute, becomes an
        // error message with needSend set to true.
        try {
            doTriggerExecute(context, toFormBean, record);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            sendErrorMsg(context, toFormBean, e.getMessage(), true);
        }
    }

    private void doTriggerExecute(FormTriggerActionContext context, FormBean toFormBean, CAP4FormTriggerRecord record) throws BusinessException, SQLException {
        // 执行触发具体逻辑
        Long targetDataId = record.getSourceMasterId();
        // The record's source master ID identifies the target row to update.
        FormDataMasterBean toMasterBean = cap4FormManager.getDataMasterBeanById(targetDataId, toFormBean, null);
        if (toMasterBean == null) {
            sendErrorMsg(context, toFormBean, "分发源数据不存在！", false);
            return;
        }
        // 获取执行反馈所需数据对应
        FormTriggerRecordVo recordVo = getRecordVo(context.getMasterBean(), record);
        if (recordVo == null) {
            sendErrorMsg(context, toFormBean, "执行反馈更新时，没有相应的数据记录支持，停止更新数据！", false);
            return;
        }
        try {
            // This call sits inside the try, so the finally block unlocks even if locking itself
            // throws.
            checkAndLockData(toMasterBean.getId());
            // 添加人员信息
            FormTriggerUtil.addCurrentUser4TriggerAction(recordVo.getMemberId());
            // 开始执行反馈工作
            FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();
            // 设置反馈标识
            resultVo.setFeedBack(true);
            // 填充数据
            FormTriggerUtil.fillMappingData(context, toFormBean, resultVo, null, null);
            // 标记主表的更新内容
            AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(toMasterBean.getId()));
            // 主表数据处理
            toMasterBean.addFieldValue(resultVo.getMasterMap());
            resultVo.addMain2MainRecord(context.getMasterBean(), toMasterBean);
            // 保存触发来源的相关信息
            FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "main2main", 0L, toMasterBean.getId(), toFormBean.getMasterTableBean(), 0L);

            // 子表子数据处理
            Map<String, FormDataSubBean> sub2Sub = resultVo.getSub2Sub();
            // Each key names a target sub-row with at least two comma-separated parts, the second
            // a numeric row ID. Each value selects the filled source row in sub2Sub, and entries
            // without a filled row or a target row are skipped.
            Map<String, String> sub2SubRecord = recordVo.getSub2SubRecord();
            for (Map.Entry<String, String> entry : sub2SubRecord.entrySet()) {
                FormDataSubBean subBean = sub2Sub.get(entry.getValue());
                if (subBean == null) {
                    continue;
                }
                Map<String, Object> dataMap = subBean.getRowData();
                // These keys are removed so addFieldValue does not copy the source row's ID,
                // parent link and sort order onto the target row.
                dataMap.remove(Enums.SubTableField.id.getKey());
                dataMap.remove(Enums.SubTableField.formmain_id.getKey());
                dataMap.remove(Enums.SubTableField.sort.getKey());
                FormDataSubBean targetSubBean = getSubBean4Record(toMasterBean, entry.getKey());
                if (targetSubBean == null) {
                    continue;
                }
                targetSubBean.addFieldValue(dataMap);
                resultVo.addSub2SubRecord(context.getMasterBean(), toMasterBean, entry.getValue(), targetSubBean);
                // The second comma-separated part of the key is parsed as the row ID for the
                // source record.
                FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "sub2sub", Long.valueOf(entry.getKey().split(",")[1]), toMasterBean.getId(), targetSubBean.getFormTable(), targetSubBean.getId());
            }
            // 主表子数据处理
            Map<String, Map<String, Object>> main2Sub = resultVo.getMain2Sub();
            Map<String, String> sub2MainRecord = recordVo.getSub2MainRecord();
            // A record key matches when it contains the main2Sub key as a substring, and every
            // matching target row receives the same master values.
            for (Map.Entry<String, Map<String, Object>> entry : main2Sub.entrySet()) {
                for (Map.Entry<String, String> stringEntry : sub2MainRecord.entrySet()) {
                    if (stringEntry.getKey().contains(entry.getKey())) {
                        FormDataSubBean targetSubBean = getSubBean4Record(toMasterBean, stringEntry.getKey());
                        if (targetSubBean == null) {
                            continue;
                        }
                        targetSubBean.addFieldValue(entry.getValue());
                        resultVo.addMain2SubRecord(context.getMasterBean(), toMasterBean, entry.getKey(), targetSubBean.getId());
                        FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "main2sub", 0L, toMasterBean.getId(), targetSubBean.getFormTable(), targetSubBean.getId());
                    }
                }
            }
            // 其他信息处理
            dealOtherInfoBeforeValidate(toFormBean, toMasterBean, null, resultVo, false);
            // 标记主表数据的更新内容删除
            AppContext.removeThreadContext("fieldChangeTag");
            // The change tag is cleared only after dealOtherInfoBeforeValidate, which runs while
            // the tag is still set.
            resultVo.removeDataChangeTagMap(toMasterBean.getId());
            // The stored row is loaded before saving so the log text and the modified-field list
            // compare against pre-update values.
            FormDataMasterBean oldMasterBean = cap4FormManager.getDataMasterBeanById(toMasterBean.getId(), toFormBean, null);
            String logs = capRunningLogManager.getDataLog(toFormBean, toMasterBean, MainbodyStatus.STATUS_POST_UPDATE, oldMasterBean);
            List<String> changeFieldList = new ArrayList<>();
            List<FormDataMasterBean> masterBeans = new ArrayList<>();
            masterBeans.add(toMasterBean);
            // 业务校验
            String flag = FormTriggerUtil.validateCheckRule(toFormBean, masterBeans);
            // An empty flag means the check rules passed. Only then is the row written, and
            // uniqueness is checked after the write using the changed fields.
            if (Strings.isEmpty(flag)) {
                // 保存数据
                changeFieldList.addAll(toMasterBean.getModifiedFields(oldMasterBean));
                cap4FormDataManager.insertOrUpdateMasterData(toMasterBean);
                flag = validateUnique(toFormBean, masterBeans, changeFieldList, oldMasterBean, false);
            }
            // A message from either check is sent and stops the flow before the after-validate
            // handling, the log and the follow-up triggers.
            if (Strings.isNotBlank(flag)) {
                sendErrorMsg(context, toFormBean, flag, true);
                return;
            }
            // 校验后的其他信息处理
            dealOtherInfoAfterValidate(context, toFormBean, toMasterBean, resultVo, false);
            // 保存更新日志
            saveUpdateLog(context, toFormBean, toMasterBean, recordVo, record, logs);
            // 处理目标数据的后续触发
            doTargetMasterBeanTrigger(context, toFormBean, toMasterBean, changeFieldList, "");
        } catch (Exception e) {
            // Every exception, including a BusinessException, is wrapped once more, and execute
            // catches the result.
            throw new BusinessException(e);
        } finally {
            unLockData(toMasterBean.getId());
        }

    }

    /**
     * splitMapKeyAndValue turns a key such as "table,rowId" into a table name and a Long row ID to
     * find the row on the master bean.
     */
    private FormDataSubBean getSubBean4Record(FormDataMasterBean masterBean, String record) {
        Object[] objArr = splitMapKeyAndValue(record);
        return masterBean.getFormDataSubBeanById((String) objArr[0], (Long) objArr[1]);
    }


    /**
     * If reason is a key of errorMap, the message becomes a rule-violation text built from the
     * localized resource it maps to. Otherwise reason is used verbatim. The prefix names the
     * current form, the trigger and the target form before delegating to the five-argument
     * overload.
     */
    private void sendErrorMsg(FormTriggerActionContext context, FormBean toFormBean, String reason, boolean needSend) throws BusinessException {
        String error = errorMap.get(reason);
        String prefix = "《" + context.getFormBean().getFormName() + "》通过业务关系《" + context.getTriggerBean().getName() + "》向表单《" + toFormBean.getFormName() + "》反馈更新失败！原因：";
        if (Strings.isNotBlank(error)) {
            error = "更新后数据不符合表单" + ResourceUtil.getString(error) + "的规则定义！";
        } else {
            error = reason;
        }
        sendErrorMsg(context, toFormBean, prefix, error, needSend);
    }


}
