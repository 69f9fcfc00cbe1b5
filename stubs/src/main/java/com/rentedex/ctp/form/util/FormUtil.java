/* Stand-in for the platform's FormUtil: only the members this module calls. */
package com.rentedex.ctp.form.util;

public class FormUtil {
}
