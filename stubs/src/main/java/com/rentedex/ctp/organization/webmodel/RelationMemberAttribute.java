/* Stand-in for the platform's member attribute (a member fact a form field can take): only the members this module calls. */
package com.rentedex.ctp.organization.webmodel;

import java.io.Serializable;

public class RelationMemberAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The attribute's code: a member property name or a key of the member's attributes. */
    private String code;
    private String desc;
    /** The resource key of the shown name, when there is one. */
    private String i18n;
    /** The form field type the value fits (VARCHAR, DECIMAL ...). */
    private String fieldType;
    private String fieldLenth;
    private String digitNum;
    /** The form control that shows the value (text, member ...). */
    private String formFieldCtrl;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getI18n() {
        return i18n;
    }

    public void setI18n(String i18n) {
        this.i18n = i18n;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldLenth() {
        return fieldLenth;
    }

    public void setFieldLenth(String fieldLenth) {
        this.fieldLenth = fieldLenth;
    }

    public String getDigitNum() {
        return digitNum;
    }

    public void setDigitNum(String digitNum) {
        this.digitNum = digitNum;
    }

    public String getFormFieldCtrl() {
        return formFieldCtrl;
    }

    public void setFormFieldCtrl(String formFieldCtrl) {
        this.formFieldCtrl = formFieldCtrl;
    }
}
