/* Stand-in for the platform's organisation team (a group of members across departments). */
package com.rentedex.ctp.organization.bo;

import java.util.ArrayList;
import java.util.List;

public class V3xOrgTeam extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    private List<Long> memberIds = new ArrayList<Long>();

    @Override
    public String getEntityType() {
        return "Team";
    }

    public List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(List<Long> memberIds) {
        this.memberIds = memberIds == null ? new ArrayList<Long>() : memberIds;
    }
}
