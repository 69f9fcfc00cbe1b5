/*
 * Lists the flow templates tied to one business configuration as FormAppBO entries for a business
 * map. getItems reads the configuration's items to collect form ids, asks the template manager for
 * system templates of the collaboration and form categories restricted to those ids, then turns
 * each distinct template whose form is enabled into an entry carrying the form's name and owner.
 * getItems uses all five injected managers, so each setter must be called before it runs. The
 * other interface methods return fixed values.
 */
package com.rentedex.cap4.form.modules.bizmap;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.business.FormAppBO;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

public class CAP4BizMap4FlowForm implements CAP4BizMapFormBindApp{

	private CapBizConfigItemManager capBizConfigItemManager;
	
	private BusinessManager businessManager4;
	
	private TemplateManager templateManager;
	
	private CAP4FormCacheManager cap4FormCacheManager;
	
	private OrgManager orgManager;
	
	@Override
	public String getId() {
		
		return null;
	}

	@Override
	public String getName() {
		
		return null;
	}

	@Override
	public String getUrl() {
		
		return null;
	}

	@Override
	public FormAppBO getItem(int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException {
		
		return null;
	}

	@Override
	public String[] getLinkOpenUrl(int linkShowType, int sourceType, Long sourceValue,Long formAppmainId) throws BusinessException {
		
		return new String[]{};
	}

	@Override
	public boolean hasRight(Long userId, int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException {
		
		return false;
	}

	@Override
	public List<FormAppBO> getItems(Long userId, Long accountId, boolean isAll, String conditionType, String conditionValue, String layoutType) throws BusinessException{ 
		List<FormAppBO> list = new ArrayList<FormAppBO>();
		Set<CtpTemplate> templates = new LinkedHashSet<CtpTemplate>();
		Set<Long> boIds = new LinkedHashSet<Long>();
		List<ModuleType> categoryList = new ArrayList<ModuleType>(); 
		categoryList.add(ModuleType.collaboration);		
		categoryList.add(ModuleType.form);
		List<Long> formIdList = new ArrayList<Long>();
		// conditionValue always carries the business id here; a null or non-numeric value throws
		// NumberFormatException before any lookup.
		Long bizId = Long.parseLong(conditionValue);
		List<CapBizConfigItem> capBizConfigItemList  = capBizConfigItemManager.findByBizId(bizId);
		// A business with no config items leaves formIdList empty, which skips the template query
		// below and yields an empty result.
		if (CollectionUtils.isNotEmpty(capBizConfigItemList)){
			for (CapBizConfigItem capBizConfigItem : capBizConfigItemList) {
				formIdList.add(capBizConfigItem.getFormId());
			}
		}
		//按照formid过滤
		Map<TemplateEnum.searchCondtion, Object> searchCondtionObjectMap = new HashMap<TemplateEnum.searchCondtion, Object>();
		searchCondtionObjectMap.put(TemplateEnum.searchCondtion.formIds, formIdList);
		// Any other non-blank conditionType must name a searchCondtion constant, since valueOf
		// throws IllegalArgumentException otherwise. Its value is the same conditionValue string
		// parsed above as the business id, so conditionType "categoryId" with "42" searches
		// business 42 and category "42".
		if(Strings.isNotBlank(conditionType) && !"bizConfigId".equals(conditionType) && TemplateEnum.searchCondtion.valueOf(conditionType)!=null){//流程模板
			searchCondtionObjectMap.put(TemplateEnum.searchCondtion.valueOf(conditionType), conditionValue);
		}
		if (Strings.isNotEmpty(formIdList)) {
			// Both categories are passed, so collaboration and form templates of the account come
			// back together, narrowed by every condition in the map.
			List<CtpTemplate> tempTemplates = templateManager.getSystemTempletes(accountId, categoryList,searchCondtionObjectMap);
			if (Strings.isNotEmpty(tempTemplates)) {
				templates.addAll(tempTemplates);
			}
			// Read once outside the loop because every entry shares the same business name; when
			// it is null, entries get no business name.
			BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizId);
			for(CtpTemplate template:templates) {
				
				// 过滤重复的模板
				if(!boIds.add(template.getId())) {
					continue;
				}
				Long formId = template.getFormAppId();
				FormBean fb = cap4FormCacheManager.getForm(formId);
				// The cached FormBean is reused below for the title and owner, so it is only read
				// further once the enabled check passes.
				if(cap4FormCacheManager.isEnabled(fb) == false){
					continue;
				}
				FormAppBO bo = new FormAppBO();
				bo.setId(template.getId().toString());
				bo.setSourceValue(template.getId());
				bo.setName(template.getSubject());
				// The category is always the form module key, whatever category the template
				// itself belongs to.
				bo.setCategoryId(String.valueOf(ModuleType.form.getKey()));
				bo.setFormAppmainId(formId);
				// Joins subject and form name; for example, subject "Leave" on form "HR Request"
				// gives "Leave(HR Request)".
				bo.setTitle(template.getSubject() + "(" + fb.getFormName() + ")");
				V3xOrgMember member = orgManager.getMemberById(fb.getOwnerId());
				// An owner id that matches no member leaves formCreator unset instead of failing.
				if (member!=null) {
					bo.setFormCreator(member.getName());
				}
				// Flow entries are tagged SOURCE_TYPE_FLOWTEMPLATE, while the unflow binding tags
				// its entries SOURCE_TYPE_INFOMANAGE.
				bo.setSourceType(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey());
				if (bizConfigBean!=null) {
					bo.setBusinessName(bizConfigBean.getName());
				}
				list.add(bo);
			}
		}
		return list;
	}

	public void setCapBizConfigItemManager(CapBizConfigItemManager capBizConfigItemManager) {
		this.capBizConfigItemManager = capBizConfigItemManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}
}
