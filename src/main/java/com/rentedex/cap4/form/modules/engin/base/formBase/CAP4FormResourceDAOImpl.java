/*
 * Implements the form resource DAO with HQL strings run through DBAgent. The single-item insert
 * and update wrap their argument in a one-element list and call the list versions, so each path
 * ends in a single DBAgent batch call. merge instead calls DBAgent.merge once per item. Deletes
 * are bulk statements keyed on formId, optionally filtered by property type.
 */
package com.rentedex.cap4.form.modules.engin.base.formBase;

import com.rentedex.cap4.form.po.CAPFormResource;
import com.rentedex.cap4.form.util.StringUtils;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAP4FormResourceDAOImpl implements CAP4FormResourceDAO { 
	
	/**
	 * 作废(Invalid) 102 
	 * 
	 * 无效(disabled) 104
	 */
	@Override
	public List<CAPFormResource> selectAll() throws BusinessException{
	
		// The result is limited to the two property type codes in the IN list; resources of any
		// other type are not returned.
		String hql = "from CAPFormResource where propertyType in (102,104)";
		
		return (List<CAPFormResource>) DBAgent.find(hql);
		
	}
	
	

	@Override
	public List<CAPFormResource> selectByFormIdAndResourceName(Long formId,String resourceName) throws BusinessException {
		// Both values are bound as named parameters, and the result is a list because nothing in
		// the query limits it to one row.
		String hql="from CAPFormResource where formId = :formId and resourceName = :resourceName";
        Map map = new HashMap();
        map.put("formId", formId);
        map.put("resourceName", resourceName);
		return (List<CAPFormResource>) DBAgent.find(hql, map);
	}
	@Override
	public CAPFormResource selectById(Long id) throws BusinessException{
		return (CAPFormResource) DBAgent.get(CAPFormResource.class,id);
	}

	
	
	@Override
	public List<Long> insert(List<CAPFormResource> formResourceList) throws BusinessException{
		
		return DBAgent.saveAll(formResourceList);
	}
	
	@Override
	public void update(List<CAPFormResource> formResourceList) throws BusinessException{
		
		DBAgent.mergeAll(formResourceList);
	}
	
	@Override
	public void merge(List<CAPFormResource> formResourceList) throws BusinessException {
		// A null or empty list returns without calling DBAgent.
		if(null!= formResourceList && formResourceList.size()>0){
			for(CAPFormResource formResource:formResourceList){
				DBAgent.merge(formResource);
			}
		}
	}
	
	@Override
	public Long insert(CAPFormResource formResource) throws BusinessException{
		
		List<CAPFormResource> formResourceList = new ArrayList<CAPFormResource>();
		
		formResourceList.add(formResource);
		
		// The list sent to saveAll holds only this resource, so the first returned id is taken as
		// its id.
		return insert(formResourceList).get(0);
	}
	
	@Override
	public void update(CAPFormResource formResource)throws BusinessException{
		
		List<CAPFormResource> formResourceList = new ArrayList<CAPFormResource>();
		
		formResourceList.add(formResource);
		
		// Delegates to update(List), so a single resource is also written through
		// DBAgent.mergeAll.
		update(formResourceList);
		
	}


	@Override
	public List<CAPFormResource> selectByFormId(Long formId)throws BusinessException {
		String hql=" from CAPFormResource where formId = :formId ";
        Map map = new HashMap();
        map.put("formId", formId);
		return (List<CAPFormResource>) DBAgent.find(hql, map);
	}
	
	@Override
	public int delete(long formId, int[] type) throws BusinessException {
		// The type codes are turned into the IN list text by StringUtils.arrayToString, while
		// formId is bound as the one positional parameter; the method returns the int that
		// bulkUpdate gives back.
		String sql = " delete from CAPFormResource where formId=? and propertyType in("+ StringUtils.arrayToString(type)+")";
		return DBAgent.bulkUpdate(sql, new Object[] { formId });
	}



	@Override
	public int delete(long formId) throws BusinessException {
		String sql = " delete from CAPFormResource where formId=? ";
		return DBAgent.bulkUpdate(sql, new Object[] { formId });
	}
	
	
	
}
