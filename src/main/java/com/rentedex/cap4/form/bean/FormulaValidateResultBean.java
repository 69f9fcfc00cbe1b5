package com.rentedex.cap4.form.bean;

/**
 * An organisation value named in a formula that a business import could not match to an entity
 * of this system: the field it is compared with, the entity type, the value written (orgId) and the
 * message saying what is wrong (orgName).
 */
public class FormulaValidateResultBean {

    /**
     * There are no setters, so only the constructor fills these; the empty constructor leaves them
     * all null.
     */
    private String fieldName;
    private String fieldDisplay;
    private String orgType;
    private String orgId;
    private String orgName;

    public FormulaValidateResultBean() {
    }

    /** A value of the field that matches no entity: the value holds the id(s) written, the message the name. */
    public FormulaValidateResultBean(String fieldName, String fieldDisplay, String orgType, String value, String msg) {
        this.fieldName = fieldName;
        this.fieldDisplay = fieldDisplay;
        this.orgType = orgType;
        // orgId holds the value as written and orgName holds the message, not an id and a name.
        this.orgId = value;
        this.orgName = msg;
    }

    public String getFieldDisplay() {
        return fieldDisplay;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getOrgType() {
        return orgType;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgName;
    }
}
