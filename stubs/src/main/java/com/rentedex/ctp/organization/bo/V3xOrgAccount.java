/* Stand-in for the platform's organisation account (unit): only the members this module calls. */
package com.rentedex.ctp.organization.bo;

public class V3xOrgAccount extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    private String shortName;
    /** The superior account's id; -1 for a top account. */
    private Long superior = Long.valueOf(-1L);
    /** Whether this account is the group above other accounts. */
    private boolean group;

    @Override
    public String getEntityType() {
        return "Account";
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Long getSuperior() {
        return superior;
    }

    public void setSuperior(Long superior) {
        this.superior = superior;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }
}
