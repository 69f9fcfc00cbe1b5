/* Stand-in for the platform's menu cache (bean "privilegeCache"): answers from the stored menus. */
package com.rentedex.ctp.privilege.dao;

import java.util.Arrays;
import java.util.List;

import com.rentedex.ctp.privilege.bo.PrivMenuBO;

public class PrivilegeCacheImpl implements PrivilegeCache {

    @Override
    public PrivMenuBO getMenuById(Long menuId) {
        return PrivilegeStore.getInstance().menu(menuId);
    }

    @Override
    public List<PrivMenuBO> getMenuByRoleFonEntity(Long[] roleIds) {
        return PrivilegeStore.getInstance().menusOfRoles(Arrays.asList(roleIds));
    }
}
