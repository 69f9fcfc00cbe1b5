/*
 * Declares the persistence operations for business and data tracking configs. These are filtered
 * paged loads, batch saves, status changes by id list, and deletes by id list. Each method reports
 * failure by throwing BusinessException.
 */
package com.rentedex.cap4.track.dao;

import com.rentedex.cap4.track.TrackEnums;
import com.rentedex.cap4.track.po.FormBusinessTrackConfig;
import com.rentedex.cap4.track.po.FormDataTrackConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface ICAP4FormTrackConfigDao {

	/**
	 * The params keys the implementation reads are formId and trackStatus, and only one of them is
	 * applied.
	 */
	public List<FormBusinessTrackConfig> loadBusinessTrackConfig(FlipInfo info, Map<String, Object> params)
			throws BusinessException;

	public List<FormDataTrackConfig> loadDataTrackConfig(FlipInfo info, Map<String, Object> params) throws BusinessException;

	public boolean saveBusinessTrackConfigs(List<FormBusinessTrackConfig> configList) throws BusinessException;

	public boolean saveDataTrackConfig(List<FormDataTrackConfig> configList) throws BusinessException;

	/**
	 * The status is written as its integer key onto each config that is found.
	 */
	public boolean updateBusinessConfigsStatus(List<Long> idList, TrackEnums.TrackStatus status) throws BusinessException;

	public boolean updateDataConfigStatus(List<Long> idList, TrackEnums.TrackStatus status) throws BusinessException;

	public boolean deleteBusinessConfigs(List<Long> idList) throws BusinessException;

	public boolean deleteDataConfigs(List<Long> idList) throws BusinessException;
}
