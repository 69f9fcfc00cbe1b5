/* Stand-in for the platform's menu manager: only the members this module calls. */
package com.rentedex.ctp.privilege.manager;

import java.util.List;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.privilege.po.PrivMenu;

public interface PrivilegeMenuManager {

    /** Removes the menus of the role with the id (a business menu's id is its role's id). */
    void cleanPrivData(Long roleId) throws BusinessException;

    void deleteMenu(Long[] menuIds) throws BusinessException;

    PrivMenu findById(Long menuId) throws BusinessException;

    /** The business menus the member may see in the account: the top ones, each with its sub-menus. */
    List<PrivMenuBO> getBusinessMenuByMember(Long memberId, Long accountId) throws BusinessException;

    /** Every business menu the member may see in the account (top menus and sub-menus). */
    List<PrivMenuBO> getAllBusinessMenuByMember(Long memberId, Long accountId) throws BusinessException;

    /** The menus the roles open. */
    List<PrivMenuBO> getListByRole(Long[] roleIds) throws BusinessException;

    /** The menus the roles open, of the sub-menu and below it only (all when subMenuId is null). */
    List<PrivMenuBO> getListByRole(Long[] roleIds, Long subMenuId) throws BusinessException;

    /** Brings the business menus up to date with the stored ones. */
    void updateBiz() throws BusinessException;

    /** Changes the stored menus. */
    void updatePatch(List<PrivMenuBO> menus) throws BusinessException;
}
