/* Stand-in for the platform's privilege manager: only the members this module calls. */
package com.rentedex.ctp.privilege.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

public interface PrivilegeManager {

    /**
     * Saves the role (new or changed), makes the menus its menus and authorises it to the entities of the
     * "Type|id,Type|id" list (blank: to nobody).
     */
    void insertMenus(List<PrivMenuBO> menus, V3xOrgRole role, String authValue) throws BusinessException;

    /** Adds the role's menus to the own menu bar of every member the "Type|id" list covers. */
    void insertCustomizeMenus(String authValue, Long roleId) throws BusinessException;

    /** Removes the role's menus. */
    void cleanFormPrivData(Long roleId) throws BusinessException;

    PrivMenuBO findMenuById(Long menuId);
}
