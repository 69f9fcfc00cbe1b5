/* Stand-in for the platform's organisation storage: the organisation the stand-in managers answer from. */
package com.rentedex.ctp.organization.dao;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.MemberPost;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgLevel;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.bo.V3xOrgTeam;
import com.rentedex.ctp.organization.po.OrgRole;
import com.rentedex.ctp.organization.webmodel.RelationMemberAttribute;
import com.rentedex.ctp.util.DBAgent;

/**
 * The organisation: accounts, departments, posts, levels, teams, members, roles, the roles' holders and the members'
 * concurrent posts, read from the data file com/rentedex/ctp/organization/org-data.json on the class path.
 * Roles and role holders change at run time (business applications make roles and authorise them): a role the
 * module adds or changes is written with its holders to table org_role (OrgRole) and read back at start-up.
 */
public final class OrgDataStore {

    public static final String DATA_RESOURCE = "com/rentedex/ctp/organization/org-data.json";

    /** One holder of a role: an entity ("Member", "Department", "Post", "Level", "Team", "Account") within a unit. */
    public static final class RoleRelation {
        public final Long roleId;
        /** The account or department the role is held in. */
        public final Long unitId;
        public final String entityType;
        public final Long entityId;

        public RoleRelation(Long roleId, Long unitId, String entityType, Long entityId) {
            this.roleId = roleId;
            this.unitId = unitId;
            this.entityType = entityType;
            this.entityId = entityId;
        }
    }

    private static volatile OrgDataStore instance;

    private final Map<Long, V3xOrgAccount> accounts = new LinkedHashMap<Long, V3xOrgAccount>();
    private final Map<Long, V3xOrgDepartment> departments = new LinkedHashMap<Long, V3xOrgDepartment>();
    private final Map<Long, V3xOrgPost> posts = new LinkedHashMap<Long, V3xOrgPost>();
    private final Map<Long, V3xOrgLevel> levels = new LinkedHashMap<Long, V3xOrgLevel>();
    private final Map<Long, V3xOrgTeam> teams = new LinkedHashMap<Long, V3xOrgTeam>();
    private final Map<Long, V3xOrgMember> members = new LinkedHashMap<Long, V3xOrgMember>();
    private final Map<Long, V3xOrgRole> roles = new LinkedHashMap<Long, V3xOrgRole>();
    private final List<RoleRelation> relations = new ArrayList<RoleRelation>();
    private final List<MemberPost> concurrentPosts = new ArrayList<MemberPost>();
    private final List<RelationMemberAttribute> memberAttributes = new ArrayList<RelationMemberAttribute>();
    private Long vjoinAllowAccountId;

    private OrgDataStore() {
        load();
    }

    public static OrgDataStore getInstance() {
        if (instance == null) {
            synchronized (OrgDataStore.class) {
                if (instance == null) {
                    instance = new OrgDataStore();
                }
            }
        }
        return instance;
    }

    // ---- reading the data ----

