/* Stand-in for the platform's workflow engine WorkflowFormFieldBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

public class WorkflowFormFieldBO {

    private String fieldDisplayLabel;
    private String realType;
    private String display;
    private Long enumId;
    private String fieldName;
    private String fieldType;
    private String inputType;
    private boolean masterField;
    private String name;
    private String ownerTableName;

    public String getFieldDisplayLabel() {
        return fieldDisplayLabel;
    }

    public void setFieldDisplayLabel(String fieldDisplayLabel) {
        this.fieldDisplayLabel = fieldDisplayLabel;
    }

    public String getRealType() {
        return realType;
    }

    public void setRealType(String realType) {
        this.realType = realType;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public Long getEnumId() {
        return enumId;
    }

    public void setEnumId(Long enumId) {
        this.enumId = enumId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public boolean isMasterField() {
        return masterField;
    }

    public void setMasterField(boolean masterField) {
        this.masterField = masterField;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwnerTableName() {
        return ownerTableName;
    }

    public void setOwnerTableName(String ownerTableName) {
        this.ownerTableName = ownerTableName;
    }
}
