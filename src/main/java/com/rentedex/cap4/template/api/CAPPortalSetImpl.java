/*
 * Plugs business modules into the portal framework as portal type "5". It reports use and
 * management authority for a business config, the entry URL for a navigation id, and the
 * navigation entries the current user may choose. The PC and mobile lists come from one helper
 * that differs only in which id it puts on each entry. When a business lookup fails, the error is
 * logged and the method returns null or an empty list.
 */
package com.rentedex.cap4.template.api;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.portal.api.AbstractPortalSet;
import com.rentedex.ctp.portal.nav.bo.PortalNavBo;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPPortalSetImpl extends AbstractPortalSet {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPPortalSetImpl.class);

	@Override
	public String getPortalType() {
		return "5";
	}

	@Override
	public String[] getUseAuthArr(String bizId) {
		if (Strings.isNotBlank(bizId)) {
			try {
				BizConfigBean bizConfig = this.businessManager4.findBizConfigById(Long.parseLong(bizId));
				if (bizConfig == null) {
					return null;
				}
				// Three slots: the authority value, its display text, and a fixed "disabled"
				// marker. A missing config gives null.
				return new String[] { bizConfig.getAuthValue(), bizConfig.getAuthText(), "disabled" };
			} catch (BusinessException e) {
				LOGGER.error("getUseAuthArr is error ", e);
			}

		}
		return null;
	}

	@Override
	public String[] getManageAuthArr(String bizId) {
		if (Strings.isNotBlank(bizId)) {
			try {
				BizConfigBean bizConfig = this.businessManager4.findBizConfigById(Long.parseLong(bizId));
				if (bizConfig == null || bizConfig.getOwnerId() == null) {
					return null;
				}
				V3xOrgMember v3xOrgMember = this.orgManager.getMemberById(bizConfig.getOwnerId());
				// The owner becomes the managing authority; for example, owner id 42 yields
				// "Member|42" followed by the member's name.
				return new String[] { "Member|" + bizConfig.getOwnerId(), v3xOrgMember.getName(), "disabled" };
			} catch (BusinessException e) {
				LOGGER.error("getUseAuthArr is error ", e);
			}
		}
		return null;
	}

	@Override
	public String getUrl(String navId) {
		// navId is appended as the bussId query value exactly as passed.
		return "/rentedex/cap4/businessTemplateController.do?method=businessIndex&bussId=" + navId;
	}

	@Override
	public List<PortalNavBo> getPortalNavOptional() {
		return getAdaptPortalNav(false);
	}

	private List<PortalNavBo> getAdaptPortalNav(boolean ifMobile) {
		Map<String, Object> parameterMap = new HashMap<String, Object>();
		parameterMap.put("businessType", "0");
		parameterMap.put("businessSource", "businessSelector");
		try {
			// Requests page 1 with size -1 of the valid business modules of type 0. A null or
			// empty result falls through to the empty list.
			FlipInfo fi = (FlipInfo) this.businessManager4.listBusiness(new FlipInfo(1, -1), parameterMap).get("validBusiness");
			if(fi != null && Strings.isNotEmpty(fi.getData())) {
    			List<PortalNavBo> portalNavBoList = new ArrayList<PortalNavBo>();
    			List<Map<String, Object>> listMap = fi.getData();
    			for (Map<String, Object> businessInfo : listMap) {
    				String bizConfigId = ParamUtil.getString(businessInfo, "id");
    				BizConfigBean bizConfigBean = businessManager4.findBizConfigById(Long.parseLong(bizConfigId));
    				if (!BusinessUtil.isBizPage(bizConfigBean)) {//仅仅门户有页面的业务模块才支持指定到门户导航上  
    					continue;
    				}
    				// An entry is kept for an administrator, the module's owner, or a user who
    				// passes checkRight on its authId. A missing ownerId defaults to 0L.
    				Long ownerId = ParamUtil.getLong(businessInfo, "ownerId", 0L);
    				Long userId = AppContext.currentUserId();
    				String authId = ParamUtil.getString(businessInfo, "authId");
    				if (AppContext.isAdministrator() || userId.equals(ownerId) || BusinessUtil.checkRight(userId, authId)) {
    					PortalNavBo portalNavBo = new PortalNavBo();
    					// Mobile entries carry the module's menu id and PC entries its config id,
    					// both as strings.
    					if(ifMobile) {
    						portalNavBo.setId(bizConfigBean.getMenuId() +"");
    					} else {
    						portalNavBo.setId(bizConfigBean.getId() + "");
    					}
    					portalNavBo.setNavName(bizConfigBean.getName());
    					portalNavBoList.add(portalNavBo);
    				}
    			}
    			return portalNavBoList;
    		}
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return Collections.EMPTY_LIST;
	}

	@Override
	public List<PortalNavBo> getAllMobilePortalNav() {
		return getAdaptPortalNav(true);
	}

	@Override
	public String getNavSelectCategoryName() {
		// Group administrators get an empty category name; everyone else gets the business home
		// label.
		if(AppContext.getCurrentUser().isGroupAdmin()) {
			return "";
		}
		return "业务首页";
	}
	
	private BusinessManager businessManager4;
	private OrgManager orgManager;

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

}
