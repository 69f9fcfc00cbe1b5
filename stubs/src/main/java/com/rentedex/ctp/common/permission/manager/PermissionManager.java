/* Stand-in for the platform's node permission manager (workflow node policies): only the members this module calls. */
package com.rentedex.ctp.common.permission.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.permission.vo.PermissionVO;

public interface PermissionManager {

    /** The default node permission of the category. */
    PermissionVO getDefaultPermissionByConfigCategory(String category, Long accountId) throws BusinessException;

    /** The node permissions of the category whose enabled flag is that (1: enabled). */
    List<PermissionVO> getPermission(String category, int enabled, Long accountId) throws BusinessException;
}
