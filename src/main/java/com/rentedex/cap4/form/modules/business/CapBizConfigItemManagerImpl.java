/*
 * Keeps the business-to-form link rows in step with business framework changes and hands all
 * persistence to the injected CapBizConfigItemDao. saveOrUpdate works on one business and form
 * pair, either refreshing its modify time or creating it. importBizFormRelation replaces a
 * business's whole set of links with one row per imported form. New rows on both paths get the
 * same defaults, so links made one at a time and links made by import look alike.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CapBizConfigItemManagerImpl implements CapBizConfigItemManager {

	private CapBizConfigItemDao capBizConfigItemDao;

	private BusinessManager businessManager4;


	/**
	 * 通过业务定义ID 查找关联表单集合
	 * @param bizConfigId
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public List<CapBizConfigItem> findByBizId(Long bizConfigId) throws BusinessException {
		return capBizConfigItemDao.findByBizId(bizConfigId);
	}


	/**
	 * 查询表单所属业务框架
	 * @param formId
	 */
	@Override
	public CapBizConfigItem findBizInfoByFormId(Long formId) throws BusinessException {
		// A null formId returns null without running a query.
		if(formId != null){
			return capBizConfigItemDao.findBizInfoByFormId(formId);
		}else {
			return null;
		}
	}

	/**
	 * 保存
	 *
	 * @param bizId       业务Id
	 * @param formId      表单id
	 * @throws BusinessException
	 */
	@Override
	public void saveOrUpdate(Long bizId,  Long formId) throws BusinessException {
		//根据bizid formId查询关联关系是否已经存在
	    CapBizConfigItem capBizConfigItem = capBizConfigItemDao.findByBizIdAndFormId(bizId,formId);
	    // For an existing link only modifyTime changes, and sort, type and category stay as
	    // stored.
	    if(capBizConfigItem != null){
	    	//若存在则更新
			capBizConfigItem.setModifyTime(DateUtil.currentTimestamp());
	    	capBizConfigItemDao.update(capBizConfigItem);
		}else{
	    	//若不存在则新增
			capBizConfigItem = new CapBizConfigItem();
			capBizConfigItem.setIdIfNew();
			capBizConfigItem.setBizId(bizId);
			capBizConfigItem.setFormId(formId);
			capBizConfigItem.setSort(0);
			capBizConfigItem.setFormType(0);
			// These defaults match those in importBizFormRelation, so both creation paths produce
			// identical rows.
			capBizConfigItem.setCategoryId(-1l);
			capBizConfigItem.setCreateTime(DateUtil.currentTimestamp());
			capBizConfigItem.setModifyTime(DateUtil.currentTimestamp());
			capBizConfigItemDao.save(capBizConfigItem);
		}
	}

	/**
	 * 导入 业务表单数据格式关系
	 *
	 * @param formBeanList
	 * @param bizId
	 * @throws BusinessException
	 */
	@Override
	public List<Long> importBizFormRelation(List<FormBean> formBeanList, Long bizId) throws BusinessException {
		//查询当前业务框架是否存在 已配置的表单 若存在则移除数据信息
		List<CapBizConfigItem> itemList = findByBizId(bizId);
		// Old links are deleted before the new ones are built, so after the call the business
		// holds exactly the forms passed in, and an empty formBeanList clears all its links.
		if (Strings.isNotEmpty(itemList)) {
			deleteAll(itemList);
		}
		//获取新的数据集合
		List<CapBizConfigItem> capBizConfigItemList = new ArrayList<CapBizConfigItem>();
		for(FormBean formBean : formBeanList){
			CapBizConfigItem capBizConfigItem = new CapBizConfigItem();
			// Each row gets its id before the batch insert, with formId taken from the imported
			// FormBean.
			capBizConfigItem.setIdIfNew();
			capBizConfigItem.setBizId(bizId);
			capBizConfigItem.setFormId(formBean.getId());
			capBizConfigItem.setSort(0);
			capBizConfigItem.setFormType(0);
			capBizConfigItem.setCategoryId(-1l);
			capBizConfigItem.setCreateTime(DateUtil.currentTimestamp());
			capBizConfigItem.setModifyTime(DateUtil.currentTimestamp());
			capBizConfigItemList.add(capBizConfigItem);
		}

		// When there is nothing to insert, the DAO call is skipped and the shared immutable empty
		// list is returned instead of a new one.
		if(Strings.isNotEmpty(capBizConfigItemList)) {
			return capBizConfigItemDao.insert(capBizConfigItemList);
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * 删除业务表单
	 *
	 * @param capBizConfigItemList
	 * @throws BusinessException
	 */
	@Override
	public void deleteAll(List<CapBizConfigItem> capBizConfigItemList) throws BusinessException {
		capBizConfigItemDao.deleteAll(capBizConfigItemList);
	}

	/**
	 * 删除业务框架表单
	 *
	 * @param bizConfigId
	 * @param formId
	 * @throws BusinessException
	 */
	@Override
	public void deleteByBizIdAndFormId(Long bizConfigId, Long formId) throws BusinessException {
		capBizConfigItemDao.deleteByBizIdAndFormId(bizConfigId, formId);
	}

	public void setCapBizConfigItemDao(CapBizConfigItemDao capBizConfigItemDao) {
		this.capBizConfigItemDao = capBizConfigItemDao;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}
}
