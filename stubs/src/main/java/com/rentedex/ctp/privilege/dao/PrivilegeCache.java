/* Stand-in for the platform's menu cache: only the members this module calls. */
package com.rentedex.ctp.privilege.dao;

import java.util.List;

import com.rentedex.ctp.privilege.bo.PrivMenuBO;

public interface PrivilegeCache {

    /** The menu with its sub-menus, or null. */
    PrivMenuBO getMenuById(Long menuId);

    /** The menus the roles open. */
    List<PrivMenuBO> getMenuByRoleFonEntity(Long[] roleIds);
}
