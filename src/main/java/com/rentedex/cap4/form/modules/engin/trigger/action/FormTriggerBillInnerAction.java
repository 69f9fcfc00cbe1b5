/*
 * Trigger action that recomputes numeric and date fields of the record that fired the trigger,
 * using formulas configured on the action. execute runs the shared pre-check, locks the record,
 * fills the result maps from a cloned copy, then validates and saves through
 * dealOtherInfoAndValidate, and unlocks if it locked. Any exception is logged, reported and ends
 * the run.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerFillBackResultVo;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 按公式更新当前表单数据中的数值、日期字段
 */
public class FormTriggerBillInnerAction extends FormTriggerAutoBaseAction {
    private static final Log LOGGER = CtpLogFactory.getLog(FormTriggerBillInnerAction.class);
    @Override
    public String getId() {
        return FormTriggerBean.TriggerType.BillInner.getKey();
    }

    @Override
    public String getActionType() {
        return FormTriggerBean.TriggerType.BillInner.getText();
    }

    @Override
    public void execute(FormTriggerActionContext context) throws BusinessException {
        context.setLogOperateType(Enums.CapLogType.BILLINNER);
        // A non-blank message from the pre-check is stored as a check error, and the run stops
        // before any lock is taken.
        String msg = beforeExecute(context);
        if (Strings.isNotBlank(msg)) {
            saveCheckErrMsg(context, msg);
            return;
        }

        // Set only after checkAndLockData returns, so finally unlocks only a lock this call took;
        // a failure while waiting for the lock skips the unlock.
        boolean lockFlag = false;
        try {
            FormTriggerFillBackResultVo resultVo = new FormTriggerFillBackResultVo();
            // Retries every 5 s, rather than the 60 s default of the one-argument overload.
            checkAndLockData(context.getMasterBean().getId(), 5000L);
            lockFlag = true;
            FormDataMasterBean matchConditionDataBean = FormTriggerUtil.cloneNowMasterBean(context, context.getMasterBean());
            // 后台触发 用于差异化比较 字段变化设置变化
            AppContext.putThreadContext("fieldChangeTag", resultVo.getDataChangeTagMap(matchConditionDataBean.getId()));
            fillMappingData(context, matchConditionDataBean, resultVo);
            // 处理其他信息 验证
            dealOtherInfoAndValidate(context, context.getMasterBean(), resultVo);
            AppContext.removeThreadContext("fieldChangeTag");
            resultVo.removeDataChangeTagMap(matchConditionDataBean.getId());

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            sendErrorMsg(context, "发生异常:" + e.getMessage(), true);
            return;
        } finally {
            if (lockFlag) {
                unLockData(context.getMasterBean().getId());
            }
        }
    }

    /**
     * 执行回填
     *
     * @param context 触发数据
     * @param matchConditionDataBean  当前数据的副本
     * @param resultVo
     * @throws BusinessException
     */
    @SuppressWarnings("unchecked")
    private void fillMappingData(FormTriggerActionContext context, FormDataMasterBean matchConditionDataBean, FormTriggerFillBackResultVo resultVo) throws BusinessException {
        FormBean formBean = context.getFormBean();
        FormTriggerActionBean actionBean = context.getActionBean();
        FormDataMasterBean nowMasterBean = context.getMasterBean();
        Map<String, Object> masterMap = resultVo.getMasterMap();
        Map<String, Map<String, Object>> subMap = resultVo.getSubMap();

        // Each fill-back entry names its target as table.field: for tableA.fieldB the table is
        // found by tableA and the field by fieldB. Only targets of type DECIMAL, TIMESTAMP or
        // DATETIME go on; others are logged and skipped.
        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
        if (Strings.isNotEmpty(fillBackList)) {
            for (SimpleObjectBean objectBean : fillBackList) {
                String type = objectBean.getType();
                String key = objectBean.getName();
                String[] valueTo = key.split("\\.");
                FormTableBean toTableBean = formBean.getTableByTableName(valueTo[0]);
                FormFieldBean toFieldBean = toTableBean.getFieldBeanByName(valueTo[1]);
                // A field missing from the form is logged and only that entry is skipped.
                if(toFieldBean == null){
                    LOGGER.error("字段"+valueTo[1]+" 解析异常，当前编辑表单中未找到此字段！\r\n");
                    continue;
                }
                if (!(Enums.FieldType.DECIMAL.getKey().equals(toFieldBean.getFieldType()) ||
                        Enums.FieldType.TIMESTAMP.getKey().equals(toFieldBean.getFieldType()) ||
                        Enums.FieldType.DATETIME.getKey().equals(toFieldBean.getFieldType()))) {
                    LOGGER.info(key + " 字段类型为" + toFieldBean.getFieldType() + " ，不能进行自动更新！");
                    continue;
                }
                // Entries of any type other than formula pass the checks above but are not filled.
                // A formula error message is reported and the loop goes on to the next entry.
                if (FormTriggerBean.FillBackType.formula.getKey().equals(type)) {
                    //公式
                    String msg = fillFormulaData(formBean, matchConditionDataBean, nowMasterBean, toFieldBean, objectBean, masterMap, subMap);
                    if (Strings.isNotBlank(msg)) {
                        sendErrorMsg(context, msg, false);
                    }
                }
            }

        }
        // Called once after the loop with the collected master and sub maps, including when the
        // fill-back list is empty.
        fillValueMap(nowMasterBean, resultVo.getMasterMap(), resultVo.getSubMap());
    }


}
