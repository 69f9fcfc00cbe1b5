/* Stand-in for the platform's organisation entity: only the members this module calls. */
package com.rentedex.ctp.organization.bo;

import java.io.Serializable;
import java.util.Date;

/** An entity of the organisation (account, department, post, level, role, team or member). */
public abstract class V3xOrgEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Stands for "every account" where an account id is asked for. */
    public static final Long VIRTUAL_ACCOUNT_ID = Long.valueOf(-1L);

    private Long id;
    private String name;
    private String code;
    private Long orgAccountId;
    private Long sortId;
    private boolean enabled = true;
    private boolean deleted;
    private int externalType;
    private String description;
    private Date createTime;
    private Date updateTime;

    /** The entity's type name as the "Type|id" references write it (Member, Department, Account ...). */
    public abstract String getEntityType();

    /** Enabled and not deleted. */
    public boolean isValid() {
        return enabled && !deleted;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Long getSortId() {
        return sortId;
    }

    public void setSortId(Long sortId) {
        this.sortId = sortId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public int getExternalType() {
        return externalType;
    }

    public void setExternalType(int externalType) {
        this.externalType = externalType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        V3xOrgEntity e = (V3xOrgEntity) o;
        return id != null && id.equals(e.id);
    }

    @Override
    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return getEntityType() + "|" + id + "(" + name + ")";
    }
}
