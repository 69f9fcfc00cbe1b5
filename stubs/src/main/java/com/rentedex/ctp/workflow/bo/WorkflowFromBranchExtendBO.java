/* Stand-in for the platform's workflow engine WorkflowFromBranchExtendBO: only the members this module calls. */
package com.rentedex.ctp.workflow.bo;

import java.util.List;

public class WorkflowFromBranchExtendBO {

    private List<com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO> branchBOs;
    private List<com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem> relationEnumList;
    private boolean hasLevelOperator;
    private boolean hasOtherNotEqualOperator;
    private boolean showDisignerByUser;
    private boolean showOperation;
    private boolean showRadio;
    private boolean showSameType;
    private String type;
    private boolean vjoinField;
    private Integer externalType;
    private boolean canSetByExtend;
    private String display;
    private String name;

    public List<com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO> getBranchBOs() {
        return branchBOs;
    }

    public void setBranchBOs(List<com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO> branchBOs) {
        this.branchBOs = branchBOs;
    }

    public List<com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem> getRelationEnumList() {
        return relationEnumList;
    }

    public void setRelationEnumList(List<com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem> relationEnumList) {
        this.relationEnumList = relationEnumList;
    }

    public boolean getHasLevelOperator() {
        return hasLevelOperator;
    }

    public void setHasLevelOperator(boolean hasLevelOperator) {
        this.hasLevelOperator = hasLevelOperator;
    }

    public boolean getHasOtherNotEqualOperator() {
        return hasOtherNotEqualOperator;
    }

    public void setHasOtherNotEqualOperator(boolean hasOtherNotEqualOperator) {
        this.hasOtherNotEqualOperator = hasOtherNotEqualOperator;
    }

    public boolean getShowDisignerByUser() {
        return showDisignerByUser;
    }

    public void setShowDisignerByUser(boolean showDisignerByUser) {
        this.showDisignerByUser = showDisignerByUser;
    }

    public boolean getShowOperation() {
        return showOperation;
    }

    public void setShowOperation(boolean showOperation) {
        this.showOperation = showOperation;
    }

    public boolean getShowRadio() {
        return showRadio;
    }

    public void setShowRadio(boolean showRadio) {
        this.showRadio = showRadio;
    }

    public boolean getShowSameType() {
        return showSameType;
    }

    public void setShowSameType(boolean showSameType) {
        this.showSameType = showSameType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getVjoinField() {
        return vjoinField;
    }

    public void setVjoinField(boolean vjoinField) {
        this.vjoinField = vjoinField;
    }

    public Integer getExternalType() {
        return externalType;
    }

    public void setExternalType(Integer externalType) {
        this.externalType = externalType;
    }

    public boolean getCanSetByExtend() {
        return canSetByExtend;
    }

    public void setCanSetByExtend(boolean canSetByExtend) {
        this.canSetByExtend = canSetByExtend;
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