    private static JSONObject readData() {
        InputStream in = OrgDataStore.class.getClassLoader().getResourceAsStream(DATA_RESOURCE);
        if (in == null) {
            throw new IllegalStateException("Organisation data " + DATA_RESOURCE + " is not on the class path");
        }
        try {
            return JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_RESOURCE, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void load() {
        JSONObject data = readData();
        for (JSONObject o : list(data, "accounts")) {
            V3xOrgAccount a = fill(new V3xOrgAccount(), o);
            a.setOrgAccountId(a.getId());
            a.setShortName(o.getString("shortName"));
            if (o.containsKey("superior")) {
                a.setSuperior(o.getLong("superior"));
            }
            a.setGroup(o.getBooleanValue("group"));
            accounts.put(a.getId(), a);
        }
        for (JSONObject o : list(data, "departments")) {
            V3xOrgDepartment d = fill(new V3xOrgDepartment(), o);
            d.setParentId(o.getLong("parentId"));
            departments.put(d.getId(), d);
        }
        for (JSONObject o : list(data, "posts")) {
            V3xOrgPost p = fill(new V3xOrgPost(), o);
            posts.put(p.getId(), p);
        }
        for (JSONObject o : list(data, "levels")) {
            V3xOrgLevel l = fill(new V3xOrgLevel(), o);
            l.setLevelId(o.getInteger("levelId"));
            levels.put(l.getId(), l);
        }
        for (JSONObject o : list(data, "teams")) {
            V3xOrgTeam t = fill(new V3xOrgTeam(), o);
            JSONArray ids = o.getJSONArray("memberIds");
            if (ids != null) {
                t.setMemberIds(ids.toJavaList(Long.class));
            }
            teams.put(t.getId(), t);
        }
        for (JSONObject o : list(data, "members")) {
            V3xOrgMember m = fill(new V3xOrgMember(), o);
            m.setLoginName(o.getString("loginName"));
            m.setOrgDepartmentId(o.getLong("orgDepartmentId"));
            m.setOrgPostId(o.getLong("orgPostId"));
            m.setOrgLevelId(o.getLong("orgLevelId"));
            m.setEmailAddress(o.getString("emailAddress"));
            m.setTelNumber(o.getString("telNumber"));
            m.setReporter(o.getLong("reporter"));
            m.setAvatar(o.getString("avatar"));
            JSONObject attrs = o.getJSONObject("attributes");
            if (attrs != null) {
                m.setAttributes(new LinkedHashMap<String, Object>(attrs));
            }
            members.put(m.getId(), m);
        }
        for (JSONObject o : list(data, "concurrentPosts")) {
            concurrentPosts.add(new MemberPost(o.getLong("memberId"), o.getLong("orgAccountId"), o.getLong("depId"),
                    o.getLong("postId")));
        }
        for (JSONObject o : list(data, "memberAttributes")) {
            RelationMemberAttribute a = new RelationMemberAttribute();
            a.setCode(o.getString("code"));
            a.setDesc(o.getString("desc"));
            a.setI18n(o.getString("i18n"));
            a.setFieldType(o.getString("fieldType"));
            a.setFieldLenth(o.getString("fieldLenth"));
            a.setDigitNum(o.getString("digitNum"));
            a.setFormFieldCtrl(o.getString("formFieldCtrl"));
            memberAttributes.add(a);
        }
        vjoinAllowAccountId = data.getLong("vjoinAllowAccountId");
        readRoles(data);
    }

    /** The roles as at start-up (OrgMemberTableInitializer): the data file's, then those of table org_role over them. */
    public synchronized void loadRoles() {
        readRoles(readData());
        for (Object o : DBAgent.loadAll(OrgRole.class)) {
            OrgRole row = (OrgRole) o;
            roles.put(row.getId(), row.getRole());
            for (int i = relations.size() - 1; i >= 0; i--) {
                if (row.getId().equals(relations.get(i).roleId)) {
                    relations.remove(i);
                }
            }
            JSONArray holders = JSON.parseArray(row.getHolders());
            for (int i = 0; holders != null && i < holders.size(); i++) {
                JSONObject h = holders.getJSONObject(i);
                relations.add(new RoleRelation(row.getId(), h.getLong("unitId"), h.getString("entityType"),
                        h.getLong("entityId")));
            }
        }
    }

    private void readRoles(JSONObject data) {
        roles.clear();
        relations.clear();
        for (JSONObject o : list(data, "roles")) {
            V3xOrgRole r = fill(new V3xOrgRole(), o);
            String bond = o.getString("bond");
            if (bond != null && !bond.matches("\\d+")) {
                r.setBond(OrgConstants.ROLE_BOND.valueOf(bond).ordinal());
            } else if (bond != null) {
                r.setBond(Integer.parseInt(bond));
            }
            r.setShowName(o.getString("showName"));
            roles.put(r.getId(), r);
        }
        for (JSONObject o : list(data, "roleRelations")) {
            relations.add(new RoleRelation(o.getLong("roleId"), o.getLong("unitId"), o.getString("entityType"),
                    o.getLong("entityId")));
        }
    }

    private static List<JSONObject> list(JSONObject data, String key) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONArray a = data.getJSONArray(key);
        if (a != null) {
            for (int i = 0; i < a.size(); i++) {
                result.add(a.getJSONObject(i));
            }
        }
        return result;
    }

    private static <T extends V3xOrgEntity> T fill(T e, JSONObject o) {
        e.setId(o.getLong("id"));
        e.setName(o.getString("name"));
        e.setCode(o.getString("code"));
        e.setOrgAccountId(o.getLong("orgAccountId"));
        e.setSortId(o.containsKey("sortId") ? o.getLong("sortId") : Long.valueOf(0L));
        e.setEnabled(!o.containsKey("enabled") || o.getBooleanValue("enabled"));
        e.setDeleted(o.getBooleanValue("deleted"));
        e.setExternalType(o.getIntValue("externalType"));
        e.setDescription(o.getString("description"));
        e.setCreateTime(o.getDate("createTime"));
        return e;
    }

    /** Writes the role and its holders to its row of table org_role. */
    private void store(Long roleId) {
        V3xOrgRole role = roles.get(roleId);
        if (role == null) {
            return;
        }
        OrgRole row = (OrgRole) DBAgent.get(OrgRole.class, roleId);
        boolean isNew = row == null;
        if (isNew) {
            row = new OrgRole();
        }
        row.setRole(role);
        List<Map<String, Object>> holders = new ArrayList<Map<String, Object>>();
        for (RoleRelation x : relations) {
            if (roleId.equals(x.roleId)) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("unitId", x.unitId);
                m.put("entityType", x.entityType);
                m.put("entityId", x.entityId);
                holders.add(m);
            }
        }
        row.setHolders(JSON.toJSONString(holders));
        if (isNew) {
            DBAgent.save(row);
        } else {
            DBAgent.update(row);
        }
    }

