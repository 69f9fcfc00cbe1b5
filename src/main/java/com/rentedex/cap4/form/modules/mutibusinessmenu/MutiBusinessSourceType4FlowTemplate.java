/*
 * Supplies the multi-business menu source type "formApp_flow", which reports metadata type code
 * "1" and declares itself a sub type rather than a base type. It names its parent's id as its
 * base, so the registry files it under that base. Its list method picks one of two form-app source
 * managers by the app type and converts their results into MutiFormAppBO entries through
 * MutiBusinessUtil.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.modules.business.BusinessSourceTypeManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.modules.business.impl.BusinessSourceType4FlowTemplate;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Title       : cap4OA表单模板来源</p>
 * <p>Description : Cap4OA表单模板来源</p>
 */
public class MutiBusinessSourceType4FlowTemplate extends MutiBusinessSourceType4BindApp {
	private com.rentedex.ctp.form.modules.business.impl.BusinessSourceType4FlowTemplate businessSourceType4FlowTemplate;
	private BusinessSourceType4FlowTemplate businessSourceType4FlowTemplate4;
	/**
	 * 获取应用类型ID
	 * @return
	 */
	@Override
	public String getId(){
		return "formApp_flow";
	}
	
	/**
	 * 支持的元数据类型编号
	 * @return
	 */
	@Override
	public String getSupportedTypeCode() {
		return "1";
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
		// super.getId() gives the parent's id even though this class overrides getId. The registry
		// therefore groups this type under the parent's id, not under "formApp_flow".
		return super.getId();
	}
	
	/**
	 * 获取表单数据来源
	 * @param user
	 * @param conditionType
	 * @param conditionValue
	 * @param isAll
	 * @param bizId
	 * @param appType
	 * @return
	 * @throws BusinessException 
	 */
	@Override
	public List<MutiFormAppBO> getFormAppBOList(User user, String conditionType,
			String conditionValue, boolean isAll, Long bizId, int appType) throws BusinessException {
		List<MutiFormAppBO> list = new ArrayList<MutiFormAppBO>();
		// Only the two business app types produce items; any other appType returns the new list
		// still empty, not null.
		if(MutiBusinessEnums.MutiAppType.businessCap4.getKey()==appType){
			BusinessSourceTypeManager sourcetype = BizUtil.getSourceTypeById("formApp");
			List<FormAppBO> cap4FormAppList = sourcetype.getFormAppBOList(user, conditionType, conditionValue, isAll,bizId);
			MutiBusinessUtil.toMutiFormAppBOList(cap4FormAppList,list, appType);
		}else if(MutiBusinessEnums.MutiAppType.businessCap3.getKey()==appType){
			com.rentedex.ctp.form.modules.business.BusinessSourceTypeManager sourcetype = com.rentedex.ctp.form.util.BizUtil.getSourceTypeById("formApp");
			// This lookup takes no bizId, so bizId plays no part in the businessCap3 branch.
			List<com.rentedex.ctp.form.modules.business.FormAppBO> cap3FormAppList = sourcetype.getFormAppBOList(user, conditionType, conditionValue, isAll);
			MutiBusinessUtil.toMutiFormAppBOList(cap3FormAppList,list, appType);
		}
		return list;
	}
	public void setBusinessSourceType4FlowTemplate4(BusinessSourceType4FlowTemplate businessSourceType4FlowTemplate4) {
		this.businessSourceType4FlowTemplate4 = businessSourceType4FlowTemplate4;
	}
	public void setBusinessSourceType4FlowTemplate(com.rentedex.ctp.form.modules.business.impl.BusinessSourceType4FlowTemplate businessSourceType4FlowTemplate) {
		this.businessSourceType4FlowTemplate = businessSourceType4FlowTemplate;
	}
}
