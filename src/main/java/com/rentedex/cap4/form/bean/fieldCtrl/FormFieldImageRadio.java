/*
 * Image variant of the radio-button control. It inherits all FormFieldRadio behaviour and changes
 * only the icon, key, display text and sort position, which is the IMAGE_RADIO entry's ordinal. It
 * also turns off batch update for this control.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldComEnum;

/**
 * 图片单选
 *
 */
public class FormFieldImageRadio extends FormFieldRadio {

    @Override
    public void init() {
        this.setIcon("tupiandanxuan");
    }

    @Override
    public String getKey() {
        return FormFieldComEnum.IMAGE_RADIO.getKey();
    }

    @Override
    public String getText() {
        return FormFieldComEnum.IMAGE_RADIO.getText();
    }

    @Override
    public Integer getSort() {
        return FormFieldComEnum.IMAGE_RADIO.ordinal();
    }

    @Override
    public boolean canBathUpdate() {
        return false;
    }
}
