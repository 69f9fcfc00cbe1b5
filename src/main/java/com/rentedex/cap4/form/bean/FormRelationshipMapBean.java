package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormRelationshipMapBean {

    private FormRelationshipBean relationshipBean;
    private Long conditionFormulaId;
    private String selectedField;
    private FormFormulaBean conditionFormula;
    private Map<String, String> formRelationFieldMap = new HashMap<String, String>();
    private Map<String, Object> params = new HashMap<String, Object>();
    private List<SimpleObjectBean> showFieldList = new ArrayList<SimpleObjectBean>();
    private List<SimpleObjectBean> sortFieldList = new ArrayList<SimpleObjectBean>();
    private int listThrough;
    private List<SimpleObjectBean> queryFieldList = new ArrayList<SimpleObjectBean>();
    private String listPcView;
    private String listPhoneView;
    private List<Map<String,String>> relationFieldMap = new ArrayList<Map<String,String>>();
    private int viewThrough;
    private String pcView;
    private List<SimpleObjectBean> controlTriggerSet = new ArrayList<SimpleObjectBean>();
    private Map<Long, FormFormulaBean> collectFormulaBean = new HashMap<Long, FormFormulaBean>();
    private String phoneView;
    private List<Map<String,Object>> interflowConditionMapList = new ArrayList<Map<String,Object>>();
    private String buttonName;
    private String refreshOperationUpdate;
    private String refreshOperationAdd;
    private int fillInRow;
    private int refreshButton;
    private int waitSentRefresh;
    private Map<String,String> collectMapping = new HashMap<String,String>();
    private String triggerOperationAdd;
    private String triggerOperationUpdate;
    private String buttonLocation;
    private String editFieldValue;
    private long id;
    private Map<String, Object> systemRelationConditionMap = new HashMap<String, Object>();
    private int forceRefresh;
    private int autoFillRepeat;

    public FormRelationshipBean getRelationshipBean() {
        return relationshipBean;
    }

    public void setRelationshipBean(FormRelationshipBean relationshipBean) {
        this.relationshipBean = relationshipBean;
    }

    public Long getConditionFormulaId() {
        return conditionFormulaId;
    }

    public void setConditionFormulaId(Long conditionFormulaId) {
        this.conditionFormulaId = conditionFormulaId;
    }

    public String getSelectedField() {
        return selectedField;
    }

    public void setSelectedField(String selectedField) {
        this.selectedField = selectedField;
    }

    public FormFormulaBean getConditionFormula() {
        return conditionFormula;
    }

    public void setConditionFormula(FormFormulaBean conditionFormula) {
        this.conditionFormula = conditionFormula;
    }

    public Map<String, String> getFormRelationFieldMap() {
        return formRelationFieldMap;
    }

    public void setFormRelationFieldMap(Map<String, String> formRelationFieldMap) {
        this.formRelationFieldMap = formRelationFieldMap;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public List<SimpleObjectBean> getShowFieldList() {
        return showFieldList;
    }

    public void setShowFieldList(List<SimpleObjectBean> showFieldList) {
        this.showFieldList = showFieldList;
    }

    public List<SimpleObjectBean> getSortFieldList() {
        return sortFieldList;
    }

    public void setSortFieldList(List<SimpleObjectBean> sortFieldList) {
        this.sortFieldList = sortFieldList;
    }

    public int getListThrough() {
        return listThrough;
    }

    public void setListThrough(int listThrough) {
        this.listThrough = listThrough;
    }

    public List<SimpleObjectBean> getQueryFieldList() {
        return queryFieldList;
    }

    public void setQueryFieldList(List<SimpleObjectBean> queryFieldList) {
        this.queryFieldList = queryFieldList;
    }

    public String getListPcView() {
        return listPcView;
    }

    public void setListPcView(String listPcView) {
        this.listPcView = listPcView;
    }

    public String getListPhoneView() {
        return listPhoneView;
    }

    public void setListPhoneView(String listPhoneView) {
        this.listPhoneView = listPhoneView;
    }

    public List<Map<String,String>> getRelationFieldMap() {
        return relationFieldMap;
    }

    public void setRelationFieldMap(List<Map<String,String>> relationFieldMap) {
        this.relationFieldMap = relationFieldMap;
    }

    public int getViewThrough() {
        return viewThrough;
    }

    public void setViewThrough(int viewThrough) {
        this.viewThrough = viewThrough;
    }

    public String getPcView() {
        return pcView;
    }

    public void setPcView(String pcView) {
        this.pcView = pcView;
    }

    public List<SimpleObjectBean> getControlTriggerSet() {
        return controlTriggerSet;
    }

    public void setControlTriggerSet(List<SimpleObjectBean> controlTriggerSet) {
        this.controlTriggerSet = controlTriggerSet;
    }

    public Map<Long, FormFormulaBean> getCollectFormulaBean() {
        return collectFormulaBean;
    }

    public void setCollectFormulaBean(Map<Long, FormFormulaBean> collectFormulaBean) {
        this.collectFormulaBean = collectFormulaBean;
    }

    public String getPhoneView() {
        return phoneView;
    }

    public void setPhoneView(String phoneView) {
        this.phoneView = phoneView;
    }

    public List<Map<String,Object>> getInterflowConditionMapList() {
        return interflowConditionMapList;
    }

    public void setInterflowConditionMapList(List<Map<String,Object>> interflowConditionMapList) {
        this.interflowConditionMapList = interflowConditionMapList;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public String getRefreshOperationUpdate() {
        return refreshOperationUpdate;
    }

    public void setRefreshOperationUpdate(String refreshOperationUpdate) {
        this.refreshOperationUpdate = refreshOperationUpdate;
    }

    public String getRefreshOperationAdd() {
        return refreshOperationAdd;
    }

    public void setRefreshOperationAdd(String refreshOperationAdd) {
        this.refreshOperationAdd = refreshOperationAdd;
    }

    public int getFillInRow() {
        return fillInRow;
    }

    public void setFillInRow(int fillInRow) {
        this.fillInRow = fillInRow;
    }

    public int getRefreshButton() {
        return refreshButton;
    }

    public void setRefreshButton(int refreshButton) {
        this.refreshButton = refreshButton;
    }

    public int getWaitSentRefresh() {
        return waitSentRefresh;
    }

    public void setWaitSentRefresh(int waitSentRefresh) {
        this.waitSentRefresh = waitSentRefresh;
    }

    public Map<String,String> getCollectMapping() {
        return collectMapping;
    }

    public void setCollectMapping(Map<String,String> collectMapping) {
        this.collectMapping = collectMapping;
    }

    public String getTriggerOperationAdd() {
        return triggerOperationAdd;
    }

    public void setTriggerOperationAdd(String triggerOperationAdd) {
        this.triggerOperationAdd = triggerOperationAdd;
    }

    public String getTriggerOperationUpdate() {
        return triggerOperationUpdate;
    }

    public void setTriggerOperationUpdate(String triggerOperationUpdate) {
        this.triggerOperationUpdate = triggerOperationUpdate;
    }

    public String getButtonLocation() {
        return buttonLocation;
    }

    public void setButtonLocation(String buttonLocation) {
        this.buttonLocation = buttonLocation;
    }

    public String getEditFieldValue() {
        return editFieldValue;
    }

    public void setEditFieldValue(String editFieldValue) {
        this.editFieldValue = editFieldValue;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<String, Object> getSystemRelationConditionMap() {
        return systemRelationConditionMap;
    }

    public void setSystemRelationConditionMap(Map<String, Object> systemRelationConditionMap) {
        this.systemRelationConditionMap = systemRelationConditionMap;
    }

    public int getForceRefresh() {
        return forceRefresh;
    }

    public void setForceRefresh(int forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public int getAutoFillRepeat() {
        return autoFillRepeat;
    }

    public void setAutoFillRepeat(int autoFillRepeat) {
        this.autoFillRepeat = autoFillRepeat;
    }
}
