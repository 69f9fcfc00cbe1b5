/*
 * Map marking control. It inherits all map behaviour and only supplies the icon, key, display text
 * and sort position from the MAP_MARKED entry.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldComEnum;

/**
 * 地图标注
 *
 */
public class FormFieldMapMarked extends FormFieldMapCtrl {

    @Override
    public String getKey() {
        return FormFieldComEnum.MAP_MARKED.getKey();
    }

    @Override
    public void init() {
        this.setIcon("ditubiaozhubianjitai");
    }

    @Override
    public String getText() {
        return FormFieldComEnum.MAP_MARKED.getText();
    }

    public Integer getSort() {
        return FormFieldComEnum.MAP_MARKED.ordinal();
    }
}
