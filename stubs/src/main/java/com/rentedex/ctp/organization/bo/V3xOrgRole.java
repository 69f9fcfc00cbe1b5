/* Stand-in for the platform's organisation role: only the members this module calls. */
package com.rentedex.ctp.organization.bo;

import com.rentedex.ctp.organization.OrgConstants;

public class V3xOrgRole extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    /** What the role is bound to: an OrgConstants.ROLE_BOND ordinal. */
    private int bond = OrgConstants.ROLE_BOND.ACCOUNT.ordinal();
    private String showName;

    @Override
    public String getEntityType() {
        return "Role";
    }

    public int getBond() {
        return bond;
    }

    public void setBond(int bond) {
        this.bond = bond;
    }

    /** The name shown to people; the role's name when none is set. */
    public String getShowName() {
        return showName == null || showName.isEmpty() ? getName() : showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }
}
