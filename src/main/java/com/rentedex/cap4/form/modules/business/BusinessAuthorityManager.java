/*
 * Declares a management-center plugin, sortable through FormCollectionSortInterface, that lists
 * form apps for an account and saves or removes their authority. It also reports whether it
 * supports enabling and disabling.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.modules.component.FormCollectionSortInterface;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

public interface BusinessAuthorityManager extends FormCollectionSortInterface {

    /**
     * sort顺序，代表管理中心打开时候，页面各插件的显示顺序。
     * @return
     */
    int getId();

    List<FormAppBO> getFormAppBOList(Long accountId) throws BusinessException;

    /**
     * 启用使用，如果插件不需要启用和禁用功能，直接返回false即可，同时页面上将不显示启用、禁用按钮
     * @return
     */
    boolean isEnableUsed();

    void saveAuthority(FormAppBO bo) throws Exception;

    void removeAuthority(FormAppBO bo) throws Exception;

}
