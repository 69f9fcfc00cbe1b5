/* Stand-in for the platform's FormTriggerManager: only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

public class FormTriggerManager {
}