    // ---- entities ----

    public synchronized V3xOrgAccount account(Long id) {
        return id == null ? null : accounts.get(id);
    }

    public synchronized V3xOrgDepartment department(Long id) {
        return id == null ? null : departments.get(id);
    }

    public synchronized V3xOrgPost post(Long id) {
        return id == null ? null : posts.get(id);
    }

    public synchronized V3xOrgLevel level(Long id) {
        return id == null ? null : levels.get(id);
    }

    public synchronized V3xOrgTeam team(Long id) {
        return id == null ? null : teams.get(id);
    }

    public synchronized V3xOrgMember member(Long id) {
        return id == null ? null : members.get(id);
    }

    public synchronized V3xOrgRole role(Long id) {
        return id == null ? null : roles.get(id);
    }

    public synchronized List<V3xOrgAccount> accounts() {
        return new ArrayList<V3xOrgAccount>(accounts.values());
    }

    public synchronized List<V3xOrgDepartment> departments() {
        return new ArrayList<V3xOrgDepartment>(departments.values());
    }

    public synchronized List<V3xOrgPost> posts() {
        return new ArrayList<V3xOrgPost>(posts.values());
    }

    public synchronized List<V3xOrgLevel> levels() {
        return new ArrayList<V3xOrgLevel>(levels.values());
    }

    public synchronized List<V3xOrgTeam> teams() {
        return new ArrayList<V3xOrgTeam>(teams.values());
    }

    public synchronized List<V3xOrgMember> members() {
        return new ArrayList<V3xOrgMember>(members.values());
    }

    public synchronized List<V3xOrgRole> roles() {
        return new ArrayList<V3xOrgRole>(roles.values());
    }

    public synchronized List<MemberPost> concurrentPosts() {
        return new ArrayList<MemberPost>(concurrentPosts);
    }

    public synchronized List<RoleRelation> relations() {
        return new ArrayList<RoleRelation>(relations);
    }

    public synchronized List<RelationMemberAttribute> memberAttributes() {
        return new ArrayList<RelationMemberAttribute>(memberAttributes);
    }

    public Long getVjoinAllowAccountId() {
        return vjoinAllowAccountId;
    }

