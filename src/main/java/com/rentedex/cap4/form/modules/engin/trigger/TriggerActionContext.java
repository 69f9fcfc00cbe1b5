package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;

/**
 * What a trigger action runs with: the record that fired it, the trigger and the action. The
 * actions and the trigger records (CAP4FormTriggerManager.getNewRecord) read it.
 */
public interface TriggerActionContext {

    /** The source record whose save or state change fired the trigger. */
    FormDataMasterBean getMasterBean();

    /** The trigger that fired. */
    FormTriggerBean getTriggerBean();

    /** The action of the trigger being run. */
    FormTriggerActionBean getActionBean();
}
