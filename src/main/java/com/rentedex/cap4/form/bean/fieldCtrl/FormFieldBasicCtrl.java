/*
 * Base for basic form controls. By default these controls allow calculation, document injection,
 * subtables, workflow branches, relations and batch update, but not extension. They are marked as
 * non-attachment and as the BASE category, and their availability depends only on whether the cap4
 * plugin is present.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;

/**
 * 基础数据控件基类
 */
public abstract class FormFieldBasicCtrl extends FormFieldCtrl {

    @Override
    public boolean canInCalc() {
        return true;
    }

    @Override
    public boolean canInjectionWord() {
        return true;
    }

    @Override
    public boolean canInSubTable() {
        return true;
    }

    @Override
    public boolean canInWorkFlowBranch() {
        return true;
    }

    /**
     * 基础控件全部使用CAP4插件
     */
    @Override
    public boolean canUse() {
        return AppContext.hasPlugin("cap4");
    }

    /**
     * 按表单类型判断控件是否可用
     *
     * @param formType
     * @return boolean
     */
    public boolean canUse(Enums.FormType formType) {
        // formType is ignored, so every form type gets the same answer as canUse().
        return canUse();
    }

    @Override
    public InputTypeCategory getCategory() {
        return InputTypeCategory.BASE;
    }

    /**
     * Empty by default. Subclasses such as the checkbox set their icon here.
     */
    @Override
    public void init() {

    }

    @Override
    public boolean canRelation() {
        return true;
    }

    @Override
    public boolean canExtend() {
        return false;
    }

    @Override
    public boolean canBathUpdate() {
        return true;
    }

    /**
     * @return 是否附件控件
     */
    @Override
    public boolean isAttachment() {
        return false;
    }
}
