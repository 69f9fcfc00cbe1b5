/* Stand-in for the platform's outside-organisation manager (bean "joinOrgManagerDirect"): the outside roles of the organisation data. */
package com.rentedex.ctp.organization.manager;

import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.dao.OrgDataStore;

/** Outside organisations' roles are the roles of the data whose external type is not Inner. */
public class JoinOrgManagerDirectImpl implements JoinOrgManagerDirect {

    @Override
    public V3xOrgRole getRoleByCode(String code, Long accountId) {
        if (code == null) {
            return null;
        }
        for (V3xOrgRole r : OrgDataStore.getInstance().roles()) {
            if (r.getExternalType() != OrgConstants.ExternalType.Inner.ordinal() && code.equals(r.getCode())
                    && (accountId == null || accountId.equals(r.getOrgAccountId()))) {
                return r;
            }
        }
        return null;
    }
}
