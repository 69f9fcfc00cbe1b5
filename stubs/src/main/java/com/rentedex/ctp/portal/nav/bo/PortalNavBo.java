/* Stand-in for the platform's portal PortalNavBo: only the members this module calls. */
package com.rentedex.ctp.portal.nav.bo;

public class PortalNavBo {

    private String id;
    private String navName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNavName() {
        return navName;
    }

    public void setNavName(String navName) {
        this.navName = navName;
    }
}
