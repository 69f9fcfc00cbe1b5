/* Stand-in for the platform's workflow engine WorkflowFormBranchInBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

import java.util.List;

public class WorkflowFormBranchInBO {

    private List<com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO> branchVOs;
    private Integer externalType;
    private String realInputType;
    private String display;
    private String name;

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

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
