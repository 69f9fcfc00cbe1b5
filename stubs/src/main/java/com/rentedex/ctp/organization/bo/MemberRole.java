/* Stand-in for the platform's member role: only the members this module calls. */
package com.rentedex.ctp.organization.bo;

import java.io.Serializable;

/** A role a member holds, within a unit (an account or a department). */
public class MemberRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long memberId;
    private Long unitId;
    private V3xOrgRole role;

    public MemberRole(Long memberId, Long unitId, V3xOrgRole role) {
        this.memberId = memberId;
        this.unitId = unitId;
        this.role = role;
    }

    public Long getMemberId() {
        return memberId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public V3xOrgRole getRole() {
        return role;
    }
}
