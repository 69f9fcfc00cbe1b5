/* Stand-in for the other application's WaterMarkUtil: only the members this module calls. */
package com.rentedex.v3x.system.util;

public class WaterMarkUtil {
}
