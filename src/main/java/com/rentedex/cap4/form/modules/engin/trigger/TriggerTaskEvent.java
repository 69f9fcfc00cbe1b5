package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.ctp.form.modules.trigger.FormTriggerEventObject;

/**
 * An event that the trigger task queue turns into trigger tasks and hands to the actions'
 * preExecute (a stored CAPFormTriggerEvent, or an event held in memory).
 */
public interface TriggerTaskEvent extends FormTriggerEventObject {

    /** The event's id; the tasks made from it carry it. */
    Long getId();
}
