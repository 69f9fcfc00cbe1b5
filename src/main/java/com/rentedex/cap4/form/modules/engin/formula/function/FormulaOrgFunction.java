/*
 * Builds the signed-in member's organisation values as text for formula variables: member,
 * department, superior and first-level departments, concurrent-post departments, departments where
 * the member holds the manager or leader role, external departments, post, job level and unit.
 * Most public methods start from AppContext.currentUserId() and look the data up through the
 * OrgManager bean. A single id goes out through text() and a set of ids through join(). The
 * IncludeChild variants pass their set through withChildren first. A few methods parse the text of
 * another public method back into Longs, and nothing is kept between calls.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.MemberPost;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgLevel;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static formula functions for the signed-in member's organisation: one method per {@code org_*}
 * system variable (FormulaEnums.FormulaVar), called by name. Ids come back as text; several ids
 * are comma-separated; "" when the member has none.
 */
public class FormulaOrgFunction {

    /**
     * Role names handed to getMembersByRole by departmentsWithRole; the manager and leader
     * variables differ only in which of these they pass.
     */
    private static final String DEP_MANAGER = "DepManager";
    private static final String DEP_LEADER = "DepLeader";

    /**
     * The bean is fetched from AppContext on each call; the class keeps no reference to it.
     */
    private static OrgManager orgManager() {
        return (OrgManager) AppContext.getBean("orgManager");
    }

    /**
     * Null when no user id is in context, so every caller must handle a missing member.
     */
    private static V3xOrgMember currentMember() throws BusinessException {
        Long id = AppContext.currentUserId();
        return id == null ? null : orgManager().getMemberById(id);
    }

    /**
     * Null becomes "" so a missing id reads as empty text rather than "null".
     */
    private static String text(Object id) {
        return id == null ? "" : String.valueOf(id);
    }

    /**
     * Joins in the set's iteration order with no spaces and skips nulls; the comma goes in only
     * when text already exists, so {5, null, 7} gives "5,7" and an empty set gives "".
     */
    private static String join(Set<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (id == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(id);
        }
        return sb.toString();
    }

    /**
     * Each non-null id is added before the departments getChildDepartments returns for it, so the
     * result keeps the given order; a child also passed in keeps its first position, e.g. {10, 20}
     * with 20 under 10 yields 10, its children including 20, then 20's children.
     */
    private static Set<Long> withChildren(Set<Long> deptIds) throws BusinessException {
        Set<Long> all = new LinkedHashSet<Long>();
        for (Long id : deptIds) {
            if (id == null) {
                continue;
            }
            all.add(id);
            List<V3xOrgDepartment> children = orgManager().getChildDepartments(id, false);
            if (children != null) {
                for (V3xOrgDepartment d : children) {
                    all.add(d.getId());
                }
            }
        }
        return all;
    }

    /**
     * Returns a mutable linked set, empty for null, so callers can addAll into it or pass it
     * straight to withChildren.
     */
    private static Set<Long> single(Long id) {
        Set<Long> s = new LinkedHashSet<Long>();
        if (id != null) {
            s.add(id);
        }
        return s;
    }

    private static Long departmentId() throws BusinessException {
        V3xOrgMember m = currentMember();
        return m == null ? null : m.getOrgDepartmentId();
    }

    /**
     * One entry per concurrent post; duplicates collapse, and a null getDepId is kept here but
     * later dropped by join and withChildren.
     */
    private static Set<Long> deputyPostDepartmentIds() throws BusinessException {
        Set<Long> ids = new LinkedHashSet<Long>();
        Long id = AppContext.currentUserId();
        if (id == null) {
            return ids;
        }
        List<MemberPost> posts = orgManager().getMemberConcurrentPosts(id);
        if (posts != null) {
            for (MemberPost p : posts) {
                ids.add(p.getDepId());
            }
        }
        return ids;
    }

