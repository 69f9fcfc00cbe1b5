/* Stand-in for the platform's FormTriggerUtil: only the members this module calls. */
package com.rentedex.ctp.form.util;

public class FormTriggerUtil {
}
