package com.rentedex.cap4.form.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FormRelationshipBean {

    private String name;
    private List<FormRelationshipMapBean> relationMapList = new ArrayList<FormRelationshipMapBean>();
    private int relationType;
    private Long id;
    private Long sourceFormId;
    private boolean applicationType;
    private Long targetFormId;
    private boolean userRelation;
    private String relationObjType;
    private int state;
    private boolean increaseRowRelation;
    private String targetFormVersion;
    private Date createTime;
    private boolean systemRelation;
    private String targetTable;
    private Long createId;
    private FormRelationshipMapBean mainSelector;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FormRelationshipMapBean> getRelationMapList() {
        return relationMapList;
    }

    public void setRelationMapList(List<FormRelationshipMapBean> relationMapList) {
        this.relationMapList = relationMapList;
    }

    public int getRelationType() {
        return relationType;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSourceFormId() {
        return sourceFormId;
    }

    public void setSourceFormId(Long sourceFormId) {
        this.sourceFormId = sourceFormId;
    }

    public boolean getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(boolean applicationType) {
        this.applicationType = applicationType;
    }

    public Long getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(Long targetFormId) {
        this.targetFormId = targetFormId;
    }

    public boolean isUserRelation() {
        return userRelation;
    }

    public void setUserRelation(boolean userRelation) {
        this.userRelation = userRelation;
    }

    public String getRelationObjType() {
        return relationObjType;
    }

    public void setRelationObjType(String relationObjType) {
        this.relationObjType = relationObjType;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isIncreaseRowRelation() {
        return increaseRowRelation;
    }

    public void setIncreaseRowRelation(boolean increaseRowRelation) {
        this.increaseRowRelation = increaseRowRelation;
    }

    public String getTargetFormVersion() {
        return targetFormVersion;
    }

    public void setTargetFormVersion(String targetFormVersion) {
        this.targetFormVersion = targetFormVersion;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public boolean isSystemRelation() {
        return systemRelation;
    }

    public void setSystemRelation(boolean systemRelation) {
        this.systemRelation = systemRelation;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public FormRelationshipMapBean getMainSelector() {
        return mainSelector;
    }

    public void setMainSelector(FormRelationshipMapBean mainSelector) {
        this.mainSelector = mainSelector;
    }
}
