/*
 * Service contract for multi-business menus: save or update, load a display bean, delete by one id
 * or by a list of ids (given as strings, with a result map returned), page through the list, and
 * set the authorisation scope. The constants name the form parameters the page sends. They also
 * fix the default starting sort value, which MutiBusinessMenuDAOImpl returns when no stored sort
 * exists.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

/**
 * 多业务接口
 */
public interface MutiBusinessMenuManager {
	
	/************************** 常量变量 Start ****************************/
	// 表单参数名字
	public final static String MUTI_MENU_SOURCE_TYPE_ARRAY = "MUTI_MENU_SOURCE_TYPE_ARRAY";
	/**
	 * Each parameter name's value equals the constant's own name, so the key the page submits must
	 * match it exactly.
	 */
	public final static String MUTI_MENU_SOURCE_ID_ARRAY = "MUTI_MENU_SOURCE_ID_ARRAY";
	public final static String MUTI_MENU_NAME_ARRAY = "MUTI_MENU_NAME_ARRAY";
	public final static String MUTI_MENU_FORM_ID_ARRAY = "MUTI_MENU_FORM_ID_ARRAY";
	public final static String MUTI_MENU_TYPE_ARRAY = "MUTI_MENU_TYPE_ARRAY";
	public final static String MUTI_MENU_ID_ARRAY = "MUTI_MENU_ID_ARRAY";
	public final static String MUTI_MENU_ICON_ARRAY = "MUTI_MENU_ICON_ARRAY";
	public final static String MUTI_MENU_APP_TYPE_ARRAY = "MUTI_MENU_APP_TYPE_ARRAY";//业务类型
	public final static String MUTI_MENU_AUTHA_VALUE = "MUTI_MENU_AUTHA_VALUE";
	
	/**
	 * Fixed string id for the multi-business menu.
	 */
	public final static String MUTI_BUSINESS_MENU_ID = "mutiBusinessMenu";
	
	/**
	 * Base sort value returned when the table has no sort yet; later menus get the current max
	 * plus one.
	 */
	public final static int MUTI_BUSINESS_SORT = 1100;
	/************************** 常量变量 End ****************************/

    /**
     * 1.保存/更新多业务菜单信息
     * @param mutiBusinessMenu
     * @throws Exception
     */
    public void saveOrUpdateMutiBusinessMenu(CapMutiBusinessMenu mutiBusinessMenu) throws Exception;
    
    /**
     * 2.通过多业务菜单ID查找多业务员菜单视图、返回页面展示到管理界面(可修改)、此视图已封装数据
     * @param mutiBusinessMenuId
     * @return
     * @throws Exception
     */
    public MutiBusinessMenuBean findMutiBusinessMenuBeanById(Long mutiBusinessMenuId) throws Exception;
    
	/**
	 * 3.删除多业务菜单
	 * @param mutiBusinessMenuId
	 */
	public Map<String, Object> deleteMutiBusinessMenuById(String mutiBusinessMenuId) throws Exception;
	
	/**
	 * 4.删除多业务菜单(通过多业务菜单ID)
	 * @param mutiBusinessMenuIds
	 */
	public Map<String, Object> deleteMutiBusinessMenuByIds(List<String> mutiBusinessMenuIds) throws Exception;
    
	/**
	 * 5.分页查询多业务菜单信息
	 * @param fi
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public FlipInfo listMutiBusinessMenus(FlipInfo fi, Map<String,Object> params) throws Exception;
	
	/**
	 * 6.多业务设置授权范围
	 * @param params
	 */
	public void updataMutiBusinessAuth(Map<String, Object> params) throws Exception;
}
