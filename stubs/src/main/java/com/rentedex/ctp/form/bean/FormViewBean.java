/* Stand-in for the platform's older form engine FormViewBean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.util.ArrayList;
import java.util.List;

public class FormViewBean {

    private boolean phone;
    private boolean pc;
    private String formViewName;
    private boolean settedPhoneView;
    private List<String> fieldList = new ArrayList<String>();
    private Long id;
    private String formViewType;
    private List<FormAuthViewBean> allOperations = new ArrayList<FormAuthViewBean>();

    public boolean isPhone() {
        return phone;
    }

    public void setPhone(boolean phone) {
        this.phone = phone;
    }

    public boolean isPc() {
        return pc;
    }

    public void setPc(boolean pc) {
        this.pc = pc;
    }

    public String getFormViewName() {
        return formViewName;
    }

    public void setFormViewName(String formViewName) {
        this.formViewName = formViewName;
    }

    public boolean isSettedPhoneView() {
        return settedPhoneView;
    }

    public void setSettedPhoneView(boolean settedPhoneView) {
        this.settedPhoneView = settedPhoneView;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFormViewType() {
        return formViewType;
    }

    public void setFormViewType(String formViewType) {
        this.formViewType = formViewType;
    }

    public List<FormAuthViewBean> getAllOperations() {
        return allOperations;
    }

    public void setAllOperations(List<FormAuthViewBean> allOperations) {
        this.allOperations = allOperations;
    }
}
