/*
 * Handles the outer-form data-interface trigger type by passing each stage to the action
 * registered under the data-interface key. Both types therefore share the same provider check,
 * bean conversion and reflection-relation paths. When no such action is found, the pre-write and
 * pre-execute stages fall back to the base class, and execution does nothing.
 */
package com.rentedex.cap4.form.modules.engin.trigger.action;

import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseAction;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAPFormTriggerEvent;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * CAP4表单触发外部表单
 */
public class FormTriggerMagicOutFormAction extends FormTriggerBaseActionManager {
    @Override
    public String getId() {
        // This outer-form key is one of the two bean types the data-interface action converts in
        // execute.
        return FormTriggerBean.TriggerType.DataMagicOuterForm.getKey();
    }

    /**
     * 数据接口表单的预写设置方法
     * @param triggerBean 触发实体bean
     * @param actionBean  触发动作bean
     * @param param       业务数据
     * @return
     */
    @Override
    public boolean afterColSummarySubmit(FormTriggerBean triggerBean, FormTriggerActionBean actionBean, Map<String, Object> param){
        // The bean is passed on unchanged; the delegate does its own provider lookup and
        // conversion.
        FormTriggerBaseAction magicActionManager =FormTriggerUtil.getTriggerActionByKey(FormTriggerBean.TriggerType.DataMagicInterface.getKey());
        if (magicActionManager != null){
            return magicActionManager.afterColSummarySubmit(triggerBean, actionBean, param);
        }
        return super.afterColSummarySubmit(triggerBean,actionBean,param);
    }

    @Override
    public boolean preExecute(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean, CAPFormTriggerEvent event) {
        FormTriggerBaseAction magicActionManager =FormTriggerUtil.getTriggerActionByKey(FormTriggerBean.TriggerType.DataMagicInterface.getKey());
        if (magicActionManager != null){
            return magicActionManager.preExecute(param, triggerBean, actionBean, event);
        }
        // The base class result is used only when no data-interface action is registered.
        return super.preExecute(param, triggerBean, actionBean,event);
    }

    @Override
    public void execute(FormTriggerActionContext context) throws BusinessException {
        FormTriggerBaseAction magicActionManager =FormTriggerUtil.getTriggerActionByKey(FormTriggerBean.TriggerType.DataMagicInterface.getKey());
        // With no delegate found, execution silently does nothing, unlike the other two stages,
        // which fall back to the base class.
        if (magicActionManager != null){
           magicActionManager.execute(context);
        }
    }
}
