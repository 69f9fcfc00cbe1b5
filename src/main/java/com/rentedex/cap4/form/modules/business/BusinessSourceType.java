/*
 * Supplies defaults for all of BusinessSourceTypeManager except getId and getName, for source
 * types to extend. getMenuURL builds the link through BizUtil.getAction from the item's fields and
 * the app's name and id. The two getFormAppBOList overloads forward to each other only when the
 * runtime subclass overrides the other one, found by reflection. Overriding either overload
 * therefore serves both calls, and overriding neither yields empty lists without endless
 * recursion.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.util.BizUtil;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用菜单项数据类型的基类：子类给出id、名称，按需要覆盖其余方法。
 * 默认：可以使用、是基本菜单类型、支持导出，菜单地址按菜单项的数据类型生成，
 * 菜单项不另做权限和存在性校验，没有可选的应用对象。
 */
public abstract class BusinessSourceType implements BusinessSourceTypeManager {

    /**
     * These are the parameter lists of the two getFormAppBOList overloads, matched exactly by
     * getMethod (boolean.class, not Boolean.class). If an overload's signature changes these must
     * change too, or the lookup fails and isOverridden reports false.
     */
    private static final Class<?>[] FORM_APP_LIST_ARGS = new Class<?>[] { User.class, String.class, String.class,
        boolean.class, Long.class };
    private static final Class<?>[] FORM_APP_LIST_ARGS_WITH_CURRENT = new Class<?>[] { User.class, String.class,
        String.class, boolean.class, boolean.class, Long.class };

    /**
     * 排序号，可由Spring配置
     */
    private Integer sort = 0;

    @Override
    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getIcon() {
        return "";
    }

    /**
     * 默认不按数据类型编号注册
     */
    @Override
    public String getSupportedTypeCode() {
        return null;
    }

    /**
     * 默认不提供查找范围
     */
    @Override
    public String getSupportedSearchType() {
        return null;
    }

    /**
     * 按菜单项的数据类型生成打开地址（名称为空时按空串处理）
     */
    @Override
    public String getMenuURL(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException {
        // Without an item or its source type there is nothing to link; returning "" here also
        // keeps the intValue call below from running on null.
        if (bizConfigItem == null || bizConfigItem.getSourceType() == null) {
            return "";
        }
        String bizName = bizConfig == null || bizConfig.getName() == null ? "" : bizConfig.getName();
        String itemName = bizConfigItem.getName() == null ? "" : bizConfigItem.getName();
        // With no app given, the id comes from the item's own bizConfigId, e.g. item bizConfigId 7
        // gives bizId 7.
        Long bizId = bizConfig == null ? bizConfigItem.getBizConfigId() : bizConfig.getId();
        return BizUtil.getAction(bizConfigItem.getMenuId(), bizConfigItem.getFlowMenuType(),
            bizConfigItem.getSourceType().intValue(), bizConfigItem.getSourceId(), bizConfigItem.getFormAppmainId(),
            bizName, itemName, bizId);
    }

    /**
     * 默认不另做权限校验（菜单权限由平台的菜单授权控制）
     */
    @Override
    public boolean checkRight(User user, CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException {
        // A null user or item gives false.
        return user != null && bizConfigItem != null;
    }

    /**
     * 默认菜单项存在即有效
     */
    @Override
    public boolean checkExist(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException {
        return bizConfigItem != null;
    }

    /**
     * 子类只实现了带containCurrentForm的方法时交给它（包含当前表单），否则没有可选对象
     */
    @Override
    public List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll,
                                            Long bizId) throws BusinessException {
        // Passes containCurrentForm as true when the subclass implements only the six-argument
        // form.
        if (isOverridden(FORM_APP_LIST_ARGS_WITH_CURRENT)) {
            return getFormAppBOList(user, conditionType, conditionValue, isAll, true, bizId);
        }
        return new ArrayList<FormAppBO>();
    }

    /**
     * 子类只实现了不带containCurrentForm的方法时交给它，否则没有可选对象
     */
    @Override
    public List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll,
                                            boolean containCurrentForm, Long bizId) throws BusinessException {
        // Drops containCurrentForm when the subclass implements only the five-argument form.
        if (isOverridden(FORM_APP_LIST_ARGS)) {
            return getFormAppBOList(user, conditionType, conditionValue, isAll, bizId);
        }
        return new ArrayList<FormAppBO>();
    }

    @Override
    public boolean isSupportedExport() {
        return true;
    }

    @Override
    public boolean isBaseSourceType() {
        return true;
    }

    @Override
    public String getBaseSourceTypeId() {
        return null;
    }

    private boolean isOverridden(Class<?>[] parameterTypes) {
        try {
            // getMethod on the runtime class finds the nearest public declaration, searching the
            // class before its superclasses. A declaring class other than this one therefore means
            // a class below it overrides the overload.
            return getClass().getMethod("getFormAppBOList", parameterTypes).getDeclaringClass() != BusinessSourceType.class;
        } catch (NoSuchMethodException e) {
            // A missing method is treated as not overridden, which sends both overloads to their
            // empty-list default.
            return false;
        }
    }
}
