/*
 * Implements the relation DAO by passing each call to DBAgent. Entity loads, saves and deletes
 * hand the objects straight through. Filtered queries build HQL with named parameters bound from a
 * map, and the bulk deletes run positional HQL through bulkUpdate. getRelationCount builds its
 * where clause from the keys of the caller's map and vets each key with isPropertyName before
 * putting it into the query text. The class keeps no state, so calls need no set order.
 */
package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAP4FormBusinessRelationDAOImpl implements CAP4FormBusinessRelationDAO {

	@Override
	public List<CAPFormBusinessRelation> selectAll() throws BusinessException {
		return DBAgent.loadAll(CAPFormBusinessRelation.class);
	}

	@Override
	public List<CAPFormBusinessRelation> selectAll(long formId) throws BusinessException {
		String hql = " from CAPFormBusinessRelation f" + " where f.sourceFormId = :sourceFormId";
		Map<String, Long> map = new HashMap<String, Long>();
		map.put("sourceFormId", formId);
		return DBAgent.find(hql, map);
	}

	@Override
	public List<CAPFormBusinessRelation> selectTwoWayRelation(long formId) throws BusinessException {
		// One named parameter serves both sides of the or. A relation is returned when the form is
		// its source or its target.
		String hql = " from CAPFormBusinessRelation f"
				+ " where f.sourceFormId = :formId or f.targetFormId = :formId ";
		Map<String, Long> map = new HashMap<String, Long>();
		map.put("formId", formId);
		return DBAgent.find(hql, map);
	}

	@Override
	public CAPFormBusinessRelation selectById(long id) throws BusinessException {
		return (CAPFormBusinessRelation) DBAgent.get(CAPFormBusinessRelation.class, id);
	}

	@Override
	public void save(CAPFormBusinessRelation formBusinessRelation) throws BusinessException {
		DBAgent.save(formBusinessRelation);
	}

	@Override
	public void saveList(List<CAPFormBusinessRelation> businessRelationList) throws BusinessException {
		DBAgent.saveAll(businessRelationList);
	}

	@Override
	public void delete(CAPFormBusinessRelation formBusinessRelation) throws BusinessException {
		DBAgent.delete(formBusinessRelation);
	}

	@Override
	public void delete(List<CAPFormBusinessRelation> businessRelationList) throws BusinessException {
		DBAgent.deleteAll(businessRelationList);
	}

	@Override
	public void deleteById(long id) throws BusinessException {
		// Deletes by query instead of loading the entity first. The id is bound by position
		// through the Object array.
		String hql = "delete from CAPFormBusinessRelation f where f.id = ?";
		DBAgent.bulkUpdate(hql, new Object[]{id});
	}

	@Override
	public void deleteBySourceFormId(long sourceFormId) throws BusinessException {
		// Removes the relations whose source is this form. Relations that only point at it as
		// their target are kept.
		String hql = "delete from CAPFormBusinessRelation f where f.sourceFormId = ?";
		DBAgent.bulkUpdate(hql, new Object[]{sourceFormId});
	}

	@Override
	public List<CAPFormBusinessRelation> selectByFormIdAndType(long formId, String type) throws BusinessException {
		String hql = " from CAPFormBusinessRelation f" + " where f.sourceFormId = :sourceFormId and f.type = :type";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sourceFormId", formId);
		map.put("type", type);
		return DBAgent.find(hql, map);
	}

	@Override
	public List<CAPFormBusinessRelation> selectByTargetFormId(Long targetFormId) throws BusinessException {
		String hql = " from CAPFormBusinessRelation f"
				+ " where f.targetFormId = :targetFormId";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("targetFormId", targetFormId);
		return DBAgent.find(hql, map);
	}

	@Override
	public List<CAPFormBusinessRelation> selectByTargetFormIdAndType(Long targetFormId, String type) throws BusinessException {
		String hql = " from CAPFormBusinessRelation f"
				+ " where f.targetFormId = :targetFormId and f.type = :type";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("targetFormId", targetFormId);
		map.put("type",type);
		return DBAgent.find(hql , map);
	}

	@Override
	public int getRelationCount(Map<String, Object> paramMap) throws BusinessException {
		// Because 1=1 is always true, each condition can be appended with a leading "and". An
		// empty map therefore counts every relation.
		StringBuilder sb = new StringBuilder(" from CAPFormBusinessRelation f where 1=1 ");
		for(Map.Entry<String, Object> entry : paramMap.entrySet()) {
			// Keys go into the HQL text itself, so only identifier-shaped keys pass. A key with a
			// dot or a space throws IllegalArgumentException before any query runs.
			if (!isPropertyName(entry.getKey())) {
				throw new IllegalArgumentException("Invalid property name: " + entry.getKey());
			}
			// 以参数名作为命名参数，取值由 paramMap 绑定
			sb.append(" and f.").append(entry.getKey()).append(" = :").append(entry.getKey());
		}
		// Counts by loading the matches and taking the list size. For example, {sourceFormId=5,
		// type=x} adds "and f.sourceFormId = :sourceFormId and f.type = :type".
		return DBAgent.find(sb.toString(), paramMap).size();
	}

	/**
	 * Rejects null and empty names. The first character must be able to start a Java identifier,
	 * and each later character must be able to continue one.
	 */
	private static boolean isPropertyName(String name) {
		if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
