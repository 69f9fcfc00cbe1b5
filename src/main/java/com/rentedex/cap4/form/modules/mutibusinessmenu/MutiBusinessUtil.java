/*
 * Converts form-app business objects into multi-business menu items, and expands a saved menu's
 * parallel arrays into menu items and privilege menu entries. toMutiFormAppBOList copies the same
 * eight fields from either of two FormAppBO classes, chosen by appType. getPrivMenuList reads
 * eight string arrays from the menu's extra attributes and builds one item and one PrivMenuBO per
 * menu name. It then stores both lists on the bean.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CapMutiBusinessMenu;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.enums.PrivMenuTypeEnums;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class MutiBusinessUtil {

	public static void toMutiFormAppBOList(Object object, List<MutiFormAppBO> mutiFormAppBOList, int appType){
		// A null or non-List argument is ignored, and an appType outside the two business kinds
		// adds nothing, so the target list is left unchanged.
		if(object==null ||!(object instanceof List)){
			return;
		}
		if(MutiBusinessEnums.MutiAppType.businessCap4.getKey()==appType){
			// The cast is unchecked, so the caller must pass elements of the class matching
			// appType, or the loop throws ClassCastException.
			for(FormAppBO formAppBO: (List<FormAppBO>)object){
				MutiFormAppBO mutiFormAppBO = new MutiFormAppBO(formAppBO.getId(), formAppBO.getName(), formAppBO.getFormAppmainId(), formAppBO.getSourceType(),
						formAppBO.getSourctTypeName(), formAppBO.getSourceValue(), formAppBO.getCategoryId(), formAppBO.getTitle());
				mutiFormAppBO.setAppType(appType);
				mutiFormAppBOList.add(mutiFormAppBO);
			}
		}else if(MutiBusinessEnums.MutiAppType.businessCap3.getKey()==appType){
			for(com.rentedex.ctp.form.modules.business.FormAppBO formAppBO:(List<com.rentedex.ctp.form.modules.business.FormAppBO>)object){
				MutiFormAppBO mutiFormAppBO = new MutiFormAppBO(formAppBO.getId(), formAppBO.getName(), formAppBO.getFormAppmainId(), formAppBO.getSourceType(),
						formAppBO.getSourctTypeName(), formAppBO.getSourceValue(), formAppBO.getCategoryId(), formAppBO.getTitle());
				mutiFormAppBO.setAppType(appType);
				mutiFormAppBOList.add(mutiFormAppBO);
			}
		}
	} 

	public static void getPrivMenuList(MutiBusinessMenuBean mutiBusinessMenuBean, CapMutiBusinessMenu mutiBusinessMenu) {
		String[] sourceTypeArray     = (String[]) mutiBusinessMenu.getExtraAttr("MUTI_MENU_SOURCE_TYPE_ARRAY");
		String[] sourceIdArray       = (String[]) mutiBusinessMenu.getExtraAttr("MUTI_MENU_SOURCE_ID_ARRAY");
		String[] menuNameArray       = (String[]) mutiBusinessMenu.getExtraAttr("MUTI_MENU_NAME_ARRAY");
		String[] formAppmainIdArray  = (String[]) mutiBusinessMenu.getExtraAttr("MUTI_MENU_FORM_ID_ARRAY");
		String[] flowMenuTypeArray   = (String[]) mutiBusinessMenu.getExtraAttr("MUTI_MENU_TYPE_ARRAY");
		String[] menuIdArray         = (String[]) mutiBusinessMenu.getExtraAttr("MUTI_MENU_ID_ARRAY");
		String[] menuIconArray       = (String[]) mutiBusinessMenu.getExtraAttr("MUTI_MENU_ICON_ARRAY");
		String[] menuAppTypeArray    = (String[]) mutiBusinessMenu.getExtraAttr("MUTI_MENU_APP_TYPE_ARRAY");
		
		List<PrivMenuBO> privMenuBOS = new ArrayList<PrivMenuBO>();
		List<MutiBusinessMenuItem> mutiBusinessMenuItems = new ArrayList<MutiBusinessMenuItem>();
		long parentId = mutiBusinessMenuBean.getMenuId();
		
		// Every array is read at the same index i, so each must be at least as long as the name
		// array. With no names, both lists are set empty.
		if(menuNameArray!=null && menuNameArray.length>0){
			// Sort numbers start at 1100 and rise by one per entry, so the third entry gets 1102
			// on both the item and its privilege menu.
			int sort = 1100;
			int i = 0;
			for(int j=menuNameArray.length;i<j;i++){
				MutiBusinessMenuItem mutiBusinessMenuItem = new MutiBusinessMenuItem();
				mutiBusinessMenuItem.setNewId();
				mutiBusinessMenuItem.setMutiMenuId(mutiBusinessMenu.getId());
				mutiBusinessMenuItem.setName(menuNameArray[i]);
				// Integer.parseInt and Long.parseLong throw NumberFormatException on a non-numeric
				// value, so one bad entry aborts the whole conversion.
				mutiBusinessMenuItem.setFlowMenuType(Integer.parseInt(flowMenuTypeArray[i]));
				mutiBusinessMenuItem.setSourceType(Integer.parseInt(sourceTypeArray[i]));
				mutiBusinessMenuItem.setSourceId(Long.parseLong(sourceIdArray[i]));
				mutiBusinessMenuItem.setFormAppmainId(Long.parseLong(formAppmainIdArray[i]));
				mutiBusinessMenuItem.setMenuId(Long.parseLong(menuIdArray[i]));
				mutiBusinessMenuItem.setSortId(sort);
				mutiBusinessMenuItem.setMenuIcon(menuIconArray[i]);
				mutiBusinessMenuItem.setAppType(Integer.valueOf(menuAppTypeArray[i]));
				mutiBusinessMenuItems.add(mutiBusinessMenuItem);
				
				PrivMenuBO privMenuBO = mutiBusinessMenuItem.getPrivMenuBO();
				privMenuBO.setId(mutiBusinessMenuItem.getMenuId());
				privMenuBO.setName(mutiBusinessMenuItem.getName());
				privMenuBO.setExt2("2");
				privMenuBO.setExt13(sort);
				privMenuBO.setIcon(mutiBusinessMenuItem.getMenuIcon());
				// Every entry hangs under the bean's menu id as its parent.
				privMenuBO.setParentId(parentId);
				privMenuBO.setCreatedate(DateUtil.currentDate());
				privMenuBO.setCreateuserid(AppContext.currentUserId());
				String appTypeKey = menuAppTypeArray[i];
				// A blank app type is stored as -1 in ext15. Of the known types, only businessCap4
				// also gets a URL, built from this entry's fields and the menu's name and id.
				if(Strings.isBlank(appTypeKey)){
					appTypeKey="-1";
				}else{
					MutiBusinessEnums.MutiAppType appType = MutiBusinessEnums.MutiAppType.getStateByKey(Integer.parseInt(appTypeKey));
					switch(appType){
						case businessCap4:
							// This call must follow the setId and setName calls above, since
							// getAction reads both from privMenuBO.
							privMenuBO.setUrl(BizUtil.getAction(privMenuBO.getId(), privMenuBO.getExt14(), privMenuBO.getExt12(), privMenuBO.getExt17(), privMenuBO.getExt18(), mutiBusinessMenu.getName(),privMenuBO.getName(),mutiBusinessMenu.getId()));
							break;
						default:
							break;
					}
				}
				privMenuBO.setExt15(Integer.valueOf(appTypeKey));
				privMenuBO.setType(PrivMenuTypeEnums.businessCap4Menu.getKey());//移动端用的菜单类型
				privMenuBO.setSortid(sort);
				sort++;
				privMenuBOS.add(privMenuBO);
				
			}
		}
		mutiBusinessMenuBean.setMenuList(privMenuBOS);
		mutiBusinessMenuBean.setItems(mutiBusinessMenuItems);
	}
}
