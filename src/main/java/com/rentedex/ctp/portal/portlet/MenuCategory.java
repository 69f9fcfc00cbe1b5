/*
 * Supplies the business-menu category of the portal tile picker. It lists the business menus a
 * user may see as subcategories and turns the menus under a chosen subcategory into image tiles.
 * Administrators reach menus through the business roles of their login account. Other members
 * reach them through the privilege menu manager, with per-menu authorization delegated to one of
 * two business managers, chosen by whether the menu type equals the cap4 business menu key. A
 * special "mobileBusiness" subcategory holds ext2 "1" menus for mobile spaces, and most tiles are
 * built by the shared getImagePortletLayout. The injected managers must be set before any listing
 * call.
 */
package com.rentedex.ctp.portal.portlet;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.business.BusinessManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.portal.portlet.manager.BaseAbstractPortletCategory;
import com.rentedex.ctp.portal.space.bo.PortalCustomizeMenuParam;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.dao.PrivilegeCache;
import com.rentedex.ctp.privilege.enums.PrivMenuTypeEnums;
import com.rentedex.ctp.privilege.manager.PrivilegeMenuManager;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Portlet category registered under id BusinessAppCategory; apart from its injected collaborators
 * it keeps no state between calls.
 */
public class MenuCategory extends BaseAbstractPortletCategory {
	
	private static final Log LOGGER = CtpLogFactory.getLog(MenuCategory.class);
	
	private PrivilegeMenuManager privilegeMenuManager;
	private OrgManager orgManager;
	private PrivilegeCache privilegeCache;
	
	/**
	 * Authorizes menus whose type is not the cap4 business menu key; businessManager4 below
	 * handles those whose type matches it.
	 */
	private BusinessManager businessManager;
	private com.rentedex.cap4.form.modules.business.BusinessManager businessManager4;

