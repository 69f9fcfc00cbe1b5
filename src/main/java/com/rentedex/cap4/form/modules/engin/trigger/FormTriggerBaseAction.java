package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * A trigger action (AutoInsert, BillInner, CreateFlow, Update, Message ...). FormTriggerUtil
 * collects the beans of this type and finds them by {@link #getId()}, the TriggerType key.
 */
public interface FormTriggerBaseAction {

    /** The TriggerType key of the action. */
    String getId();

    /** Looks up the managers the action needs; called before it runs, repeat calls are cheap. */
    void init();

    /**
     * Checks before the task runs (the record still exists, the target can be locked ...); false
     * skips the task.
     */
    boolean preExecute(Map<String, Object> param, FormTriggerBean triggerBean, FormTriggerActionBean actionBean,
            TriggerTaskEvent event);

    /** Runs the action. */
    void execute(TriggerActionContext context) throws BusinessException;

    /**
     * Called when the flow summary of the source record is submitted (withholding on the target
     * records ...); false stops the submit (a target record is locked).
     */
    boolean afterColSummarySubmit(FormTriggerBean triggerBean, FormTriggerActionBean actionBean, Map<String, Object> param);
}
