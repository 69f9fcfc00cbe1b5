/* Stand-in for the platform's portal API: only the members this module calls. The portal records what the module
   hands it (navigation entries of the master portal and who sees them, portal authorisations, deleted portal sets)
   and answers from that. */
package com.rentedex.ctp.portal.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.login.bo.MenuBO;
import com.rentedex.ctp.portal.nav.bo.PortalNavBo;
import com.rentedex.ctp.portal.po.PortalCustomizeMenu;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class PortalApi {

    /** Navigation entries added to the master portal, by nav id. */
    private final Map<String, PortalNavBo> masterNavs = new ConcurrentHashMap<String, PortalNavBo>();
    /** Nav type of each entry ("5" for business applications). */
    private final Map<String, String> navTypes = new ConcurrentHashMap<String, String>();
    /** Members who see each entry. */
    private final Map<String, Set<Long>> navMembers = new ConcurrentHashMap<String, Set<Long>>();
    /** Manage and share authorisations of portal sets ("Member|id,..." strings), by portal id. */
    private final Map<Long, String> manageAuths = new ConcurrentHashMap<Long, String>();
    private final Map<Long, String> shareAuths = new ConcurrentHashMap<Long, String>();
    /** Portal sets deleted by their application. */
    private final Set<String> deletedPortalSets = Collections.synchronizedSet(new LinkedHashSet<String>());
    /** Customised portal menus held by the portal. */
    private final List<PortalCustomizeMenu> customizeMenus = Collections.synchronizedList(new ArrayList<PortalCustomizeMenu>());
    /** Menus of each member as last built (cleared by clearPortalMenusCache). */
    private final Map<Long, List<MenuBO>> menuCache = new ConcurrentHashMap<Long, List<MenuBO>>();

    /** Adds (or extends) a third-party navigation entry of the master portal for the given members. */
    public void appendThirdPartyToMasterPortalNav(String navType, PortalNavBo nav, List<Long> memberIds) {
        if (nav == null || nav.getId() == null) {
            return;
        }
        masterNavs.put(nav.getId(), nav);
        navTypes.put(nav.getId(), navType);
        Set<Long> members = navMembers.get(nav.getId());
        if (members == null) {
            members = Collections.synchronizedSet(new LinkedHashSet<Long>());
            navMembers.put(nav.getId(), members);
        }
        if (memberIds != null) {
            members.addAll(memberIds);
        }
        menuCache.clear();
    }

    /** Takes the navigation entry away from the given members; the entry goes when no member is left. */
    public void removeMasterPortalThirdPartyNav(String navId, List<Long> memberIds) throws BusinessException {
        Set<Long> members = navMembers.get(navId);
        if (members != null && memberIds != null) {
            members.removeAll(memberIds);
            if (members.isEmpty()) {
                navMembers.remove(navId);
                masterNavs.remove(navId);
                navTypes.remove(navId);
            }
        }
        menuCache.clear();
    }

    /** Deletes the portal set of an application, with its navigation entry. */
    public void transDeletePortalSet(String portalSetId) {
        deletedPortalSets.add(portalSetId);
        masterNavs.remove(portalSetId);
        navMembers.remove(portalSetId);
        navTypes.remove(portalSetId);
        menuCache.clear();
    }

    public void updatePortalManageAuth(Long portalId, String auth) {
        if (portalId != null) {
            manageAuths.put(portalId, auth == null ? "" : auth);
        }
    }

    public void updatePortalShareAuth(Long portalId, String auth) {
        if (portalId != null) {
            shareAuths.put(portalId, auth == null ? "" : auth);
        }
    }

    public void clearPortalMenusCache() {
        menuCache.clear();
    }

    /** The main portal of the signed-in member: the master portal of the member's account. */
    public String getUserAcessMainPortalIdFromCache() {
        Long accountId = AppContext.currentAccountId();
        return accountId == null ? null : String.valueOf(accountId);
    }

    /** The navigation menus of a portal that the signed-in member sees. */
    public List<MenuBO> getMenuBoListByPortalId(Long portalId) {
        Long memberId = AppContext.currentUserId();
        List<MenuBO> cached = memberId == null ? null : menuCache.get(memberId);
        if (cached != null) {
            return new ArrayList<MenuBO>(cached);
        }
        List<MenuBO> menus = new ArrayList<MenuBO>();
        for (Map.Entry<String, PortalNavBo> e : new LinkedHashMap<String, PortalNavBo>(masterNavs).entrySet()) {
            Collection<Long> members = navMembers.get(e.getKey());
            if (memberId != null && members != null && members.contains(memberId)) {
                MenuBO menu = new MenuBO();
                try {
                    menu.setId(Long.valueOf(e.getKey()));
                } catch (NumberFormatException ex) {
                    continue;
                }
                menu.setName(e.getValue().getNavName());
                menus.add(menu);
            }
        }
        if (memberId != null) {
            menuCache.put(memberId, menus);
        }
        return new ArrayList<MenuBO>(menus);
    }

    /** One page of the customised portal menus into the FlipInfo (its total, and the rows when its size is positive). */
    public FlipInfo capCustomizeMenuList(FlipInfo flipInfo, Map<String, Object> params) {
        List<PortalCustomizeMenu> all;
        synchronized (customizeMenus) {
            all = new ArrayList<PortalCustomizeMenu>(customizeMenus);
        }
        flipInfo.setTotal(all.size());
        int size = flipInfo.getSize();
        if (size <= 0) {
            flipInfo.setData(new ArrayList<PortalCustomizeMenu>());
            return flipInfo;
        }
        int from = Math.max(0, (Math.max(1, flipInfo.getPage()) - 1) * size);
        int to = Math.min(all.size(), from + size);
        flipInfo.setData(from >= to ? new ArrayList<PortalCustomizeMenu>() : new ArrayList<PortalCustomizeMenu>(all.subList(from, to)));
        return flipInfo;
    }
}
