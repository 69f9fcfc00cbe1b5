package com.rentedex.cap4.form.modules.bizmap;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.business.FormAppBO;

import java.util.List;

/**
 * One source of items for the business map. In both implementations, getItems reads conditionValue
 * as the business config id, so callers pass that id as a numeric string.
 */
public interface CAP4BizMapFormBindApp {
	/**
	 * 表单应用编号
	 */
	String getId();
	
	/**
	 * 表单应用名称 注:应用名称建议简洁明了，便于用户理解。  
	 * @return 表单应用名称
	 */
	String getName();
	
	/**
	 * 表单应用连接地址 
	 */
	String getUrl();
	
	/**
	 * 查询单个界面节点
	 * @param sourceType 类型
	 * @param sourceValue 待查询id
	 * @param formAppmainId 表单应用id
	 */
	FormAppBO getItem(int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException;
	
	/**
	 * 获取打开的url
	 * @param linkShowType 打开类型
	 * @param sourceType 类型
	 * @param sourceValue 应用id
	 * @param formAppmainId 表单应用id
	 */
	String[] getLinkOpenUrl(int linkShowType, int sourceType, Long sourceValue, Long formAppmainId) throws BusinessException;
	
	/**
	 * 判断登录用户是否对该节点的记录有数据权限
	 * @param userId 查询用户
	 */
	boolean hasRight(Long userId, int sourceType, Long sourceValue,Long formAppmainId) throws BusinessException;
	
	/**
	 * 查询该视图界面的参照项
	 * @param userId 用户标识
	 * @param accountId 当前登录人单位标识
	 * @param isAll 是否查询全部
	 * @param conditionType 查询条件类型
	 * @param conditionValue 查询条件值
	 * @param layoutType 布局类型
	 */
	List<FormAppBO> getItems(Long userId, Long accountId, boolean isAll, String conditionType,String conditionValue, String layoutType) throws BusinessException;
}
