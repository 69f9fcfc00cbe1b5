/*
 * Models the form-query business source. It returns a fixed id, a localized label, type and search
 * codes and an icon, and it allows export. Building the list of candidate forms is delegated to
 * BizUtil.getFormAppBo4Query. checkExist asks the injected form cache manager whether a configured
 * item's form is still present and usable, so that manager must be set before checkExist runs.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BusinessSourceType;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;

import java.util.List;

public class BusinessSourceType4FormQuery extends BusinessSourceType {
	
	/**
	 * Injected through the setter and read through the getter. checkExist uses it to load a form
	 * and ask whether that form is enabled.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;
	
	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	@Override
	public String getId() {
		return "formQuery";
	}

	@Override
	public String getName() {
		return ResourceUtil.getString("form.bizconfig.link.label.formquery");
	}

	@Override
	public String getSupportedTypeCode() {
		return "4";
	}

	@Override
	public String getSupportedSearchType() {
		return "2";
	}

	@Override
	public String getIcon() {
		return "common_second_3.png";
	}

	@Override
	public List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll, boolean containCurrentForm, Long bizId) throws BusinessException{
		// All arguments are forwarded unchanged and in the same order to the query-specific
		// lookup.
		List<FormAppBO> list=BizUtil.getFormAppBo4Query(user, conditionType, conditionValue, isAll,containCurrentForm,bizId);
		return list;
	}
	
	@Override
	public boolean isSupportedExport() {
		return true;
	}
	
	@Override
	public boolean checkExist(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException {
		// The form is looked up by the item's form app main id, and it may be absent from the
		// cache.
		FormBean formBean = this.getCap4FormCacheManager().getForm(bizConfigItem.getFormAppmainId());
		// For an activated configuration, a form that the cache reports as not enabled counts as
		// missing. The item is then reported as not existing even though the form is present.
		if(bizConfig.isActivatedConfig() && !this.getCap4FormCacheManager().isEnabled(formBean)) {
			return false;
		}
		// Otherwise the item exists only when a form was found for it.
		return formBean != null;
	} 	
}
