/*
 * Holds one condition-and-action rule: a condition formula and an action formula (each also as an
 * id and as designer text), the owner and field it belongs to, an action type, a sort number, a
 * keyword, a force-check flag and all formulas it uses. The getters for conditionFormula and
 * resultFormula fall back to the display text of the matching formula bean when the string was
 * never set. Either the stored string or the parsed bean can therefore supply the text, and the
 * stored string wins when both exist.
 */
package com.rentedex.cap4.form.bean;

import com.rentedex.ctp.form.po.CtpFormula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FormConditionActionBean implements Serializable {

    private static final long serialVersionUID = 2370127935216631180L;


    private Long id;
    /**
     * Parsed condition; getConditionFormula reads its display text when conditionFormula is null.
     */
    private FormFormulaBean conditionFormulaBean;
    private FormFormulaBean actionFormulaBean;
    private Long ownerId;
    private Long actionId;
    /**
     * Starts empty; the setter replaces the list itself rather than its contents.
     */
    private List<CtpFormula> allFormulaList = new ArrayList<CtpFormula>();
    private Long conditionId;
    /**
     * Integer rather than int, so null stands for a value never set.
     */
    private Integer actionType;
    private String conditionFormula;
    private Integer sortNumber;
    private String keyword;
    private Integer forceCheck;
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

    public FormFormulaBean getActionFormulaBean() {
        return actionFormulaBean;
    }

    public void setActionFormulaBean(FormFormulaBean actionFormulaBean) {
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

    public List<CtpFormula> getAllFormulaList() {
        return allFormulaList;
    }

    public void setAllFormulaList(List<CtpFormula> allFormulaList) {
        this.allFormulaList = allFormulaList;
    }

    public Long getConditionId() {
        return conditionId;
    }

    public void setConditionId(Long conditionId) {
        this.conditionId = conditionId;
    }

    public Integer getActionType() {
        return actionType;
    }

    public void setActionType(Integer actionType) {
        this.actionType = actionType;
    }

    /** The condition as the designer wrote it (the condition formula's text when not set). */
    public String getConditionFormula() {
        // Only null triggers the fallback: an explicitly set empty string is returned as is, and
        // with neither source set the result is null.
        if (conditionFormula == null && conditionFormulaBean != null) {
            return conditionFormulaBean.getFormulaForDisplay();
        }
        return conditionFormula;
    }

    public void setConditionFormula(String conditionFormula) {
        this.conditionFormula = conditionFormula;
    }

    public Integer getSortNumber() {
        return sortNumber;
    }

    public void setSortNumber(Integer sortNumber) {
        this.sortNumber = sortNumber;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public Integer getForceCheck() {
        return forceCheck;
    }

    public void setForceCheck(Integer forceCheck) {
        this.forceCheck = forceCheck;
    }

    public Long getFieldId() {
        return fieldId;
    }

    public void setFieldId(Long fieldId) {
        this.fieldId = fieldId;
    }

    /** The result as the designer wrote it (the action formula's text when not set). */
    public String getResultFormula() {
        // Same rule as getConditionFormula, applied to the action formula bean.
        if (resultFormula == null && actionFormulaBean != null) {
            return actionFormulaBean.getFormulaForDisplay();
        }
        return resultFormula;
    }

    public void setResultFormula(String resultFormula) {
        this.resultFormula = resultFormula;
    }

    /**
     * Plain strings carried with the rule; no method in this class reads them.
     */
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
