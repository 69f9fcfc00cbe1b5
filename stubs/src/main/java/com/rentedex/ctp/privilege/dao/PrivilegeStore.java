/* Stand-in for the platform's menu and privilege storage: the menus the stand-in managers answer from. */
package com.rentedex.ctp.privilege.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.rentedex.ctp.organization.po.OrgRole;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.po.PrivMenu;
import com.rentedex.ctp.util.DBAgent;

/**
 * The menus and which roles open which menus. A role's menus are written to its row of table org_role (OrgRole) on
 * every change and read back at start-up.
 */
public final class PrivilegeStore {

    private static volatile PrivilegeStore instance;

    private final Map<Long, PrivMenu> menus = new LinkedHashMap<Long, PrivMenu>();
    private final Map<Long, Set<Long>> roleMenus = new LinkedHashMap<Long, Set<Long>>();

    private PrivilegeStore() {
    }

    public static PrivilegeStore getInstance() {
        if (instance == null) {
            synchronized (PrivilegeStore.class) {
                if (instance == null) {
                    instance = new PrivilegeStore();
                }
            }
        }
        return instance;
    }

    /** Reads the roles' stored menus again (at start-up by OrgMemberTableInitializer). */
    public synchronized void reload() {
        menus.clear();
        roleMenus.clear();
        for (Object o : DBAgent.loadAll(OrgRole.class)) {
            OrgRole row = (OrgRole) o;
            if (row.getMenus() != null) {
                Set<Long> ids = new LinkedHashSet<Long>();
                for (PrivMenu m : JSON.parseArray(row.getMenus(), PrivMenu.class)) {
                    menus.put(m.getId(), m);
                    ids.add(m.getId());
                }
                roleMenus.put(row.getId(), ids);
            }
        }
    }

    /** Writes the roles' menus to their rows of table org_role. */
    private void store(Collection<Long> roleIds) {
        for (Long roleId : roleIds) {
            OrgRole row = (OrgRole) DBAgent.get(OrgRole.class, roleId);
            if (row != null) {
                List<PrivMenu> list = new ArrayList<PrivMenu>();
                for (Long id : menuIdsOfRole(roleId)) {
                    list.add(menus.get(id));
                }
                row.setMenus(JSON.toJSONString(list, SerializerFeature.DisableCircularReferenceDetect));
                DBAgent.update(row);
            }
        }
    }

    /** The roles that open any of the menus. */
    private Set<Long> rolesOf(Collection<Long> menuIds) {
        Set<Long> result = new LinkedHashSet<Long>();
        for (Map.Entry<Long, Set<Long>> e : roleMenus.entrySet()) {
            if (!Collections.disjoint(e.getValue(), menuIds)) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    private static final Comparator<PrivMenu> ORDER = new Comparator<PrivMenu>() {
        @Override
        public int compare(PrivMenu a, PrivMenu b) {
            int sa = a.getSortid() == null ? 0 : a.getSortid().intValue();
            int sb = b.getSortid() == null ? 0 : b.getSortid().intValue();
            return sa != sb ? (sa < sb ? -1 : 1) : 0;
        }
    };

    // ---- reading ----

    /** A copy of the menu with its sub-menus (of any role), or null. */
    public synchronized PrivMenuBO menu(Long id) {
        PrivMenu m = id == null ? null : menus.get(id);
        return m == null ? null : withItems(m, menus.values());
    }

    private PrivMenuBO withItems(PrivMenu m, Collection<PrivMenu> among) {
        PrivMenuBO bo = new PrivMenuBO(m);
        List<PrivMenu> children = new ArrayList<PrivMenu>();
        for (PrivMenu c : among) {
            if (m.getId().equals(c.getParentId()) && !c.getId().equals(m.getId())) {
                children.add(c);
            }
        }
        Collections.sort(children, ORDER);
        for (PrivMenu c : children) {
            bo.getPrivMenuBOItems().add(withItems(c, among));
        }
        return bo;
    }

    /** Copies of the roles' menus (each with its sub-menus among them), in sort order. */
    public synchronized List<PrivMenuBO> menusOfRoles(Collection<Long> roleIds) {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (Long r : roleIds) {
            Set<Long> s = roleMenus.get(r);
            if (s != null) {
                ids.addAll(s);
            }
        }
        List<PrivMenu> among = new ArrayList<PrivMenu>();
        for (Long id : ids) {
            PrivMenu m = menus.get(id);
            if (m != null) {
                among.add(m);
            }
        }
        Collections.sort(among, ORDER);
        List<PrivMenuBO> result = new ArrayList<PrivMenuBO>();
        for (PrivMenu m : among) {
            result.add(withItems(m, among));
        }
        return result;
    }

    /** The menu ids the role opens. */
    public synchronized Set<Long> menuIdsOfRole(Long roleId) {
        Set<Long> s = roleMenus.get(roleId);
        return s == null ? new LinkedHashSet<Long>() : new LinkedHashSet<Long>(s);
    }

    // ---- writing ----

    /** Stores the menus (new or changed) and makes them the role's menus. */
    public synchronized void setRoleMenus(Long roleId, List<? extends PrivMenu> list) {
        Set<Long> ids = new LinkedHashSet<Long>();
        for (PrivMenu m : list) {
            PrivMenu copy = new PrivMenu();
            copy.copyFrom(m);
            menus.put(m.getId(), copy);
            ids.add(m.getId());
        }
        roleMenus.put(roleId, ids);
        Set<Long> changed = rolesOf(ids);
        changed.add(roleId);
        store(changed);
    }

    /** Changes the stored menus that have the given menus' ids. */
    public synchronized void updateMenus(List<? extends PrivMenu> list) {
        Set<Long> changed = new LinkedHashSet<Long>();
        for (PrivMenu m : list) {
            PrivMenu stored = menus.get(m.getId());
            if (stored != null) {
                stored.copyFrom(m);
                changed.add(m.getId());
            }
        }
        store(rolesOf(changed));
    }

    /** Removes the role's menus (those no other role opens) and the role's menu list. */
    public synchronized void removeRole(Long roleId) {
        Set<Long> ids = roleMenus.remove(roleId);
        if (ids == null) {
            return;
        }
        for (Set<Long> other : roleMenus.values()) {
            ids.removeAll(other);
        }
        removeMenus(ids);
        store(Collections.singleton(roleId));
    }

    /** Removes the menus everywhere. */
    public synchronized void removeMenus(Collection<Long> ids) {
        Set<Long> changed = rolesOf(ids);
        for (Long id : ids) {
            menus.remove(id);
        }
        for (Set<Long> s : roleMenus.values()) {
            s.removeAll(ids);
        }
        store(changed);
    }
}