	public void setPrivilegeMenuManager(PrivilegeMenuManager privilegeMenuManager) {
		this.privilegeMenuManager = privilegeMenuManager;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public void setPrivilegeCache(PrivilegeCache privilegeCache) {
		this.privilegeCache = privilegeCache;
	}
	
	public void setBusinessManager(BusinessManager businessManager) {
		this.businessManager = businessManager;
	}
	
	

	public void setBusinessManager4(com.rentedex.cap4.form.modules.business.BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	@Override
	public String getCategoryId() {
		return "BusinessAppCategory";
	}

	@Override
	public String getCategoryName() {
		return ResourceUtil.getString("desk.metro.business");
	}

	@Override
	public Integer getCategoryOrder() {
		return  3 ;
	}

	@Override
	public boolean isAllowUsed(Map<String, Object> param) {
		String spaceType = ParamUtil.getString(param, "spaceType");
		//登录前页面和集团管理员不可用
		if(("before_login".equals(spaceType)) || AppContext.isGroupAdmin()){
		   return false;
		}
		return true;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public SubCategory getSubCategory(Map<String, Object> params) {
		// Collects [id, name] pairs, and the mobile entry is added before any menu entry so it
		// always comes first.
		SubCategory ctgPortlet=new SubCategory();
		try {
			User user=AppContext.getCurrentUser();
			List<PrivMenuBO>  menus=null;
			String spaceType=ParamUtil.getString(params, "spaceType");
			//添加移动端空间自定义的业务菜单。
			if("m3mobile,weixinmobile".contains(spaceType)){
				ctgPortlet.addSubCategorys(new String[]{"mobileBusiness",ResourceUtil.getString("desk.metro.business")});
			}
			// Administrators see only menus flagged ext2 "1", already sorted by
			// getAllBusinessMenuForAdmin, and return early without the member path below.
			if(AppContext.isAdministrator()){
				menus=getAllBusinessMenuForAdmin(user.getLoginAccount());
				for(PrivMenuBO m:menus){
				    if("1".equals(m.getExt2())){
					  ctgPortlet.addSubCategorys(new String[]{m.getId().toString(),m.getName()});
				    }
				}
				return ctgPortlet;
			}
			// Members see all their business menus ordered by ascending sortid, e.g. sortids 5, 2,
			// 9 give 2, 5, 9.
			menus=privilegeMenuManager.getBusinessMenuByMember(user.getId() , user.getAccountId());
			Collections.sort(menus, new Comparator<PrivMenuBO>() {
				@Override
				public int compare(PrivMenuBO o1, PrivMenuBO o2) {
					return o1.getSortid() - o2.getSortid() ;
				}
			});
			for(PrivMenuBO menu : menus){
				if(menu.getExt12()!=null && menu.getExt12()==17){
					//ext12为17的菜单不作为栏目分类
					continue;
				}
				String[] category = new String[]{ menu.getId().toString() , menu.getName() } ;
				ctgPortlet.addSubCategorys(category);
			}
		}  catch (BusinessException e) {
			LOGGER.error("",e);
		}
		return ctgPortlet;
	}

	@Override
	public List<ImagePortletLayout> getPortletDeskDatas(String subCategroyKey,
			Map<String, Object> params) {
		
		// Three paths: the mobile key, a numeric menu id for administrators, and a numeric menu id
		// for members, which falls through to the filtering loop at the end.
		List<ImagePortletLayout> layouts = new ArrayList<ImagePortletLayout>() ;
		User user = AppContext.getCurrentUser();
		String spaceType=ParamUtil.getString(params, "spaceType");
		try {
			List<PrivMenuBO>  menus=null;
			List<PrivMenuBO>  subMenus=null;
			if("mobileBusiness".equals(subCategroyKey)){
				// Administrator mobile tiles include only ext2 "1" menus and all carry order 0.
				if(user.isAdministrator()){
				   menus=getAllBusinessMenuForAdmin(user.getLoginAccount());
				   for(PrivMenuBO m:menus){
					  if("1".equals(m.getExt2())){
						layouts.add(getImagePortletLayout(subCategroyKey, m,0));
					  }
				   }
				   return layouts;
				}
				menus=privilegeMenuManager.getBusinessMenuByMember(user.getId(),user.getAccountId());
				Collections.sort(menus, new Comparator<PrivMenuBO>() {
					@Override
					public int compare(PrivMenuBO o1, PrivMenuBO o2) {
						return o1.getSortid() - o2.getSortid() ;
					}
				});
				// The counter grows only for added tiles, so orders stay consecutive, e.g. flags
				// 1, 0, 1 give orders 0 and 1.
				int i=0;
				for(PrivMenuBO menu : menus){
					if("1".equals(menu.getExt2())){
						ImagePortletLayout layout=getImagePortletLayout(subCategroyKey, menu,i);
					    // A menu created by a member of a different account than the current one
					    // gets that account's short name appended to both its display and portlet
					    // names, as "Name(Short)".
					    Long createuserid = menu.getCreateuserid();
						if(createuserid!=null){
							V3xOrgMember member = orgManager.getMemberById(createuserid);
							if(member!=null){
								Long memberAccountId = member.getOrgAccountId();
								if(memberAccountId!=null && memberAccountId.longValue() != AppContext.currentAccountId() ){
								   V3xOrgAccount account = orgManager.getAccountById(memberAccountId);
								   if(account!=null){
									   String shortName = account.getShortName();
									   if(Strings.isNotBlank(shortName)){
										  layout.setDisplayName(layout.getDisplayName()+ "("+shortName+")");
										  layout.setPortletName(layout.getPortletName()+ "("+shortName+")");
									   }
								   }
								}
							}
						}
					    layouts.add(layout);
						i=i+1;
					}
				}
				return layouts;
			}else{
				if(AppContext.isAdministrator()){
					// Here the key must be a numeric menu id; the menus listed are the two levels
					// under it, as flattened by getChildMenus.
					Long menuId=Long.valueOf(subCategroyKey);
					PrivMenuBO topMenus= privilegeCache.getMenuById(menuId);
					subMenus=getChildMenus(topMenus);
					if(subMenus==null || subMenus.size()==0){
						return layouts;
					}
					// Only shown tiles advance j, keeping the order values gapless.
					int j=0;
					for(PrivMenuBO menu : subMenus){
						if(menu.getExt12()==null || (menu.getExt12()!=Enums.SourceType.SOURCE_TYPE_CATG.getKey()
							   && menu.getExt12()!=Enums.SourceType.SOURCE_TYPE_PARENT.getKey()
							   && menu.getExt12()!=Enums.SourceType.SOURCE_TYPE_ROOT.getKey()) ){  //分类、父级、根业务菜单不显示
							ImagePortletLayout layout=getImagePortletLayout(subCategroyKey, menu,j);
							layouts.add(layout);
							j=j+1;
						}
					}
					return layouts;
				}
	            // Members use the entry among their own menus whose id equals the key, and the
	            // matching business manager returns the child menus they may use; with no match
	            // subMenus stays null and an empty list results.
	            menus=privilegeMenuManager.getBusinessMenuByMember(user.getId(),user.getAccountId());
				for(PrivMenuBO menu : menus){
					if(menu.getId().toString().equals(subCategroyKey)){
						if(menu.getType()!=null && menu.getType()==PrivMenuTypeEnums.businessCap4Menu.getKey()){
							subMenus=businessManager4.checkMenuAuth(menu.getId());
						}else{
							subMenus=businessManager.checkMenuAuth(menu.getId());
						}
					   break;
					}
				}
			}
			// Shared filter for the member path; menus without a navigation URL are dropped
			// because their tile would have nothing to open.
			if(Strings.isNotEmpty(subMenus)){
				int j=0;
				for(PrivMenuBO menu : subMenus){
					//m3空间不显示新建节点
					if(spaceType.indexOf("m3mobile")>-1 && menu.getExt12()!=null && menu.getExt12()==17){
						continue;
					}
					if(!Strings.isNotBlank(menu.getResourceNavurl())){
						continue;
					}
					ImagePortletLayout layout=getImagePortletLayout(subCategroyKey, menu, j);
					layouts.add(layout);
					j=j+1;
				}
			}
		}  catch (BusinessException e) {
			// On failure the tiles built so far are returned.
			LOGGER.error("",e);
		}
		return layouts;
	}
	
	/**
	 * Gathers the ids of every business-bound role of the account, loads those roles' menus from
	 * the cache and sorts a new list by ascending sortid, so the collection returned by the cache
	 * is not reordered. With no roles an empty immutable list is returned, which callers only
	 * iterate.
	 */
	private List<PrivMenuBO> getAllBusinessMenuForAdmin(Long accoutId) throws BusinessException{
		List<PrivMenuBO>  list=Collections.emptyList();
		List<V3xOrgRole> roles=orgManager.getAllRolesByBond(accoutId, new OrgConstants.ROLE_BOND[]{OrgConstants.ROLE_BOND.BUSINESS});
		if(Strings.isNotEmpty(roles)){
			   Long[] roleIds= new Long[roles.size()];
			   for(int i=0;i<roles.size();i++){
				   roleIds[i]=roles.get(i).getId();
			   }
			   list=new ArrayList<PrivMenuBO>(privilegeCache.getMenuByRoleFonEntity(roleIds));
			   Collections.sort(list, new Comparator<PrivMenuBO>() {
					@Override
					public int compare(PrivMenuBO o1, PrivMenuBO o2) {
						return o1.getSortid() - o2.getSortid() ;
					}
				});
		}
		return list;
	}
	
	/**
	 * Builds the mobile tile used for administrators: fixed subcategory, order 0, a generic icon,
	 * and no URL or resource code.
	 */
	private ImagePortletLayout getImagePortletLayout4Business(String id,String name){
		ImagePortletLayout layout=new ImagePortletLayout();  
		layout.setId(id + "|" + "mobileBusiness" + "|" + getCategoryId());
		layout.setCategory(getCategoryId()); 
		layout.setSubCategory("mobileBusiness"); 
		layout.setPortletId(id);
		layout.setDisplayName(name);
		layout.setPortletName(name);
		layout.setPluginId("formBiz");
		layout.setOrder(0);
		layout.setSize(PortletConstants.PortletSize.middle.ordinal());
		ImageLayout image=new ImageLayout();
		image.setImageUrl("vp-businesssolutionsgen") ;
		List<ImageLayout> images = new ArrayList<ImageLayout>() ;
		images.add(image);
		layout.setImageLayouts(images);
		return layout;
	}
	
	/**
	 * Flattens two levels: each direct child is followed by its own children, and deeper levels
	 * are not included. For A with children B (children C, D) and E the result is B, C, D, E; a
	 * menu without children yields itself alone, and null yields an empty list.
	 */
	private List<PrivMenuBO> getChildMenus(PrivMenuBO menu){
		List<PrivMenuBO> allMenu=new ArrayList<PrivMenuBO>();
		if(menu==null){
			return allMenu; 
		}
		List<PrivMenuBO> items=menu.getPrivMenuBOItems();
	    if(Strings.isNotEmpty(items)){
	    	for(PrivMenuBO item:items){
	    		allMenu.add(item);
	    		List<PrivMenuBO> subItems=item.getPrivMenuBOItems();
	    		if(Strings.isNotEmpty(subItems)){
	    			allMenu.addAll(subItems);
	    		}
	    	}
	    }
	    else{
	    	allMenu.add(menu);
	    }
		return allMenu;
	}
	
	/**
	 * Common tile builder; the id joins menu id, parent key and category id, e.g. menu 42 under
	 * key 7 gives "42|7|BusinessAppCategory".
	 */
	private ImagePortletLayout getImagePortletLayout(String parentId,PrivMenuBO menuBO,int order){
		ImagePortletLayout layout=new ImagePortletLayout();  
		layout.setId(menuBO.getId() + "|" + parentId + "|" + getCategoryId());
		layout.setCategory(getCategoryId()); 
		layout.setSubCategory(parentId); 
		layout.setDisplayName(menuBO.getName()); 
		layout.setPortletName(menuBO.getName());
		layout.setResourceCode(menuBO.getResourceCode()); 
		layout.setPluginId("formBiz");
		layout.setOrder(order); 
		layout.setPortletId(menuBO.getId().toString()); 
		Integer ext12 = menuBO.getExt12();
		// Applies only when the parent key is all digits, so the "mobileBusiness" key never takes
		// the parent name.
		if(ext12!=null  && ext12==20 && Strings.isNotBlank(parentId) && Strings.isDigits(parentId) ){
			PrivMenuBO targetMenu = privilegeCache.getMenuById(Long.valueOf(parentId));
			if(targetMenu!=null){
				layout.setDisplayName(targetMenu.getName());  //使用父菜单的名称作为显示名称
				layout.setPortletName(targetMenu.getName());
			}
		}
		String url =menuBO.getResourceNavurl(); 
		//移动端使用的路径
		String mUrl="";
		// Mobile tiles drop the desktop URL and carry "bizMenuId|id|name", or
		// "cap4BizMenuId|id|name" for cap4 menus.
		if("mobileBusiness".equals(parentId)){
			url=null;
			if(menuBO.getType()!=null && menuBO.getType()==PrivMenuTypeEnums.businessCap4Menu.getKey()){
				mUrl="cap4BizMenuId"+"|"+menuBO.getId()+"|"+menuBO.getName();
			}else{
			    mUrl="bizMenuId"+"|"+menuBO.getId()+"|"+menuBO.getName();
			}
		}else{
			// Other tiles get "businessMenu|" followed by a JSON-style object built by
			// concatenation; any null field appears as the text null.
			mUrl="businessMenu|{\"id\":\""+menuBO.getId()+"\","+"\"name\":\""+menuBO.getName()+"\","+"\"sourceId\":\""+menuBO.getExt17()+"\","+"\"sourceType\":\""+menuBO.getExt12()+"\","+"\"formAppmainId\":\""+menuBO.getExt18()+"\","+"\"menuType\":\""+menuBO.getType()+"\","+"\"flowMenuType\":\""+menuBO.getExt14()+"\" }";
		}
		layout.setPortletUrl(url); 
		// A target of "newWindow" opens the tile in a separate window, and any other value,
		// including null, opens it in the workspace.
		layout.setPortletUrlType("newWindow".equals(menuBO.getTarget()) ? PortletConstants.UrlType.open.name() : PortletConstants.UrlType.workspace.name()); 
		layout.setMobileUrl(mUrl);
		layout.setSize(PortletConstants.PortletSize.middle.ordinal());
		ImageLayout image=new ImageLayout();
		// The icon is picked by the ext12 number as text; a null ext12 becomes an empty string and
		// falls to the last branch.
		String MenuType= menuBO.getExt12()==null? "" : menuBO.getExt12().toString();	
		//按菜单类型设置图标
		if("5".equals(MenuType)){
			image.setImageUrl("vp-formstatistics");  //表单统计
		}else if("6".equals(MenuType)){
			image.setImageUrl("vp-formquery");   //数据查询
		}else if("7".equals(MenuType) || "8".equals(MenuType) || "9".equals(MenuType) || "10".equals(MenuType) || "11".equals(MenuType) || "12".equals(MenuType) || "13".equals(MenuType) || "14".equals(MenuType)){
			image.setImageUrl("vp-cultureconstruction");  //配置页面
		}else if("4".equals(MenuType)){
			image.setImageUrl("vp-doccenter");  //知识文档
		}else if("1".equals(MenuType) || "2".equals(MenuType) || "3".equals(MenuType)){
			image.setImageUrl("vp-newaffair");  //模板
		}else{
			// When no type matches, flagged menus use their own icon: uploaded-file URLs are kept
			// and parsed for a file id and creation date, icons naming a "vp-" style are used as
			// they are, and any other icon gets the generic solution icon.
			if("1".equals(menuBO.getExt2())){
				if(Strings.isNotBlank(menuBO.getIcon())){
					if(menuBO.getIcon().indexOf("/fileUpload.do")>-1){
						image.setImageUrl(menuBO.getIcon());
						String[] strs=subStrUrl2FileId(menuBO.getIcon());
						image.setImageId(strs[0]);
						image.setCreateDate(strs[1]);
					}else{
						image.setImageUrl((menuBO.getIcon().indexOf("vp-")>-1)?menuBO.getIcon():"vp-businesssolutionsgen") ;
					}
				}else{
					image.setImageUrl("vp-related") ; 
				}
			}else{
				image.setImageUrl("vp-related") ; 
			}
		}
		image.setImageType(PortletConstants.ImageType.system);
		List<ImageLayout> images = new ArrayList<ImageLayout>() ;
		images.add(image);
		layout.setImageLayouts(images);
		return layout;
	}
	
	/**
	 * Returns a two-element array of file id and creation date, each left null when not found. The
	 * file id is taken only when an "&" follows it, e.g. "fileId=123&x=1" gives "123".
	 */
	private String[] subStrUrl2FileId(String url){
		String[] result=new String[2];
		try {
			if(Strings.isNotBlank(url)){
				int startIndex1=url.indexOf("fileId=");
				String s1=url.substring(startIndex1+7);
				int endIndex1=s1.indexOf("&");
				if(endIndex1>-1){
					result[0]=s1.substring(0, endIndex1);
				}
				int startIndex11=url.indexOf("createDate=");
				if(startIndex11>-1){
					String s2=url.substring(startIndex11+11);
					int endIndex11=s2.indexOf("&");
					// Without an "&" after the date this substring throws; the catch below logs it
					// and the date stays null.
					String date=s2.substring(0, endIndex11);
					// The date is kept only in the year-month-day digit form.
					if(date.matches("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$")){
						result[1]=date;
					}
				}
				
			}
	     } catch (Exception e) {
	    	 // Any parsing exception is logged and the partly filled array is returned.
	    	 LOGGER.error("",e);
		}
		return result;
	}
	
	

	@Override
	public ImagePortletLayout getPortletProperty(Map<String, Object> params) {
		// Both keys default to empty strings; the result is null when the portlet is not found or
		// not permitted.
		String subCategoryKey=ParamUtil.getString(params,"subCategory","");
		String portletId=ParamUtil.getString(params,"portletId","");
		ImagePortletLayout layout=null;
		User user = AppContext.getCurrentUser();
		try {
			List<PrivMenuBO>  subMenus=null;
			if("mobileBusiness".equals(subCategoryKey)){
				// Administrators get the generic mobile tile from getImagePortletLayout4Business,
				// not the full builder.
				if(user.isAdministrator()){
					List<PrivMenuBO>  menus=getAllBusinessMenuForAdmin(user.getLoginAccount());
					for(PrivMenuBO m:menus){
						 if(m.getId().toString().equals(portletId)){
							  layout=getImagePortletLayout4Business(m.getId().toString(),m.getName());
						 }
					}
					return layout;
				}
				// Members are matched against getAllBusinessMenuByMember here, whereas the mobile
				// listing uses getBusinessMenuByMember.
				List<PrivMenuBO> allBussinessMenuList = privilegeMenuManager.getAllBusinessMenuByMember(user.getId(),user.getAccountId());
				for(PrivMenuBO menu : allBussinessMenuList){
					if(menu.getId().toString().equals(portletId)){
						layout=getImagePortletLayout(subCategoryKey, menu,0);
					}
				}
				return layout;
			}else{
				if(AppContext.isAdministrator()){
					Long menuId=Long.valueOf(subCategoryKey);
					PrivMenuBO topMenus= privilegeCache.getMenuById(menuId);
					subMenus=getChildMenus(topMenus);
					// getChildMenus never returns null, so only the empty case needs checking.
					if(subMenus.size()==0){
						return layout;
					}
					for(PrivMenuBO menu : subMenus){
						if(menu.getId().toString().equals(portletId)){
							layout=getImagePortletLayout(subCategoryKey, menu, 0);
						}
					}
					return layout;
				}else{
					// Members need both keys to be numeric; the cached menu is checked by the
					// matching business manager under the app menu id, and a tile is built only if
					// it comes back authorized and has a navigation URL.
					Long subMenuId=Long.parseLong(portletId);
					PrivMenuBO targetMenu= privilegeCache.getMenuById(subMenuId);
					if(null != targetMenu){
						List<PrivMenuBO> list=new ArrayList<PrivMenuBO>();
						list.add(targetMenu);
						Long appMenuId=Long.parseLong(subCategoryKey);
						if(targetMenu.getType()!=null && targetMenu.getType()==PrivMenuTypeEnums.businessCap4Menu.getKey()){
							subMenus=businessManager4.checkMenuAuthForShortCut(appMenuId,list);
						}else{
							subMenus=businessManager.checkMenuAuthForShortCut(appMenuId,list);
							
						}
					}
					if(Strings.isNotEmpty(subMenus)){
						for(PrivMenuBO menu : subMenus){
							if(menu.getId().toString().equals(portletId)){
								if(Strings.isNotBlank(menu.getResourceNavurl())){
								   layout=getImagePortletLayout(subCategoryKey, menu, 0);
								}
							}
						}
					}
					return layout;
				}
			}
		} catch (BusinessException e) {
			LOGGER.error("",e);
		}
		// Reached only after a BusinessException was logged.
		return null;
	}

	@Override
	public int getPortletTipNumber(String portletId) {
		// A value of -1 reports that this category shows no tip count.
		return -1;
	}
	@Override
	public int getPortletTipNumber(Map<String, Object> params) {
		return -1;
	}
	
	/**
	 * 获取移动端自定义应用磁贴列表。
	 * @param string 未使用
	 * @return Map<String,List<ImagePortletLayout>>
	 */
	@Override
	public Map<String, List<ImagePortletLayout>> getMobilePortlets(String string) {
		// Unlike the desk listing, menus here are neither sorted nor given an account suffix, and
		// the list is stored under the key "2".
		Map<String, List<ImagePortletLayout>> result = new HashMap<String, List<ImagePortletLayout>>();
		List<ImagePortletLayout> layouts = new ArrayList<ImagePortletLayout>();
		try {
            User user = AppContext.getCurrentUser();
            List<PrivMenuBO> menuList = privilegeMenuManager.getBusinessMenuByMember(
                    user.getId(), user.getAccountId());
            int i = 0;
            for (PrivMenuBO menu : menuList) {
                if ("1".equals(menu.getExt2())) {
                    ImagePortletLayout layout = getImagePortletLayout("mobileBusiness", menu, i);
                    layouts.add(layout);
                    i = i + 1;
                }
            }
        } catch (BusinessException e) {
            LOGGER.error("移动端磁贴定制应用获取出错！", e);
        }
		result.put("2", layouts);
		return result;
	}
	
	@Override
	 public Map<String, ImagePortletLayout> doBatchAuthCheck(PortalCustomizeMenuParam authParam){
		 authParam.getCategoryId();
		 
		 Set<String> subCategorySet= authParam.getSubCategorySet();
		 authParam.getPortletIdSet();
		 Map<String,Set<String>> subCateGory2PortletIdsMap=authParam.getSubCateGory2PortletIdsMap();
		 authParam.getSpaceType();
		   
		 Map<String,ImagePortletLayout> imagePortletLayoutMap=new HashMap<String,ImagePortletLayout>();
		 List<PrivMenuBO>  subMenus=null;
	
		 User user = AppContext.getCurrentUser();
			 try {
                // When the mobile key is present only that subcategory is processed, through the
                // same choices as getPortletProperty.
                if (subCategorySet.contains("mobileBusiness")) {
                    String subCategoryKey = "mobileBusiness";
                    Set<String> subCateGory2PortletIds = subCateGory2PortletIdsMap.get(subCategoryKey);
                    if (null != subCateGory2PortletIds && !subCateGory2PortletIds.isEmpty()) {
                        if (user.isAdministrator()) {
                            List<PrivMenuBO> menus = getAllBusinessMenuForAdmin(user.getLoginAccount());
                            for (PrivMenuBO m : menus) {
                                //如果快捷入口 portletid(menuId)包含在授权的PortletId列表中(管理员默认全部有权限)
                                String portletId = m.getId().toString();
                                if (subCateGory2PortletIds.contains(portletId)) {
                                    ImagePortletLayout layout = getImagePortletLayout4Business(m.getId().toString(), m.getName());
                                    imagePortletLayoutMap.put(portletId, layout);
                                }
                            }
                        } else {
                            List<PrivMenuBO> allBussinessMenuList = privilegeMenuManager.getAllBusinessMenuByMember(user.getId(),
                                    user.getAccountId());
                            for (PrivMenuBO menu : allBussinessMenuList) {
                                String portletId = menu.getId().toString();
                                if (subCateGory2PortletIds.contains(portletId)) {
                                    ImagePortletLayout layout = getImagePortletLayout(subCategoryKey, menu, 0);
                                    imagePortletLayoutMap.put(portletId, layout);
                                }
                            }
                        }

                    }
                } else {
                    // Administrators are granted every requested child found two levels under each
                    // subcategory menu.
                    if (AppContext.isAdministrator()) {
                        for (String subCategoryKey : subCategorySet) {
                            Set<String> subCateGory2PortletIds = subCateGory2PortletIdsMap.get(subCategoryKey);
                            if (null != subCateGory2PortletIds && !subCateGory2PortletIds.isEmpty()) {
                            	//获取父级菜单下的子级菜单
								Long menuId=Long.valueOf(subCategoryKey);
								PrivMenuBO topMenus= privilegeCache.getMenuById(menuId);
								subMenus=getChildMenus(topMenus);
                                if (null != subMenus && !subMenus.isEmpty()) {
                                    for (PrivMenuBO menu : subMenus) {
                                        //如果快捷入口 portletid(menuId)包含在授权的PortletId列表中(管理员默认全部有权限)
                                        String portletId = menu.getId().toString();
                                        if (subCateGory2PortletIds.contains(portletId)) {
                                            ImagePortletLayout layout = getImagePortletLayout(subCategoryKey, menu, 0);
                                            imagePortletLayoutMap.put(portletId, layout);
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                    	/************授权相关批量检测***************start*****/
                    	Set<Integer> menuTypeCap3 = new HashSet<Integer>();
                    	// Requested menus are grouped per subcategory into cap3 and cap4 lists,
                    	// along with the set of ext12 types each group contains, so each business
                    	// manager is called once for the whole batch.
                    	Set<Integer> menuTypeCap4 = new HashSet<Integer>();
                    	Map<String, List<PrivMenuBO>> mapListCap3 = new HashMap<String, List<PrivMenuBO>>();
                    	Map<String, List<PrivMenuBO>> mapListCap4 = new HashMap<String, List<PrivMenuBO>>();
							for (String subCategoryKey : subCategorySet) {
								Set<String> subCateGory2PortletIds = subCateGory2PortletIdsMap
										.get(subCategoryKey);
								// In this branch every subcategory key must have an entry in the
								// portlet id map.
								for (String portletId : subCateGory2PortletIds) {
									Long subMenuId = Long.parseLong(portletId);
									PrivMenuBO targetMenu = privilegeCache
											.getMenuById(subMenuId);
									if (null != targetMenu) {
										if(targetMenu.getType()!=null && targetMenu.getType()==PrivMenuTypeEnums.businessCap4Menu.getKey()){
											
											List<PrivMenuBO> listCap4 = mapListCap4
													.get(subCategoryKey);
											// Each subcategory list is created on first use.
											if (null == listCap4) {
												listCap4 = new ArrayList<PrivMenuBO>();
											}
											listCap4.add(targetMenu);
											mapListCap4.put(subCategoryKey,
													listCap4);
											menuTypeCap4
													.add(targetMenu.getExt12());
											// Skips the cap3 grouping so each menu lands in
											// exactly one group.
											continue;
										}
										List<PrivMenuBO> listCap3 = mapListCap3
												.get(subCategoryKey);
										if (null == listCap3) {
											listCap3 = new ArrayList<PrivMenuBO>();
										}
										listCap3.add(targetMenu);
										mapListCap3.put(subCategoryKey,
												listCap3);
										menuTypeCap3.add(targetMenu
												.getExt12());
									}
								}
							}
							/** 批量获取cap3的授权信息 **/
						if (null != mapListCap3 && !mapListCap3.isEmpty()) {
							Map<String, ImagePortletLayout> imagePortletLayoutMapCap3 = businessManager
									.checkMenuAuthBatch(menuTypeCap3,
											mapListCap3);
							if (null != imagePortletLayoutMapCap3) {
								imagePortletLayoutMap
										.putAll(imagePortletLayoutMapCap3);
							}
						}
						/** 批量获取cap4的授权信息 **/
						if (null != mapListCap4 && !mapListCap4.isEmpty()) {
							// Cap4 results are merged after cap3 results, so for a duplicate
							// portlet id the cap4 tile is kept.
							Map<String, ImagePortletLayout> imagePortletLayoutMapCap4 = businessManager4
									.checkMenuAuthBatch(menuTypeCap4,
											mapListCap4);
							if (null != imagePortletLayoutMapCap4) {
								imagePortletLayoutMap
										.putAll(imagePortletLayoutMapCap4);
							}
						}
                    	/************授权相关批量检测***************end*****/
                    }

                }
            } catch (BusinessException e) {
            	// On failure the tiles gathered before the exception are still returned.
            	LOGGER.error("", e);
            }

		 return imagePortletLayoutMap;
	 }

}
