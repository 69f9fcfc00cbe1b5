/*
 * Extension control for attachment fields stored as VARCHAR and grouped under the BUSINESS
 * category. It opts out of batch update and document injection, and it offers no default value:
 * the option list is null, and getDefaultVal returns a two-slot array with both slots null.
 */
package com.rentedex.cap4.form.bean.fieldCtrl;

import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.util.Enums;

import java.util.List;

/**
 * 扩展字段控件：附件（用于编辑界面）
 */
public class FormFieldAttachment extends FormFieldExtendCtrl {

    @Override
    public String getKey() {
        return FormFieldComEnum.EXTEND_ATTACHMENT.getKey();
    }

    @Override
    public void init() {
        setIcon("fujian");
    }

    @Override
    public String getText() {
        return FormFieldComEnum.EXTEND_ATTACHMENT.getText();
    }

    @Override
    public Integer getSort() {
        return FormFieldComEnum.EXTEND_ATTACHMENT.ordinal();
    }

    @Override
    public boolean canBathUpdate() {
        return false;
    }

    @Override
    public Enums.FieldType[] getFieldType() {
        return new Enums.FieldType[]{Enums.FieldType.VARCHAR};
    }

    @Override
    public List<String[]> getListShowDefaultVal(Integer externalType) {
        return null;
    }

    @Override
    public String[] getDefaultVal(String defaultValue) {
        // Both entries stay null, so the field has neither a default id nor a default display
        // text.
        String[] returnValue = new String[2];
        return returnValue;
    }

    @Override
    public boolean canInjectionWord() {
        return false;
    }

    @Override
    public InputTypeCategory getCategory() {
        return InputTypeCategory.BUSINESS;
    }
}
