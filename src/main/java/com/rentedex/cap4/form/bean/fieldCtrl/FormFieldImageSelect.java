/*
 * Image variant of the drop-down control. It inherits all FormFieldSelect behaviour and changes
 * only the icon, key, display text and sort position, which is the IMAGE_SELECT entry's ordinal.
 * It also turns off batch update for this control.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldComEnum;

/**
 * 图片下拉
 *
 */
public class FormFieldImageSelect extends FormFieldSelect {

    @Override
    public void init() {
        this.setIcon("tupianxiala");
    }

    @Override
    public String getKey() {
        return FormFieldComEnum.IMAGE_SELECT.getKey();
    }

    @Override
    public String getText() {
        return FormFieldComEnum.IMAGE_SELECT.getText();
    }

    @Override
    public Integer getSort() {
        return FormFieldComEnum.IMAGE_SELECT.ordinal();
    }

    @Override
    public boolean canBathUpdate() {
        return false;
    }
}
