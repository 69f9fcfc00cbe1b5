/* Stand-in for the platform's WorkflowFormBranchBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

public class WorkflowFormBranchBO {
    private String complexLabel;

    public String getComplexLabel() {
        return complexLabel;
    }

    public void setComplexLabel(String complexLabel) {
        this.complexLabel = complexLabel;
    }

}
