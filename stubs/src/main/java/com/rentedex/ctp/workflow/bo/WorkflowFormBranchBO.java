/* Stand-in for the platform's workflow engine WorkflowFormBranchBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

public class WorkflowFormBranchBO {

    private String complexLabel;
    private String name;
    private String display;
    private String fieldType;
    private String inputType;
    private boolean masterField;
    private boolean subField;
    private String realInputType;

    public String getComplexLabel() {
        return complexLabel;
    }

    public void setComplexLabel(String complexLabel) {
        this.complexLabel = complexLabel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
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

    public boolean isSubField() {
        return subField;
    }

    public void setSubField(boolean subField) {
        this.subField = subField;
    }

    public String getRealInputType() {
        return realInputType;
    }

    public void setRealInputType(String realInputType) {
        this.realInputType = realInputType;
    }
}
