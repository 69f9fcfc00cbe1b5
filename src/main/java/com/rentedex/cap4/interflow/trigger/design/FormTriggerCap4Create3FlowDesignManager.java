/*
 * Design manager for the trigger that creates a CAP3 process-form flow from a CAP4 form. Its id,
 * name, sort order and business type all come from the Cap4CreateCap3Flow trigger type constant,
 * and everything else is inherited from the base design manager.
 */
package com.rentedex.cap4.interflow.trigger.design;

import com.rentedex.cap4.form.bean.FormTriggerBean;

public class FormTriggerCap4Create3FlowDesignManager extends  FormTriggerCap4Trigger3BaseDesignManager {
    @Override
    public String getId() {
        return FormTriggerBean.TriggerType.Cap4CreateCap3Flow.getKey();
    }

    @Override
    public String getName() {
        return FormTriggerBean.TriggerType.Cap4CreateCap3Flow.getText();
    }

    public Integer getSort() {
        // The sort order is the constant's ordinal, so reordering the TriggerType constants
        // changes where this manager sorts.
        return FormTriggerBean.TriggerType.Cap4CreateCap3Flow.ordinal();
    }

    @Override
    public String getTriggerBusinessTypeKey() {
        return FormTriggerBean.TriggerType.Cap4CreateCap3Flow.getOwnerType().getKey();
    }

    @Override
    public String getTriggerBusinessTypeText() {
        return FormTriggerBean.TriggerType.Cap4CreateCap3Flow.getOwnerType().getText();
    }

    public boolean canUse4FormType(com.rentedex.cap4.form.util.Enums.FormType sourceType, com.rentedex.cap4.form.util.Enums.FormType targetType) {
        // Only the target type matters: the source type is ignored, and a null target is rejected.
        return targetType == com.rentedex.cap4.form.util.Enums.FormType.processesForm;
    }

    @Override
    public String getConfigPageURL() {
        return super.getConfigPageURL();
    }
}
