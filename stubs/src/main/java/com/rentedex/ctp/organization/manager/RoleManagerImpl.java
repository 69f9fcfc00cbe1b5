/* Stand-in for the platform's role manager (bean "roleManager"): changes the organisation data's roles. */
package com.rentedex.ctp.organization.manager;

import java.util.Arrays;

import com.rentedex.ctp.organization.dao.OrgDataStore;

public class RoleManagerImpl implements RoleManager {

    @Override
    public void deleteRole(Long[] roleIds) {
        if (roleIds != null && roleIds.length > 0) {
            OrgDataStore.getInstance().deleteRoles(Arrays.asList(roleIds));
        }
    }
}
