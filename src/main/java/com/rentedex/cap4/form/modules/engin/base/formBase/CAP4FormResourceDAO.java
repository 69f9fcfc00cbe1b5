/*
 * Declares persistence for form resources tied to a form id. Reads work by id, by form id, or by
 * form id plus resource name. Inserts and updates take one resource or a list, and merge handles a
 * list one item at a time. Deletes remove a form's resources either all at once or limited to
 * given type codes.
 */
package com.rentedex.cap4.form.modules.engin.base.formBase;

import com.rentedex.cap4.form.po.CAPFormResource;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

public interface CAP4FormResourceDAO {


	List<CAPFormResource> selectAll() throws BusinessException;
	
	/**
	 * 根据formId和资源名称查询
	 * @param formId
	 * @param resourceName
	 * @return
	 */
	List<CAPFormResource> selectByFormIdAndResourceName(Long formId,String resourceName) throws BusinessException;
	
	CAPFormResource selectById(Long id) throws BusinessException;
	
	List<Long> insert(List<CAPFormResource> formResourceList)throws BusinessException;
	
	Long insert(CAPFormResource formResource)throws BusinessException;
	
	void update(List<CAPFormResource> formResourceList)throws BusinessException;
	
	/**
	 * 保存或修改，逐条merge
	 * @param formResourceList
	 */
	void merge(List<CAPFormResource> formResourceList) throws BusinessException;
	
	void update(CAPFormResource formResource)throws BusinessException;
	

	List<CAPFormResource> selectByFormId(Long formId) throws BusinessException;


	/**
	 * The type array narrows deletion to resources whose property type is in it, while the
	 * one-argument overload below removes every resource of the form.
	 */
	int delete(long formId, int[] type)throws BusinessException;
	
	
	int delete(long formId) throws BusinessException;
}
