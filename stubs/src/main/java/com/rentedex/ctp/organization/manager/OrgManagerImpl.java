/* Stand-in for the platform's organisation manager (bean "orgManager"): answers from the organisation data. */
package com.rentedex.ctp.organization.manager;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.BeanUtils;

import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.MemberPost;
import com.rentedex.ctp.organization.bo.MemberRole;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgLevel;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.bo.V3xOrgTeam;
import com.rentedex.ctp.organization.dao.OrgDataStore;
import com.rentedex.ctp.organization.dao.OrgDataStore.RoleRelation;

/**
 * Answers organisation queries from the shared OrgDataStore instance held in store, with no state
 * of its own. Lookups by id pass straight to the store, and many list queries filter its
 * collections through valid, which keeps valid entities of one account, or of any account when the
 * id is null or the virtual account id. Role queries resolve a role from an id, code or name and
 * then gather members from the store's role relations, while the OfUp variants walk up the
 * department chain or the account superiors until some unit has holders.
 */
public class OrgManagerImpl implements OrgManager {

    /** The picture shown for a member without one of its own. */
    public static final String DEFAULT_AVATAR = "/apps_res/v3xmain/images/personal/pic.gif";

    private final OrgDataStore store = OrgDataStore.getInstance();

    private static <T extends V3xOrgEntity> List<T> valid(Collection<T> all, Long accountId) {
        List<T> result = new ArrayList<T>();
        for (T e : all) {
            if (e.isValid() && (accountId == null || V3xOrgEntity.VIRTUAL_ACCOUNT_ID.equals(accountId)
                    || accountId.equals(e.getOrgAccountId()))) {
                result.add(e);
            }
        }
        return result;
    }

    private static String typeOf(String type) {
        return type != null && type.startsWith("V3xOrg") ? type.substring(6) : type;
    }

    // ---- accounts and units ----

    @Override
    public V3xOrgAccount getAccountById(Long id) {
        return store.account(id);
    }

    @Override
    public List<V3xOrgAccount> getAllAccounts() {
        return valid(store.accounts(), null);
    }

    @Override
    public List<V3xOrgAccount> accessableAccounts(Long memberId) {
        Set<V3xOrgAccount> result = new LinkedHashSet<V3xOrgAccount>();
        for (MemberPost p : store.memberPosts(memberId)) {
            V3xOrgAccount a = store.account(p.getOrgAccountId());
            if (a != null && a.isValid()) {
                result.add(a);
            }
        }
        return new ArrayList<V3xOrgAccount>(result);
    }

    @Override
    public V3xOrgEntity getUnitById(Long id) {
        V3xOrgEntity unit = store.account(id);
        return unit != null ? unit : store.department(id);
    }

    @Override
    public V3xOrgEntity getParentUnitById(Long accountId) {
        V3xOrgAccount a = store.account(accountId);
        if (a == null || a.getSuperior() == null) {
            return null;
        }
        return store.account(a.getSuperior());
    }

    // ---- departments ----

    @Override
    public V3xOrgDepartment getDepartmentById(Long id) {
        return store.department(id);
    }

    @Override
    public List<V3xOrgDepartment> getChildDepartments(Long deptId, boolean firstLevelOnly) {
        return valid(store.childDepartments(deptId, firstLevelOnly), null);
    }

    @Override
    public V3xOrgDepartment getParentDepartment(Long deptId) {
        V3xOrgDepartment d = store.department(deptId);
        return d == null ? null : store.department(d.getParentId());
    }

    @Override
    public List<V3xOrgDepartment> getDepartmentsByName(String name, Long accountId) {
        List<V3xOrgDepartment> result = new ArrayList<V3xOrgDepartment>();
        for (V3xOrgDepartment d : valid(store.departments(), accountId)) {
            if (d.getName() != null && d.getName().equals(name)) {
                result.add(d);
            }
        }
        return result;
    }

