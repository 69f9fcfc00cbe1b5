/* Stand-in for the platform's WorkflowFormBranchInBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

import java.util.List;
public class WorkflowFormBranchInBO {
    private List<com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO> branchVOs;
    private Integer externalType;
    private String realInputType;

    public List<com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO> getBranchVOs() {
        return branchVOs;
    }

    public void setBranchVOs(List<com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO> branchVOs) {
        this.branchVOs = branchVOs;
    }

    public Integer getExternalType() {
        return externalType;
    }

    public void setExternalType(Integer externalType) {
        this.externalType = externalType;
    }

    public String getRealInputType() {
        return realInputType;
    }

    public void setRealInputType(String realInputType) {
        this.realInputType = realInputType;
    }

}
