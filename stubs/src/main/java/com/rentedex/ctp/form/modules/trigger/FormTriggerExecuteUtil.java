/* Stand-in for the platform's trigger execution entry point: only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

public class FormTriggerExecuteUtil {

    private static volatile FormTriggerExecuteAdapter adapter;

    /** Registers the pipeline that takes trigger events. */
    public static void setTriggerExecuteAdapter(FormTriggerExecuteAdapter triggerExecuteAdapter) {
        adapter = triggerExecuteAdapter;
    }

    public static FormTriggerExecuteAdapter getTriggerExecuteAdapter() {
        return adapter;
    }

    /** Hands an event to the registered pipeline; false when none is registered yet. */
    public static boolean pushTriggerEvent(FormTriggerEventObject event) {
        FormTriggerExecuteAdapter a = adapter;
        if (a == null) {
            return false;
        }
        a.pushTriggerEvent(event);
        return true;
    }
}
