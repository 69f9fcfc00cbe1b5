/*
 * Keeps the latest string sent through notifyEvent for each event kind so it can be reported.
 * getState returns the data-async message once a non-blank one has arrived, and the run state
 * otherwise.
 */
package com.rentedex.cap4.cache.impl;

import org.songjian.utils.StringUtils;

public class CAP4DataCacheMonitor implements ICacheMonitor {

	private String fDataAsync = null;
	private String fCacheType;
	private String fManagerState;
	private String fConfig;
	private String fRunInfo;

	@Override
	public final String getState() {
		if ( !StringUtils.isBlank(fDataAsync)) {
			return fDataAsync;
		}
		return fManagerState;
	}

	@Override
	public String getCacheType() {
		return fCacheType;
	}

	@Override
	public String getConfig() {
		return fConfig;
	}

	@Override
	public String getRunInfo() {
		return fRunInfo;
	}

	@Override
	public void notifyEvent(int aEvent, String aState) {
		// Each event replaces the previous value for its kind, and unknown event codes are
		// ignored.
		switch (aEvent) {
			case C_iEvent_ManagerType :
				fCacheType = aState;
				break;
			case C_iEvent_DataAsync :
				fDataAsync = aState;
				break;
			case C_iEvent_RunState :
				fManagerState = aState;
				break;
			case C_iEvent_Config :
				fConfig = aState;
				break;
			case C_iEvent_runInfo :
				fRunInfo = aState;
				break;
			default :
				break;
		}
	}
}
