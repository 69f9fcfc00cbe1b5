/* Stand-in for the platform's organisation writer (bean "orgManagerDirect"): changes the organisation data's roles. */
package com.rentedex.ctp.organization.manager;

import com.rentedex.ctp.organization.dao.OrgDataStore;

public class OrgManagerDirectImpl implements OrgManagerDirect {

    @Override
    public void deleteRole2Entity(Long roleId, Long unitId, Long entityId) {
        OrgDataStore.getInstance().deleteRelations(roleId, unitId, entityId);
    }
}
