/* Stand-in for the platform's role manager: only the members this module calls. */
package com.rentedex.ctp.organization.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;

public interface RoleManager {

    /** Deletes the roles and takes them from their holders. */
    void deleteRole(Long[] roleIds) throws BusinessException;
}
