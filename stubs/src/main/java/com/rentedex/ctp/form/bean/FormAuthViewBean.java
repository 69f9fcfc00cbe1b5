/* Stand-in for the platform's older form engine FormAuthViewBean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.util.ArrayList;
import java.util.List;

public class FormAuthViewBean {

    private String type;
    private Long formViewId;
    private String name;
    private boolean settedPhoneView;
    private boolean delete;
    private Long id;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getFormViewId() {
        return formViewId;
    }

    public void setFormViewId(Long formViewId) {
        this.formViewId = formViewId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSettedPhoneView() {
        return settedPhoneView;
    }

    public void setSettedPhoneView(boolean settedPhoneView) {
        this.settedPhoneView = settedPhoneView;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    private List<String> notNullFields = new ArrayList<String>();

    /** Names of the fields this operation makes required. */
    public List<String> getNotNullFields() {
        return notNullFields;
    }

    public void setNotNullFields(List<String> notNullFields) {
        this.notNullFields = notNullFields;
    }
}
