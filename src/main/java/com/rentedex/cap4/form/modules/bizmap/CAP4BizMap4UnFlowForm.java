/*
 * Lists the templates bound to the forms of one business configuration as FormAppBO entries,
 * drawing them from each form's unflow template map rather than from a template query. getItems
 * loads the business's forms through BizUtil and may narrow them by category. It then walks every
 * form's bind map, skipping repeated template ids and, for a subject search, names that lack the
 * search text. Each entry is titled with the template and cached form name and tagged with the
 * owner and business name. The remaining interface methods return fixed values.
 */
package com.rentedex.cap4.form.modules.bizmap;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.business.FormAppBO;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CAP4BizMap4UnFlowForm implements CAP4BizMapFormBindApp{

	private CapBizConfigItemManager capBizConfigItemManager;
	
	private BusinessManager businessManager4;
	
	private TemplateManager templateManager;
	
	private CAP4FormCacheManager cap4FormCacheManager;
	
	private CAP4FormManager cap4FormManager;
	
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
		Set<Long> boIds = new LinkedHashSet<Long>();
		// conditionValue must parse as a long even when conditionType is "subject", or
		// NumberFormatException is thrown before any filtering.
		Long bizId = Long.parseLong(conditionValue);
		List<FormBean> formBeans = BizUtil.getFormBeanListByBizId(null, isAll, bizId);
		if(Strings.isNotBlank(conditionType) && !"bizConfigId".equals(conditionType)){
			// Only the categoryId condition re-filters the business's forms, and it reuses the
			// same number that served as the business id, so "42" means business 42 and category
			// 42.
			if(TemplateEnum.searchCondtion.categoryId.name().equals(conditionType)){
				long catgid = Long.parseLong(conditionValue);
				formBeans = BizUtil.getFormBeanList(catgid, formBeans);
			}
		}
		// A null form list yields an empty result; otherwise the business config is read once for
		// all entries.
		if(null!=formBeans){
			BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizId);
			for(FormBean formBean:formBeans)
			{
				FormBindBean bindBean = formBean.getBind();
				Map<String, FormBindAuthBean> unTemplates = bindBean.getUnFlowTemplateMap();
				// getBind and its unflow template map are dereferenced directly, so every returned
				// form must have both.
				for (Map.Entry<String, FormBindAuthBean> entry : unTemplates.entrySet()) 
				{
					
					FormBindAuthBean template = entry.getValue();
					// 过滤重复的模板
					if(!boIds.add(template.getId())) {
						continue;
					}
					//按照模板名称有用户输入过滤
					if(Strings.isNotBlank(conditionType) && "subject".equals(conditionType)){
						// Blank search text is ignored; otherwise the untrimmed text must appear
						// in the template name, and the match is case-sensitive, so "Leave" keeps
						// "Annual Leave" but not "leave form".
						if(Strings.isNotEmpty(conditionValue.trim())){//当用户输入模板名字查询的时候
							if(!template.getName().contains(conditionValue))continue;
						}
					}
					templateManager.getCtpTemplateCategory(formBean.getCategoryId());
					FormAppBO bo = new FormAppBO();
					bo.setId(template.getId().toString());
					bo.setSourceValue(template.getId());
					bo.setCategoryId(String.valueOf(ModuleType.form.getKey()));
					bo.setFormAppmainId(formBean.getId());
					bo.setName(template.getName());
					// The form name and owner come from the cache by form id, not from formBean
					// itself; template "Visit" on form "Clients" gives "Visit(Clients)".
					bo.setTitle(template.getName() + "(" + cap4FormCacheManager.getForm(formBean.getId()).getFormName() + ")");
					V3xOrgMember member = orgManager.getMemberById(cap4FormCacheManager.getForm(formBean.getId()).getOwnerId());
					// A missing owner member leaves formCreator unset.
					if(member!=null){
						bo.setFormCreator(member.getName());
					}
					// Tagged SOURCE_TYPE_INFOMANAGE, unlike the flow binding's
					// SOURCE_TYPE_FLOWTEMPLATE.
					bo.setSourceType(Enums.SourceType.SOURCE_TYPE_INFOMANAGE.getKey());
					if(bizConfigBean!=null){
						bo.setBusinessName(bizConfigBean.getName());
					}
					list.add(bo);
			     }
			}
		}
		return list;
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

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public void setCapBizConfigItemManager(CapBizConfigItemManager capBizConfigItemManager) {
		this.capBizConfigItemManager = capBizConfigItemManager;
	}
}
