/* Stand-in for the other application's WaterMarkSettingManager: only the members this module calls. */
package com.rentedex.v3x.system.manager;

public class WaterMarkSettingManager {
}
