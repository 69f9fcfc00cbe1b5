package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import java.util.List;

public class FormConditionActionBean {

    private Long id;
    private FormFormulaBean conditionFormulaBean;
    private Object actionFormulaBean;
    private Long ownerId;
    private Long actionId;
    private List<Object> allFormulaList = new ArrayList<Object>();
    private Long conditionId;
    private Object actionType;
    private Object conditionFormula;
    private Object sortNumber;
    private Object keyword;
    private Object forceCheck;
    private Long fieldId;
    private String resultFormula;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public FormFormulaBean getConditionFormulaBean() {
        return conditionFormulaBean;
    }

    public void setConditionFormulaBean(FormFormulaBean conditionFormulaBean) {
        this.conditionFormulaBean = conditionFormulaBean;
    }

    public Object getActionFormulaBean() {
        return actionFormulaBean;
    }

    public void setActionFormulaBean(Object actionFormulaBean) {
        this.actionFormulaBean = actionFormulaBean;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public List<Object> getAllFormulaList() {
        return allFormulaList;
    }

    public void setAllFormulaList(List<Object> allFormulaList) {
        this.allFormulaList = allFormulaList;
    }

    public Long getConditionId() {
        return conditionId;
    }

    public void setConditionId(Long conditionId) {
        this.conditionId = conditionId;
    }

    public Object getActionType() {
        return actionType;
    }

    public void setActionType(Object actionType) {
        this.actionType = actionType;
    }

    public Object getConditionFormula() {
        return conditionFormula;
    }

    public void setConditionFormula(Object conditionFormula) {
        this.conditionFormula = conditionFormula;
    }

    public Object getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(Object sortNumber) {
        this.sortNumber = sortNumber;
    }

    public Object getKeyword() {
        return keyword;
    }

    public void setKeyword(Object keyword) {
        this.keyword = keyword;
    }

    public Object getForceCheck() {
        return forceCheck;
    }

    public void setForceCheck(Object forceCheck) {
        this.forceCheck = forceCheck;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    public String getResultFormula() {
        return resultFormula;
    }

    public void setResultFormula(String resultFormula) {
        this.resultFormula = resultFormula;
    }

    private String serialNumber;
    private String showDetail;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getShowDetail() {
        return showDetail;
    }

    public void setShowDetail(String showDetail) {
        this.showDetail = showDetail;
    }
}
