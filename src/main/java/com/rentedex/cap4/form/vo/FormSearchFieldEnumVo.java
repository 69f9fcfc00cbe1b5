/*
 * Extends the search-field base with a list of checkbox options, a showCheckbox switch kept as a
 * string, and a formId kept as a string. Both constructors mirror the base class and forward the
 * key and value, and every field declared here starts null.
 */
package com.rentedex.cap4.form.vo;

import java.util.List;

public class FormSearchFieldEnumVo extends FormSearchFieldBaseBo{
    private List<ShowCheckboxVo> checkboxList;
    private String showCheckbox;
    private String formId;
    public FormSearchFieldEnumVo(){

    }
    public FormSearchFieldEnumVo(String key,String value){
        super(key,value);
    }
    public List<ShowCheckboxVo> getCheckboxList() {
        return checkboxList;
    }
    public void setCheckboxList(List<ShowCheckboxVo> checkboxList) {
        this.checkboxList = checkboxList;
    }
    public String getShowCheckbox() {
        return showCheckbox;
    }
    public void setShowCheckbox(String showCheckbox) {
        this.showCheckbox = showCheckbox;
    }
    public String getFormId() {
        return formId;
    }
    public void setFormId(String formId) {
        this.formId = formId;
    }
}