    @Override
    public List<V3xOrgDepartment> getDepartmentsByUser(Long memberId) {
        Set<V3xOrgDepartment> result = new LinkedHashSet<V3xOrgDepartment>();
        for (MemberPost p : store.memberPosts(memberId)) {
            V3xOrgDepartment d = store.department(p.getDepId());
            if (d != null && d.isValid()) {
                result.add(d);
            }
        }
        return new ArrayList<V3xOrgDepartment>(result);
    }

    // ---- posts, levels, teams, roles ----

    @Override
    public V3xOrgPost getPostById(Long id) {
        return store.post(id);
    }

    @Override
    public List<V3xOrgPost> getAllPosts(Long accountId) {
        return valid(store.posts(), accountId);
    }

    @Override
    public V3xOrgLevel getLevelById(Long id) {
        return store.level(id);
    }

    @Override
    public List<V3xOrgLevel> getAllLevels(Long accountId) {
        return valid(store.levels(), accountId);
    }

    @Override
    public V3xOrgEntity getTeamById(Long id) {
        return store.team(id);
    }

    @Override
    public V3xOrgRole getRoleById(Long id) {
        return store.role(id);
    }

    @Override
    public List<V3xOrgRole> getRoleByCode(String code, Long accountId) {
        List<V3xOrgRole> result = new ArrayList<V3xOrgRole>();
        if (code == null) {
            return result;
        }
        for (V3xOrgRole r : store.roles()) {
            if (code.equals(r.getCode()) && (accountId == null || r.getOrgAccountId() == null
                    || accountId.equals(r.getOrgAccountId()))) {
                result.add(r);
            }
        }
        return result;
    }

