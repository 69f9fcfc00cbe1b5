package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormAuthViewBean {

    private Long id;
    private Long formViewId;
    private String name;
    private String type;
    private boolean delete;
    private FormConditionActionBean formConditionActionBean;
    private boolean apartSetAuth;
    private Long parentId;
    private List<FormAuthViewFieldBean> formAuthorizationFieldList = new ArrayList<FormAuthViewFieldBean>();
    private boolean defaultAuth;
    private LinkedHashMap<String,List<FormAuthViewFieldBean>> fieldConditionAuths;
    private LinkedHashMap<Long,FormAuthViewBean> auths;
    private boolean containInitNull;
    private List<FormAuthViewBean> conditionFormAuthViewBeanList = new ArrayList<FormAuthViewBean>();
    private List<FormConditionActionBean> formConditionActionBeanList = new ArrayList<FormConditionActionBean>();
    private int advanceAuthType;
    private Map<String, Object> fields = new HashMap<String, Object>();
    private List<FormAuthorizationTableBean> formAuthorizationTableList = new ArrayList<FormAuthorizationTableBean>();
    private String fileName;
    private boolean baseAuth;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public FormConditionActionBean getFormConditionActionBean() {
        return formConditionActionBean;
    }

    public void setFormConditionActionBean(FormConditionActionBean formConditionActionBean) {
        this.formConditionActionBean = formConditionActionBean;
    }

    public boolean isApartSetAuth() {
        return apartSetAuth;
    }

    public void setApartSetAuth(boolean apartSetAuth) {
        this.apartSetAuth = apartSetAuth;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public List<FormAuthViewFieldBean> getFormAuthorizationFieldList() {
        return formAuthorizationFieldList;
    }

    public void setFormAuthorizationFieldList(List<FormAuthViewFieldBean> formAuthorizationFieldList) {
        this.formAuthorizationFieldList = formAuthorizationFieldList;
    }

    public boolean isDefaultAuth() {
        return defaultAuth;
    }

    public void setDefaultAuth(boolean defaultAuth) {
        this.defaultAuth = defaultAuth;
    }

    public LinkedHashMap<String,List<FormAuthViewFieldBean>> getFieldConditionAuths() {
        return fieldConditionAuths;
    }

    public void setFieldConditionAuths(LinkedHashMap<String,List<FormAuthViewFieldBean>> fieldConditionAuths) {
        this.fieldConditionAuths = fieldConditionAuths;
    }

    public LinkedHashMap<Long,FormAuthViewBean> getAuths() {
        return auths;
    }

    public void setAuths(LinkedHashMap<Long,FormAuthViewBean> auths) {
        this.auths = auths;
    }

    public boolean isContainInitNull() {
        return containInitNull;
    }

    public void setContainInitNull(boolean containInitNull) {
        this.containInitNull = containInitNull;
    }

    public List<FormAuthViewBean> getConditionFormAuthViewBeanList() {
        return conditionFormAuthViewBeanList;
    }

    public void setConditionFormAuthViewBeanList(List<FormAuthViewBean> conditionFormAuthViewBeanList) {
        this.conditionFormAuthViewBeanList = conditionFormAuthViewBeanList;
    }

    public List<FormConditionActionBean> getFormConditionActionBeanList() {
        return formConditionActionBeanList;
    }

    public void setFormConditionActionBeanList(List<FormConditionActionBean> formConditionActionBeanList) {
        this.formConditionActionBeanList = formConditionActionBeanList;
    }

    public int getAdvanceAuthType() {
        return advanceAuthType;
    }

    public void setAdvanceAuthType(int advanceAuthType) {
        this.advanceAuthType = advanceAuthType;
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setFields(Map<String, Object> fields) {
        this.fields = fields;
    }

    public List<FormAuthorizationTableBean> getFormAuthorizationTableList() {
        return formAuthorizationTableList;
    }

    public void setFormAuthorizationTableList(List<FormAuthorizationTableBean> formAuthorizationTableList) {
        this.formAuthorizationTableList = formAuthorizationTableList;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isBaseAuth() {
        return baseAuth;
    }

    public void setBaseAuth(boolean baseAuth) {
        this.baseAuth = baseAuth;
    }
}
