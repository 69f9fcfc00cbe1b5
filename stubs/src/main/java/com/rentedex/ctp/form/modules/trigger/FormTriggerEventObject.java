/* Stand-in for the platform's form trigger event (an event that the trigger engine turns into tasks): only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

import java.util.Date;
import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;

public interface FormTriggerEventObject {

    /** When the event was pushed: events are handled in this order. */
    Date getPushTime();

    /** The form the event belongs to. */
    Long getFormId();

    /** True for an event held in memory (turned into tasks by exec()); false for one stored in the database. */
    boolean isInMemory();

    /** Turns the event into the trigger tasks it stands for. */
    List<FormTriggerTaskObject> exec() throws BusinessException;
}