    private V3xOrgRole firstRoleByCode(String code, Long accountId) {
        List<V3xOrgRole> found = getRoleByCode(code, accountId);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public V3xOrgRole getRoleByName(String name, Long accountId) {
        if (name == null) {
            return null;
        }
        for (V3xOrgRole r : store.roles()) {
            if ((name.equals(r.getName()) || name.equals(r.getCode())) && (accountId == null
                    || r.getOrgAccountId() == null || accountId.equals(r.getOrgAccountId()))) {
                return r;
            }
        }
        return null;
    }

    @Override
    public List<V3xOrgRole> getAllRolesByBond(Long accountId, OrgConstants.ROLE_BOND[] bonds) {
        List<V3xOrgRole> result = new ArrayList<V3xOrgRole>();
        for (V3xOrgRole r : valid(store.roles(), null)) {
            if (accountId != null && r.getOrgAccountId() != null && !accountId.equals(r.getOrgAccountId())) {
                continue;
            }
            for (OrgConstants.ROLE_BOND b : bonds) {
                if (r.getBond() == b.ordinal()) {
                    result.add(r);
                    break;
                }
            }
        }
        return result;
    }

    /** The role of a role reference: its id (digits), else its code or name. */
    private V3xOrgRole role(String role, Long accountId) {
        if (role == null) {
            return null;
        }
        if (role.matches("-?\\d+")) {
            V3xOrgRole r = store.role(Long.valueOf(role));
            if (r != null) {
                return r;
            }
        }
        V3xOrgRole r = firstRoleByCode(role, accountId);
        return r != null ? r : getRoleByName(role, accountId);
    }

    /** The account a unit (account or department) belongs to. */
    private Long accountOf(Long unitId) {
        if (store.account(unitId) != null) {
            return unitId;
        }
        V3xOrgDepartment d = store.department(unitId);
        return d == null ? null : d.getOrgAccountId();
    }

    // ---- entities ----

    @Override
    public V3xOrgEntity getEntity(String typeAndId) {
        if (typeAndId == null || typeAndId.indexOf('|') < 0) {
            return null;
        }
        String[] parts = typeAndId.split("\\|");
        if (parts.length < 2 || !parts[1].trim().matches("-?\\d+")) {
            return null;
        }
        return store.entity(parts[0].trim(), Long.valueOf(parts[1].trim()));
    }

    @Override
    public V3xOrgEntity getEntity(String type, Long id) {
        return store.entity(type, id);
    }

    @Override
    public V3xOrgEntity getEntityAnyType(Long id) {
        return store.entity(id);
    }

    @Override
    public V3xOrgEntity getEntityOnlyById(Long id) {
        return store.entity(id);
    }

    @Override
    public List<V3xOrgEntity> getEntityNoRelation(String type, String property, Object value, Long accountId,
            boolean includeChildren, boolean onlyValid, boolean exactMatch) {
        List<V3xOrgEntity> result = new ArrayList<V3xOrgEntity>();
        String wanted = value == null ? null : String.valueOf(value);
        for (V3xOrgEntity e : store.entities(typeOf(type))) {
            if (onlyValid && !e.isValid()) {
                continue;
            }
            if (accountId != null && !accountId.equals(e.getOrgAccountId())) {
                continue;
            }
            PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(e.getClass(), property);
            if (pd == null || pd.getReadMethod() == null) {
                throw new IllegalArgumentException(e.getClass().getSimpleName() + " has no property " + property);
            }
            Object v;
            try {
                v = pd.getReadMethod().invoke(e);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
            String s = v == null ? null : String.valueOf(v);
            boolean match = wanted == null ? s == null
                    : s != null && (exactMatch ? s.equals(wanted) : s.contains(wanted));
            if (match) {
                result.add(e);
                if (includeChildren && e instanceof V3xOrgDepartment) {
                    result.addAll(getChildDepartments(e.getId(), false));
                }
            }
        }
        return result;
    }

    @Override
    public List<V3xOrgEntity> getEntitysByRole(Long unitId, Long roleId) {
        List<V3xOrgEntity> result = new ArrayList<V3xOrgEntity>();
        for (RoleRelation r : store.relations()) {
            if (r.roleId.equals(roleId) && (unitId == null || unitId.equals(r.unitId))) {
                V3xOrgEntity e = store.entity(r.entityType, r.entityId);
                if (e != null && !result.contains(e)) {
                    result.add(e);
                }
            }
        }
        return result;
    }

    // ---- members ----

    @Override
    public V3xOrgMember getMemberById(Long id) {
        return store.member(id);
    }

    @Override
    public List<V3xOrgMember> getMemberByName(String name) {
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : valid(store.members(), null)) {
            if (m.getName() != null && m.getName().equals(name)) {
                result.add(m);
            }
        }
        return result;
    }

    @Override
    public List<V3xOrgMember> getAllMembers(Long accountId) {
        return valid(store.members(), accountId);
    }

    @Override
    public V3xOrgMember getGroupAdmin() {
        V3xOrgRole role = firstRoleByCode(OrgConstants.Role_NAME.GroupAdmin.name(), null);
        if (role == null) {
            return null;
        }
        List<V3xOrgMember> holders = holders(role.getId(), null);
        return holders.isEmpty() ? null : holders.get(0);
    }

    @Override
    public String getAvatarImageUrl(Long memberId) {
        V3xOrgMember m = store.member(memberId);
        String own = m == null ? null : m.getAvatar();
        return SystemEnvironment.getContextPath() + (own == null || own.isEmpty() ? DEFAULT_AVATAR : own);
    }

    @Override
    public List<MemberPost> getMemberConcurrentPosts(Long memberId) {
        List<MemberPost> result = new ArrayList<MemberPost>();
        for (MemberPost p : store.concurrentPosts()) {
            if (p.getMemberId().equals(memberId)) {
                result.add(p);
            }
        }
        return result;
    }

    @Override
    public List<MemberRole> getMemberRoles(Long memberId, Long accountId) {
        List<MemberRole> result = new ArrayList<MemberRole>();
        V3xOrgMember m = store.member(memberId);
        if (m == null) {
            return result;
        }
        Set<String> seen = new LinkedHashSet<String>();
        for (RoleRelation r : store.relations()) {
            V3xOrgRole role = store.role(r.roleId);
            if (role == null || !role.isValid()) {
                continue;
            }
            if (accountId != null && !accountId.equals(accountOf(r.unitId))) {
                continue;
            }
            if (store.memberIn(m, r.entityType, r.entityId) && seen.add(r.roleId + "/" + r.unitId)) {
                result.add(new MemberRole(memberId, r.unitId, role));
            }
        }
        return result;
    }

    /** The valid members that hold the role within the unit (any unit when null). */
    private List<V3xOrgMember> holders(Long roleId, Long unitId) {
        Set<V3xOrgMember> result = new LinkedHashSet<V3xOrgMember>();
        for (RoleRelation r : store.relations()) {
            if (r.roleId.equals(roleId) && (unitId == null || unitId.equals(r.unitId))) {
                result.addAll(store.membersIn(r.entityType, r.entityId));
            }
        }
        return new ArrayList<V3xOrgMember>(result);
    }

    @Override
    public List<V3xOrgMember> getMembersByDepartment(Long deptId, boolean firstLevelOnly) {
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : valid(store.members(), null)) {
            for (MemberPost p : store.memberPosts(m.getId())) {
                boolean in = firstLevelOnly ? deptId.equals(p.getDepId())
                        : store.memberIn(m, "Department", deptId);
                if (in) {
                    result.add(m);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<V3xOrgMember> getMembersByDepartmentPost(Long deptId, Long postId) {
        List<V3xOrgMember> result = new ArrayList<V3xOrgMember>();
        for (V3xOrgMember m : valid(store.members(), null)) {
            for (MemberPost p : store.memberPosts(m.getId())) {
                if (deptId.equals(p.getDepId()) && postId.equals(p.getPostId())) {
                    result.add(m);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<V3xOrgMember> getMembersByDepartmentRole(Long deptId, String role) {
        V3xOrgRole r = role(role, accountOf(deptId));
        return r == null ? new ArrayList<V3xOrgMember>() : holders(r.getId(), deptId);
    }

    @Override
    public List<V3xOrgMember> getMembersByDepartmentRoleOfUp(Long deptId, String role) {
        V3xOrgRole r = role(role, accountOf(deptId));
        if (r == null) {
            return new ArrayList<V3xOrgMember>();
        }
        for (V3xOrgDepartment d : store.departmentChain(deptId)) {
            List<V3xOrgMember> found = holders(r.getId(), d.getId());
            if (!found.isEmpty()) {
                return found;
            }
        }
        return new ArrayList<V3xOrgMember>();
    }

    @Override
    public List<V3xOrgMember> getMembersByAccountRoleOfUp(Long accountId, String role) {
        V3xOrgRole r = role(role, accountId);
        if (r == null) {
            return new ArrayList<V3xOrgMember>();
        }
        Set<Long> seen = new LinkedHashSet<Long>();
        V3xOrgAccount a = store.account(accountId);
        while (a != null && seen.add(a.getId())) {
            List<V3xOrgMember> found = holders(r.getId(), a.getId());
            if (!found.isEmpty()) {
                return found;
            }
            a = store.account(a.getSuperior());
        }
        return new ArrayList<V3xOrgMember>();
    }

    @Override
    public List<V3xOrgMember> getMembersByLevel(Long levelId) {
        return store.membersIn("Level", levelId);
    }

    @Override
    public List<V3xOrgMember> getMembersByPost(Long postId) {
        return store.membersIn("Post", postId);
    }

    @Override
    public List<V3xOrgMember> getMembersByTeam(Long teamId) {
        return store.membersIn("Team", teamId);
    }

    @Override
    public List<V3xOrgMember> getMembersByRole(Long unitId, String roleName) {
        V3xOrgRole r = role(roleName, accountOf(unitId));
        return r == null ? new ArrayList<V3xOrgMember>() : holders(r.getId(), unitId);
    }

    @Override
    public List<V3xOrgMember> getMembersByRole(Long unitId, Long roleId) {
        return holders(roleId, unitId);
    }

    @Override
    public List<V3xOrgMember> getMembersByType(String type, String id) {
        if (id == null || !id.trim().matches("-?\\d+")) {
            return new ArrayList<V3xOrgMember>();
        }
        return store.membersIn(typeOf(type), Long.valueOf(id.trim()));
    }

    @Override
    public Set<V3xOrgMember> getMembersByTypeAndIds(String typeAndIds) {
        Set<V3xOrgMember> result = new LinkedHashSet<V3xOrgMember>();
        if (typeAndIds == null) {
            return result;
        }
        for (String item : typeAndIds.split(",")) {
            String[] parts = item.trim().split("\\|");
            if (parts.length >= 2) {
                result.addAll(getMembersByType(parts[0].trim(), parts[1].trim()));
            }
        }
        return result;
    }

    // ---- a member's domain ----

    @Override
    public List<Long> getUserDomainIDs(Long memberId, String... types) {
        return getUserDomainIDs(memberId, V3xOrgEntity.VIRTUAL_ACCOUNT_ID, types);
    }

    @Override
    public List<Long> getUserDomainIDs(Long memberId, Long accountId, String... types) {
        Set<Long> result = new LinkedHashSet<Long>();
        V3xOrgMember m = store.member(memberId);
        if (m == null) {
            return new ArrayList<Long>();
        }
        List<String> wanted = types == null || types.length == 0
                ? Arrays.asList("Member", "Account", "Department", "Post", "Level", "Team", "Role")
                : Arrays.asList(types);
        boolean anyAccount = accountId == null || V3xOrgEntity.VIRTUAL_ACCOUNT_ID.equals(accountId);
        List<MemberPost> posts = store.memberPosts(memberId);
        for (String t : wanted) {
            String type = typeOf(t);
            if ("Member".equalsIgnoreCase(type)) {
                result.add(m.getId());
            } else if ("Account".equalsIgnoreCase(type)) {
                for (MemberPost p : posts) {
                    if (anyAccount || accountId.equals(p.getOrgAccountId())) {
                        result.add(p.getOrgAccountId());
                    }
                }
            } else if ("Department".equalsIgnoreCase(type)) {
                for (MemberPost p : posts) {
                    if (anyAccount || accountId.equals(p.getOrgAccountId())) {
                        for (V3xOrgDepartment d : store.departmentChain(p.getDepId())) {
                            result.add(d.getId());
                        }
                    }
                }
            } else if ("Post".equalsIgnoreCase(type)) {
                for (MemberPost p : posts) {
                    if (p.getPostId() != null && (anyAccount || accountId.equals(p.getOrgAccountId()))) {
                        result.add(p.getPostId());
                    }
                }
            } else if ("Level".equalsIgnoreCase(type)) {
                if (m.getOrgLevelId() != null && (anyAccount || accountId.equals(m.getOrgAccountId()))) {
                    result.add(m.getOrgLevelId());
                }
            } else if ("Team".equalsIgnoreCase(type)) {
                for (V3xOrgTeam team : store.teams()) {
                    if (team.isValid() && team.getMemberIds().contains(m.getId())
                            && (anyAccount || accountId.equals(team.getOrgAccountId()))) {
                        result.add(team.getId());
                    }
                }
            } else if ("Role".equalsIgnoreCase(type)) {
                for (MemberRole r : getMemberRoles(memberId, anyAccount ? null : accountId)) {
                    result.add(r.getRole().getId());
                }
            }
            // other types (an outside organisation's tags) have no entities here
        }
        return new ArrayList<Long>(result);
    }

    @Override
    public List<Long> getAllUserDomainIDs(Long memberId) {
        return getUserDomainIDs(memberId, V3xOrgEntity.VIRTUAL_ACCOUNT_ID);
    }
}
