/* Stand-in for the platform's WorkflowFormFieldBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

public class WorkflowFormFieldBO {
    private String fieldDisplayLabel;
    private String realType;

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

}
