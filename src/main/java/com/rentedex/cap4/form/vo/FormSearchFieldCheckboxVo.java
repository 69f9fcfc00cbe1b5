/*
 * Adds one string, frontlabelVal, to the search-field base for checkbox fields, with a getter and
 * a setter.
 */
package com.rentedex.cap4.form.vo;

public class FormSearchFieldCheckboxVo extends FormSearchFieldBaseBo{

    private String frontlabelVal;
    public String getFrontlabelVal() {
        return frontlabelVal;
    }

    public void setFrontlabelVal(String frontlabelVal) {
        this.frontlabelVal = frontlabelVal;
    }
}
