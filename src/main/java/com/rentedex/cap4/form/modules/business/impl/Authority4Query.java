/*
 * Lists the query designs that the report engine holds under a business configuration's category,
 * and replaces or clears their authorizations through ReportApi. Each design comes back as a map.
 * Its "formmainIds" are resolved through the form cache into form names used for the title and
 * type label. saveAuthority builds rows with BusinessUtil.getReportAuth and deletes by
 * sourceValue, which holds the design id that getFormAppBOList set.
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

public class Authority4Query implements BusinessAuthorityManager {
	
    private CAP4FormCacheManager cap4FormCacheManager;
    private BusinessManager businessManager4;
    private ReportApi reportApi;

	    @Override
	    public int getId() {
			return 4;
		}

		@Override
		public List<FormAppBO> getFormAppBOList(Long bizConfigId) throws BusinessException {
			
			List<FormAppBO> formBoList = new ArrayList<FormAppBO>();
			 if (bizConfigId != null) {
				BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
				if (bizConfig != null) {
					Map<String, Object> params = new HashMap<String, Object>();
					// Designs are selected by the cap4biz category, this configuration's id as a
					// string, and the single QUERY design type.
					params.put("category", ApplicationCategoryEnum.cap4biz.name());
					params.put("categoryId", bizConfig.getId().toString());
					params.put("designType", ReportConstants.DesignType.QUERY.name());
					List<Map<String, Object>> reportList = reportApi.findDesignWithoutAuth(params);
					for(Map<String,Object> map : reportList){
						FormAppBO bo = new FormAppBO();
						// The design id is used twice: as the string id and, further down, as the
						// Long source value that save and remove key on.
						bo.setId(ParamUtil.getString(map, "designId"));
						bo.setName(ParamUtil.getString(map, "title"));
						bo.setCategoryId(bizConfig.getId().toString());
						
						map.get("designType").toString();
						bo.setSourceType(BizEnums.UnifiedAuthType.SOURCE_TYPE_QUERY.getKey());
    	            	if(map.get("formmainIds") != null) {
							String formIds = ParamUtil.getString(map, "formmainIds");
	                		List<String> formNames = new ArrayList<String>();
	                		// For "101,,102" the empty piece is skipped. Ids missing from the
	                		// cache are skipped too, and the remaining names are joined with
	                		// commas into both the title and the bracketed type label.
	                		String[] formIdArray = formIds.split(",");
	                		for(String formId : formIdArray) {
	                			if (Strings.isNotEmpty(formId)) {
	                				// A piece that is not numeric makes Long.parseLong throw,
	                				// ending the whole listing.
	                				FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(formId));
	                				if(fb != null) {
	                					formNames.add(fb.getFormName());
	                				}
	                			}
	                		}
		            		bo.setTitle(Strings.join(formNames, ","));
		            		bo.setSourctTypeName(BizEnums.UnifiedAuthType.SOURCE_TYPE_QUERY.getText()+"("+Strings.join(formNames, ",")+")");
    	            	}else {
    	            		// A design without forms gets an empty title and the bare type name.
    	            		bo.setTitle("");
    	            		bo.setSourctTypeName(BizEnums.UnifiedAuthType.SOURCE_TYPE_QUERY.getText());
    	            	}
    	             	// Missing keys default to empty strings, so these fields are never left
    	             	// null by the map lookup.
    	             	bo.setMultiFormIds(ParamUtil.getString(map, "formmainIds",""));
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
		public boolean isEnableUsed() {
			
			return true;
		}

		@Override
		public void saveAuthority(FormAppBO fabo) throws Exception {
			//先清除，后添加
			List<Map<String, Object>> authList = BusinessUtil.getReportAuth(fabo);
			List<Long> reportList = new ArrayList<Long>();
			reportList.add(fabo.getSourceValue());
			// Old rows are deleted only when getReportAuth yields rows. An empty result leaves
			// existing authorizations as they were; clearing is left to removeAuthority.
			if(CollectionUtils.isNotEmpty(authList)){
				reportApi.deleteDesignAuths(reportList);
				reportApi.saveDesignAuths(authList);
			}
		}

		@Override
		public void removeAuthority(FormAppBO fabo) throws Exception {
			List<Long> reportAuthList = new ArrayList<Long>();
			// Without a source value there is no design id to delete by, so the call does nothing.
			if(fabo.getSourceValue() != null) {
				reportAuthList.add(fabo.getSourceValue());
				//清除授权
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

		@Override
		public Integer getSort() {
			return 4;
		}
}
