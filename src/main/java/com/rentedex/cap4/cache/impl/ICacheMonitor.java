/*
 * Declares event codes and read-only views through which a cache reports its manager type, data
 * sync, run state, configuration and run information.
 */
package com.rentedex.cap4.cache.impl;

public interface ICacheMonitor {
	public static int C_iEvent_ManagerType = 1;
	public static int C_iEvent_DataAsync = 2;
	public static int C_iEvent_RunState = 3;
	public static int C_iEvent_Config = 4;
	public static int C_iEvent_runInfo = 5;
	public void notifyEvent(int aEvent,String aValue);
	public String getState();
	public String getCacheType();
	public String getConfig();
	public String getRunInfo();
}
