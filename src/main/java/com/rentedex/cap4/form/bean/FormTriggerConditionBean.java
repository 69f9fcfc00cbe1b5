package com.rentedex.cap4.form.bean;

public class FormTriggerConditionBean {

    private FormFormulaBean conditionFormula;
    private long id;
    private Long conditionFormulaId;
    private Object timeFrequency;

    public FormFormulaBean getConditionFormula() {
        return conditionFormula;
    }

    public void setConditionFormula(FormFormulaBean conditionFormula) {
        this.conditionFormula = conditionFormula;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getConditionFormulaId() {
        return conditionFormulaId;
    }

    public void setConditionFormulaId(Long conditionFormulaId) {
        this.conditionFormulaId = conditionFormulaId;
    }

    public Object getTimeFrequency() {
        return timeFrequency;
    }

    public void setTimeFrequency(Object timeFrequency) {
        this.timeFrequency = timeFrequency;
    }

    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
