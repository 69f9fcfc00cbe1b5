/* Stand-in for the platform's TreeNodeUtil: only the members this module calls. */
package com.rentedex.ctp.form.util;

public class TreeNodeUtil {
}
