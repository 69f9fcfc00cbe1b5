/* Stand-in for the platform's trigger execution adapter (the host of the trigger task pipeline): only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

import com.rentedex.ctp.common.exceptions.BusinessException;

public interface FormTriggerExecuteAdapter {

    /** Puts an event into the pipeline. */
    void pushTriggerEvent(FormTriggerEventObject event);

    /** Whether the pipeline can take no more tasks. */
    boolean isCapacityFull() throws BusinessException;
}
