/*
 * Lists the statistics-type designs that the report engine holds under a business configuration's
 * category, and replaces or clears their authorizations through ReportApi. The rows are built from
 * the returned design maps in the same way as for query designs: form ids become joined form
 * names. The save and remove steps key on the design id held in sourceValue.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessAuthorityManager;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class Authority4Report implements BusinessAuthorityManager {

	private CAP4FormCacheManager cap4FormCacheManager;
	private BusinessManager businessManager4;
	private ReportApi reportApi;

	@Override
	public int getId() {
		// Identifier of this source, equal to its sort value of 5.
		return 5;
	}

	@Override
	public List<FormAppBO> getFormAppBOList(Long bizConfigId) throws BusinessException {
		List<FormAppBO> formBoList = new ArrayList<FormAppBO>();
		if (bizConfigId != null) {
			BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
			if (bizConfig != null) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("category", ApplicationCategoryEnum.cap4biz.name());
				params.put("categoryId", bizConfig.getId().toString());
				// Unlike the query listing, several design types are matched at once through
				// designTypeList: STATISTICS, MULTSTATS and SCHEDULEDSTATS.
				params.put("designTypeList", new String[] { ReportConstants.DesignType.STATISTICS.name(),
						ReportConstants.DesignType.MULTSTATS.name(), ReportConstants.DesignType.SCHEDULEDSTATS.name() });
				List<Map<String, Object>> reportList = reportApi.findDesignWithoutAuth(params);
				for (Map<String, Object> map : reportList) {
					FormAppBO bo = new FormAppBO();
					// The design id becomes the row id here and the Long sourceValue further down.
					// save and remove use only sourceValue.
					bo.setId(ParamUtil.getString(map, "designId"));
					bo.setName(ParamUtil.getString(map, "title"));
					bo.setCategoryId(bizConfig.getId().toString());

					map.get("designType").toString();
					bo.setSourceType(BizEnums.UnifiedAuthType.SOURCE_TYPE_REPORT.getKey());
					if (map.get("formmainIds") != null) {
						String formIds = ParamUtil.getString(map, "formmainIds");
						List<String> formNames = new ArrayList<String>();
						String[] formIdArray = formIds.split(",");
						// Each non-empty piece is parsed as a Long; a non-numeric piece throws.
						// Forms missing from the cache add no name, so "7,8" with only form 7
						// cached gives one name.
						for (String formId : formIdArray) {
							if (Strings.isNotEmpty(formId)) {
								FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(formId));
								if (fb != null) {
									formNames.add(fb.getFormName());
								}
							}
						}
						bo.setTitle(Strings.join(formNames, ","));
						bo.setSourctTypeName(BizEnums.UnifiedAuthType.SOURCE_TYPE_REPORT.getText()+"("+Strings.join(formNames, ",")+")");

					} else {
						// Without form ids, the title is empty and the label is the plain report
						// type text.
						bo.setTitle("");
						bo.setSourctTypeName(BizEnums.UnifiedAuthType.SOURCE_TYPE_REPORT.getText());
					}
					bo.setMultiFormIds(ParamUtil.getString(map, "formmainIds", ""));
					// Defaults of "" keep authId and authName non-null when the design has no
					// "auths" or "authLabels" entry.
					bo.setAuthId(ParamUtil.getString(map, "auths", ""));
					bo.setAuthName(ParamUtil.getString(map, "authLabels", ""));
					bo.setSourceValue(ParamUtil.getLong(map, "designId"));

					formBoList.add(bo);
				}
			}
		}
		return formBoList;
	}

	@Override
	public Integer getSort() {
		return 5;
	}

	@Override
	public boolean isEnableUsed() {
		return true;
	}

	@Override
	public void saveAuthority(FormAppBO fabo) throws Exception {
		// 先清除，后添加
		List<Map<String, Object>> authList = BusinessUtil.getReportAuth(fabo);
		List<Long> reportList = new ArrayList<Long>();
		reportList.add(fabo.getSourceValue());
		// Deleting and saving happen together only when rows were built. An empty list keeps the
		// current authorizations.
		if (CollectionUtils.isNotEmpty(authList)) {
			reportApi.deleteDesignAuths(reportList);
			reportApi.saveDesignAuths(authList);
		}
	}

	@Override
	public void removeAuthority(FormAppBO fabo) throws Exception {
		List<Long> reportAuthList = new ArrayList<Long>();
		// A null design id means nothing to delete, so removal is skipped.
		if (fabo.getSourceValue() != null) {
			reportAuthList.add(fabo.getSourceValue());
			// 清除授权
			reportApi.deleteDesignAuths(reportAuthList);
		}
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setReportApi(ReportApi reportApi) {
		this.reportApi = reportApi;
	}
}
