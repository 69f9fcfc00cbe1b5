package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import java.util.List;

public class FormViewBean {

    private Long id;
    private String formViewName;
    private String formViewType;
    private List<FormAuthViewBean> allOperations = new ArrayList<FormAuthViewBean>();
    private boolean phone;
    private boolean pc;
    private String formViewContent;
    private List<String> fieldList = new ArrayList<String>();
    private int sort;
    private List<FormAuthViewBean> operations = new ArrayList<FormAuthViewBean>();
    private Object formViewTypeEnum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFormViewName() {
        return formViewName;
    }

    public void setFormViewName(String formViewName) {
        this.formViewName = formViewName;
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

    public String getFormViewContent() {
        return formViewContent;
    }

    public void setFormViewContent(String formViewContent) {
        this.formViewContent = formViewContent;
    }

    public List<String> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<String> fieldList) {
        this.fieldList = fieldList;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public List<FormAuthViewBean> getOperations() {
        return operations;
    }

    public void setOperations(List<FormAuthViewBean> operations) {
        this.operations = operations;
    }

    public Object getFormViewTypeEnum() {
        return formViewTypeEnum;
    }

    public void setFormViewTypeEnum(Object formViewTypeEnum) {
        this.formViewTypeEnum = formViewTypeEnum;
    }

    private Long formBeanId;

    public Long getFormBeanId() {
        return formBeanId;
    }

    public void setFormBeanId(Long formBeanId) {
        this.formBeanId = formBeanId;
    }
}
