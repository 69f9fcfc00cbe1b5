/* Stand-in for the platform's older form engine business-application manager: only the members this module calls.
   Menu checks answer from the member's business menus as the privilege manager holds them. */
package com.rentedex.ctp.form.modules.business;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.portal.portlet.ImagePortletLayout;
import com.rentedex.ctp.portal.portlet.MenuCategoryUtil;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.manager.PrivilegeMenuManager;

public class BusinessManager {

    private PrivilegeMenuManager privilegeMenuManager;

    public void setPrivilegeMenuManager(PrivilegeMenuManager privilegeMenuManager) {
        this.privilegeMenuManager = privilegeMenuManager;
    }

    private List<PrivMenuBO> memberMenus() throws BusinessException {
        List<PrivMenuBO> menus = privilegeMenuManager.getBusinessMenuByMember(AppContext.currentUserId(), AppContext.currentAccountId());
        return menus == null ? new ArrayList<PrivMenuBO>() : menus;
    }

    private Set<Long> memberMenuIds() throws BusinessException {
        Set<Long> ids = new HashSet<Long>();
        for (PrivMenuBO m : memberMenus()) {
            ids.add(m.getId());
        }
        return ids;
    }

    /** The menus under the business menu that the signed-in member may use. */
    public List<PrivMenuBO> checkMenuAuth(Long menuId) throws BusinessException {
        List<PrivMenuBO> result = new ArrayList<PrivMenuBO>();
        for (PrivMenuBO m : memberMenus()) {
            if (menuId != null && menuId.equals(m.getParentId())) {
                result.add(m);
            }
        }
        return result;
    }

    /** The shortcut menus of the application that the signed-in member may use. */
    public List<PrivMenuBO> checkMenuAuthForShortCut(Long appMenuId, List<PrivMenuBO> menus) throws BusinessException {
        Set<Long> allowed = memberMenuIds();
        List<PrivMenuBO> result = new ArrayList<PrivMenuBO>();
        for (PrivMenuBO m : menus) {
            if (allowed.contains(m.getId())) {
                result.add(m);
            }
        }
        return result;
    }

    /** The tiles (by menu id) of the menus, grouped by parent category, that the signed-in member may use. */
    public Map<String, ImagePortletLayout> checkMenuAuthBatch(Set<Integer> menuTypes, Map<String, List<PrivMenuBO>> menusByParent)
            throws BusinessException {
        Set<Long> allowed = memberMenuIds();
        Map<String, ImagePortletLayout> result = new LinkedHashMap<String, ImagePortletLayout>();
        for (Map.Entry<String, List<PrivMenuBO>> e : menusByParent.entrySet()) {
            int order = 0;
            for (PrivMenuBO m : e.getValue()) {
                if (allowed.contains(m.getId())) {
                    result.put(String.valueOf(m.getId()), MenuCategoryUtil.getImagePortletLayout(e.getKey(), m, order++));
                }
            }
        }
        return result;
    }
}
