/* Stand-in for the platform's FormSingLogUtil: only the members this module calls. */
package com.rentedex.ctp.form.util.log;

public class FormSingLogUtil {
}
