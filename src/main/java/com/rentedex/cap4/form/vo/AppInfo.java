package com.rentedex.cap4.form.vo;

import java.util.ArrayList;
import java.util.List;

public class AppInfo {

    private Long id;
    private String createDogNo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreateDogNo() {
        return createDogNo;
    }

    public void setCreateDogNo(String createDogNo) {
        this.createDogNo = createDogNo;
    }

    private List<Object> bizRelations = new ArrayList<Object>();
    private List<Object> forms = new ArrayList<Object>();

    public List<Object> getBizRelations() {
        return bizRelations;
    }

    public void setBizRelations(List<Object> bizRelations) {
        this.bizRelations = bizRelations;
    }

    public List<Object> getForms() {
        return forms;
    }

    public void setForms(List<Object> forms) {
        this.forms = forms;
    }
}
