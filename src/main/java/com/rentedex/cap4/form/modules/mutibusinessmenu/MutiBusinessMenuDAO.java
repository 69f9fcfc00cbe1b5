package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

/**
 * 多业务菜单接口
 */
public interface MutiBusinessMenuDAO {
	/**
	 * 1.查询所有多业务菜单
	 * @return 多业务菜单集合
	 * @throws BusinessException
	 */
	public List<CapMutiBusinessMenu> findMutiBusinessMenus() throws BusinessException;
	
	/**
	 * 2.根据单位ID查询所有多业务菜单
	 * @return 多业务菜单集合
	 * @throws BusinessException
	 */
	public List<CapMutiBusinessMenu> findMutiBusinessMenusByOrgAccountId(Long orgAccountId) throws BusinessException;
	
	/**
	 * 3.根据多业务菜单ID查询多业务菜单
	 * @param mutiBusinessMenuId
	 * @return
	 * @throws BusinessException
	 */
	public CapMutiBusinessMenu findMutiBusinessMenuById(Long mutiBusinessMenuId) throws BusinessException;
	
	/**
	 * 4.根据多业务菜单ID查询多业务菜单
	 * @param mutiBusinessMenuIds
	 * @return
	 * @throws BusinessException
	 */
	public List<CapMutiBusinessMenu> findMutiBusinessMenuByIds(List<Long> mutiBusinessMenuIds) throws BusinessException;
	
	/**
	 * 5.根据菜单ID查询多业务信息
	 * @param menuId
	 * @return
	 * @throws BusinessException
	 */
	public CapMutiBusinessMenu findMutiBusinessMenuByMenuId (Long menuId) throws BusinessException;
	
	/**
	 * 6.
	 * @param fi
	 * @param params
	 * @return
	 * @throws BusinessException
	 */
	public List<Map<String, Object>> findMutiBusinessMenuByCondition(FlipInfo fi, Map<String, Object> params) throws BusinessException;
	
	/**
	 * 7.保存或更新多业务菜单信息
	 * @param mutiBusinessMenu
	 * @throws BusinessException
	 */
	public void saveOrUpdateMutiBusinessMenu(CapMutiBusinessMenu mutiBusinessMenu) throws BusinessException;
	
	/**
	 * 8.根据多业务菜单ID删除多业务菜单信息
	 * @param mutiBusinessMenuId
	 * @throws BusinessException
	 */
	public void deleteMutiBusinessMenuById(Long mutiBusinessMenuId) throws BusinessException;
	
	/**
	 * 9.根据多业务菜单IDs删除多业务菜单信息
	 * @param mutiBusinessMenuIds
	 * @throws BusinessException
	 */
	public void deleteMutiBusinessMenus(List<Long> mutiBusinessMenuIds) throws BusinessException;
	
	/**
	 * 10.根据菜单ID删除多业务菜单信息
	 * @param menuId
	 * @throws BusinessException
	 */
	public void deleteMutiBusinessMenuByMenuId (Long menuId) throws BusinessException;
	
	/**
	 * 11.获取多业务菜单最大排序值
	 * @return
	 * @throws BusinessException
	 */
	public Integer getMutiBusinessMaxSort() throws BusinessException;
}