    /** Departments of the member (main and concurrent) in which the member holds the role. */
    private static Set<Long> departmentsWithRole(String roleName) throws BusinessException {
        Set<Long> result = new LinkedHashSet<Long>();
        Long me = AppContext.currentUserId();
        if (me == null) {
            return result;
        }
        // Main department first, then concurrent-post departments, each queried once even if it
        // appears in both.
        Set<Long> depts = new LinkedHashSet<Long>();
        depts.addAll(single(departmentId()));
        depts.addAll(deputyPostDepartmentIds());
        // The member counts for a department only if its own id is among that department's role
        // holders; break stops scanning once found, e.g. main 10 and post 20 with the member
        // listed as DepManager of 20 only gives {20}.
        for (Long d : depts) {
            List<V3xOrgMember> members = orgManager().getMembersByRole(d, roleName);
            if (members != null) {
                for (V3xOrgMember m : members) {
                    if (me.equals(m.getId())) {
                        result.add(d);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /** The first-level department (the one whose parent is the unit) above the member's department. */
    private static Long firstDepartmentId() throws BusinessException {
        Long id = departmentId();
        if (id == null) {
            return null;
        }
        // Walks up until getParentDepartment returns null and returns the last department reached,
        // e.g. 30 under 20 under 10 with no parent above 10 gives 10; a department with no parent
        // is its own first-level department.
        Long current = id;
        // The 64-step limit bounds the walk if the parent chain loops; when it is hit, the
        // department reached so far is returned.
        for (int guard = 0; guard < 64; guard++) {
            V3xOrgDepartment parent = orgManager().getParentDepartment(current);
            if (parent == null) {
                return current;
            }
            current = parent.getId();
        }
        return current;
    }

    /**
     * "" when no user is signed in.
     */
    public static Object org_currentUserId() {
        return text(AppContext.currentUserId());
    }

    public static Object org_currentUserDepartmentId() throws BusinessException {
        return text(departmentId());
    }

    public static Object org_currentUserIncludeChildDepartmentId() throws BusinessException {
        return join(withChildren(single(departmentId())));
    }

    /**
     * Only the immediate parent; "" when the member has no department or the department has no
     * parent.
     */
    public static Object org_currentUserSuperiorDeptId() throws BusinessException {
        Long id = departmentId();
        if (id == null) {
            return "";
        }
        V3xOrgDepartment parent = orgManager().getParentDepartment(id);
        return parent == null ? "" : text(parent.getId());
    }

    public static Object org_currentUserIncludeChildSuperiorDeptId() throws BusinessException {
        // Reuses the superior's text and parses it back; it only ever holds one numeric id or "".
        String superior = String.valueOf(org_currentUserSuperiorDeptId());
        if (superior.length() == 0) {
            return "";
        }
        return join(withChildren(single(Long.valueOf(superior))));
    }

    public static Object org_currentUserFirstDeptId() throws BusinessException {
        return text(firstDepartmentId());
    }

    public static Object org_currentUserIncludeChildFirstDeptId() throws BusinessException {
        return join(withChildren(single(firstDepartmentId())));
    }

    /**
     * Concurrent-post departments only; the main department is left out unless a post is also in
     * it.
     */
    public static Object org_currentUserDeputyPostDepartmentId() throws BusinessException {
        return join(deputyPostDepartmentIds());
    }

    public static Object org_currentUserIncludeChildDeputyPostDepartmentId() throws BusinessException {
        return join(withChildren(deputyPostDepartmentIds()));
    }

    /**
     * Main department first, then post departments with duplicates dropped, e.g. main 10 and posts
     * in 20 and 10 give "10,20".
     */
    public static Object org_currentUserDeptAndDeputyPostDeptId() throws BusinessException {
        Set<Long> ids = single(departmentId());
        ids.addAll(deputyPostDepartmentIds());
        return join(ids);
    }

    public static Object org_currentUserIncludeChildDeptAndDeputyPostDeptId() throws BusinessException {
        Set<Long> ids = single(departmentId());
        ids.addAll(deputyPostDepartmentIds());
        return join(withChildren(ids));
    }

    public static Object org_currentUserManagerDepartmentId() throws BusinessException {
        return join(departmentsWithRole(DEP_MANAGER));
    }

    public static Object org_currentUserIncludeChildManagerDepartmentId() throws BusinessException {
        return join(withChildren(departmentsWithRole(DEP_MANAGER)));
    }

    public static Object org_currentUserLeaderDepartmentId() throws BusinessException {
        return join(departmentsWithRole(DEP_LEADER));
    }

    public static Object org_currentUserIncludeChildLeaderDepartmentId() throws BusinessException {
        return join(withChildren(departmentsWithRole(DEP_LEADER)));
    }

    /** External (outside-unit) departments of the member: those of its departments marked external. */
    private static Set<Long> external(Set<Long> ids) throws BusinessException {
        Set<Long> result = new LinkedHashSet<Long>();
        for (Long id : ids) {
            V3xOrgEntity d = id == null ? null : orgManager().getDepartmentById(id);
            // Any non-zero getExternalType keeps the department; null ids and ids with no
            // department found are dropped.
            if (d != null && d.getExternalType() != 0) {
                result.add(id);
            }
        }
        return result;
    }

    public static Object org_currentUserExternalDepartmentId() throws BusinessException {
        return join(external(single(departmentId())));
    }

    public static Object org_currentUserExternalSuperiorDepartmentId() throws BusinessException {
        String superior = String.valueOf(org_currentUserSuperiorDeptId());
        // The superior department is returned only when it is itself external.
        return superior.length() == 0 ? "" : join(external(single(Long.valueOf(superior))));
    }

    public static Object org_currentUserManagerExternalDepartmentId() throws BusinessException {
        return join(external(departmentsWithRole(DEP_MANAGER)));
    }

    public static Object org_currentUserManagerExternalSuperiorDepartmentId() throws BusinessException {
        Set<Long> superiors = new LinkedHashSet<Long>();
        // Collects the parent of each external department the member manages; departments with no
        // parent add nothing, and a shared parent appears once.
        for (Long id : external(departmentsWithRole(DEP_MANAGER))) {
            V3xOrgDepartment parent = orgManager().getParentDepartment(id);
            if (parent != null) {
                superiors.add(parent.getId());
            }
        }
        return join(superiors);
    }

    public static Object org_currentUserIncludeChildManagerExternalSuperiorDepartmentId() throws BusinessException {
        // Splitting "" gives one empty piece, which the trim check skips, so no superiors yields
        // "".
        String ids = String.valueOf(org_currentUserManagerExternalSuperiorDepartmentId());
        Set<Long> set = new LinkedHashSet<Long>();
        for (String s : ids.split(",")) {
            if (s.trim().length() > 0) {
                set.add(Long.valueOf(s.trim()));
            }
        }
        return join(withChildren(set));
    }

    public static Object org_currentUserPostId() throws BusinessException {
        V3xOrgMember m = currentMember();
        // "" when there is no member or the member has no post id.
        return m == null ? "" : text(m.getOrgPostId());
    }

    public static Object org_currentUserJobLevelId() throws BusinessException {
        V3xOrgMember m = currentMember();
        return m == null ? "" : text(m.getOrgLevelId());
    }

    public static Object org_currentUserJobLevel() throws BusinessException {
        V3xOrgMember m = currentMember();
        // "" when there is no member, no level id, or no level found for it.
        if (m == null || m.getOrgLevelId() == null) {
            return "";
        }
        V3xOrgLevel level = orgManager().getLevelById(m.getOrgLevelId());
        return level == null ? "" : level.getName();
    }

    public static Object org_currentUserUnitId() throws BusinessException {
        V3xOrgMember m = currentMember();
        // Falls back to the context's account when the member cannot be found.
        Long accountId = m == null ? AppContext.currentAccountId() : m.getOrgAccountId();
        return text(accountId);
    }

    public static Object org_currentUserIncludeChildUnitId() throws BusinessException {
        // Starts from the context's account alone, not the member's own account as
        // org_currentUserUnitId does.
        Long accountId = AppContext.currentAccountId();
        List<Long> ids = new ArrayList<Long>();
        if (accountId != null) {
            ids.add(accountId);
            // Child units at any depth: every account whose superior is already listed.
            List<V3xOrgAccount> accounts = orgManager().getAllAccounts();
            // ids grows during the loop and ids.size() is read on every pass, so newly added units
            // are scanned for their own children in turn; the contains check keeps each unit once
            // and stops cycles, e.g. 1 over 2 over 3 gives "1,2,3".
            for (int i = 0; i < ids.size(); i++) {
                for (V3xOrgAccount a : accounts) {
                    if (ids.get(i).equals(a.getSuperior()) && !ids.contains(a.getId())) {
                        ids.add(a.getId());
                    }
                }
            }
        }
        return join(new LinkedHashSet<Long>(ids));
    }

    public static Object org_currentUserUnit() throws BusinessException {
        // The name is taken from the context's account, not from the member's account.
        Long accountId = AppContext.currentAccountId();
        if (accountId == null) {
            return "";
        }
        V3xOrgAccount account = orgManager().getAccountById(accountId);
        return account == null ? "" : account.getName();
    }
}
