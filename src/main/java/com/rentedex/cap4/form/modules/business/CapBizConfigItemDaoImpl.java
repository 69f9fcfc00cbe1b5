/*
 * Reads and writes the rows that link a business framework (bizId) to its forms, all through the
 * static DBAgent helper. Each lookup builds a named-parameter HQL query on CapBizConfigItem. The
 * single-row lookups return the first match, or null when nothing matches. deleteByBizIdAndFormId
 * uses one of those lookups to find the row it deletes.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class CapBizConfigItemDaoImpl implements CapBizConfigItemDao {

	@Override
	public List<CapBizConfigItem> findByBizId(Long bizConfigId) throws BusinessException {
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		// Newest links come first because the query sorts by createTime descending.
		String hql = "from CapBizConfigItem f where f.bizId =:bizConfigId order by f.createTime desc ";
		parameterMap.put("bizConfigId", bizConfigId);
		return DBAgent.find(hql, parameterMap);
	}

	@Override
	public CapBizConfigItem findByBizIdAndFormId(Long bizConfigId , Long formId) throws BusinessException {
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		String hql = "from CapBizConfigItem f where f.bizId =:bizConfigId and f.formId=:formId  ";
		parameterMap.put("bizConfigId", bizConfigId);
		parameterMap.put("formId", formId);
		List<CapBizConfigItem> list = DBAgent.find(hql, parameterMap);
		// The query has no order by clause, so if one business and form pair has several rows,
		// which one comes back first is not fixed.
		if(CollectionUtils.isNotEmpty(list)){
			return list.get(0);
		}
		return null;
	}

	@Override
	public CapBizConfigItem findBizInfoByFormId(Long formId) throws BusinessException {
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		String hql = "from CapBizConfigItem f where f.formId =:formId ";
		parameterMap.put("formId", formId);
		List<CapBizConfigItem> capBizConfigItemList = DBAgent.find(hql, parameterMap);
		// A form linked to more than one business yields only the first row found, and callers get
		// null when the form belongs to none.
		if(CollectionUtils.isNotEmpty(capBizConfigItemList)){
			return capBizConfigItemList.get(0);
		}
		return null;
	}

	@Override
	public void deleteAll(List<CapBizConfigItem> capBizConfigItemList) throws BusinessException {
		DBAgent.deleteAll(capBizConfigItemList);
	}

	@Override
	public void deleteByBizIdAndFormId(Long bizConfigId, Long formId) throws BusinessException {
		// The row is found first by bizId and formId, and that object, or null when none matches,
		// is what gets passed to delete.
		CapBizConfigItem capBizConfigItem = findByBizIdAndFormId(bizConfigId,formId);
		DBAgent.delete(capBizConfigItem);
	}

	@Override
	public void save(CapBizConfigItem capBizConfigItem) throws BusinessException {
		DBAgent.save(capBizConfigItem);
	}

	@Override
	public void update(CapBizConfigItem capBizConfigItem) throws BusinessException {
		DBAgent.merge(capBizConfigItem);
	}
	
	@Override
	public List<Long> insert(List<CapBizConfigItem> capBizConfigItemList) throws BusinessException {
		return DBAgent.saveAll(capBizConfigItemList);
	}
	
	@Override
	public void update(List<CapBizConfigItem> capBizConfigItemList) throws BusinessException {
		DBAgent.updateAll(capBizConfigItemList);
	}

}
