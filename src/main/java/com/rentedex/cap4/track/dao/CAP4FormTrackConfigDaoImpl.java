/*
 * Implements the tracking-config DAO with HQL queries and batch writes through DBAgent, for two
 * entity types: business-level configs and data (table-level) configs. The load methods build a
 * WHERE clause from a small set of recognised keys in the params map. They let DBAgent.find fill
 * the supplied FlipInfo, then return that FlipInfo's data. The status-update and delete methods
 * first fetch each id one by one, then apply a single batch merge or delete to the rows found.
 */
package com.rentedex.cap4.track.dao;

import com.rentedex.cap4.track.TrackEnums;
import com.rentedex.cap4.track.po.FormBusinessTrackConfig;
import com.rentedex.cap4.track.po.FormDataTrackConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAP4FormTrackConfigDaoImpl implements ICAP4FormTrackConfigDao {

	@Override
	public List<FormBusinessTrackConfig> loadBusinessTrackConfig(FlipInfo info, Map<String, Object> params) throws BusinessException {
		// Only one filter is ever applied here, and formId wins over trackStatus. For example,
		// {formId:5, trackStatus:1} gives "from FormBusinessTrackConfig where formId =:formId". A
		// null or empty map, or one with neither key, loads every row.
		String queryHql = "from FormBusinessTrackConfig";
		Map<String, Object> queryParams = new HashMap<String, Object>();
		List<String> querySql = new ArrayList<String>();
		if (params != null) {
			if (params.containsKey("formId")) {// 查询某个表单的跟踪设置
				queryParams.put("formId", params.get("formId"));
				querySql.add("formId =:formId");
			} else if (params.containsKey("trackStatus")) {// 根据状态查询
				queryParams.put("trackStatus", params.get("trackStatus"));
				querySql.add("trackStatus =:trackStatus");
			}
		}
		if (!querySql.isEmpty()) {
			queryHql = queryHql + " where " + Strings.join(querySql, " and ");
		}
		// The query writes its page of results into info, so the returned list is whatever info
		// holds after the call. Paging and size come from the caller's FlipInfo.
		DBAgent.find(queryHql, queryParams, info);
		return info.getData();
	}

	@Override
	public List<FormDataTrackConfig> loadDataTrackConfig(FlipInfo info, Map<String, Object> params) throws BusinessException {
		String queryHql = "from FormDataTrackConfig";
		Map<String, Object> queryParams = new HashMap<String, Object>();
		List<String> querySql = new ArrayList<String>();
		// formId still takes precedence. formTableName joins it with "and" only inside the formId
		// branch. On its own, formTableName is used only when formId is absent, and trackStatus
		// only when both are absent.
		if (params != null) {
			if (params.containsKey("formId")) {// 查询某个表单的跟踪设置
				queryParams.put("formId", params.get("formId"));
				querySql.add("formId =:formId");
				if (params.containsKey("formTableName")) {// 同时按表名过滤
					queryParams.put("formTableName", params.get("formTableName"));
					querySql.add("formTableName =:formTableName");
				}
			} else if (params.containsKey("formTableName")) {// 表名
				queryParams.put("formTableName", params.get("formTableName"));
				querySql.add("formTableName =:formTableName");
			} else if (params.containsKey("trackStatus")) {// 根据状态查询
				queryParams.put("trackStatus", params.get("trackStatus"));
				querySql.add("trackStatus =:trackStatus");
			}
		}
		if (!querySql.isEmpty()) {
			queryHql = queryHql + " where " + Strings.join(querySql, " and ");
		}
		DBAgent.find(queryHql, queryParams, info);
		return info.getData();
	}

	@Override
	public boolean saveBusinessTrackConfigs(List<FormBusinessTrackConfig> configList) throws BusinessException {
		// A null or empty list is skipped without touching the database, and the result is true in
		// every case that does not throw.
		if (configList != null && !configList.isEmpty()) {
			DBAgent.saveAll(configList);
		}
		return true;
	}

	@Override
	public boolean saveDataTrackConfig(List<FormDataTrackConfig> configList) throws BusinessException {
		if (configList != null && !configList.isEmpty()) {
			DBAgent.saveAll(configList);
		}
		return true;
	}

	@Override
	public boolean updateBusinessConfigsStatus(List<Long> idList, TrackEnums.TrackStatus status) throws BusinessException {
		// idList must not be null, because its size is read first. Ids that DBAgent.get cannot
		// find are skipped, so the merge covers only the rows that exist, and it runs even when
		// none were found.
		FormBusinessTrackConfig c;
		List<FormBusinessTrackConfig> configs = new ArrayList<FormBusinessTrackConfig>(idList.size());
		for (Long id : idList) {
			c = (FormBusinessTrackConfig) DBAgent.get(FormBusinessTrackConfig.class, id);
			if (c != null) {
				c.setTrackStatus(status.getKey());
				configs.add(c);
			}
		}
		DBAgent.mergeAll(configs);
		return true;
	}

	@Override
	public boolean updateDataConfigStatus(List<Long> idList, TrackEnums.TrackStatus status) throws BusinessException {
		FormDataTrackConfig c;
		List<FormDataTrackConfig> configs = new ArrayList<FormDataTrackConfig>(idList.size());
		for (Long id : idList) {
			c = (FormDataTrackConfig) DBAgent.get(FormDataTrackConfig.class, id);
			if (c != null) {
				c.setTrackStatus(status.getKey());
				configs.add(c);
			}
		}
		DBAgent.mergeAll(configs);
		return true;
	}

	@Override
	public boolean deleteBusinessConfigs(List<Long> idList) throws BusinessException {
		FormBusinessTrackConfig c;
		List<FormBusinessTrackConfig> configs = new ArrayList<FormBusinessTrackConfig>(idList.size());
		for (Long id : idList) {
			c = (FormBusinessTrackConfig) DBAgent.get(FormBusinessTrackConfig.class, id);
			if (c != null) {
				configs.add(c);
			}
		}
		DBAgent.deleteAll(configs);
		return true;
	}

	@Override
	public boolean deleteDataConfigs(List<Long> idList) throws BusinessException {
		FormDataTrackConfig c;
		List<FormDataTrackConfig> configs = new ArrayList<FormDataTrackConfig>(idList.size());
		for (Long id : idList) {
			c = (FormDataTrackConfig) DBAgent.get(FormDataTrackConfig.class, id);
			if (c != null) {
				configs.add(c);
			}
		}
		DBAgent.deleteAll(configs);
		return true;
	}

}
