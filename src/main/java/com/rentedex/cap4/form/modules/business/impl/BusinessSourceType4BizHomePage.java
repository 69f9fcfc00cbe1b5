/*
 * Fixed source type for the business application home page, with a constant id, a name read from a
 * resource key, an icon name, always usable and never a base type.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.modules.business.BusinessSourceType;
import com.rentedex.ctp.common.i18n.ResourceUtil;

/**
 * 单据应用主页界面
 */
public class BusinessSourceType4BizHomePage extends BusinessSourceType{
	
	@Override
	public String getId() {
		return "bizHomePage";
	}
	
	@Override
	public String getName() {
		return ResourceUtil.getString("form.business.menu.bizHomePage.label");
	}
	
	public boolean canUse() {
		return true;
	}

	@Override
	public boolean isBaseSourceType() {
		return false;
	}

	@Override
	public String getIcon() {
		return "vp-application";
	}
}
