package com.rentedex.cap4.form.modules.engin.manager;

import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * Form definitions are read by id, deleted singly or in a batch, and updated. Every method may
 * throw BusinessException.
 */
public interface CapFormDefinitionManager {

	/**
	 *  根据id 查询表单定义
	 * @param id
	 * @return
	 * @throws BusinessException
	 */
    CAPFormDefinition selectById(long id) throws BusinessException;

    /**
     * 批量删除表单定义
     * @param formDefinitionList
     * @throws BusinessException
     */
    void delete(List<CAPFormDefinition> formDefinitionList) throws BusinessException;

    /**
     * 删除单个表单定义
     * @param formDefinition
     * @throws BusinessException
     */
    void delete(CAPFormDefinition formDefinition) throws BusinessException;

    /**
     * 更新表单定义
     * @param formDefinition
     * @throws BusinessException
     */
    void update(CAPFormDefinition formDefinition) throws BusinessException;

}
