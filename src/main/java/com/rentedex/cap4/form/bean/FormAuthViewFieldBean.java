package com.rentedex.cap4.form.bean;

public class FormAuthViewFieldBean {

    private String access;
    private String fieldName;
    private String defaultValue;
    private FormConditionActionBean formConditionActionBean;
    private Long id;
    private boolean serialNumberDefaultValue;
    private int isNotNull;
    private String showName;
    private FormFieldBean formFieldBean;
    private int isInitNull;
    private String defaultValueType;
    private boolean notNullable;
    private boolean nullFlag;
    private Long serialNumberId;
    private boolean enumDefaultValue;

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public FormConditionActionBean getFormConditionActionBean() {
        return formConditionActionBean;
    }

    public void setFormConditionActionBean(FormConditionActionBean formConditionActionBean) {
        this.formConditionActionBean = formConditionActionBean;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isSerialNumberDefaultValue() {
        return serialNumberDefaultValue;
    }

    public void setSerialNumberDefaultValue(boolean serialNumberDefaultValue) {
        this.serialNumberDefaultValue = serialNumberDefaultValue;
    }

    public int getIsNotNull() {
        return isNotNull;
    }

    public void setIsNotNull(int isNotNull) {
        this.isNotNull = isNotNull;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public FormFieldBean getFormFieldBean() {
        return formFieldBean;
    }

    public void setFormFieldBean(FormFieldBean formFieldBean) {
        this.formFieldBean = formFieldBean;
    }

    public int getIsInitNull() {
        return isInitNull;
    }

    public void setIsInitNull(int isInitNull) {
        this.isInitNull = isInitNull;
    }

    public String getDefaultValueType() {
        return defaultValueType;
    }

    public void setDefaultValueType(String defaultValueType) {
        this.defaultValueType = defaultValueType;
    }

    public boolean isNotNullable() {
        return notNullable;
    }

    public void setNotNullable(boolean notNullable) {
        this.notNullable = notNullable;
    }

    public boolean isNull() {
        return nullFlag;
    }

    public void setNull(boolean nullFlag) {
        this.nullFlag = nullFlag;
    }

    public Long getSerialNumberId() {
        return serialNumberId;
    }

    public void setSerialNumberId(Long serialNumberId) {
        this.serialNumberId = serialNumberId;
    }

    public boolean isEnumDefaultValue() {
        return enumDefaultValue;
    }

    public void setEnumDefaultValue(boolean enumDefaultValue) {
        this.enumDefaultValue = enumDefaultValue;
    }
}
