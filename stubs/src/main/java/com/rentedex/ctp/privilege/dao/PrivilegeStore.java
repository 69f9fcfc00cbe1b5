/* Stand-in for the platform's menu and privilege storage: the menus the stand-in managers answer from. */
package com.rentedex.ctp.privilege.dao;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.po.PrivMenu;

/**
 * The menus, which roles open which menus, and the menus members have taken into their own menu bar. Kept in
 * org/privilege.json below the base folder, written on every change.
 */
public final class PrivilegeStore {

    private static final String FILE = "privilege.json";

    private static volatile PrivilegeStore instance;

    private final Map<Long, PrivMenu> menus = new LinkedHashMap<Long, PrivMenu>();
    private final Map<Long, Set<Long>> roleMenus = new LinkedHashMap<Long, Set<Long>>();
    private final Map<Long, Set<Long>> memberMenus = new LinkedHashMap<Long, Set<Long>>();

    private PrivilegeStore() {
        reload();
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

    private static File file() {
        return new File(new File(SystemEnvironment.getBaseFolder(), "org"), FILE);
    }

    /** Reads the stored menus again. */
    public synchronized void reload() {
        menus.clear();
        roleMenus.clear();
        memberMenus.clear();
        File f = file();
        if (!f.isFile()) {
            return;
        }
        JSONObject data;
        try {
            data = JSON.parseObject(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
        JSONArray ms = data.getJSONArray("menus");
        if (ms != null) {
            for (int i = 0; i < ms.size(); i++) {
                PrivMenu m = ms.getJSONObject(i).toJavaObject(PrivMenu.class);
                menus.put(m.getId(), m);
            }
        }
        readIds(data.getJSONObject("roleMenus"), roleMenus);
        readIds(data.getJSONObject("memberMenus"), memberMenus);
    }

    private static void readIds(JSONObject o, Map<Long, Set<Long>> into) {
        if (o == null) {
            return;
        }
        for (String k : o.keySet()) {
            into.put(Long.valueOf(k), new LinkedHashSet<Long>(o.getJSONArray(k).toJavaList(Long.class)));
        }
    }

    private void save() {
        Map<String, Object> all = new LinkedHashMap<String, Object>();
        all.put("menus", new ArrayList<PrivMenu>(menus.values()));
        all.put("roleMenus", textKeys(roleMenus));
        all.put("memberMenus", textKeys(memberMenus));
        try {
            FileUtils.writeStringToFile(file(), JSON.toJSONString(all, SerializerFeature.PrettyFormat,
                    SerializerFeature.DisableCircularReferenceDetect), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file(), e);
        }
    }

    private static Map<String, Set<Long>> textKeys(Map<Long, Set<Long>> m) {
        Map<String, Set<Long>> r = new LinkedHashMap<String, Set<Long>>();
        for (Map.Entry<Long, Set<Long>> e : m.entrySet()) {
            r.put(String.valueOf(e.getKey()), e.getValue());
        }
        return r;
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
        save();
    }

    /** Changes the stored menus that have the given menus' ids. */
    public synchronized void updateMenus(List<? extends PrivMenu> list) {
        boolean changed = false;
        for (PrivMenu m : list) {
            PrivMenu stored = menus.get(m.getId());
            if (stored != null) {
                stored.copyFrom(m);
                changed = true;
            }
        }
        if (changed) {
            save();
        }
    }

    /** Adds the role's menus to each member's own menu bar. */
    public synchronized void addMemberMenus(Collection<Long> memberIds, Long roleId) {
        Set<Long> ids = menuIdsOfRole(roleId);
        for (Long member : memberIds) {
            Set<Long> s = memberMenus.get(member);
            if (s == null) {
                s = new LinkedHashSet<Long>();
                memberMenus.put(member, s);
            }
            s.addAll(ids);
        }
        save();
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
    }

    /** Removes the menus everywhere. */
    public synchronized void removeMenus(Collection<Long> ids) {
        for (Long id : ids) {
            menus.remove(id);
        }
        for (Set<Long> s : roleMenus.values()) {
            s.removeAll(ids);
        }
        for (Set<Long> s : memberMenus.values()) {
            s.removeAll(ids);
        }
        save();
    }
}
