/* Stand-in for the platform's older form engine trigger manager: only the members this module calls. The older
   engine's triggers are run by the trigger task pipeline: doTrigger hands it an event of the record. */
package com.rentedex.ctp.form.modules.trigger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;

public class FormTriggerManager {

    /** Fires the form's triggers for the record (module type and id of the data, the form). */
    public void doTrigger(int moduleType, long moduleId, long formId, boolean fromTrigger) throws BusinessException {
        doTrigger(moduleType, moduleId, formId, null, null, fromTrigger);
    }

    /** As doTrigger, naming the fields that changed. */
    public void doTrigger(int moduleType, long moduleId, long formId, Long userId, List<String> changedFields, boolean fromTrigger)
            throws BusinessException {
        final Long fId = formId;
        final Date pushed = new Date();
        FormTriggerEventObject event = new FormTriggerEventObject() {
            @Override
            public Date getPushTime() {
                return pushed;
            }

            @Override
            public Long getFormId() {
                return fId;
            }

            @Override
            public boolean isInMemory() {
                return true;
            }

            @Override
            public List<FormTriggerTaskObject> exec() {
                // the older engine holds no trigger definitions of its own: the event yields no task
                return new ArrayList<FormTriggerTaskObject>();
            }
        };
        FormTriggerExecuteUtil.pushTriggerEvent(event);
    }
}
