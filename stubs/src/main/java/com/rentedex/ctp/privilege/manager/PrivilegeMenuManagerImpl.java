/* Stand-in for the platform's menu manager (bean "privilegeMenuManager"): business menus from the stored menus. */
package com.rentedex.ctp.privilege.manager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.MemberRole;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.dao.OrgDataStore;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.organization.manager.OrgManagerImpl;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.dao.PrivilegeStore;
import com.rentedex.ctp.privilege.po.PrivMenu;

/**
 * A member's business menus: the menus of the account's business roles, as the business menu check (bean
 * "formMenuManager", when there is one) lets the member see them; without a check, those of the roles the member
 * holds. Switched-off menus (ext6 = 1) are left out.
 */
public class PrivilegeMenuManagerImpl implements PrivilegeMenuManager {

    private OrgManager orgManager;

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    private OrgManager org() {
        return orgManager != null ? orgManager : new OrgManagerImpl();
    }

    @Override
    public void cleanPrivData(Long roleId) {
        PrivilegeStore.getInstance().removeRole(roleId);
    }

    @Override
    public void deleteMenu(Long[] menuIds) {
        if (menuIds != null && menuIds.length > 0) {
            PrivilegeStore.getInstance().removeMenus(Arrays.asList(menuIds));
        }
    }

    @Override
    public PrivMenu findById(Long menuId) {
        return PrivilegeStore.getInstance().menu(menuId);
    }

    @Override
    public List<PrivMenuBO> getAllBusinessMenuByMember(Long memberId, Long accountId) throws BusinessException {
        Map<V3xOrgRole, List<PrivMenuBO>> roleMenus = new LinkedHashMap<V3xOrgRole, List<PrivMenuBO>>();
        Object check = AppContext.getApplicationContext() == null ? null : AppContext.getBean("formMenuManager");
        if (check instanceof FormMenuManager) {
            for (V3xOrgRole role : OrgDataStore.getInstance().roles()) {
                if (role.isValid() && role.getBond() == OrgConstants.ROLE_BOND.BUSINESS.ordinal()
                        && (accountId == null || role.getOrgAccountId() == null
                        || accountId.equals(role.getOrgAccountId()))) {
                    roleMenus.put(role, PrivilegeStore.getInstance().menusOfRoles(Arrays.asList(role.getId())));
                }
            }
        } else {
            for (MemberRole mr : org().getMemberRoles(memberId, accountId)) {
                if (mr.getRole().getBond() == OrgConstants.ROLE_BOND.BUSINESS.ordinal()) {
                    roleMenus.put(mr.getRole(),
                            PrivilegeStore.getInstance().menusOfRoles(Arrays.asList(mr.getRole().getId())));
                }
            }
        }
        List<PrivMenuBO> allowed;
        if (check instanceof FormMenuManager) {
            allowed = ((FormMenuManager) check).checkMenuAuth(memberId, accountId, roleMenus);
        } else {
            allowed = new ArrayList<PrivMenuBO>();
            for (List<PrivMenuBO> l : roleMenus.values()) {
                allowed.addAll(l);
            }
        }
        List<PrivMenuBO> result = new ArrayList<PrivMenuBO>();
        Set<Long> seen = new LinkedHashSet<Long>();
        for (PrivMenuBO m : allowed) {
            if (m != null && seen.add(m.getId()) && (m.getExt6() == null || m.getExt6().intValue() != 1)) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public List<PrivMenuBO> getBusinessMenuByMember(Long memberId, Long accountId) throws BusinessException {
        List<PrivMenuBO> all = getAllBusinessMenuByMember(memberId, accountId);
        Set<Long> ids = new LinkedHashSet<Long>();
        for (PrivMenuBO m : all) {
            ids.add(m.getId());
        }
        List<PrivMenuBO> top = new ArrayList<PrivMenuBO>();
        for (PrivMenuBO m : all) {
            if (m.getParentId() == null || !ids.contains(m.getParentId())) {
                top.add(m);
            }
        }
        return top;
    }

    @Override
    public List<PrivMenuBO> getListByRole(Long[] roleIds) {
        return PrivilegeStore.getInstance().menusOfRoles(Arrays.asList(roleIds));
    }

    @Override
    public List<PrivMenuBO> getListByRole(Long[] roleIds, Long subMenuId) {
        List<PrivMenuBO> all = getListByRole(roleIds);
        if (subMenuId == null) {
            return all;
        }
        Set<Long> wanted = new LinkedHashSet<Long>();
        wanted.add(subMenuId);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (PrivMenuBO m : all) {
                if (m.getParentId() != null && wanted.contains(m.getParentId()) && wanted.add(m.getId())) {
                    grew = true;
                }
            }
        }
        List<PrivMenuBO> result = new ArrayList<PrivMenuBO>();
        for (PrivMenuBO m : all) {
            if (wanted.contains(m.getId())) {
                result.add(m);
            }
        }
        return result;
    }

    /** Reads the stored menus again. */
    @Override
    public void updateBiz() {
        PrivilegeStore.getInstance().reload();
    }

    @Override
    public void updatePatch(List<PrivMenuBO> menus) {
        if (menus != null && !menus.isEmpty()) {
            PrivilegeStore.getInstance().updateMenus(menus);
        }
    }
}
