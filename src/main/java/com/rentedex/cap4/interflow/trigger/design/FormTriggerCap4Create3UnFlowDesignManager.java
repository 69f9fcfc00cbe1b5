/*
 * Design manager for the trigger that creates a CAP3 unflow-form record from a CAP4 form. Its id,
 * name, sort order and business type all come from the Cap4CreateCap3UnFlow trigger type constant,
 * and everything else is inherited from the base design manager.
 */
package com.rentedex.cap4.interflow.trigger.design;

import com.rentedex.cap4.form.bean.FormTriggerBean;

public class FormTriggerCap4Create3UnFlowDesignManager extends  FormTriggerCap4Trigger3BaseDesignManager {
    @Override
    public String getId() {
        return FormTriggerBean.TriggerType.Cap4CreateCap3UnFlow.getKey();
    }

    @Override
    public String getName() {
        return FormTriggerBean.TriggerType.Cap4CreateCap3UnFlow.getText();
    }

    public Integer getSort() {
        // The sort order is the constant's ordinal, so reordering the TriggerType constants
        // changes where this manager sorts.
        return FormTriggerBean.TriggerType.Cap4CreateCap3UnFlow.ordinal();
    }

    @Override
    public String getTriggerBusinessTypeKey() {
        return FormTriggerBean.TriggerType.Cap4CreateCap3UnFlow.getOwnerType().getKey();
    }

    @Override
    public String getTriggerBusinessTypeText() {
        return FormTriggerBean.TriggerType.Cap4CreateCap3UnFlow.getOwnerType().getText();
    }

    public boolean canUse4FormType(com.rentedex.cap4.form.util.Enums.FormType sourceType, com.rentedex.cap4.form.util.Enums.FormType targetType) {
        // Accepts only an unFlowForm target; the source type is ignored, and a null target returns
        // false.
        return targetType == com.rentedex.cap4.form.util.Enums.FormType.unFlowForm;
    }

    @Override
    public String getConfigPageURL() {
        return super.getConfigPageURL();
    }
}
