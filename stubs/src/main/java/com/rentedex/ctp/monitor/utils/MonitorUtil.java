/* Stand-in for the platform's MonitorUtil: only the members this module calls. */
package com.rentedex.ctp.monitor.utils;

public class MonitorUtil {
}
