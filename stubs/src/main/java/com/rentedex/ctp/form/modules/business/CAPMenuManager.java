/* Stand-in for the platform's older form engine menu manager: only the members this module calls. */
package com.rentedex.ctp.form.modules.business;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

public class CAPMenuManager {

    /** The menus the member's roles grant (each menu once). */
    public List<PrivMenuBO> checkMenuAuth(Long memberId, Long accountId, Map<V3xOrgRole, List<PrivMenuBO>> roleMenus) {
        Map<Long, PrivMenuBO> menus = new LinkedHashMap<Long, PrivMenuBO>();
        if (roleMenus != null) {
            for (List<PrivMenuBO> list : roleMenus.values()) {
                if (list != null) {
                    for (PrivMenuBO m : list) {
                        if (m != null && m.getId() != null && !menus.containsKey(m.getId())) {
                            menus.put(m.getId(), m);
                        }
                    }
                }
            }
        }
        return new ArrayList<PrivMenuBO>(menus.values());
    }
}
