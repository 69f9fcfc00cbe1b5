/*
 * Creates records in a different, non-flow target form from the data of the form that fired a
 * trigger. execute rejects a disabled trigger, a target form that is the source form itself, and a
 * missing or disabled target form. It then resolves the add-permission view from the action
 * parameters and groups the source data by sender. For each sender and each sub-table group it
 * calls doTriggerExecute4NotSync. That method builds target master beans through
 * getMasterBeanList4NotSync, validates and inserts them, then writes content, logs and trigger
 * records and fires the new records' own triggers. Most failures are reported through sendErrorMsg
 * and the method returns instead of throwing.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.cap4.form.vo.FormTriggerRecordVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;

public class FormTriggerCreateUnflowAction extends FormTriggerCreateBaseAction {

    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerCreateUnflowAction.class);

    @Override
    public String getId() {
        // The CreateUnflow trigger type key is the id under which this action is registered.
        return FormTriggerBean.TriggerType.CreateUnflow.getKey();
    }

    @Override
    public void execute(FormTriggerActionContext context) throws BusinessException {
        // The log operation type is set before any early return, so every path through execute
        // leaves one on the context.
        if (context.isMagic()) {
            context.setLogOperateType(Enums.CapLogType.MAGICCREATEUNFLOW);
        } else {
            context.setLogOperateType(Enums.CapLogType.CREATEUNFLOW);
        }
        if (!context.getTriggerBean().isEnable()) {
            LOGGER.error("当前触发已停用，不执行");
            this.saveCheckErrMsg(context, "当前触发已停用，不执行");
            return;
        }
        Long toFormId = context.getTriggerBean().getTargetFormId();
        // Long.equals compares the ids by value; a trigger pointing back at its own form is
        // refused.
        if (context.getFormBean().getId().equals(toFormId)) {
            LOGGER.error("目标表单和当前表单是同一个表单，异常设置，不执行此动作");
            this.saveCheckErrMsg(context, "目标表单和当前表单是同一个表单，异常设置，不执行此动作");
            return;
        }
        FormBean toFormBean = this.cap4FormCacheManager.getForm(toFormId);
        if (toFormBean == null || !this.cap4FormCacheManager.isEnabled(toFormBean)) {
            LOGGER.error("找不到目标表单或者目标表单不可用，不执行此动作");
            this.saveCheckErrMsg(context, "找不到目标表单或者目标表单不可用，不执行此动作");
            return;
        }

        // DataRight is a comma-separated list; only the first entry is used, and its id is the
        // part after the first dot. For example, "a.123,b.456" gives addStr "a.123" and addRightId
        // 123. A missing parameter gives an empty string and the id 0L.
        String dataRight = Objects.toString(context.getActionBean().getParam(FormTriggerBean.ActionParam.DataRight.getKey()), "");
        String addStr = Strings.isEmpty(dataRight) ? "" : dataRight.split(",")[0];
        Long addRightId = Strings.isEmpty(addStr) ? 0L : Long.valueOf(addStr.split("\\.")[1]);
        FormAuthViewBean authViewBean = toFormBean.getAuthViewBeanById(addRightId);
        if (authViewBean == null) {
            this.sendErrorMsg(context, toFormBean, "没有设置目标数据的新建权限", true);
            return;
        }

        // The outer key is the sender id passed on as sender; the inner map groups sub-table rows
        // under a key that reaches doTriggerExecute4NotSync as subTableName.
        Map<Long, Map<String, List<FormDataSubBean>>> senderMap = FormTriggerUtil.getTriggerSenderList(context);
        if (senderMap.isEmpty()) {
            this.sendErrorMsg(context, toFormBean, ResourceUtil.getString("form.trigger.triggerSet.actions.error.sender.empty"), false);
            return;
        }
        for (Map.Entry<Long, Map<String, List<FormDataSubBean>>> entry : senderMap.entrySet()) {
            // Senders that are null, 0 or -1 are skipped without any error message.
            if (entry.getKey() == null || entry.getKey() == 0 || entry.getKey() == -1) {
                continue;
            }
            Map<String,List<FormDataSubBean>> subMap = entry.getValue();
            // A null inner map gives one run with no sub-table rows. Otherwise each inner entry
            // gets its own run, so one sender can create records several times.
            if (subMap == null) {
                this.doTriggerExecute4NotSync(context, toFormBean, authViewBean, 0L,
                        entry.getKey(), null, null);
            } else {
                for (Map.Entry<String, List<FormDataSubBean>> et : subMap.entrySet()) {
                    this.doTriggerExecute4NotSync(context, toFormBean, authViewBean, 0L,
                            entry.getKey(), et.getKey(), et.getValue());
                }
            }
        }
    }

    private void doTriggerExecute4NotSync(FormTriggerActionContext context, FormBean toFormBean,
                                          FormAuthViewBean authViewBean, Long templateId, Long sender, String subTableName,
                                          List<FormDataSubBean> subBeanList) throws BusinessException {
        // The sender is registered with the trigger action before any target data is built, ahead
        // of the AppContext.currentUserId() calls below.
        FormTriggerUtil.addCurrentUser4TriggerAction(sender);
        FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();
        try {
            List<FormDataMasterBean> masterBeans =
                    this.getMasterBeanList4NotSync(context, toFormBean, authViewBean, sender, resultVo, subTableName, subBeanList);
            // An empty flag means the check rules passed; only then is data inserted. The
            // uniqueness result reuses flag, so a non-blank value from either step stops before
            // any content, log or record is written.
            String flag = FormTriggerUtil.validateCheckRule(toFormBean, masterBeans);
            if (Strings.isEmpty(flag)) {
                this.cap4FormDataManager.insertMasterData(masterBeans);
                flag = this.validateUnique(toFormBean, masterBeans, null);
            }
            if (Strings.isNotBlank(flag)) {
                this.sendErrorMsg(context, toFormBean, flag, true);
                return;
            }
            // Each inserted master bean gets its content, source log, trigger record and follow-on
            // triggers in turn.
            for (FormDataMasterBean targetMasterBean : masterBeans) {
                this.dealOtherInfoAfterValidate(context, toFormBean, targetMasterBean, resultVo, true);
                // 写内容
                FormTriggerUtil.saveDataAndContent(toFormBean, targetMasterBean, AppContext.currentUserId(), "");
                // 写下来源内容
                this.saveNewLog(context, toFormBean, targetMasterBean);
                // 记录
                FormTriggerRecordVo recordVo = resultVo.getRecordVo(context.getMasterBean(), targetMasterBean);
                // The record JSON comes from resultVo, which getMasterBeanList4NotSync filled with
                // the mapping and sub-to-sub details for this bean.
                this.getNewRecord(context, targetMasterBean.getId(), recordVo.toJSON(), FormTriggerBean.TriggerState.TRIGGERED, context.getDateSubIds());
                // A flow-form source and a non-timed source both fire the target record's triggers
                // at once. A timed run instead queues the call on the context together with the
                // current user id and locale.
                if (context.getFormBean().isFlowForm()) {
                    this.cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), toFormBean.getId(),
                            authViewBean.getId().toString(), null, false);
                } else if (context.isTime()) {
                    context.addQuartzDataVo(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), toFormBean.getId(),
                            authViewBean.getId().toString(), null, false, AppContext.currentUserId(), AppContext.getCurrentUser().getLocale());
                } else {
                    this.cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), targetMasterBean.getId(), toFormBean.getId(),
                            authViewBean.getId().toString(), null, false);
                }
            }
        } catch (Exception e) {
            // Any exception, including one raised partway through the loop, becomes an error
            // message. Beans already handled in the loop keep their writes.
            LOGGER.error(e.getMessage(), e);
            this.sendErrorMsg(context, toFormBean, "发生异常:" + e.getMessage(), true);
        }
    }

    private List<FormDataMasterBean> getMasterBeanList4NotSync(FormTriggerActionContext context, FormBean toFormBean,
                                                               FormAuthViewBean authViewBean, Long sender, FormTriggerFillBackResultVo resultVo,
                                                               String subTableName, List<FormDataSubBean> subBeanList)
            throws BusinessException, SQLException {
        // fillMappingData fills resultVo first, because getMasterBeanList and the sub-to-sub loop
        // below read from it.
        FormTriggerUtil.fillMappingData(context, toFormBean, resultVo, subTableName, subBeanList);
        List<FormDataMasterBean> masterBeans = this.getMasterBeanList(context, toFormBean, authViewBean, sender, resultVo, subTableName, subBeanList, true);
        List<String> targetSubFieldList = resultVo.getTargetSubFieldList();
        for (FormDataMasterBean dataBean : masterBeans) {
            // The change-tag map for this bean is exposed on the thread context while its sub rows
            // and pre-validation data are built, and removed at the end of the loop body.
            AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(dataBean.getId()));
            if (!resultVo.getSub2Sub().isEmpty()) {
                Map<String, Map<String, Object>> subMap = resultVo.getSubMap();
                for (Map.Entry<String, FormDataSubBean> entry : resultVo.getSub2Sub().entrySet()) {
                    FormDataSubBean subBean = entry.getValue();
                    FormTableBean tableBean = subBean.getFormTable();
                    Map<String, Object> subVMap = subBean.getRowData();
                    // Each copied sub row gets a fresh id, which is written into its row map and
                    // also used in the trigger source record.
                    Long newId = UUIDLong.longUUID();
                    subVMap.put(Enums.SubTableField.id.getKey(), newId);

                    // Values prepared in resultVo for the same table name overwrite the matching
                    // keys in the row map.
                    if (subMap.get(tableBean.getTableName()) != null) {
                        subVMap.putAll(subMap.get(tableBean.getTableName()));
                    }

                    FormDataSubBean tempSubBean = new FormDataSubBean(tableBean, dataBean, new boolean[]{true});
                    // Field values and the id are copied into the new line only when
                    // targetSubFieldList is non-empty, and only for fields that exist in the
                    // target table.
                    if (Strings.isNotEmpty(targetSubFieldList)) {
                        for (String field : targetSubFieldList) {
                            if (tableBean.getFieldBeanByName(field) != null) {
                                tempSubBean.addFieldValue(field, subVMap.get(field));
                            }
                        }
                        tempSubBean.setId((Long) subVMap.get(Enums.SubTableField.id.getKey()));
                        tempSubBean.addFieldValue(Enums.SubTableField.id.getKey(), subVMap.get(Enums.SubTableField.id.getKey()));
                    }

                    tempSubBean.setFormmainId(dataBean.getId());
                    // The new line carries the no-delete marker attribute along with the master
                    // bean it is added to.
                    tempSubBean.putExtraAttr("NO_NEED_DELETE_SUBLINE_KEY", "NO_NEED_DELETE_SUBLINE_VALUE");
                    // The line is attached under its table name. The entry key is then recorded,
                    // and the part after its first comma is parsed as the source row id; for
                    // "x,789" that is 789.
                    dataBean.addSubData(tableBean.getTableName(), tempSubBean);
                    // 记录
                    resultVo.addSub2SubRecord(context.getMasterBean(), dataBean, entry.getKey(), tempSubBean);
                    // 记录子表id
                    FormTriggerUtil.addTriggerSourceRecord(context, resultVo, "sub2sub",
                            Long.valueOf(entry.getKey().split(",")[1]), dataBean.getId(), tableBean, newId);
                }
            }
            // Empty sub lines and main-to-sub values are added after the sub-to-sub rows, and
            // before the pre-validation processing of this bean.
            FormTriggerUtil.addEmptySubLineAndFillMain2SubData(context, toFormBean, dataBean, resultVo, true);
            this.dealOtherInfoBeforeValidate(toFormBean, dataBean, authViewBean, resultVo, true);
            AppContext.removeThreadContext("fieldChangeTag");
            resultVo.removeDataChangeTagMap(dataBean.getId());
        }
        return masterBeans;
    }

    private void sendErrorMsg(FormTriggerActionContext context, FormBean toFormBean, String reason, boolean needSend) throws BusinessException {
        // If reason is a key in errorMap, the message becomes a rule-violation sentence built from
        // that key's localized text. Otherwise reason is used unchanged.
        String error = errorMap.get(reason);
        // The prefix names the source by its title for flow forms and by its form name otherwise,
        // followed by the trigger name and the target form name.
        String prefix = "《" + (context.getFormBean().isFlowForm() ? context.getTitle() : context.getFormBean().getFormName())
                + "》通过业务关系《" + context.getTriggerBean().getName() + "》向表单《" + toFormBean.getFormName() + "》新建记录失败！原因：";
        if (Strings.isNotBlank(error)) {
            error = "新建的数据不符合表单" + ResourceUtil.getString(error) + "的规则定义！";
        } else {
            error = reason;
        }
        this.sendErrorMsg(context, toFormBean, prefix, error, needSend);
    }
}
