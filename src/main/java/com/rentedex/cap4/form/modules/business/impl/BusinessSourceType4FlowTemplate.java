/*
 * Lists workflow templates as FormAppBO entries for a business configuration, and checks whether a
 * stored item's template still exists. getFormAppBOList gathers the form ids of the
 * configuration's items and queries system templates of the collaboration and form modules by
 * those ids plus an optional search condition. It then drops repeated ids and templates whose form
 * is not enabled. Every entry gets the configuration's id as its categoryId and the flow-template
 * source type.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.dao.OrgHelper;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * 流程模板单据的数据类型
 */

public class BusinessSourceType4FlowTemplate extends
		BusinessSourceType4FormBindApp {
	private OrgManager orgManager;
	private TemplateManager templateManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private CapBizConfigItemManager capBizConfigItemManager;

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public OrgManager getOrgManager() {
		return orgManager;
	}

	public TemplateManager getTemplateManager() {
		return templateManager;
	}

	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(
			CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public CapBizConfigItemManager getCapBizConfigItemManager() {
		return capBizConfigItemManager;
	}

	public void setCapBizConfigItemManager(
			CapBizConfigItemManager capBizConfigItemManager) {
		this.capBizConfigItemManager = capBizConfigItemManager;
	}

	@Override
	public String getId() {
		return "formApp_flow";
	}

	@Override
	public String getSupportedTypeCode() {
		return "1";
	}

	@Override
	public boolean isBaseSourceType() {
		return false;
	}

	@Override
	public String getBaseSourceTypeId() {
		return super.getId();
	}

	/**
	 * 获取流程模板单据的表单信息
	 */
	@Override
	public List<FormAppBO> getFormAppBOList(User user, String conditionType,
			String conditionValue, boolean isAll, Long bizId)
			throws BusinessException {
		List<FormAppBO> list = new ArrayList<FormAppBO>();
		// Keeps the order of the query results; boIds below then ensures one entry per template
		// id.
		Set<CtpTemplate> templates = new LinkedHashSet<CtpTemplate>();
		Set<Long> boIds = new LinkedHashSet<Long>();
		// 模板所属模块：协同和表单
		List<ModuleType> categoryList = new ArrayList<ModuleType>();
		categoryList.add(ModuleType.collaboration);
		categoryList.add(ModuleType.form);
		Long accountId = user.getLoginAccount();
		// Users for whom isV5Member() is false are served templates of the account returned by
		// OrgHelper.getVJoinAllowAccount(), not of their login account.
		if (!user.isV5Member()) {
			accountId = OrgHelper.getVJoinAllowAccount();
		}
		// 获取该业务配置下的表单ID
		List<Long> formIdList = new ArrayList<Long>();
		// The form ids of this configuration's items are what restrict the template query below.
		List<CapBizConfigItem> capBizConfigItemList = getCapBizConfigItemManager().findByBizId(bizId);
		if (CollectionUtils.isNotEmpty(capBizConfigItemList)) {
			for (CapBizConfigItem capBizConfigItem : capBizConfigItemList) {
				formIdList.add(capBizConfigItem.getFormId());
			}
		}
		Map<TemplateEnum.searchCondtion, Object> searchCondtionObjectMap = new HashMap<TemplateEnum.searchCondtion, Object>();
		searchCondtionObjectMap.put(TemplateEnum.searchCondtion.formIds, formIdList);
		// The caller's condition is added under the enum constant named by conditionType, next to
		// the formIds entry. A name that is not a constant makes valueOf throw
		// IllegalArgumentException.
		if (Strings.isNotBlank(conditionType)
				&& TemplateEnum.searchCondtion.valueOf(conditionType) != null) {
			searchCondtionObjectMap.put(
					TemplateEnum.searchCondtion.valueOf(conditionType),
					conditionValue);
		}
		// 获取流程模板单据下所有的表单
		if (Strings.isNotEmpty(formIdList)) {
			List<CtpTemplate> tempTemplates = getTemplateManager()
					.getSystemTempletes(accountId, categoryList,
							searchCondtionObjectMap);
			// 1. 获取流程模板单据的流程模板单据
			if (Strings.isNotEmpty(tempTemplates)) {
				templates.addAll(tempTemplates);
			}
			// 获取该业务配置的信息
			BizConfigBean bizConfigBean = getBusinessManager4().findBizConfigById(
					bizId);
			for (CtpTemplate template : templates) {
				if (!boIds.add(template.getId())) {
					continue;
				}
				Long formId = template.getFormAppId();
				// The owning form comes from the cache; if the cache reports it as not enabled,
				// the template is skipped after its id has been recorded.
				FormBean fb = getCap4FormCacheManager().getForm(formId);
				if (!getCap4FormCacheManager().isEnabled(fb)) {
					continue;
				}
				FormAppBO bo = new FormAppBO();
				bo.setId(template.getId().toString());
				bo.setSourceValue(template.getId());
				bo.setName(template.getSubject());
				bo.setCategoryId(bizConfigBean.getId().toString());
				bo.setFormAppmainId(formId);
				// Subject "Leave Request" on form "HR Form" gives the title "Leave Request(HR
				// Form)".
				bo.setTitle(template.getSubject() + "(" + fb.getFormName() + ")");
				V3xOrgMember member = getOrgManager().getMemberById(fb.getOwnerId());
				// When the owner id resolves to no member, the creator is left unset and the entry
				// is still added.
				if(member != null){
					bo.setFormCreator(member.getName());
				}
				bo.setSourceType(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey());
				list.add(bo);
			}
		}
		return list;
	}
	
	//对非法数据进行清理
	public boolean checkExist(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig)
			throws BusinessException {
		// False for a sourceId with no template or with a template flagged deleted. The form
		// itself is not checked here.
		CtpTemplate template = getTemplateManager().getCtpTemplate(bizConfigItem.getSourceId());
		if(template == null || template.isDelete()){
			return false;
		}
		return true;
	}
}
