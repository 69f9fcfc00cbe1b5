/*
 * Offers business maps as second-level menu entries of a business configuration. getFormAppBOList
 * lists the account's maps that are second-level, in state 1, belong to bizId and match an
 * optional subject search, and appends a root node they point to. getMenuURL builds the viewer
 * link from the item's sourceId. checkRight and checkExist both re-read the map before allowing or
 * keeping an item.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.modules.business.BusinessSourceType;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.template.enums.TemplateEnum;
import com.rentedex.ctp.form.modules.bizmap.manager.BizMapManager;
import com.rentedex.ctp.form.po.CtpBizMap;
import com.rentedex.ctp.form.service.FormService;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务建模二级菜单
 *
 */
public class BusinessSourceType4BizMap extends BusinessSourceType{
	private BizMapManager bizMapManager;
	
	@Override
	public String getId() {
		return "bizmap";
	}
	
	@Override
	public String getName() {
		return ResourceUtil.getString("form.bizconfig.link.label.businessmap");
	}
	
	@Override
	public String getSupportedTypeCode(){
		return "17";
	}
	
	@Override
	public String getSupportedSearchType() {
		return "2";
	}
	
	@Override
	public List<FormAppBO> getFormAppBOList(User user,String conditionType,
			String conditionValue, boolean isAll,Long bizId) throws BusinessException {
		// The account comes from AppContext rather than from the user argument.
		List<CtpBizMap> maps = bizMapManager.getBizMapList(AppContext.currentAccountId(), 1);
		List<FormAppBO> list = new ArrayList<FormAppBO>();
		if(Strings.isNotEmpty(maps)){
			for(CtpBizMap map : maps) {
				if(!map.isSecondLevelMenu()){
					continue;
				}
				//仅显示状态为1的数据
				if(map.getState() == null || map.getState() != 1) {
					continue;
				}
				// 只保留属于当前业务配置的
				if (map.getBizId() == null || !bizId.equals(map.getBizId())) {
					continue;
				}
	
				// 如果是搜索
				if (Strings.isNotBlank(conditionType)
						&& TemplateEnum.searchCondtion.subject.name()
								.equals(conditionType)
						&& !map.getName().contains(conditionValue)) {
					continue;
				}
				FormAppBO bo = new FormAppBO();
				bo.setId(map.getId().toString());
				bo.setSourceValue(map.getId());
				// Each map entry uses the root key as its categoryId, matching the id of the root
				// node added below, which makes them its children.
				bo.setCategoryId(Enums.SourceType.SOURCE_TYPE_ROOT.getKey() + "");
				bo.setName(map.getName());
				bo.setTitle(map.getName());
				bo.setSourceType(Enums.SourceType.SOURCE_TYPE_BIZMAP.getKey());
				bo.setSourctTypeName(this.getName());
				list.add(bo);
			}
		}
		// 添加根节点
		FormAppBO bo = new FormAppBO();
		bo.setId(Enums.SourceType.SOURCE_TYPE_ROOT.getKey() + "");
		bo.setName(this.getName());
		bo.setSourceType(Enums.SourceType.SOURCE_TYPE_BIZMAP.getKey());
		list.add(bo);
		return list;
	}
	
	@Override
	public String getMenuURL(CtpBizConfigItem bizConfigItem,CapBizConfig bizConfig) throws BusinessException {
		// For sourceId 123, the link ends in "mapId=123".
		return "/form/bizMap.do?method=viewBizMap&srcFrom=bizconfig&mapId=" + bizConfigItem.getSourceId();
	}
	
		
	@Override
	public boolean checkRight(User user, CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig)
			throws BusinessException{
		CtpBizMap map = bizMapManager.getBizMap(bizConfigItem.getSourceId());
		// The map must still exist and be a second-level menu before FormService is asked whether
		// the user holds BIZMAP rights on it. Short-circuiting skips that call when the map is
		// missing.
		return map != null && map.isSecondLevelMenu() && FormService.checkRight(Enums.FormModuleAuthModuleType.BIZMAP, bizConfigItem.getSourceId(), user.getId());
	}
	

	@Override
	public boolean checkExist(CtpBizConfigItem bizConfigItem,
			CapBizConfig bizConfig) throws BusinessException {
		CtpBizMap map = bizMapManager.getBizMap(bizConfigItem.getSourceId());
		// Same structural test as checkRight, without the permission check.
		return map != null && map.isSecondLevelMenu();
	}
	
	public void setBizMapManager(BizMapManager bizMapManager) {
		this.bizMapManager = bizMapManager;
	}
}
