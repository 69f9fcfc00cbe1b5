/* Stand-in for the platform's organisation writer: only the members this module calls. */
package com.rentedex.ctp.organization.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;

public interface OrgManagerDirect {

    /** Takes the role from its holders: those within the unit, the entity with the id (null: any). */
    void deleteRole2Entity(Long roleId, Long unitId, Long entityId) throws BusinessException;
}
