/* Stand-in for the platform's organisation manager: only the members this module calls. */
package com.rentedex.ctp.organization.manager;

import java.util.List;
import java.util.Set;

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

/**
 * Reads the organisation. Entity types are named as in "Type|id" references: Member, Department, Account, Post,
 * Level, Team, Role. Lists hold valid (enabled, undeleted) entities unless said otherwise.
 */
public interface OrgManager {

    // ---- accounts and units ----

    V3xOrgAccount getAccountById(Long id) throws BusinessException;

    List<V3xOrgAccount> getAllAccounts() throws BusinessException;

    /** The accounts the member may work in (its own and those of its concurrent posts). */
    List<V3xOrgAccount> accessableAccounts(Long memberId) throws BusinessException;

    /** The account or department with the id. */
    V3xOrgEntity getUnitById(Long id) throws BusinessException;

    /** The superior account of the account (null for a top account). */
    V3xOrgEntity getParentUnitById(Long accountId) throws BusinessException;

    // ---- departments ----

    V3xOrgDepartment getDepartmentById(Long id) throws BusinessException;

    List<V3xOrgDepartment> getChildDepartments(Long deptId, boolean firstLevelOnly) throws BusinessException;

    V3xOrgDepartment getParentDepartment(Long deptId) throws BusinessException;

    List<V3xOrgDepartment> getDepartmentsByName(String name, Long accountId) throws BusinessException;

    /** The departments of the member's main and concurrent posts. */
    List<V3xOrgDepartment> getDepartmentsByUser(Long memberId) throws BusinessException;

    // ---- posts, levels, teams, roles ----

    V3xOrgPost getPostById(Long id) throws BusinessException;

    List<V3xOrgPost> getAllPosts(Long accountId) throws BusinessException;

    V3xOrgLevel getLevelById(Long id) throws BusinessException;

    List<V3xOrgLevel> getAllLevels(Long accountId) throws BusinessException;

    V3xOrgEntity getTeamById(Long id) throws BusinessException;

    V3xOrgRole getRoleById(Long id) throws BusinessException;

    /** The roles with the code in the account (or of any account when accountId is null). */
    List<V3xOrgRole> getRoleByCode(String code, Long accountId) throws BusinessException;

    /** The role with the name (or code) in the account (or of any account when accountId is null). */
    V3xOrgRole getRoleByName(String name, Long accountId) throws BusinessException;

    List<V3xOrgRole> getAllRolesByBond(Long accountId, OrgConstants.ROLE_BOND[] bonds) throws BusinessException;

    // ---- entities ----

    /** The entity of a "Type|id" reference. */
    V3xOrgEntity getEntity(String typeAndId) throws BusinessException;

    V3xOrgEntity getEntity(String type, Long id) throws BusinessException;

    V3xOrgEntity getEntityAnyType(Long id) throws BusinessException;

    V3xOrgEntity getEntityOnlyById(Long id) throws BusinessException;

    /**
     * The entities of the type (a class simple name such as "V3xOrgDepartment", or a type name) whose property has
     * the value, in the account (any when null).
     */
    List<V3xOrgEntity> getEntityNoRelation(String type, String property, Object value, Long accountId,
            boolean includeChildren, boolean onlyValid, boolean exactMatch) throws BusinessException;

    /** The entities that hold the role within the unit (any unit when unitId is null). */
    List<V3xOrgEntity> getEntitysByRole(Long unitId, Long roleId) throws BusinessException;

    // ---- members ----

    V3xOrgMember getMemberById(Long id) throws BusinessException;

    List<V3xOrgMember> getMemberByName(String name) throws BusinessException;

    List<V3xOrgMember> getAllMembers(Long accountId) throws BusinessException;

    V3xOrgMember getGroupAdmin() throws BusinessException;

    String getAvatarImageUrl(Long memberId) throws BusinessException;

    List<MemberPost> getMemberConcurrentPosts(Long memberId) throws BusinessException;

    /** The roles the member holds (in the account; any account when accountId is null). */
    List<MemberRole> getMemberRoles(Long memberId, Long accountId) throws BusinessException;

    List<V3xOrgMember> getMembersByDepartment(Long deptId, boolean firstLevelOnly) throws BusinessException;

    List<V3xOrgMember> getMembersByDepartmentPost(Long deptId, Long postId) throws BusinessException;

    List<V3xOrgMember> getMembersByDepartmentRole(Long deptId, String role) throws BusinessException;

    /** The holders of the department role in the department, else in the nearest ancestor department that has some. */
    List<V3xOrgMember> getMembersByDepartmentRoleOfUp(Long deptId, String role) throws BusinessException;

    /** The holders of the account role in the account, else in the nearest superior account that has some. */
    List<V3xOrgMember> getMembersByAccountRoleOfUp(Long accountId, String role) throws BusinessException;

    List<V3xOrgMember> getMembersByLevel(Long levelId) throws BusinessException;

    List<V3xOrgMember> getMembersByPost(Long postId) throws BusinessException;

    List<V3xOrgMember> getMembersByTeam(Long teamId) throws BusinessException;

    /** The members holding the role (by name or code) within the unit (an account or a department). */
    List<V3xOrgMember> getMembersByRole(Long unitId, String roleName) throws BusinessException;

    List<V3xOrgMember> getMembersByRole(Long unitId, Long roleId) throws BusinessException;

    /** The members of the entity of the type with the id. */
    List<V3xOrgMember> getMembersByType(String type, String id) throws BusinessException;

    /** The members of the entities of a "Type|id,Type|id" list. */
    Set<V3xOrgMember> getMembersByTypeAndIds(String typeAndIds) throws BusinessException;

    // ---- a member's domain ----

    /** The ids of the entities of the types the member belongs to (all types when none are given). */
    List<Long> getUserDomainIDs(Long memberId, String... types) throws BusinessException;

    /** As getUserDomainIDs(memberId, types), in the account (every account for V3xOrgEntity.VIRTUAL_ACCOUNT_ID). */
    List<Long> getUserDomainIDs(Long memberId, Long accountId, String... types) throws BusinessException;

    /** The ids of every entity the member belongs to, and the member's own id. */
    List<Long> getAllUserDomainIDs(Long memberId) throws BusinessException;
}
