/* Stand-in for the platform's outside-organisation (joined units) manager: only the members this module calls. */
package com.rentedex.ctp.organization.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgRole;

public interface JoinOrgManagerDirect {

    /** The outside organisation's role with the code, in the unit (any when null). */
    V3xOrgRole getRoleByCode(String code, Long accountId) throws BusinessException;
}
