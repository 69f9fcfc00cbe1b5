/* Stand-in for the platform's FormTriggerExecuteWorker: only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger.action;

public class FormTriggerExecuteWorker {
}
