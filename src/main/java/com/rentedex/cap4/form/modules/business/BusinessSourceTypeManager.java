package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * A source type of an app's menu items (form, flow template, query, report, map, menu category …).
 * BizUtil collects every Spring bean that implements it, keyed by getId(), and by each code of
 * getSupportedTypeCode(); subtypes (isBaseSourceType() false) are grouped under
 * getBaseSourceTypeId(). The sort number orders the types with FormCollectionAscSortComparator.
 */
public interface BusinessSourceTypeManager extends FormCollectionSortInterface {

	/**
	 * 元数据类型 id
	 */
	String getId();

	/**
	 * 元数据类型名称
	 */
	String getName();

	/**
	 * 是否可以使用，true：可使用 false：不可用
	 */
	boolean canUse();

	/**
	 * 获取菜单内显示图标
	 */
	String getIcon();

	/**
	 * 获取支持的元数据类型编号，多个以逗号分隔
	 */
	String getSupportedTypeCode();

	/**
	 * 查询查找范围
	 */
	String getSupportedSearchType();

	/**
	 * 菜单项的打开地址
	 */
	String getMenuURL(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException;

	/**
	 * 当前用户是否有该菜单项的权限
	 */
	boolean checkRight(User user, CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException;

	/**
	 * 菜单项指向的对象是否还存在且有效
	 */
	boolean checkExist(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException;

	/**
	 * 获取可选的应用对象
	 * @param isAll 是否遍历所有的
	 */
	List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll, Long bizId)
			throws BusinessException;

	/**
	 * 获取可选的应用对象
	 * @param containCurrentForm 是否包含当前表单
	 */
	List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll,
			boolean containCurrentForm, Long bizId) throws BusinessException;

	/**
	 * 是否支持导出
	 */
	boolean isSupportedExport();

	/**
	 * 是否是基本菜单类型
	 */
	boolean isBaseSourceType();

	/**
	 * 当不是基本菜单，返回提供基本菜单类型ID
	 */
	String getBaseSourceTypeId();
}
