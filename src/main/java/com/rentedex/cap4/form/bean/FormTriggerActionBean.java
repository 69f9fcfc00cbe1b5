package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormTriggerActionBean {

    private Map<String,Object> param = new HashMap<String,Object>();
    private FormTriggerBean formTriggerBean;
    private String type;
    private long id;
    private List<SimpleObjectBean> withHoldingFields = new ArrayList<SimpleObjectBean>();
    private FormTriggerConditionBean relationCondition;
    private Map<String,String> relationConditionMap = new HashMap<String,String>();
    private String name;
    private int noMatchDataWarn;
    private int addSlaveRow;
    private int regeneration;
    private boolean withHolding;

    public Map<String,Object> getParam() {
        return param;
    }

    public void setParam(Map<String,Object> param) {
        this.param = param;
    }

    public FormTriggerBean getFormTriggerBean() {
        return formTriggerBean;
    }

    public void setFormTriggerBean(FormTriggerBean formTriggerBean) {
        this.formTriggerBean = formTriggerBean;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<SimpleObjectBean> getWithHoldingFields() {
        return withHoldingFields;
    }

    public void setWithHoldingFields(List<SimpleObjectBean> withHoldingFields) {
        this.withHoldingFields = withHoldingFields;
    }

    public FormTriggerConditionBean getRelationCondition() {
        return relationCondition;
    }

    public void setRelationCondition(FormTriggerConditionBean relationCondition) {
        this.relationCondition = relationCondition;
    }

    public Map<String,String> getRelationConditionMap() {
        return relationConditionMap;
    }

    public void setRelationConditionMap(Map<String,String> relationConditionMap) {
        this.relationConditionMap = relationConditionMap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNoMatchDataWarn() {
        return noMatchDataWarn;
    }

    public void setNoMatchDataWarn(int noMatchDataWarn) {
        this.noMatchDataWarn = noMatchDataWarn;
    }

    public int getAddSlaveRow() {
        return addSlaveRow;
    }

    public void setAddSlaveRow(int addSlaveRow) {
        this.addSlaveRow = addSlaveRow;
    }

    public int getRegeneration() {
        return regeneration;
    }

    public void setRegeneration(int regeneration) {
        this.regeneration = regeneration;
    }

    public boolean isWithHolding() {
        return withHolding;
    }

    public void setWithHolding(boolean withHolding) {
        this.withHolding = withHolding;
    }
}
