/*
 * Reads and writes CapMutiBusinessMenu records through DBAgent, using HQL with named parameters.
 * Single-record lookups by menuId take the first match. The paged listing joins OrgMember to add
 * the creator's name. Save-or-update first loads by id to choose between insert and merge. Deletes
 * either load a record and then delete it, or run one bulk HQL delete over an id list. The
 * max-sort lookup falls back to the starting sort constant from MutiBusinessMenuManager.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MutiBusinessMenuDAOImpl implements MutiBusinessMenuDAO {
	
	@Override
	public List<CapMutiBusinessMenu> findMutiBusinessMenus()
			throws BusinessException {
		String hql = "FROM CapMutiBusinessMenu";
		return DBAgent.find(hql);
	}

	@Override
	public List<CapMutiBusinessMenu> findMutiBusinessMenusByOrgAccountId(
			Long orgAccountId) throws BusinessException {
		String hql = "FROM CapMutiBusinessMenu AS m WHERE m.orgAccountId=:orgAccountId";
		Map<String,Long> map = new HashMap<String, Long>();
		map.put("orgAccountId", orgAccountId);
		return DBAgent.find(hql,map);
	}

	@Override
	public CapMutiBusinessMenu findMutiBusinessMenuById(Long mutiBusinessMenuId)
			throws BusinessException {
		return (CapMutiBusinessMenu)DBAgent.get(CapMutiBusinessMenu.class, mutiBusinessMenuId);
	}

	@Override
	public List<CapMutiBusinessMenu> findMutiBusinessMenuByIds(List<Long> mutiBusinessMenuIds) throws BusinessException {
		String hql = "FROM CapMutiBusinessMenu mbm WHERE mbm.id IN (:ids)";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ids", mutiBusinessMenuIds);
		List<CapMutiBusinessMenu> list = DBAgent.find(hql, map);
		return list;
	}

	@Override
	public CapMutiBusinessMenu findMutiBusinessMenuByMenuId(Long menuId) throws BusinessException {
		String hql = "FROM CapMutiBusinessMenu AS m WHERE m.menuId=:menuId";
		Map<String,Long> map = new HashMap<String, Long>();
		map.put("menuId", menuId);
		List<CapMutiBusinessMenu> list = DBAgent.find(hql, map);
		// With no order by clause, if several records share a menuId, which one comes back is not
		// fixed; no match gives null.
		if (list!=null && !list.isEmpty()) {
			return list.get(0);
		}
		return null;
	}
	
	@Override
	public List<Map<String, Object>> findMutiBusinessMenuByCondition(FlipInfo fi, Map<String, Object> params) throws BusinessException {
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		// Administrators see only menus of the current account that they created themselves, while
		// other users get no filter at all.
		boolean isAdmin = AppContext.isAdministrator();
		StringBuilder hql = new StringBuilder("select");
		hql.append(" new map(m.id as id, m.name as name, m.menuId as menuId, m.createUser as createUser, o.name as userName, m.createDate as createDate, m.updateDate as updateDate, m.delFlag as delFlag, m.sort as sort, m.modifyUser as modifyUser, m.orgAccountId as orgAccountId, m.icon as icon)");
		// This is an inner join, so a menu whose createUser has no OrgMember row is left out of
		// the list.
		hql.append(" from CapMutiBusinessMenu m, OrgMember o where m.createUser = o.id ");
		if(isAdmin){
			hql.append(" and m.orgAccountId=:orgAccountId and m.createUser=:createUser");
			parameterMap.put("orgAccountId", AppContext.currentAccountId());
			parameterMap.put("createUser", AppContext.currentUserId());
		}
		// Newest created first; menus with the same create date are ordered by latest update.
		hql.append(" order by m.createDate desc, m.updateDate desc");
		// fi carries the paging window, so only one page of maps with the aliased keys comes back.
		return (List<Map<String, Object>>)DBAgent.find(hql.toString(), parameterMap, fi);
	}
	
	@Override
	public void saveOrUpdateMutiBusinessMenu(CapMutiBusinessMenu mutiBusinessMenu) throws BusinessException {
		// Existence by id picks the path: an id with no stored row is saved as new, and an id
		// already in the table is merged over the stored row.
		CapMutiBusinessMenu mbm = (CapMutiBusinessMenu)DBAgent.get(CapMutiBusinessMenu.class, mutiBusinessMenu.getId());
		if(null == mbm){
			DBAgent.save(mutiBusinessMenu);
		} else {
			DBAgent.merge(mutiBusinessMenu);
		}
	}

	@Override
	public void deleteMutiBusinessMenuById(Long mutiBusinessMenuId)
			throws BusinessException {
		CapMutiBusinessMenu mutiBusinessMenu = findMutiBusinessMenuById(mutiBusinessMenuId);
		// An unknown id is ignored instead of raising an error.
		if (mutiBusinessMenu!=null) {
			DBAgent.delete(mutiBusinessMenu);
		}
	}
	
	@Override
	public void deleteMutiBusinessMenus(List<Long> mutiBusinessMenuIds) throws BusinessException {
		// One HQL delete covers the whole id list without loading each record first.
		String hql = "DELETE FROM CapMutiBusinessMenu mbm WHERE mbm.id IN (:ids)";
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("ids", mutiBusinessMenuIds);
		DBAgent.bulkUpdate(hql, parameterMap);
	}

	@Override
	public void deleteMutiBusinessMenuByMenuId(Long menuId) throws BusinessException {
		CapMutiBusinessMenu mutiBusinessMenu = findMutiBusinessMenuByMenuId(menuId);
		if (mutiBusinessMenu!=null) {
			DBAgent.delete(mutiBusinessMenu);
		}
	}
	
	@Override
	public Integer getMutiBusinessMaxSort() throws BusinessException {
		// The aggregate yields one row, and its value is null when the table is empty.
		String sql = "select max(sort) from CapMutiBusinessMenu";
		List lsit = DBAgent.find(sql);
		if(Strings.isNotEmpty(lsit)){
			Object result = lsit.get(0);
			if(result!=null){
				// Using toString before parsing accepts whatever numeric type the query returns,
				// e.g. a max of 1105 gives 1106.
				return Integer.parseInt(result.toString())+1;
			}
		}
		// With no stored sort, the result is 1100 itself, not 1101.
		return MutiBusinessMenuManager.MUTI_BUSINESS_SORT;
	}
}
