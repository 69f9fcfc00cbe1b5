/*
 * Presents a user's business menu entries as image portlets under the id "customizeMenus".
 * getPortlet loads the current user's business menus and, for each top-level menu, collects its
 * children and grandchildren into a map keyed by id. The first top-level menu whose map holds the
 * requested portletId supplies the sub-category, and getImagePortletLayout builds the layout from
 * the matched entry. getData returns an empty list and getDataCount returns -1, so this portlet
 * supplies no list data.
 */
package com.rentedex.ctp.portal.portlet;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.manager.PrivilegeMenuManager;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title       : 自定义菜单</p>
 */
public class MenuPortlet implements BasePortlet {
	
	private static final Log LOGGER = LogFactory.getLog(MenuPortlet.class);
	private PrivilegeMenuManager privilegeMenuManager;
	
	public void setPrivilegeMenuManager(PrivilegeMenuManager privilegeMenuManager) {
		this.privilegeMenuManager = privilegeMenuManager;
	}

	@Override
	public String getId() {
		return "customizeMenus";
	}

	@Override
	public List<ImagePortletLayout> getData() {
		return Collections.emptyList();
	}

	@Override
	public ImagePortletLayout getPortlet(String portletId) {
		User user = AppContext.getCurrentUser();
		// 系统管理员、业务管理员没有菜单
		if (user.isAdmin()) {
			return null;
		}
		
		try {
	        List<PrivMenuBO> menuList=privilegeMenuManager.getBusinessMenuByMember(user.getId(),user.getAccountId());
	        Map<String,PrivMenuBO> menuMap=new HashMap<String,PrivMenuBO>();
	        for(PrivMenuBO menu:menuList){
	        	// The map is cleared for each top-level menu so that a match is attributed to the
	        	// menu being scanned, whose id becomes the sub-category. Only the two levels below
	        	// a top-level menu are searched.
	        	menuMap.clear();
	        	this.getChildMenus(menu,menuMap);
	        	String subCategroyKey=menu.getId().toString();
	        	if(menuMap.containsKey(portletId)){
	        		// A matched entry is always built with order 0.
	        		ImagePortletLayout layout=this.getImagePortletLayout(subCategroyKey,menuMap.get(portletId),0);
	        		return layout;
	        	}
	        }

		} catch (BusinessException e) {
		    // After logging, control falls through to the final return, so a lookup failure also
		    // yields null.
		    LOGGER.error("",e);
		}
		return null;
	}
	
	// 收集菜单的下一级和再下一级子菜单，按id放入menuMap
	private void getChildMenus(PrivMenuBO menu,Map<String,PrivMenuBO> menuMap){
		List<PrivMenuBO> items=menu.getPrivMenuBOItems();
		if(Strings.isNotEmpty(items)){
			for(PrivMenuBO item:items){
				// A later entry with the same id overwrites an earlier one in the map.
				menuMap.put(item.getId().toString(), item);
				List<PrivMenuBO> subItems=item.getPrivMenuBOItems();
				if(Strings.isNotEmpty(subItems)){
					for(PrivMenuBO sub:subItems){
						menuMap.put(sub.getId().toString(),sub);
					}
				}
			}
		}
	}
	
	private ImagePortletLayout getImagePortletLayout(String parentId,PrivMenuBO menuBO,int order){
		 ImagePortletLayout layout = new ImagePortletLayout();
	        // The id joins the entry id, the parent id and the category; for example, entry 15
	        // under parent 3 gives "15|3|BusinessAppCategory".
	        layout.setId(menuBO.getId()+"|"+parentId+ "|BusinessAppCategory");
	        layout.setCategory("BusinessAppCategory");
	        layout.setSubCategory(parentId);
	        layout.setDisplayName(menuBO.getName());
	        layout.setPortletName(menuBO.getName());
	        layout.setResourceCode(menuBO.getResourceCode());
	        layout.setPluginId("formBiz");
	        layout.setOrder(order);
	        layout.setPortletId(menuBO.getId().toString());
	        String url=menuBO.getResourceNavurl();
	        // String concatenation writes a null ext12 or ext17 as the text "null".
	        String mUrl="businessMenu|" + menuBO.getId()+"|"+menuBO.getExt12()+"|"+menuBO.getExt17();
	        // Under the "mobileBusiness" parent, the desktop URL is dropped and the mobile URL
	        // shrinks to "bizMenuId|<id>".
	        if("mobileBusiness".equals(parentId)){
	        	url=null;
	        	mUrl="bizMenuId|" + menuBO.getId();
	        }
	        layout.setPortletUrl(url);
	        // A target of "newWindow" opens the entry in a new window, and every other target,
	        // including null, opens it in the workspace.
	        layout.setPortletUrlType("newWindow".equals(menuBO.getTarget())?PortletConstants.UrlType.open.name():PortletConstants.UrlType.workspace.name());
	        layout.setMobileUrl(mUrl);
	        layout.setSize(PortletConstants.PortletSize.middle.ordinal());
	        ImageLayout image = new ImageLayout();
	        // The icon is chosen from ext12 as text: 5, 6, 7 to 14, 4 and 1 to 3 each pick their
	        // own image, while null or any other value falls back to "vp-related".
	        String MenuType = menuBO.getExt12() == null ? "" : menuBO.getExt12().toString();
	        if("5".equals(MenuType)) {
	        	image.setImageUrl("vp-formstatistics");
	        }
	        else if("6".equals(MenuType)) {
	        	image.setImageUrl("vp-formquery");
	        }
	        else if("7".equals(MenuType) || "8".equals(MenuType)
					|| "9".equals(MenuType) || "10".equals(MenuType)
					|| "11".equals(MenuType) || "12".equals(MenuType)
					|| "13".equals(MenuType) || "14".equals(MenuType))
	        {
	        	image.setImageUrl("vp-cultureconstruction");
	        }
			else if("4".equals(MenuType)) {
				image.setImageUrl("vp-doccenter");
			}
			else if("1".equals(MenuType) || "2".equals(MenuType) || "3".equals(MenuType)) {
				image.setImageUrl("vp-newaffair");
			}
			else {
				image.setImageUrl("vp-related");
			}
	        image.setImageType(PortletConstants.ImageType.system);
	        List<ImageLayout> images = new ArrayList<>(); 
	        images.add(image);
	        layout.setImageLayouts(images );
	        return layout;
	}

	@Override
	public boolean isAllowUsed() {
		return true;
	}

	@Override
	public int getDataCount(String portletId) {
		// -1 is returned for every portletId, because this portlet does not report a count.
		return -1;
	}

	@Override
	public boolean isAllowDataUsed(String portletId) {
		return true;
	}
}
