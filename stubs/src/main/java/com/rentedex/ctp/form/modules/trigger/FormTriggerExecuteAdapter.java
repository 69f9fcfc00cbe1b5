/* Stand-in for the platform's FormTriggerExecuteAdapter: only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

public interface FormTriggerExecuteAdapter {
}
