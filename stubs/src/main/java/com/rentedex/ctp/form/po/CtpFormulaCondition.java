/* Stand-in for the platform's older form engine CtpFormulaCondition: only the members this module calls. */
package com.rentedex.ctp.form.po;

import com.rentedex.ctp.common.po.BasePO;

public class CtpFormulaCondition extends BasePO {

    private static final long serialVersionUID = 1L;
    private Long moduleId;
    private String version;

    private String serialNumber;
    private Integer actionType;
    private String keyword;
    private Long condtionId;
    private Long actionId;
    private Long fieldId;
    private Long ownerId;
    private Integer sortNumber;
    private Integer forceCheck;
    private String showDetail;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Long getCondtionId() {
        return condtionId;
    }

    public void setCondtionId(Long condtionId) {
        this.condtionId = condtionId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Integer getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(Integer sortNumber) {
        this.sortNumber = sortNumber;
    }

    public Integer getForceCheck() {
        return forceCheck;
    }

    public void setForceCheck(Integer forceCheck) {
        this.forceCheck = forceCheck;
    }

    public String getShowDetail() {
        return showDetail;
    }

    public void setShowDetail(String showDetail) {
        this.showDetail = showDetail;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
