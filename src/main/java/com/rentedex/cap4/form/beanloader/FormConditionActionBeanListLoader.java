/*
 * Loads condition-action lists of one of three kinds, chosen by the type given at construction:
 * "field", "auth" or "check". It does not take data from a DAO. Instead it asks the cache manager
 * to initialize every condition action of a form, which fills maps in the context, and then reads
 * the requested list back out of the context. For "field", the key is a field id that is turned
 * into a form id through the map shared by FormFieldConditionActionBeanCacheMap, so
 * setFieldId4FormIdMap must be called before any field load.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.cache.bean.BeanListCacheLoader;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;

public class FormConditionActionBeanListLoader extends BeanListCacheLoader<BeanCacheObject<List<FormConditionActionBean>>, List<FormConditionActionBean>, FormConditionActionBean, CAP4FormCache> {
	private final static Log LOGGER = CtpLogFactory.getLog(FormConditionActionBeanListLoader.class);
	/**
	 * Any value other than the three handled strings makes load run the initialization and then
	 * return null.
	 */
	private String type;
	private ConcurrentMap<Long,Long> fieldId4FormIdMap;

	public void setFieldId4FormIdMap(ConcurrentMap<Long,Long> fieldId4FormIdMap) {
		this.fieldId4FormIdMap=fieldId4FormIdMap;
	}
	public CAP4FormCacheManager getCap4FormCacheManager() {
		return (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
	}
	public FormConditionActionBeanListLoader(String type){
		this.type=type;
	}
	@Override
	public List<FormConditionActionBean> load(String key, CAP4FormCache context) {
		// The parse happens outside the try block, so a non-numeric key throws here instead of
		// being logged.
		Long formId = Long.valueOf(key);
		List<FormConditionActionBean> result=null;
		try {
			if("field".equals(type)){
				// For example, if field 101 was earlier put with owner 7, form 7 is initialized. A
				// field id that is not yet in the map returns null without any initialization.
				formId = fieldId4FormIdMap.get(Long.valueOf(key));
				if(formId==null){
					return null;
				}
			}
			// The return value is not used, because the call works by filling the context. If it
			// fails, the failure is logged and the lookup below still runs against whatever the
			// context already holds.
			getCap4FormCacheManager().initFormConditionAction(formId);
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(),e);
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(),e);
		}
		if("field".equals(type)){
			// Field lists are keyed by field id, while auth and check lists are keyed by form id.
			if(context.getFieldFormulaConditions().containsKey(Long.valueOf(key))){
				result = context.getFieldFormulaCondition(Long.valueOf(key));
			}
		}else if("auth".equals(type)){
			if(context.getAuthConditions().containsKey(formId)){
				result = context.getAuthConditions().get(formId);
			}
		}else if("check".equals(type)){
			if(context.getFormCheckRules().containsKey(formId)){
				result = context.getFormCheckRule(formId);
			}
		}
		return result;
	}
}
