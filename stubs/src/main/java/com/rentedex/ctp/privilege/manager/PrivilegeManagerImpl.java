/* Stand-in for the platform's privilege manager (bean "privilegeManager"): menus and business roles. */
package com.rentedex.ctp.privilege.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.dao.OrgDataStore;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.dao.PrivilegeStore;

public class PrivilegeManagerImpl implements PrivilegeManager {

    /** The entities of a "Type|id,Type|id" list that exist. */
    static List<String[]> parseAuth(String authValue) throws BusinessException {
        List<String[]> result = new ArrayList<String[]>();
        if (authValue == null || authValue.trim().isEmpty()) {
            return result;
        }
        for (String item : authValue.split(",")) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("\\|");
            if (parts.length < 2 || !parts[1].trim().matches("-?\\d+")) {
                throw new BusinessException("Not an organisation reference (Type|id): " + s);
            }
            String type = parts[0].trim();
            Long id = Long.valueOf(parts[1].trim());
            V3xOrgEntity e = OrgDataStore.getInstance().entity(type, id);
            if (e != null) {
                result.add(new String[] {e.getEntityType(), String.valueOf(id)});
            }
        }
        return result;
    }

    @Override
    public void insertMenus(List<PrivMenuBO> menus, V3xOrgRole role, String authValue) throws BusinessException {
        if (role == null || role.getId() == null) {
            throw new BusinessException("A role with an id is needed for the menus");
        }
        OrgDataStore org = OrgDataStore.getInstance();
        if (role.getOrgAccountId() == null) {
            role.setOrgAccountId(AppContext.currentAccountId());
        }
        org.saveRole(role);
        Date now = new Date();
        for (PrivMenuBO m : menus) {
            if (m.getCreatedate() == null) {
                m.setCreatedate(now);
            }
            if (m.getCreateuserid() == null) {
                m.setCreateuserid(AppContext.currentUserId());
            }
        }
        PrivilegeStore.getInstance().setRoleMenus(role.getId(), menus);
        org.setRelations(role.getId(), role.getOrgAccountId(), parseAuth(authValue));
    }

    @Override
    public void insertCustomizeMenus(String authValue, Long roleId) throws BusinessException {
        // the members' own menu bars are not kept: nothing in this program reads them; the list is still checked
        parseAuth(authValue);
    }

    @Override
    public void cleanFormPrivData(Long roleId) {
        PrivilegeStore.getInstance().removeRole(roleId);
    }

    @Override
    public PrivMenuBO findMenuById(Long menuId) {
        return PrivilegeStore.getInstance().menu(menuId);
    }
}
