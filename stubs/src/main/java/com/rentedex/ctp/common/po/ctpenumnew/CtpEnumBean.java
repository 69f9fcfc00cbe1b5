/* Stand-in for the platform's enum view object (an enum with its items): only the members this module calls. */
package com.rentedex.ctp.common.po.ctpenumnew;

import java.util.List;

public class CtpEnumBean extends CtpEnum {

    private static final long serialVersionUID = 1L;

    private List<CtpEnumItem> items;

    public List<CtpEnumItem> getItems() {
        return items;
    }

    public void setItems(List<CtpEnumItem> items) {
        this.items = items;
    }
}
