/*
 * Base for automatic form-update trigger actions, which write computed values into a target
 * unflowed form record and save it. The steps run in order: beforeExecute checks the form and
 * trigger and picks the data-right view. fillFormulaData evaluates one formula per target field
 * into pending master and sub-table maps. fillValueMap applies those maps to the target bean.
 * dealOtherInfoAndValidate recalculates, validates, persists, logs and schedules follow-up work.
 * The view chosen by beforeExecute is kept in instance state and later read during recalculation
 * and scheduling, so beforeExecute must run first on the same instance.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTriggerBean.ActionParam;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerState;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public abstract class FormTriggerAutoBaseAction extends FormTriggerBaseActionManager {
   
    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerAutoBaseAction.class);
    
    /**
     * Data-right view set by beforeExecute and read by dealOtherInfoAndValidate for calcAll and
     * for the scheduled data record; it can stay null for non-insert actions that have no right
     * configured.
     */
    private FormAuthViewBean authViewBean;
    
    /**
     * Label for the action, used in log and success text and compared with
     * TriggerType.AutoInsert.getText() to tell dealOtherInfoAfterValidate whether this is an
     * insert.
     */
    abstract String getActionType();
    
    /**
     * Returns null when the action may proceed, otherwise a message saying why not; on success it
     * also stores the resolved view in the authViewBean field.
     */
    String beforeExecute(final FormTriggerActionContext context) {
        FormBean formBean = context.getFormBean();
        if (formBean != null && cap4FormCacheManager.isEnabled(formBean)) {
            if ( !context.getTriggerBean().isEnable()) {
                return "本表更新设置已被停用！" + context.getTriggerBean().getName();
            }
            if (formBean.isFlowForm()) {
                return "当前表单为流程表单！";
            }
            // DataRight is a comma-separated pair: the first entry is read for AutoInsert and the
            // second for other action types.
            Object dataRightParam = context.getActionBean()
                    .getParam(ActionParam.DataRight.getKey());
            String dataRight = dataRightParam == null ? "" : String.valueOf(dataRightParam);
            String rightStr;
            if (TriggerType.AutoInsert.getKey().equals(this.getId())) {
                rightStr = Strings.isEmpty(dataRight) ? "" : dataRight.split(",")[0];
            } else {
                // A missing second entry yields an empty string, which becomes id 0 below.
                String[] rights = Strings.isEmpty(dataRight) ? new String[0] : dataRight.split(",");
                rightStr = rights.length > 1 ? rights[1] : "";
            }
            // The id is the segment after the first dot; for example "x.15,y.27" gives 15 for
            // AutoInsert and 27 otherwise. An entry without a dot throws on the index.
            Long rightId = Strings.isEmpty(rightStr) ? 0L : Long.valueOf(rightStr.split("\\.")[1]);
            FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(rightId);
            // Only inserts require a view; updates may continue with a null view.
            if (authViewBean == null && TriggerType.AutoInsert.getKey().equals(this.getId())) {
                return "没有设置目标数据的新建权限！";
            }
            this.authViewBean = authViewBean;
        } else {
            return "表单已被停用！";
        }
        return null;
    }
    
    /**
     * Computes one target field's new value from a formula bean held in objectBean and records it
     * in masterMap or subMap without touching the beans; returns a skip message or null.
     */
    @SuppressWarnings("unchecked")
    final String fillFormulaData(final FormBean formBean, final FormDataMasterBean toMasterBean,
            final FormDataMasterBean nowMasterBean, final FormFieldBean toFieldBean,
            final SimpleObjectBean objectBean, final Map<String, Object> masterMap,
            final Map<String, Map<String, Object>> subMap) throws BusinessException {
        String value = objectBean.getValue();
        if (Strings.isBlank(value)) {
            return "目标字段："+toFieldBean.getName()+" 计算式为空，跳过此行！";
        }
        // The formula bean may already be attached to objectBean under its own id; if not, it is
        // loaded from the cache with the value parsed as a Long.
        FormFormulaBean formulaBean = (FormFormulaBean) objectBean.getExtraAttr(value);
        if (formulaBean == null) {
            formulaBean = cap4FormCacheManager.loadFormFormulaBean(formBean, Long.valueOf(value));
        }
        if (formulaBean == null) {
            return "目标字段："+toFieldBean.getName()+" 计算式为空，跳过此行！";
        }
        String formula = FormTriggerUtil.convertFormula4Groovy(formulaBean);
        String formulaType = FormulaEnums.getFormulaTypeByFieldType(toFieldBean.getFieldType());
        // Formula variables come from the current (source) record, typed by the target field's
        // formula type.
        Map<String, Object> dataMap = nowMasterBean.getFormulaMap(formulaType);
        // A master-table target is evaluated once and stored in masterMap under the field name.
        if (toFieldBean.isMasterField()) {// 主表、直属子表
            Object obj = FormulaUtil.doResult(formula, dataMap);
            Object resultValue = FormUtil.formatCalcValue(toFieldBean, obj, formulaType);
            masterMap.put(toFieldBean.getName(), resultValue);
            LOGGER.info("自动更新表单：" + formBean.getFormName() + " 主表字段："
                    + toFieldBean.getName() + "--" + toFieldBean.getDisplay() + " 从 "
                    + nowMasterBean.getFieldValue(toFieldBean.getName()) + " 被更新为 "
                    + resultValue + "，更新算式：" + formula);
        } else {
            // A sub-table target is evaluated once per row of that table in the target record;
            // with no rows the field is skipped with a message.
            List<FormDataSubBean> subDataList = toMasterBean.getSubData(toFieldBean.getOwnerTableName());
            if (Strings.isEmpty(subDataList)) {
                return "没有符合条件的重复表数据!";
            }
            for (FormDataSubBean subBean : subDataList) {
                // Pending row values are keyed "ownerTable,rowId", for example "sub1,42", so
                // several target fields of one row share one map; fillValueMap parses this key
                // back.
                Map<String, Object> tempMap = subMap.get(toFieldBean.getOwnerTableName() + ","
                        + subBean.getId());
                if (tempMap == null) {
                    tempMap = new HashMap<String, Object>();
                    subMap.put(toFieldBean.getOwnerTableName() + "," + subBean.getId(), tempMap);
                }
                // The row's variables are merged into the shared source map, so row fields
                // overwrite master entries with the same name for this evaluation.
                dataMap.putAll(subBean.getFormulaMap(formulaType));
                dataMap.put("subDataBean", subBean);// 传入重复表数据BEAN
                Object obj = FormulaUtil.doResult(formula, dataMap);
                Object resultValue = FormUtil.formatCalcValue(toFieldBean, obj, formulaType);
                tempMap.put(toFieldBean.getName(), resultValue);
                LOGGER.info("自动更新表单：" + formBean.getFormName() + " 重复表字段："
                        + toFieldBean.getName() + "--" + toFieldBean.getDisplay() + " 从 "
                        + subBean.getFieldValue(toFieldBean.getName()) + " 被更新为 "
                        + resultValue + "，更新算式：" + formula);
            }
        }
        return null;
    }
    
    /**
     * Applies the pending maps collected by fillFormulaData to the target record. It splits each
     * sub key at the comma into table name and row id; keys whose row is not found are ignored.
     */
    final void fillValueMap(final FormDataMasterBean masterBean, final Map<String, Object> masterMap,
            final Map<String, Map<String, Object>> subMap) {
        if ( !masterMap.isEmpty()) {
            masterBean.addFieldValue(masterMap);
        }
        if ( !subMap.isEmpty()) {
            for (Map.Entry<String, Map<String, Object>> entity : subMap.entrySet()) {
                String[] key = entity.getKey().split(",");
                FormDataSubBean subBean = masterBean.getFormDataSubBeanById(key[0],
                        Long.valueOf(key[1]));
                if (subBean != null) {
                    subBean.addFieldValue(entity.getValue());
                }
            }
        }
    }
    
    /**
     * Finishes an update on the target record: recalculation, rule checks, persistence, unique
     * checks, then logs and follow-up scheduling. Any failed check sends an error message and
     * stops before the success steps.
     */
    final void dealOtherInfoAndValidate(final FormTriggerActionContext context, final FormDataMasterBean masterBean,
            final FormTriggerFillBackResultVo resultVo) throws BusinessException, SQLException {
        FormBean formBean = context.getFormBean();
        masterBean.setModifyDate(DateUtil.currentTimestamp());
        // Existing serial-number calculation records are attached so that calcAll can see the
        // numbers already issued for this record.
        SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
        List<FormSerialCalculateRecord> serialRecordList = serialCalRecordManager.selectAllByFormData(formBean.getId(), masterBean.getId());
        if (Strings.isNotEmpty(serialRecordList)) {
            masterBean.putExtraAttr("serialCalRecords", serialRecordList);
        }
        // The record is placed in the session cache and the thread is flagged as trigger-driven
        // before calcAll recalculates it under the chosen view.
        cap4FormManager.putSessioMasterDataBean(formBean, masterBean, false, false);
        AppContext.putThreadContext("CALC_FROM_TRIGGER", "CALC_FROM_TRIGGER");
        cap4FormDataManager.calcAll(formBean, masterBean, authViewBean, false, true, true, true);
        //提供外部填写最终结果给其他模块执行接口
        refreshOtherModuleInfo(formBean, masterBean);
        FormTriggerUtil.dealMapMarked(formBean, masterBean, resultVo);
        String logs = "";
        List<FormDataMasterBean> masterBeans = new ArrayList<FormDataMasterBean>();
        masterBeans.add(masterBean);
        // A non-empty flag is a rule failure key; persistence runs only when it is empty.
        String flag = FormTriggerUtil.validateCheckRule(formBean, masterBeans);
        List<String> changeFieldList=null;
        if (TriggerType.AutoInsert.getKey().equals(this.getId())) {
            if (Strings.isEmpty(flag)) {
                // Inserts are written first and checked for uniqueness afterwards, against the
                // newly inserted list.
                cap4FormDataManager.insertMasterData(masterBeans);
                flag = validateUnique(formBean, masterBeans, (String) null);
            }
        } else {
            // For updates the stored record is fetched by id before insertOrUpdateMasterData runs;
            // it is used to build the change log and the list of modified fields that the unique
            // check and the scheduled data receive.
            FormDataMasterBean oldMasterBean = cap4FormManager.getDataMasterBeanById(
                    masterBean.getId(), formBean, null);
            logs = capRunningLogManager.getDataLog(formBean, masterBean,
                    MainbodyStatus.STATUS_POST_UPDATE, oldMasterBean);
            changeFieldList = new ArrayList<String>();
            if (Strings.isEmpty(flag)) {
                changeFieldList.addAll(masterBean.getModifiedFields(oldMasterBean));
                cap4FormDataManager.insertOrUpdateMasterData(masterBean);
                flag = validateUnique(formBean, masterBeans, changeFieldList, oldMasterBean, false);
            }
        }
        // The flag is a resource key and is localized before being passed as the reason.
        if (Strings.isNotBlank(flag)) {
            sendErrorMsg(context, ResourceUtil.getString(flag), true);
            return;
        }
        dealOtherInfoAfterValidate(context, formBean, masterBean, resultVo, TriggerType.AutoInsert.getText().equals(getActionType()));
        boolean isNew = false;
        // Only inserts save the business data and content here, and their log text describes the
        // saved record instead of an update diff.
        if (TriggerType.AutoInsert.getKey().equals(this.getId())) {
            // 保存当前表单业务数据
            FormTriggerUtil.saveDataAndContent(formBean, masterBean, AppContext.currentUserId(), "");
            logs = capRunningLogManager.getDataLog(formBean, masterBean,
                    MainbodyStatus.STATUS_POST_SAVE);
            isNew = true;
        }
        saveSuccessLog(context, masterBean, logs, isNew);
        // Records the trigger run as TRIGGERED for the target record id.
        cap4FormTriggerManager.getNewRecord(context, masterBean.getId(), "无流程表单["
                + masterBean.getId() + "]" + this.getActionType() + "成功!",
                TriggerState.TRIGGERED, 0L);
        // A null view is sent as "0"; changeFieldList stays null for inserts.
        context.addQuartzDataVo(ModuleType.cap4UnflowForm.getKey(), masterBean.getId(),formBean.getId(),
                authViewBean == null ? "0" : authViewBean.getId().toString(),
                changeFieldList, false, AppContext.currentUserId(), AppContext.getCurrentUser().getLocale());
        LOGGER.info(this.getActionType() + "成功：" + formBean.getFormName()
                + formBean.getId() + "_" + masterBean.getId());
    }
    
    /**
     * Builds the failure text, logs it on the source record, and optionally sends it as a system
     * message to the context's error receivers. If the reason is a key in errorMap, the text names
     * the mapped localized rule; otherwise the reason itself is shown.
     */
    protected void sendErrorMsg(final FormTriggerActionContext context, final String reason, final boolean needSend) throws BusinessException {
        FormBean formBean = context.getFormBean();
        Set<Long> errorReceivers = context.getErrorReceivers();
        String error = errorMap.get(reason);
        String prefix = "《" + formBean.getFormName()
                + "》通过业务关系《" + context.getTriggerBean().getName() + "》"
                + context.getLogOperateType().getText() + "失败！原因：";
        if (Strings.isNotBlank(error)) {
            error = "数据不符合表单" + ResourceUtil.getString(error) + "的规则定义！";
        } else {
            error = reason;
        }
        String errorMsg = prefix + error;
        // A failure while saving the log is caught and logged, so the error log line and message
        // are still produced.
        try {
            saveLog(formBean, context.getMasterBean(), errorMsg, context.getLogOperateType());
        } catch(Exception e) {
            LOGGER.error("添加日志异常", e);
        }
        LOGGER.error(errorMsg);
        if (needSend) {
            messageManager.sendSystemMessage(MessageContent.get(errorMsg),
                    ApplicationCategoryEnum.cap4Form, 2L, MessageReceiver.get(-1L, errorReceivers));
        }
    }
    
    /**
     * Always logs success on the source record. Except for BillInner, it also logs on the target
     * record whether it was created or updated, followed by the data change text.
     */
    private void saveSuccessLog(final FormTriggerActionContext context, final FormDataMasterBean toMasterBean,
            final String logs, final boolean isNew) throws BusinessException {
        String dataLog = "《" + context.getFormBean().getFormName()
                + "》通过业务关系《" + context.getTriggerBean().getName() + "》"
                + this.getActionType() + "成功！";
        saveLog(context.getFormBean(), context.getMasterBean(), dataLog, context.getLogOperateType());
        if ( !TriggerType.BillInner.getKey().equals(this.getId())) {
            dataLog = "《" + context.getFormBean().getFormName()
                    + "》通过业务关系《" + context.getTriggerBean().getName()
                    + "》被" + (isNew ? "新建" : "更新") + "成功！" + logs;
            saveLog(context.getFormBean(), toMasterBean, dataLog, context.getLogOperateType());
        }
    }
}
