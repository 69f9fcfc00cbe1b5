/* Stand-in for the platform's business menu check: the module's FormMenuManagerImpl implements it. */
package com.rentedex.ctp.privilege.manager;

import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

/** Decides which business applications' menus a member may see (bean "formMenuManager"). */
public interface FormMenuManager {

    /** Of the roles' menus, those the member may see. */
    List<PrivMenuBO> checkMenuAuth(Long memberId, Long accountId, Map<V3xOrgRole, List<PrivMenuBO>> roleMenus)
            throws BusinessException;
}
