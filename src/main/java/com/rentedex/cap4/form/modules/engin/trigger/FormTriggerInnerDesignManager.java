package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerBusinessType;
import com.rentedex.cap4.form.bean.FormTriggerBean.TriggerType;
import com.rentedex.ctp.common.taglibs.functions.Functions;

/**
 * Design managers listed on the form's trigger page (editTrigger): they name their business type
 * (the tab they belong to) and the page that configures them.
 */
public abstract class FormTriggerInnerDesignManager extends FormTriggerBaseDesignManager {

    /** Whether the action may be set up when the trigger page is opened from the form manager. */
    public boolean canInFormManager() {
        // Off by default; an action opts in by overriding.
        return false;
    }

    private TriggerBusinessType ownerType() {
        TriggerType t = getTriggerType();
        // An id with no TriggerType (a custom action) falls under the Customer business type.
        return t == null ? TriggerBusinessType.Customer : t.getOwnerType();
    }

    /** The key of the business type (TriggerBusinessType) the action belongs to. */
    public String getTriggerBusinessTypeKey() {
        return ownerType().getKey();
    }

    /** The label of the business type the action belongs to. */
    public String getTriggerBusinessTypeText() {
        return ownerType().getText();
    }

    /** The page that configures actions of the business type: the outer-form trigger page. */
    public String getConfigPageURL() {
        // Every action uses this page unless it overrides the method; the CSRF suffix goes last.
        return "formInnerBusiness.do?method=editTrigger2OuterForm" + Functions.csrfSuffix();
    }
}
