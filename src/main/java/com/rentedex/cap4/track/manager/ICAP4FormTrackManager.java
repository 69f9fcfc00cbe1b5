/*
 * Declares the ajax-facing operations for form tracking. They add business or table-level tracks,
 * list them page by page, start, stop or delete one config by id, and list the forms and tables to
 * choose from.
 */
package com.rentedex.cap4.track.manager;

import com.rentedex.cap4.track.vo.FormTableTreeItem;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface ICAP4FormTrackManager {

	public Map<String, Object> addBusinessTarcks(List<Map<String, Object>> params) throws BusinessException;

	public Map<String, Object> addDataTarcks(List<Map<String, Object>> params) throws BusinessException;

	public FlipInfo loadBusinessTracks(FlipInfo info, Map<String, Object> params) throws BusinessException;

	public FlipInfo loadFormDataTracks(FlipInfo info, Map<String, Object> params) throws BusinessException;

	/**
	 * params carries id and handelType. The result map carries no data.
	 */
	public Map<String, Object> handleBusinessTrackConfig(Map<String, Object> params) throws BusinessException;

	public Map<String, Object> handleDataTrackConfig(Map<String, Object> params) throws BusinessException;

	/**
	 * params may hold a name filter and form id to form type pairs. Without pairs, all cached
	 * forms are listed.
	 */
	public List<FormTableTreeItem> loadTablesByFormList(Map<String, Object> params) throws BusinessException;
}
