package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * This is the contract for a multi-business menu source type. MutiBusinessSourceTypeUtil collects
 * every Spring bean that implements it, keyed by getId(), so IDs must be unique or a later bean
 * replaces an earlier one. The sort interface lets getCanUseSourceTypeList order them with
 * FormCollectionAscSortComparator.
 */
public interface MutiBusinessSourceTypeManager extends FormCollectionSortInterface {

	/**
	 * 元数据类型 id
	 * 
	 * @return
	 */
	public String getId();
	
	/**
	 * 元数据类型名称
	 * @return
	 */
	public String getName();
	
	/**
	 * 是否是菜单分类类型
	 * @return
	 */
	public boolean isMenuCatg();
	
    /**
     * 是否可以使用，true：可使用  false：不可用
     */
	public boolean canUse();
	
	/**
	 * 获取多业务菜单内显示图标
	 * @return
	 */
	public String getIcon();
	
	/**
	 * 获取支持的元数据类型编号，多个以逗号分隔
	 * @return
	 */
	public String getSupportedTypeCode();
	
	/**
	 * 获取 URL
	 * @return
	 */
	public String getURL();
	
    /**
     * 查询查找范围
     * @return
     */
    public String getSupportedSearchType();

	/**
	 * 获取所有 PC的 BO
	 * @param user
	 * @param conditionType
	 * @param conditionValue
	 * @param isAll 是否遍历所有的PC
	 * @param bizId
	 * @param appType
	 * @return
	 * @throws BusinessException 
	 */
	public List<MutiFormAppBO> getFormAppBOList(User user,String conditionType,String conditionValue, boolean isAll, Long bizId, int appType) throws BusinessException;
	
	
	/**
	 * 获取所有表单应用的 BO
	 * @param user
	 * @param conditionType
	 * @param conditionValue
	 * @param isAll 是否遍历所有的PC
	 * @param containCurrentForm
	 * @param bizId
	 * @param appType
	 * @return
	 * @throws BusinessException 
	 */
	public List<MutiFormAppBO> getFormAppBOList(User user,String conditionType,String conditionValue, boolean isAll, boolean containCurrentForm, Long bizId, int appType) throws BusinessException;
	
	/**
	 * 是否支持导出
	 * @return
	 */
	public boolean isSupportedExport();
	
	/**
	 * 是否是基本菜单类型
	 * @return
	 */
	public boolean isBaseSourceType();
	
	/**
	 * 当不是基本菜单，返回提供基本菜单类型ID
	 * @return
	 */
	public String getBaseSourceTypeId();
}
