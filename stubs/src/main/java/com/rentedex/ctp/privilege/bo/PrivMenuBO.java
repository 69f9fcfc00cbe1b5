/* Stand-in for the platform's menu with its sub-menus: only the members this module calls. */
package com.rentedex.ctp.privilege.bo;

import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.privilege.po.PrivMenu;

public class PrivMenuBO extends PrivMenu {

    private static final long serialVersionUID = 1L;

    private List<PrivMenuBO> privMenuBOItems = new ArrayList<PrivMenuBO>();

    public PrivMenuBO() {
    }

    /** A copy of the menu's fields (without sub-menus). */
    public PrivMenuBO(PrivMenu menu) {
        copyFrom(menu);
    }

    /** The sub-menus, in sort order. */
    public List<PrivMenuBO> getPrivMenuBOItems() {
        return privMenuBOItems;
    }

    public void setPrivMenuBOItems(List<PrivMenuBO> privMenuBOItems) {
        this.privMenuBOItems = privMenuBOItems == null ? new ArrayList<PrivMenuBO>() : privMenuBOItems;
    }
}
