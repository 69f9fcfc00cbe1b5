/* Stand-in for the platform's portal PortalCustomizeMenu: only the members this module calls. */
package com.rentedex.ctp.portal.po;

public class PortalCustomizeMenu {

    private String showName;
    private Long id;

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
