/* Stand-in for the platform's StringUtils: only the members this module calls. */
package com.rentedex.ctp.form.util;

public class StringUtils {
}
