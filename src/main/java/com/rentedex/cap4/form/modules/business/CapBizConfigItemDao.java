package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * Persistence for CapBizConfigItem rows, each linking one business framework ID (bizId) to one
 * form ID.
 */
public interface CapBizConfigItemDao {


	/**
	 * 通过业务定义ID 查找关联表单集合
	 * @param bizConfigId
	 * @return
	 * @throws BusinessException
	 */
	List<CapBizConfigItem> findByBizId(Long bizConfigId) throws BusinessException;

	/**
	 * 通过业务定义ID和表单ID 查找关联表单
	 * @param bizConfigId
	 * @param formId
	 * @return
	 * @throws BusinessException
	 */
	CapBizConfigItem findByBizIdAndFormId(Long bizConfigId , Long formId) throws BusinessException;

	/**
	 * 查询表单所属业务框架
	 * @param formId
	 */
	CapBizConfigItem findBizInfoByFormId(Long formId)  throws BusinessException;

	/**
	 * 批量删除
	 * @param capBizConfigItemList
	 * @throws BusinessException
	 */
	void deleteAll(List<CapBizConfigItem> capBizConfigItemList)throws BusinessException;
	/**
	 * 删除业务框架表单
	 * @param bizConfigId
	 * @param formId
	 * @throws BusinessException
	 */
	void deleteByBizIdAndFormId(Long bizConfigId , Long formId) throws BusinessException;

	/**
	 * 保存
	 * @param capBizConfigItem
	 * @throws BusinessException
	 */
 	void save(CapBizConfigItem capBizConfigItem) throws BusinessException;

	/**
	 * 更新
	 * @param capBizConfigItem
	 * @throws BusinessException
	 */
	void update(CapBizConfigItem capBizConfigItem) throws BusinessException;

	/**
	 * Batch counterpart of save. It returns the IDs that the batch save reports for the inserted
	 * rows.
	 */
	List<Long> insert(List<CapBizConfigItem> capBizConfigItemList) throws BusinessException;
	
	/**
	 * Batch counterpart of update(CapBizConfigItem). The single-item version merges, but this one
	 * goes through a batch update call.
	 */
	void update(List<CapBizConfigItem> capBizConfigItemList) throws BusinessException;
}
