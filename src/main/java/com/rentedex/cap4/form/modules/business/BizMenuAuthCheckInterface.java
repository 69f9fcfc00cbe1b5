/*
 * Defines how an app's menu permissions are checked. The checks can filter a flat menu list for an
 * account, or filter per-role menus for one user in an org account. A batch form works by entity
 * type and returns image portlet layouts keyed by string. getId identifies the implementation.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.portal.portlet.ImagePortletLayout;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用于检测当前应用菜单权限
 */
public interface BizMenuAuthCheckInterface {

    public String getId();

    List<PrivMenuBO> checkMenuAuth(List<PrivMenuBO> menus, Long accountId) throws BusinessException;

    List<PrivMenuBO> checkMenuAuth(Long orgAccountId, Long userId, Map<V3xOrgRole, List<PrivMenuBO>> privMenuBySpace)
            throws BusinessException;

    Map<String, ImagePortletLayout> checkMenuAuthBatch(Set<Integer> bizEntityType,
                                                       Map<String, List<PrivMenuBO>> privMenuBySpaceByType)
            throws BusinessException;

}
