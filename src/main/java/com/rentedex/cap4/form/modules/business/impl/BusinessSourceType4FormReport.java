/*
 * Models the query-statistics business source with a fixed id, a localized label, type and search
 * codes and an icon. The form list is delegated to BizUtil.getFormAppBo4Report, and export is
 * switched off.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.modules.business.BusinessSourceType;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;

import java.util.List;

/**
 * 查询统计
 */
public class BusinessSourceType4FormReport extends BusinessSourceType {

	@Override
	public String getId() {
		return "formReport";
	}

	@Override
	public String getName() {
		return ResourceUtil.getString("form.bizconfig.link.label.formstatistics");
	}

	@Override
	public String getSupportedTypeCode() {
		return "5";
	}

	@Override
	public String getSupportedSearchType() {
		return "2";
	}

	@Override
	public String getIcon() {
		return "common_second_4.png";
	}
	@Override
	public List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll,boolean containCurrentForm, Long bizId) throws BusinessException{
		// The report lookup takes its arguments in a different order: isAll comes before the
		// condition pair, and two positions are passed as null. containCurrentForm and bizId are
		// passed through unchanged.
		List<FormAppBO> list=BizUtil.getFormAppBo4Report(user, null, isAll, conditionType, conditionValue,  null,containCurrentForm,bizId);
		
		return list;
	}

	@Override
	public boolean isSupportedExport() {
		// Unlike the form-query source, items of this type are not offered for export.
		return false;
	}

}
