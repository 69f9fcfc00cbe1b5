package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerBusinessType;
import com.rentedex.ctp.common.taglibs.functions.Functions;

/**
 * Base of custom (project-made) trigger actions: they are listed on the custom trigger page
 * (customerTrigger) under the Customer business type.
 */
public abstract class FormTriggerCustomDesignManager extends FormTriggerInnerDesignManager {

    @Override
    public String getTriggerBusinessTypeKey() {
        // Always Customer, whatever the TriggerType of the id.
        return TriggerBusinessType.Customer.getKey();
    }

    @Override
    public String getTriggerBusinessTypeText() {
        return TriggerBusinessType.Customer.getText();
    }

    @Override
    public String getConfigPageURL() {
        // actionType carries getId() so the page opens this custom action; the CSRF suffix is
        // appended last.
        return "formInnerBusiness.do?method=customerTrigger&actionType=" + getId() + Functions.csrfSuffix();
    }
}
