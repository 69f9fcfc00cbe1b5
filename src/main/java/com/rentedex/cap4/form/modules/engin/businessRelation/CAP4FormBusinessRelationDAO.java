/*
 * Declares the persistence operations for CAPFormBusinessRelation records. These cover loading all
 * records or one by key, and filtering by source form, target form and relation type. They also
 * cover saving or deleting single records or lists, bulk deleting by key or source form, and
 * counting records that match a map of property values. Each operation may throw
 * BusinessException.
 */
package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

/**
 * The implementation matches the selectTwoWayRelation argument against both the source and the
 * target form id of each relation.
 */
public interface CAP4FormBusinessRelationDAO {

	//查询所有关联
	List<CAPFormBusinessRelation> selectAll() throws BusinessException;
	//依表单查询关联
	List<CAPFormBusinessRelation> selectAll(long formId) throws BusinessException;
	//查询所有双向关联
	List<CAPFormBusinessRelation> selectTwoWayRelation(long asList) throws BusinessException;
	//依主键查询关联
	CAPFormBusinessRelation selectById(long principalKey) throws BusinessException;
	//保存
	void save(CAPFormBusinessRelation formBusinessRelation) throws BusinessException;
	//批量保存
	void saveList(List<CAPFormBusinessRelation> businessRelationList) throws BusinessException;
	//删除
	void delete(CAPFormBusinessRelation formBusinessRelation) throws BusinessException;
	//批量删除
	void delete(List<CAPFormBusinessRelation> businessRelationList) throws BusinessException;
	//依主键删除
	void deleteById(long relationId) throws BusinessException;
	//依表单Id删除
	void deleteBySourceFormId(long sourceFormId) throws BusinessException;
	//依表单Id和关联类型查询关联
	List<CAPFormBusinessRelation> selectByFormIdAndType(long sourceFormId, String relationType) throws BusinessException;
	//依目标表单Id查询关联
	List<CAPFormBusinessRelation> selectByTargetFormId(Long targetFormId) throws BusinessException;
	//依目标表单Id和关联类型查询关联
	List<CAPFormBusinessRelation> selectByTargetFormIdAndType(Long targetFormId, String relationType) throws BusinessException;
	//依参数查询关联个数
	int getRelationCount(Map<String, Object> paramMap) throws BusinessException;
}
