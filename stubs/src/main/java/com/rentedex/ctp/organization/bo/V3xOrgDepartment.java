/* Stand-in for the platform's organisation department: only the members this module calls. */
package com.rentedex.ctp.organization.bo;

public class V3xOrgDepartment extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    /** The parent department's id; null for a department directly under its account. */
    private Long parentId;

    @Override
    public String getEntityType() {
        return "Department";
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
