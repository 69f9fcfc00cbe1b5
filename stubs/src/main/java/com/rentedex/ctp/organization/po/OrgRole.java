/* Stand-in for the platform's organisation role record (table org_role): the roles the module adds or changes (a
 * business app's role), with what the module reads back of them, their holders and their menus (JSON text), kept by
 * OrgDataStore and PrivilegeStore and read back at start-up. */
package com.rentedex.ctp.organization.po;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.organization.bo.V3xOrgRole;

public class OrgRole extends BasePO {

    private static final long serialVersionUID = 1L;

    private String name;
    private String code;
    private Long orgAccountId;
    private int bond;
    private Long sortId;
    private boolean enabled;
    private Date createTime;
    private Date updateTime;
    /** The role's holders: [{unitId, entityType, entityId}]. */
    private String holders;
    /** The role's menus: [PrivMenu]. */
    private String menus;

    /** Takes the role's own attributes. */
    public void setRole(V3xOrgRole r) {
        id = r.getId();
        name = r.getName();
        code = r.getCode();
        orgAccountId = r.getOrgAccountId();
        bond = r.getBond();
        sortId = r.getSortId();
        enabled = r.isEnabled();
        createTime = r.getCreateTime();
        updateTime = r.getUpdateTime();
    }

    public V3xOrgRole getRole() {
        V3xOrgRole r = new V3xOrgRole();
        r.setId(id);
        r.setName(name);
        r.setCode(code);
        r.setOrgAccountId(orgAccountId);
        r.setBond(bond);
        r.setSortId(sortId);
        r.setEnabled(enabled);
        r.setCreateTime(createTime);
        r.setUpdateTime(updateTime);
        return r;
    }

    public String getHolders() {
        return holders;
    }

    public void setHolders(String holders) {
        this.holders = holders;
    }

    public String getMenus() {
        return menus;
    }

    public void setMenus(String menus) {
        this.menus = menus;
    }
}
