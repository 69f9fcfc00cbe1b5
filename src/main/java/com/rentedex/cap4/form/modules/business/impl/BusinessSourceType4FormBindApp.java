/*
 * Base source type for form-based items. Its getFormAppBOList builds a flat list that starts with
 * a parent node for the business configuration. It then appends the entries of every source type
 * BizUtil returns for this id. The basic-form and flow-template types report this id through
 * getBaseSourceTypeId. The basic-form type fills the static category map through addCatg2Map, and
 * that map is reset and consumed here.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.BusinessSourceType;
import com.rentedex.cap4.form.modules.business.BusinessSourceTypeManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 表单单据的数据类型
 */

public class BusinessSourceType4FormBindApp extends BusinessSourceType {
	
	private BusinessManager businessManager4;
	
	public BusinessManager getBusinessManager4() {
		return businessManager4;
	}
	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}
	@Override
	public String getId() {
		return "formApp";
	}
	
	@Override
	public String getName() {
		return ResourceUtil.getString("form.bizconfig.link.label.form");
	}
	
	@Override
	public String getSupportedTypeCode() {
		return "";
	}
	
	@Override
	public String getSupportedSearchType() {
		return "2";
	}
	
	@Override
	public String getIcon() {
		return "common_second_0.png";
	}
	
	

	public List<FormAppBO> getFormAppBOList(User user,String conditionType,String conditionValue, boolean isAll,Long bizId) throws BusinessException {
		List<FormAppBO> list = new ArrayList<FormAppBO>();
		// The class-wide lock serializes whole calls because catgMap is static. Without it,
		// another thread could reset the map while sub types are still adding categories through
		// addCatg2Map.
		synchronized (BusinessSourceType4FormBindApp.class) {
		catgMap = new HashMap<String,CtpTemplateCategory>();
		FormAppBO formAppObject=new FormAppBO();
		BizConfigBean bizConfigBean=null;
		// With a null bizId, no parent node is added.
		if(bizId!=null){
			bizConfigBean=getBusinessManager4().findBizConfigById(bizId);
			formAppObject.setId(bizConfigBean.getId().toString());
			formAppObject.setName("表单模板");
			formAppObject.setTitle(bizConfigBean.getName());
			formAppObject.setSourceType(Enums.SourceType.SOURCE_TYPE_PARENT.getKey());
			list.add(formAppObject);
		}
		List<BusinessSourceTypeManager> sourceTypes = BizUtil.getSubSourceTypeByBaseTypeId(this.getId());
		// 调用其他对应单据数据类型的getFormAppBOList
		for(BusinessSourceTypeManager sourceType:sourceTypes){
			list.addAll(sourceType
					.getFormAppBOList(user, conditionType, conditionValue, isAll,bizId));
		}
		// The categories collected during this call are handed, together with the assembled list,
		// to BizUtil.getCategoryBO.
		BizUtil.getCategoryBO(catgMap,list,catgMap);
		return list;
		}
	}
	
	@Override
	public boolean isSupportedExport() {
		return true;
	}
	
	/**
	 * Shared by all instances and threads and keyed by category name, so a category met twice is
	 * stored once, with the later put replacing the earlier one.
	 */
	private static Map<String,CtpTemplateCategory> catgMap=new HashMap<String,CtpTemplateCategory>();
	
	protected void addCatg2Map(CtpTemplateCategory category){
		catgMap.put(category.getName(), category);
	}
}
