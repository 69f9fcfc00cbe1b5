/*
 * Lists the no-workflow form bindings of basic forms as FormAppBO entries for one business
 * configuration, and checks whether a stored configuration item still points at a usable binding.
 * getFormAppBOList runs up to two passes that share the boIds set. When isAll is true it first
 * collects bindings authorized to the current user's organization units. It then walks the forms
 * BizUtil returns for the business id and adds each form's unflow-template bindings. Categories
 * found in the first pass go through addCatg2Map into the static map that the parent class resets
 * and reads while holding its class lock.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 基础表单单据的数据类型
 */

public class BusinessSourceType4BasicForm extends
		BusinessSourceType4FormBindApp {
	private OrgManager orgManager;
	private TemplateManager templateManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private CAP4FormManager cap4FormManager;
	private CapBizConfigItemManager capBizConfigItemManager;
	private FormAuthModuleDAO formAuthModuleDAO;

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

	public CAP4FormManager getCap4FormManager() {
		return cap4FormManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public CapBizConfigItemManager getCapBizConfigItemManager() {
		return capBizConfigItemManager;
	}

	public void setCapBizConfigItemManager(
			CapBizConfigItemManager capBizConfigItemManager) {
		this.capBizConfigItemManager = capBizConfigItemManager;
	}

	public FormAuthModuleDAO getFormAuthModuleDAO() {
		return formAuthModuleDAO;
	}

	public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
		this.formAuthModuleDAO = formAuthModuleDAO;
	}

	@Override
	public String getId() {
		return "formApp_basic";
	}

	@Override
	public String getSupportedTypeCode() {
		return "2,3";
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
	 * 获取基础表单单据的表单信息
	 */
	@Override
	public List<FormAppBO> getFormAppBOList(User user, String conditionType,
			String conditionValue, boolean isAll, Long bizId)
			throws BusinessException {
		List<FormAppBO> list = new ArrayList<FormAppBO>();
		// Ids already emitted in either pass. LinkedHashSet.add returns false on a repeat, so a
		// binding reached by both passes appears once. For example, binding 42 found through
		// authorization is skipped in the second pass, and the first-pass entry stays, with the
		// category name as its categoryId rather than the configuration id.
		Set<Long> boIds = new LinkedHashSet<Long>();
		// 如果是获取全部
		if (isAll) {
			// 获取全局授权的表单信息（基础表单新增时选择了全部，即授权给了所有人）
			String[] orgType = new String[] {
					Enums.FormModuleAuthOrgType.Account.getText(),
					Enums.FormModuleAuthOrgType.Member.getText(),
					Enums.FormModuleAuthOrgType.Department.getText(),
					Enums.FormModuleAuthOrgType.Level.getText(),
					Enums.FormModuleAuthOrgType.Post.getText(),
					Enums.FormModuleAuthOrgType.Team.getText() };
			// 某人所属的所有机构
			List<Long> orgs = getOrgManager().getUserDomainIDs(
					AppContext.currentUserId(), orgType);
			List<FormModuleAuth> auths = getFormAuthModuleDAO()
					.selectModuleAuthByOrgList(
							com.rentedex.ctp.form.util.Enums.FormModuleAuthModuleType.BindAppForm, orgs);
			if (Strings.isNotEmpty(auths)) {
				for (FormModuleAuth formModuleAuth : auths) {
					FormBean formBean = getCap4FormCacheManager().getForm(
							formModuleAuth.getFormId());
					if (!getCap4FormCacheManager().isEnabled(formBean)) {
						continue;
					}
					// 如果是更改分类,那么和模板分类不一致的排除掉
					if (Strings.isNotBlank(conditionType)
							&& TemplateEnum.searchCondtion.categoryId.name()
									.equals(conditionType)
							&& !BizUtil.searchByCatg(conditionValue,
									formBean.getCategoryId())) {
						continue;
					}
					// 如果是搜索
					FormBindAuthBean bindAuthBean = formBean.getBind()
							.getFormBindAuthBean(
									formModuleAuth.getModuleId().toString());
					if (bindAuthBean == null) {
						continue;
					}
					if (Strings.isNotBlank(conditionType)
							&& TemplateEnum.searchCondtion.subject.name()
									.equals(conditionType)
							&& !bindAuthBean.getName().contains(conditionValue)) {
						continue;
					}
					if (!boIds.add(bindAuthBean.getId())) {
						continue;
					}
					CtpTemplateCategory category = getTemplateManager()
							.getCtpTemplateCategory(formBean.getCategoryId());
					// Each first-pass entry needs a template category, both for its categoryId and
					// for the shared category map, so forms without one are left out.
					if (category == null) {
						continue;
					}
					// 无流程绑定表单
					FormAppBO bo = new FormAppBO();
					bo.setId(bindAuthBean.getId().toString());
					bo.setSourceValue(bindAuthBean.getId());
					bo.setCategoryId(category.getName());
					bo.setFormAppmainId(formBean.getId());
					bo.setName(bindAuthBean.getName());
					// The title joins binding name and form name: binding "Vendors" on form
					// "Supplier" gives "Vendors(Supplier)". The form is read from CAP4FormManager,
					// not from the cache.
					bo.setTitle(bindAuthBean.getName()
							+ "("
							+ getCap4FormManager().getForm(formBean.getId())
									.getFormName() + ")");
					bo.setFormCreator(getOrgManager()
							.getMemberById(
									getCap4FormManager()
											.getForm(formBean.getId())
											.getOwnerId()).getName());
					// Registers the category in the parent's static map, which the parent's
					// getFormAppBOList resets before, and reads after, calling this method.
					super.addCatg2Map(category);
					list.add(bo);
				}
			}
		}
		// 获取部分表单信息（系统中所有有授权的表单）
		List<FormBean> formBeans = BizUtil.getFormBeanListByBizId(user, isAll,
				bizId);
		// 如果是更改分类,那么和模板分类不一致的排除掉
		if (Strings.isNotBlank(conditionType)
				&& TemplateEnum.searchCondtion.categoryId.name().equals(
						conditionType)) {
			// A categoryId search here needs a numeric conditionValue, since any other text makes
			// Long.parseLong throw NumberFormatException. The form list is then replaced by
			// BizUtil.getFormBeanList's result for that id.
			long catgid = Long.parseLong(conditionValue);
			formBeans = BizUtil.getFormBeanList(catgid, formBeans);
		}
		if (null != formBeans) {
			// 获取该业务配置的信息
			BizConfigBean bizConfigBean = getBusinessManager4().findBizConfigById(
					bizId);
			for (FormBean formBean : formBeans) {
				FormBindBean bindBean = formBean.getBind();
				// 1.获取当前表单的无流程绑定表单
				Map<String, FormBindAuthBean> unTemplates = bindBean
						.getUnFlowTemplateMap();
				for (Map.Entry<String, FormBindAuthBean> entry : unTemplates
						.entrySet()) {
					FormBindAuthBean template = entry.getValue();
					if (!boIds.add(template.getId())) {
						continue;
					}
					// A subject search with a whitespace-only value lists every binding, because
					// the trimmed value must be non-empty before the name test applies.
					if (Strings.isNotBlank(conditionType)
							&& TemplateEnum.searchCondtion.subject.name()
									.equals(conditionType)
							&& Strings.isNotEmpty(conditionValue.trim())
							&& !template.getName().contains(conditionValue)) {
						continue;
					}
					getTemplateManager()
							.getCtpTemplateCategory(formBean.getCategoryId());
					FormAppBO bo = new FormAppBO();
					bo.setId(template.getId().toString());
					bo.setSourceValue(template.getId());
					bo.setCategoryId(bizConfigBean.getId().toString());
					bo.setFormAppmainId(formBean.getId());
					bo.setName(template.getName());
					bo.setTitle(template.getName()
							+ "("
							+ getCap4FormManager().getForm(formBean.getId())
									.getFormName() + ")");
					bo.setFormCreator(getOrgManager()
							.getMemberById(
									getCap4FormManager()
											.getForm(formBean.getId())
											.getOwnerId()).getName());
					// Only second-pass entries carry a source type; first-pass entries leave it
					// unset.
					bo.setSourceType(Enums.SourceType.SOURCE_TYPE_INFOMANAGE
							.getKey());
					list.add(bo);
				}

			}
		}
		return list;
	}
	
	//对非法数据进行清理
	public boolean checkExist(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig)
			throws BusinessException {
		FormBean formBean = getCap4FormCacheManager().getForm(bizConfigItem.getFormAppmainId());
		//单据已删除、已失效
		if(bizConfig.isActivatedConfig() && !getCap4FormCacheManager().isEnabled(formBean)){
			return false;
		//系统禁用
		}else if(!bizConfig.isActivatedConfig() && getCap4FormCacheManager().isSystemDisabledForm(formBean)){
			return false;
		}
		FormBindAuthBean authBean = formBean.getBind().getFormBindAuthBean(bizConfigItem.getSourceId().toString());
		if(authBean == null){
			return false;
		}
		return true;
	}
}
