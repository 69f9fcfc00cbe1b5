/*
 * Lists form-bound flow templates as multi-business menu items, and only for the "form" app type.
 * It reads every form from the form list manager and uses their ids to fetch system templates of
 * the collaboration and form modules in the user's login account. Each template whose category
 * exists and whose form is enabled becomes a MutiFormAppBO. Each used category is handed to
 * addCatg2Map, and like the other sub types this one registers under its parent's id.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>Title       : cap4OA表单来源</p>
 * <p>Description : Cap4OA表单来源</p>
 */
public class MutiBusinessSourceType4SingleForm extends MutiBusinessSourceType4BindApp {
	
	/**
	 * 获取应用类型ID
	 * @return
	 */
	@Override
	public String getId(){
		return "formApp_single";
	}

	/**
	 * 获取支持的元数据类型编号
	 * @return
	 */
	@Override
	public String getSupportedTypeCode(){
		return "4";
	}
	
	/**
	 * 是否是基本菜单类型
	 * @return
	 */
	@Override
	public boolean isBaseSourceType(){
		return false;
	}
	
	/**
	 * 当不是基本菜单，返回提供基本菜单类型ID
	 * @return
	 */
	@Override
	public String getBaseSourceTypeId(){
		// Returning the parent's id rather than "formApp_single" places this type in the
		// registry's sub type list for that base.
		return super.getId();
	}
	
	/**
	 * 表单数据来源
	 * @param user
	 * @return
	 */
	@Override
	public List<MutiFormAppBO> getFormAppBOList(User user,String conditionType,String conditionValue, boolean isAll, Long bizId, int appType) throws BusinessException {
		
		// Any other app type gets the shared immutable empty list, so a caller must not add to the
		// result in that case.
		if(MutiBusinessEnums.MutiAppType.form.getKey()!=appType){
			return Collections.EMPTY_LIST;
		}
		
		List<MutiFormAppBO> list = new ArrayList<MutiFormAppBO>();
		
		FlipInfo fiTemp = new FlipInfo(-1);
		fiTemp = this.getCap4FormListManager().showFormList(fiTemp, null);
		
		if(fiTemp!=null){
			//查表单范围内的模板
			List<Long> formIdList=new ArrayList<Long>();

			List<Map<String, Object>> forms = fiTemp.getData();
			if(CollectionUtils.isNotEmpty(forms)) {
				for(Map<String, Object> map : forms) {
					// A form map without an "id" entry contributes -1 to the id list rather than
					// being skipped.
					formIdList.add(ParamUtil.getLong(map, "id", -1L));
				}
			}
			if(CollectionUtils.isNotEmpty(formIdList)){
				List<ModuleType> categoryList = new ArrayList<>();
				categoryList.add(ModuleType.collaboration);
				categoryList.add(ModuleType.form);
				
				Long accountId = user.getLoginAccount();
				Set<CtpTemplate> templates = new java.util.LinkedHashSet<CtpTemplate>();
				Set<Long> boIds = new java.util.LinkedHashSet<Long>();
				Map<TemplateEnum.searchCondtion, Object> searchCondtionObjectMap = new java.util.HashMap<TemplateEnum.searchCondtion, Object>();		
				searchCondtionObjectMap.put(TemplateEnum.searchCondtion.formIds, formIdList);
				// conditionType must be the exact name of a searchCondtion constant, because
				// Enum.valueOf throws IllegalArgumentException for any other name. When it
				// matches, its value becomes an extra filter alongside the form ids.
				if(Strings.isNotBlank(conditionType) && TemplateEnum.searchCondtion.valueOf(conditionType)!=null){
					searchCondtionObjectMap.put(TemplateEnum.searchCondtion.valueOf(conditionType), conditionValue);
				}
				if(Strings.isNotBlank(conditionType) && TemplateEnum.searchCondtion.valueOf(conditionType)!=null){
					searchCondtionObjectMap.put(TemplateEnum.searchCondtion.valueOf(conditionType), conditionValue);
				}
				List<CtpTemplate> tempTemplates = getTemplateManager().getSystemTempletes(accountId, categoryList, searchCondtionObjectMap);
				if (Strings.isNotEmpty(tempTemplates)) {
					templates.addAll(tempTemplates);
				}
				
				for (CtpTemplate template : templates) {
					// boIds remembers template ids already turned into items, so a repeated id
					// yields only one menu item.
					if (!boIds.add(template.getId())) {
						continue;
					}
					CtpTemplateCategory category = getTemplateManager().getCtpTemplateCategory(template.getCategoryId());
					if (category == null) {
						continue;
					}
					
					Long formId = template.getFormAppId();
					FormBean fb = getCap4FormCacheManager().getForm(formId);
					if(!getCap4FormCacheManager().isEnabled(fb)){//表单是否停用
						continue;
					}
					MutiFormAppBO bo = new MutiFormAppBO();
					bo.setId(template.getId().toString());
					bo.setSourceValue(template.getId());
					bo.setName(template.getSubject());
					// categoryId holds the category's name, not its numeric id, which matches the
					// name-based ids that MutiBusinessSourceTypeUtil.getCategoryBO gives parent
					// nodes.
					bo.setCategoryId(category.getName());
					bo.setFormAppmainId(formId);
					// The title joins the template subject with the form name, e.g. subject
					// "Leave" and form "HR" give "Leave(HR)".
					bo.setTitle(template.getSubject()+"("+fb.getFormName()+")");
					
					// formCreator is set only when the member lookup finds someone; otherwise it
					// stays unset.
					V3xOrgMember member = getOrgManager().getMemberById(fb.getOwnerId());
					if (member != null) {
						bo.setFormCreator(member.getName());// 设置表单创建人
					}
					// Every item is marked with the flow-template source type, whatever its form.
					bo.setSourceType(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey());
					bo.setAppType(appType);
					// The category goes into the parent's map, which builds its node after all sub
					// types have run.
					addCatg2Map(category);
					list.add(bo);
				}
			}
		}
		return list;
	}
}
