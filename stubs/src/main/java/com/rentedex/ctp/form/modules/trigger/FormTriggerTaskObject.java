/* Stand-in for the platform's FormTriggerTaskObject: only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

public interface FormTriggerTaskObject {
}
