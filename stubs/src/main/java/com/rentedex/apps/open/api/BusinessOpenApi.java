/* Stand-in for the open-platform plug-in type that may adjust the enumeration items a form selection offers: only
   the members this module calls. */
package com.rentedex.apps.open.api;

import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;

public interface BusinessOpenApi {

    /** Adjusts (in place) the enumeration items offered for the selection described by params. */
    void getFormSelectEnumItemList(Map<String, Object> params, List<CtpEnumItem> items);
}
