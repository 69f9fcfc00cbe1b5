/* Stand-in for the platform's organisation post: only the members this module calls. */
package com.rentedex.ctp.organization.bo;

public class V3xOrgPost extends V3xOrgEntity {

    private static final long serialVersionUID = 1L;

    @Override
    public String getEntityType() {
        return "Post";
    }
}