    /** The entity of the type ("Member", "V3xOrgMember", "Department" ...; case ignored) with the id, or null. */
    public synchronized V3xOrgEntity entity(String type, Long id) {
        if (type == null || id == null) {
            return null;
        }
        String t = type.startsWith("V3xOrg") ? type.substring(6) : type;
        if ("Member".equalsIgnoreCase(t)) {
            return members.get(id);
        } else if ("Department".equalsIgnoreCase(t) || "BusinessDepartment".equalsIgnoreCase(t)) {
            return departments.get(id);
        } else if ("Account".equalsIgnoreCase(t) || "BusinessAccount".equalsIgnoreCase(t)) {
            return accounts.get(id);
        } else if ("Post".equalsIgnoreCase(t)) {
            return posts.get(id);
        } else if ("Level".equalsIgnoreCase(t)) {
            return levels.get(id);
        } else if ("Team".equalsIgnoreCase(t)) {
            return teams.get(id);
        } else if ("Role".equalsIgnoreCase(t)) {
            return roles.get(id);
        }
        return null;
    }

    /** The entity of any type with the id, or null. */
    public synchronized V3xOrgEntity entity(Long id) {
        if (id == null) {
            return null;
        }
        for (Map<Long, ? extends V3xOrgEntity> m : allMaps()) {
            V3xOrgEntity e = m.get(id);
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** Every entity of the type (as entity(type, id) names types). */
    public synchronized List<V3xOrgEntity> entities(String type) {
        String t = type.startsWith("V3xOrg") ? type.substring(6) : type;
        List<V3xOrgEntity> result = new ArrayList<V3xOrgEntity>();
        for (Map<Long, ? extends V3xOrgEntity> m : allMaps()) {
            for (V3xOrgEntity e : m.values()) {
                if (e.getEntityType().equalsIgnoreCase(t)) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    private List<Map<Long, ? extends V3xOrgEntity>> allMaps() {
        List<Map<Long, ? extends V3xOrgEntity>> maps = new ArrayList<Map<Long, ? extends V3xOrgEntity>>();
        maps.add(members);
        maps.add(departments);
        maps.add(accounts);
        maps.add(posts);
        maps.add(levels);
        maps.add(teams);
        maps.add(roles);
        return maps;
    }

    // ---- structure ----

    /** The department's descendants (children first level only when asked). */
    public synchronized List<V3xOrgDepartment> childDepartments(Long deptId, boolean firstLevelOnly) {
        List<V3xOrgDepartment> result = new ArrayList<V3xOrgDepartment>();
        for (V3xOrgDepartment d : departments.values()) {
            if (deptId != null && deptId.equals(d.getParentId())) {
                result.add(d);
                if (!firstLevelOnly) {
                    result.addAll(childDepartments(d.getId(), false));
                }
            }
        }
        return result;
    }

    /** The department and its ancestors, nearest first. */
    public synchronized List<V3xOrgDepartment> departmentChain(Long deptId) {
        List<V3xOrgDepartment> chain = new ArrayList<V3xOrgDepartment>();
        Set<Long> seen = new LinkedHashSet<Long>();
        V3xOrgDepartment d = departments.get(deptId);
        while (d != null && seen.add(d.getId())) {
            chain.add(d);
            d = d.getParentId() == null ? null : departments.get(d.getParentId());
        }
        return chain;
    }

    /** The member's main post and concurrent posts. */
    public synchronized List<MemberPost> memberPosts(Long memberId) {
        List<MemberPost> result = new ArrayList<MemberPost>();
        V3xOrgMember m = members.get(memberId);
        if (m == null) {
            return result;
        }
        result.add(new MemberPost(m.getId(), m.getOrgAccountId(), m.getOrgDepartmentId(), m.getOrgPostId()));
        for (MemberPost p : concurrentPosts) {
            if (memberId.equals(p.getMemberId())) {
                result.add(p);
            }
        }
        return result;
    }

    /** Whether the member belongs to the entity (is it, or is in it: account, department and below, post, level, team). */
    public synchronized boolean memberIn(V3xOrgMember m, String entityType, Long entityId) {
        if (m == null || entityType == null || entityId == null) {
            return false;
        }
        String t = entityType.startsWith("V3xOrg") ? entityType.substring(6) : entityType;
        if ("Member".equalsIgnoreCase(t)) {
            return entityId.equals(m.getId());
        }
        if ("Account".equalsIgnoreCase(t) || "BusinessAccount".equalsIgnoreCase(t)) {
            for (MemberPost p : memberPosts(m.getId())) {
                if (entityId.equals(p.getOrgAccountId())) {
                    return true;
                }
            }
            return false;
        }
        if ("Department".equalsIgnoreCase(t) || "BusinessDepartment".equalsIgnoreCase(t)) {
            for (MemberPost p : memberPosts(m.getId())) {
                for (V3xOrgDepartment d : departmentChain(p.getDepId())) {
                    if (entityId.equals(d.getId())) {
                        return true;
                    }
                }
            }
            return false;
        }
        if ("Post".equalsIgnoreCase(t)) {
            for (MemberPost p : memberPosts(m.getId())) {
                if (entityId.equals(p.getPostId())) {
                    return true;
                }
            }
            return false;
        }
        if ("Level".equalsIgnoreCase(t)) {
            return entityId.equals(m.getOrgLevelId());
        }
        if ("Team".equalsIgnoreCase(t)) {
            V3xOrgTeam team = teams.get(entityId);
            return team != null && team.getMemberIds().contains(m.getId());
        }
        if ("Role".equalsIgnoreCase(t)) {
            for (RoleRelation r : relations) {
                if (entityId.equals(r.roleId) && memberIn(m, r.entityType, r.entityId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The valid members that belong to the entity. */
    public synchronized List<V3xOrgMember> membersIn(String entityType, Long entityId) {
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : members.values()) {
            if (m.isValid() && memberIn(m, entityType, entityId)) {
                result.add(m);
            }
        }
        return result;
    }

    // ---- roles at run time ----

    /** Adds the role, or replaces the one with its id. */
    public synchronized void saveRole(V3xOrgRole role) {
        if (role.getCreateTime() == null) {
            role.setCreateTime(new Date());
        }
        roles.put(role.getId(), role);
        store(role.getId());
    }

    /** Removes the roles and everything that holds them. */
    public synchronized void deleteRoles(Collection<Long> roleIds) {
        for (Long id : roleIds) {
            roles.remove(id);
            OrgRole row = (OrgRole) DBAgent.get(OrgRole.class, id);
            if (row != null) {
                DBAgent.delete(row);
            }
        }
        for (int i = relations.size() - 1; i >= 0; i--) {
            if (roleIds.contains(relations.get(i).roleId)) {
                relations.remove(i);
            }
        }
    }

    /** Removes the role's holders: those in the unit, of the entity (null matches any). */
    public synchronized int deleteRelations(Long roleId, Long unitId, Long entityId) {
        int removed = 0;
        for (int i = relations.size() - 1; i >= 0; i--) {
            RoleRelation r = relations.get(i);
            if (r.roleId.equals(roleId) && (unitId == null || unitId.equals(r.unitId))
                    && (entityId == null || entityId.equals(r.entityId))) {
                relations.remove(i);
                removed++;
            }
        }
        if (removed > 0) {
            store(roleId);
        }
        return removed;
    }

    /** Makes the entities the role's only holders within the unit. */
    public synchronized void setRelations(Long roleId, Long unitId, List<String[]> typeAndIds) {
        for (int i = relations.size() - 1; i >= 0; i--) {
            RoleRelation r = relations.get(i);
            if (r.roleId.equals(roleId) && (unitId == null || unitId.equals(r.unitId))) {
                relations.remove(i);
            }
        }
        for (String[] e : typeAndIds) {
            relations.add(new RoleRelation(roleId, unitId, e[0], Long.valueOf(e[1])));
        }
        store(roleId);
    }
}
