/* Stand-in for the platform's CAP3PerfUtil: only the members this module calls. */
package com.rentedex.ctp.form.util;

public class CAP3PerfUtil {
}
