/* Stand-in for the platform's UniqueIndexUtil: only the members this module calls. */
package com.rentedex.ctp.monitor.util;

public class UniqueIndexUtil {
}
