/*
 * Registers the sub source type "formApp_basic" under its parent's id, for metadata type codes "2"
 * and "3", which the registry splits on the comma and stores under each code. Its list method
 * always returns an empty immutable list, so this type contributes no items of its own.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Collections;
import java.util.List;

/**
 * <p>Title       : cap4OA栏目来源</p>
 * <p>Description : Cap4OA栏目来源</p>
 */
public class MutiBusinessSourceType4UnForm extends MutiBusinessSourceType4BindApp {
	
	/**
	 * 获取应用类型ID
	 * @return
	 */
	@Override
	public String getId(){
		return "formApp_basic";
	}
	
	/**
	 * 支持的元数据类型编号
	 * @return
	 */
	@Override
	public String getSupportedTypeCode() {
		return "2,3";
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
		return super.getId();
	}
	
	/**
	 * 无流程表单数据来源，始终返回空列表
	 * @param user
	 * @return
	 */
	@Override
	public List<MutiFormAppBO> getFormAppBOList(User user,String conditionType,String conditionValue, boolean isAll, Long bizId, int appType) throws BusinessException {
		return Collections.emptyList();
	}
}
