/*
 * Treats a whole business configuration as one authorizable item. Its authorization string is kept
 * as an extra attribute on the configuration and copied to the portal share authorization on every
 * change. getFormAppBOList returns either an empty list or exactly one row whose id is the
 * configuration id. saveAuthority and removeAuthority look the configuration up again by that id,
 * persist it through businessManager4 first, and then call the portal API obtained from
 * AppContext.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessAuthorityManager;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.portal.api.PortalApi;

import java.util.ArrayList;
import java.util.List;

public class Authority4Business implements BusinessAuthorityManager {
	    
	    private BusinessManager businessManager4;

		@Override
		public int getId() {
			// Identifier of this source, distinct from its sort value of 1.
			return 0;
		}

		@Override
		public List<FormAppBO> getFormAppBOList(Long bizConfigId) throws BusinessException {
			
			
			 List<FormAppBO> formBoList = new ArrayList<FormAppBO>();
			 if (bizConfigId != null) {
		            BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
		            if (bizConfig != null) {
		            	FormAppBO bo=new FormAppBO();
		            	// Id and source value are both the configuration id. The save and remove
		            	// methods parse the id back to find the same configuration.
		            	bo.setId(bizConfigId.toString());
		         		bo.setFormAppmainId(bizConfigId);//这里存放了业务ID
		         		bo.setSourceType(BizEnums.UnifiedAuthType.BUSINESS.getKey());
		         		bo.setSourceValue(bizConfigId);
		         		bo.setName(bizConfig.getName());	         
		         		bo.setCategoryId(bizConfig.getName());
		         		bo.setTitle(bizConfig.getName());
		         		bo.setSourctTypeName(BizEnums.UnifiedAuthType.BUSINESS.getText());
		         		bo.setAuthId(bizConfig.getAuthValue());
		         		bo.setAuthName(bizConfig.getAuthText());
		         		formBoList.add(bo);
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
			// Unlike getFormAppBOList, there is no null check here. An id with no configuration
			// leaves bizConfig null, and getConfig throws before anything is saved.
			BizConfigBean bizConfig  = businessManager4.findBizConfigById(Long.parseLong(fabo.getId()));
			CapBizConfig capBizConfig = bizConfig.getConfig();
        	// The caller's authorization string is stored unchanged under BIZ_AUTHORITY_VALUE,
        	// then the whole configuration is saved.
        	capBizConfig.putExtraAttr("BIZ_AUTHORITY_VALUE", fabo.getAuthId());
        	businessManager4.doSaveOrUpdateBizConfig(capBizConfig);
            	
        	// The portal bean is looked up on each call rather than injected. It receives the same
        	// string, so the portal share rights follow the configuration's rights.
        	PortalApi portalApi=(PortalApi)AppContext.getBean("portalApi");
			portalApi.updatePortalShareAuth(bizConfig.getId(), fabo.getAuthId());

		}

		@Override
		public void removeAuthority(FormAppBO fabo) throws Exception {
			BizConfigBean bizConfig  = businessManager4.findBizConfigById(Long.parseLong(fabo.getId()));
			CapBizConfig capBizConfig = bizConfig.getConfig();
        	// Removal writes an empty value and also sets the ClearBizAuth flag to true.
        	// saveAuthority never sets this flag.
        	capBizConfig.putExtraAttr("BIZ_AUTHORITY_VALUE", "");
        	capBizConfig.putExtraAttr("ClearBizAuth", true);
        	businessManager4.doSaveOrUpdateBizConfig(capBizConfig);
        	PortalApi portalApi=(PortalApi)AppContext.getBean("portalApi");
			// The portal share authorization is cleared with an empty string, matching the emptied
			// attribute.
			portalApi.updatePortalShareAuth(bizConfig.getId(), "");
		}

		@Override
		public Integer getSort() {
			
			return 1;
		}

	    public void setBusinessManager4(BusinessManager businessManager4) {
			this.businessManager4 = businessManager4;
		}
	    
}
