package com.rentedex.cap4.form.bean;

/**
 * An organisation value named in a formula that a business import could not match to an entity
 * of this system: the field it is compared with, the entity type, the id and the name written.
 */
public class FormulaValidateResultBean {

    private String fieldName;
    private String orgType;
    private String orgId;
    private String orgName;

    public FormulaValidateResultBean() {
    }

    public FormulaValidateResultBean(String fieldName, String orgType, String orgId, String orgName) {
        this.fieldName = fieldName;
        this.orgType = orgType;
        this.orgId = orgId;
        this.orgName = orgName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
