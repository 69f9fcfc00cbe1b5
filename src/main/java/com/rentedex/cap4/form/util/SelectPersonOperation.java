/*
 * Converts between selector type names and their numeric type IDs, and uses the numeric ID to
 * resolve an entity's display name or the set of organisation IDs a user belongs to. Lookups go
 * through the orgManager and enumManagerNew beans, which are fetched from AppContext on each call.
 * changeType accepts only the names in typeNames and maps Department and Department0 to the same
 * ID. getTypeByTypeId maps IDs 1 and 6 back to Department, so a round trip from name to ID and
 * back can return a different name.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SelectPersonOperation {

    private static Log log = LogFactory.getLog(SelectPersonOperation.class);

    /**
     * 选人组件支持的类型
     */
    private static String[] typeNames = {"Member", "Department", "Team", "Level", "Post", "Account", "Department0",
            "Department1", "Node", "FormField", "JoinAccountTag"};// FormField字段类型
    // JoinAccountTag  单位内外人员横向字段类型

    /**
     * 获取组织模型接口
     *
     * @return
     */
    private static OrgManager getOrgManager() {
        return (OrgManager) AppContext.getBean("orgManager");
    }

    /**
     * 获取枚举管理接口
     *
     * @return
     */
    private static EnumManager getEnumManagerNew() {
        return (EnumManager) AppContext.getBean("enumManagerNew");
    }

    /**
     * 检查某个类型是否被允许使用
     *
     * @param typename
     * @return
     */
    private static boolean isIn(String typename) {
        // Linear, case-sensitive match against typeNames.
        for (int i = 0; i < typeNames.length; i++) {
            if (typename.equals(typeNames[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 改变类型。
     * <pre>
     *     由指定的类型名称得到选人控件的类型。
     * </pre>
     *
     * @param oldType 旧类型
     * @return 选人控件的类型
     * @throws BusinessException
     */
    public static int changeType(String oldType) throws BusinessException {
        // Every name in typeNames has a branch below, so an accepted name returns on the first
        // pass; for example, Department1 gives 6 and JoinAccountTag gives 9.
        if (isIn(oldType)) {
            for (int i = 0; i < typeNames.length; i++) {
                if ("Member".equals(oldType)) {
                    return 0;
                } else if ("Department".equals(oldType) || "Department0".equals(oldType)) {
                    return 1;
                } else if ("Team".equals(oldType)) {
                    return 2;
                } else if ("Level".equals(oldType)) {
                    return 3;
                } else if ("Post".equals(oldType)) {
                    return 4;
                } else if ("Account".equals(oldType)) {
                    return 5;
                } else if ("Department1".equals(oldType)) {
                    return 6;
                } else if ("Node".equals(oldType)) {
                    return 7;
                } else if ("FormField".equals(oldType)) {
                    return 8;
                } else if ("JoinAccountTag".equals(oldType)) {
                    return 9;
                }
            }
        } else {
            // Unknown names, including case variants such as member, are rejected with a
            // BusinessException.
            throw new BusinessException("该类型没有在选人组件范围内！");
        }
        return 0;
    }

    /**
     * Inverse of changeType for IDs 0 to 9. ID 6 yields Department rather than Department1, and
     * any other ID yields an empty string.
     */
    public static String getTypeByTypeId(int typeId) {
        if (typeId == 0) {
            return "Member";
        } else if (typeId == 1) {
            return "Department";
        } else if (typeId == 2) {
            return "Team";
        } else if (typeId == 3) {
            return "Level";
        } else if (typeId == 4) {
            return "Post";
        } else if (typeId == 5) {
            return "Account";
        } else if (typeId == 6) {
            return "Department";
        } else if (typeId == 7) {
            return "Node";
        } else if (typeId == 8) {
            return "FormField";
        } else if (typeId == 9) {
            return "JoinAccountTag";
        }
        return "";
    }

    /**
     * Resolves the display name of the entity with this ID under the given type ID. Types 0 to 6
     * load an org entity and name it through FormUtil.getOrgEntityName, and type 9 returns the
     * enum item's label. Types 7 and 8, unknown IDs, a null userId or an entity that is not found
     * all give null.
     */
    public static String getNameByTypeIdAndUserId(int typeId, Long userId) throws BusinessException {
        Object o = null;
        if (userId != null) {
            if (typeId == 0) {
                try {
                    o = getOrgManager().getMemberById(userId);
                } catch (BusinessException e) {
                    log.error(e.getMessage(), e);
                }
            } else if (typeId == 1) {
                o = getOrgManager().getDepartmentById(userId);

            } else if (typeId == 2) {
                o = getOrgManager().getTeamById(userId);
            } else if (typeId == 3) {
                o = getOrgManager().getLevelById(userId);
            } else if (typeId == 4) {
                o = getOrgManager().getPostById(userId);
            } else if (typeId == 5) {
                o = getOrgManager().getAccountById(userId);
            } else if (typeId == 6) {
                o = getOrgManager().getDepartmentById(userId);
            } else if (typeId == 9) {
                CtpEnumItem item = getEnumManagerNew().getCtpEnumItem(userId);
                if (item != null) {
                    return item.getLabel();
                }
            }
            if (o != null) {
                return FormUtil.getOrgEntityName((V3xOrgEntity) o, getOrgManager());
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获得人员所在的 组织ID
     *
     * @param userType
     * @param userId
     * @return
     */

    public static Set<Long> getUserDomainIDs(int userType, Long userId) {
        OrgManager orgManager = (OrgManager) AppContext.getBean("OrgManager");

        // Collects the IDs a user belongs to under the given type ID. Type 0 returns just the
        // user's own ID. Types 1 to 5 and 9 ask the org manager for domain IDs of that entity kind
        // under the virtual account, and type 6 lists the IDs of every department the user is in.
        // Other types give an empty set.
        Set<Long> result = new HashSet<Long>();

        try {
            if (userType == 0) {//单人
                result.add(userId);
            } else if (userType == 1) {//部门
                List<Long> l = getOrgManager().getUserDomainIDs(userId, V3xOrgEntity.VIRTUAL_ACCOUNT_ID, new String[]{"Department"});
                if (l != null)
                    result.addAll(l);
            } else if (userType == 2) {//组
                List<Long> l = getOrgManager().getUserDomainIDs(userId, V3xOrgEntity.VIRTUAL_ACCOUNT_ID, new String[]{"Team"});
                if (l != null)
                    result.addAll(l);
            } else if (userType == 3) {//职务级别
                List<Long> l = getOrgManager().getUserDomainIDs(userId, V3xOrgEntity.VIRTUAL_ACCOUNT_ID, new String[]{"Level"});
                if (l != null)
                    result.addAll(l);
            } else if (userType == 4) {//岗位
                List<Long> l = getOrgManager().getUserDomainIDs(userId, V3xOrgEntity.VIRTUAL_ACCOUNT_ID, new String[]{"Post"});
                if (l != null)
                    result.addAll(l);
            } else if (userType == 5) {//单位
                List<Long> l = getOrgManager().getUserDomainIDs(userId, V3xOrgEntity.VIRTUAL_ACCOUNT_ID, new String[]{"Account"});
                if (l != null)
                    result.addAll(l);
            } else if (userType == 6) {//人员所在的所有 部门
                List<V3xOrgDepartment> l = getOrgManager().getDepartmentsByUser(userId);
                if (l != null) {
                    for (V3xOrgDepartment dept : l) {
                        result.add(dept.getId());
                    }
                }
            } else if (userType == 9) {// 单位内外人员横向字段
                List<Long> l = getOrgManager().getUserDomainIDs(userId, V3xOrgEntity.VIRTUAL_ACCOUNT_ID, new String[]{"JoinAccountTag"});
                if (l != null)
                    result.addAll(l);
            }
        } catch (Exception e) {
            // Any failure is logged and the IDs collected so far are returned, so callers get a
            // possibly empty set rather than an exception.
            log.error(e.getMessage(), e);
        }
        return result;
    }

}
