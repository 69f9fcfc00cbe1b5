/*
 * Persists trigger tasks through DBAgent, using HQL on the CAPFormTriggerTask entity. Before a
 * write, save and update stamp createTime or modifyTime on the task and pass it through task2Cap4.
 * task2Cap4 uses the task itself when it already is a CAPFormTriggerTask and otherwise converts it
 * into a new one. The paged query builds its HQL from a filter map, rewrites the map's values in
 * place to match the named parameters, and fills the caller's FlipInfo.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.cap4.monitor.dao.BaseDaoImpl;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;
import com.rentedex.ctp.util.BeanUtils;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAP4FormTriggerTaskDAOImpl extends BaseDaoImpl implements CAP4FormTriggerTaskDAO {

	/**
	 * When task already is the entity, that same object is returned and the new instance is
	 * discarded. Otherwise BeanUtils.convert fills the new instance from task.
	 */
	private static CAPFormTriggerTask task2Cap4(FormTriggerTask task) {
		CAPFormTriggerTask capFormTriggerTask = new CAPFormTriggerTask();
		if (task instanceof CAPFormTriggerTask) {
			capFormTriggerTask = (CAPFormTriggerTask) task;
		} else {
			BeanUtils.convert(capFormTriggerTask, task);
		}
		return capFormTriggerTask;
	}

	@Override
	public void save(FormTriggerTask task) throws BusinessException {
		// The time is set on task before conversion so it is part of what gets converted. save
		// commits right away, while update does not call commit.
		task.setCreateTime(new Date());
		DBAgent.save(task2Cap4(task));
		DBAgent.commit();
	}

	@Override
	public void update(FormTriggerTask task) throws BusinessException {
		// A null task is ignored here, whereas save has no such check.
		if (task == null) {
			return;
		}
		task.setModifyTime(new Date());
		DBAgent.update(task2Cap4(task));
	}

	@Override
	public List<CAPFormTriggerTask> getTasks(int state) throws BusinessException {
		// Tasks of one state come back in creation order, with ties ordered by trigger id and then
		// action name.
		String sql = "FROM CAPFormTriggerTask WHERE state = :state ORDER BY createTime, triggerId, actionName";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("state", state);
		return DBAgent.find(sql,map);
	}

	@Override
	public FlipInfo getTasks(FlipInfo fi, Map<String, Object> params) throws BusinessException {
		// WHERE 1=1 lets every optional condition start with AND. The params map is changed in
		// place: state is normalised to an int, text filters are wrapped in % for a contains match
		// (abc becomes %abc%), and empty filters are removed so no unused parameter is left in the
		// map.
		StringBuilder hql = new StringBuilder("FROM CAPFormTriggerTask ss WHERE 1=1");
		if (params != null && params.size() != 0) {
			if (params.containsKey("state")) {
				hql.append(" AND ss.state = :state");
				params.put("state", ParamUtil.getInt(params, "state"));
			}

			if (params.containsKey("sourceAppName")) {
				if (Strings.isNotEmpty(params.get("sourceAppName").toString())) {
					hql.append(" AND ss.sourceAppName like :sourceAppName");
					params.put("sourceAppName", "%" + params.get("sourceAppName") + "%");
				} else {
					params.remove("sourceAppName");
				}
			}

			if (params.containsKey("sourceFormName")) {
				if (Strings.isNotEmpty(params.get("sourceFormName").toString())) {
					hql.append(" AND ss.sourceFormName like :sourceFormName");
					params.put("sourceFormName", "%" + params.get("sourceFormName") + "%");
				} else {
					params.remove("sourceFormName");
				}
			}

			// Create-time filtering is handled by the inherited handleCreateTime, which gets the
			// same HQL builder and map.
			this.handleCreateTime(hql, params);
		}
		hql.append(" order by ss.createTime desc");

		// find fills fi with the page, newest tasks first, and the same FlipInfo is returned.
		DBAgent.find(hql.toString(), params, fi);

		return fi;
	}

	@Override
	public FlipInfo getTaskEvents(FlipInfo fi, Map<String, Object> params) throws BusinessException {
		return null;
	}

	@Override
	public int countByState(int state) throws BusinessException {
		String sql = "select count(id) from CAPFormTriggerTask WHERE state = :state";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("state", state);
		return DBAgent.count(sql, map);
	}

	@Override
	public CAPFormTriggerTask getTaskById(Long taskId) throws BusinessException {
		String sql = "FROM CAPFormTriggerTask WHERE id = :id";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", taskId);
		List<?> found = DBAgent.find(sql, map);
		// Returns the first task found, or null when no task has the id.
		return found.isEmpty() ? null : (CAPFormTriggerTask) found.get(0);
	}

}
