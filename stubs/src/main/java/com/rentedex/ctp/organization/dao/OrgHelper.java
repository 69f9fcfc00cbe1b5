/* Stand-in for the platform's organisation helpers: only the members this module calls. */
package com.rentedex.ctp.organization.dao;

import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;

public final class OrgHelper {

    private OrgHelper() {
    }

    /** The "orgManager" bean. */
    public static OrgManager getOrgManager() {
        OrgManager m = (OrgManager) AppContext.getBean("orgManager");
        if (m == null) {
            throw new IllegalStateException("No orgManager bean: the host has not started");
        }
        return m;
    }

    /** The account whose resources members of outside organisations may use (from the organisation data). */
    public static Long getVJoinAllowAccount() {
        return OrgDataStore.getInstance().getVjoinAllowAccountId();
    }

    /** The ids of the entities, in order. */
    public static List<Long> getEntityIds2(List<? extends V3xOrgEntity> entities) {
        List<Long> ids = new ArrayList<Long>();
        if (entities != null) {
            for (V3xOrgEntity e : entities) {
                ids.add(e.getId());
            }
        }
        return ids;
    }
}
