/*
 * Decides which of a member's role menus are granted, splitting the work between the older CAP3
 * checker and pluggable CAP4 checkers. Roles are first sorted into CAP3 and CAP4 groups by their
 * menus, and the CAP3 group goes to the injected CAPMenuManager. The CAP4 roles are grouped by a
 * check id from BizUtil, and each group is sent to the BizMenuAuthCheckInterface found for that
 * id. Granted menus from all checkers are merged into one list, with CAP4 results first.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.datasource.annotation.DataSourceName;
import com.rentedex.ctp.datasource.annotation.ProcessInDataSource;
import com.rentedex.ctp.form.modules.business.CAPMenuManager;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.enums.PrivMenuTypeEnums;
import com.rentedex.ctp.privilege.manager.FormMenuManager;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 对接门户和组织模型之间的权限控制接口规范
 * 
 * 通过权限控制id串来区分不同的业务权限控制实现。
 */
@ProcessInDataSource(name = DataSourceName.WORKFLOW)
public class FormMenuManagerImpl implements FormMenuManager {

    private final Log log = CtpLogFactory.getLog(FormMenuManagerImpl.class);

    private CAPMenuManager cap3FormMenuManager;

	@Override
    public List<PrivMenuBO> checkMenuAuth(Long memberId, Long accountId , Map<V3xOrgRole, List<PrivMenuBO>> roleMenus0) throws BusinessException {
		// Null or empty input returns an immutable empty list, so callers cannot add to it.
		if(roleMenus0 == null || roleMenus0.isEmpty()){
			return Collections.emptyList();
		}

		Map<V3xOrgRole, List<PrivMenuBO>> roleMenusCap4 = new HashMap<V3xOrgRole, List<PrivMenuBO>>();
		Map<V3xOrgRole, List<PrivMenuBO>> roleMenusCap3 = new HashMap<V3xOrgRole, List<PrivMenuBO>>();
		for (Map.Entry<V3xOrgRole, List<PrivMenuBO>> roleMenu : roleMenus0.entrySet()) {
			V3xOrgRole orgRole = roleMenu.getKey();
			List<PrivMenuBO> privMenuBOList = roleMenu.getValue();

			//分开校验，如果其中一个是CAP4菜单，那么这组菜单都认为是CAP4的，校验CAP4的规则
			//否则使用cap3.x的权限校验接口
			boolean cap4Menu = false;
			// One businessCap4Menu entry is enough to move the role's whole list: a role holding
			// one CAP4 menu and two others goes entirely to roleMenusCap4.
			for (PrivMenuBO privMenuBO : privMenuBOList) {
				if(privMenuBO.getType() != null && privMenuBO.getType().intValue() == PrivMenuTypeEnums.businessCap4Menu.getKey()){
					cap4Menu = true;
					break;
				}
			}

			if(cap4Menu){
				roleMenusCap4.put(orgRole, privMenuBOList);
			}else{
				roleMenusCap3.put(orgRole, privMenuBOList);
			}
		}

		//1.先校验cap3
		List<PrivMenuBO> cap3PrivMenu = new ArrayList<PrivMenuBO>();
		// Without a CAP3 checker the CAP3 roles grant nothing, since cap3PrivMenu stays empty.
		if(cap3FormMenuManager != null){
			cap3PrivMenu = cap3FormMenuManager.checkMenuAuth(memberId, accountId, roleMenusCap3);
		}
		
		//2.校验CAP4
		//对所有角色按照控制器分组
		Map<String, List<V3xOrgRole>> authId2Roles = new HashMap<String, List<V3xOrgRole>>();
		for (Map.Entry<V3xOrgRole, List<PrivMenuBO>> roleMenu : roleMenusCap4.entrySet()) {
			V3xOrgRole orgRole = roleMenu.getKey();
			String authId = BizUtil.getMenuAuthCheckId(orgRole.getId(), orgRole);
			Strings.addToMap(authId2Roles, authId, orgRole);
		}


		//获取对应控制器的实现
        List<PrivMenuBO> result = new ArrayList<PrivMenuBO>();
		for (Map.Entry<String, List<V3xOrgRole>> authId2Role : authId2Roles.entrySet()) {
        	String authId = authId2Role.getKey();
        	List<V3xOrgRole> orgRoles = authId2Role.getValue();

        	BizMenuAuthCheckInterface manager = BizUtil.getMenuAuthCheck(authId);
			// Roles whose check id has no implementation are skipped, so none of their menus reach
			// the result.
			if(manager == null){
				log.warn("校验角色菜单权限时，对应的权限校验实现类不存在：id=" + authId);
				continue;
			}
	        
			// Each checker receives only the roles in its own group, with their menus looked up
			// again in roleMenusCap4.
			Map<V3xOrgRole, List<PrivMenuBO>> roleMenus = new HashMap<V3xOrgRole, List<PrivMenuBO>>();
			for (V3xOrgRole v3xOrgRole : orgRoles) {
				roleMenus.put(v3xOrgRole, roleMenusCap4.get(v3xOrgRole));
			}

			List<PrivMenuBO> temp = manager.checkMenuAuth(memberId, accountId, roleMenus);
			// A null answer from a checker is treated as no granted menus.
			if(temp != null){
				result.addAll(temp);
			}
        }

		if(Strings.isNotEmpty(cap3PrivMenu)){
			result.addAll(cap3PrivMenu);
		}

        return result;

	}

	public void setCap3FormMenuManager(CAPMenuManager cap3FormMenuManager) {
		this.cap3FormMenuManager = cap3FormMenuManager;
	}
}
