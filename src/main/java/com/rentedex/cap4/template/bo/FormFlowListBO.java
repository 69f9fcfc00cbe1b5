/*
 * Holds one work item of a form flow list for the front end: flow and form identifiers, sender and
 * handler details, deadlines, status names and a set of yes/no flags. exportToJSon copies every
 * field into a map under the field's own name. summaryId and processId are Long values, while
 * every other field, including the ids, times and flags, is text. No value is parsed, checked or
 * formatted in this class, so each field reaches the map exactly as a caller set it.
 */
package com.rentedex.cap4.template.bo;

import java.util.HashMap;
import java.util.Map;

/**
 * 流程列表中的一项（事项）
 */
public class FormFlowListBO {

    // 事项Id
    private String affairId;

    // 协同Id
    private Long summaryId;

    // 流程Id
    private Long processId;

    /**
     * activityId, workitemId and caseId are held as text, unlike summaryId and processId above, so
     * they are exported without any numeric conversion.
     */
    private String activityId;

    private String workitemId;

    private String caseId;

    // 流程模板Id
    private String templateId;

    /**
     * Passed through unchanged to exportToJSon. Nothing in this class builds or reads it.
     */
    private String formViewOperation;

    // 表单数据Id
    private String masterDataId;

    // 标题
    private String title;

    // 发起人Id
    private String senderId;

    // 发起人
    private String sender;

    // 发起人头像
    private String imgUrl;

    // 发起时间
    private String sendTime;

    // 接收时间
    private String receiveTime;

    // 创建日期
    private String createTime;

    // 上一处理人
    private String parentHandler;

    // 当前处理人
    private String currentHandler;

    // 当前节点
    private String currentNoteName;

    // 节点权限
    private String noteType;

    // 处理期限
    private String handleTerm;

    // 流程期限
    private String flowTerm;

    // 催办次数
    private String reminders;

    // 处理状态
    private String handleStateName;

    // 处理状态类型
    private String handleStateType;

    // 事项状态
    private String state;

    // 重要程度
    private String importance;

    // 是否已读 1/0
    private String isRead;

    // 是否可删除 1/0
    private String canDelete;

    // 是否可转发 1/0
    private String canForward;

    // 是否有附件 1/0
    private String hasAttsFlag;

    // 是否跟踪 1/0
    private String trackState;

    // 流程是否结束 1/0
    private String flowFinished;

    // 是否可填意见 1/0
    private String hasOpinion;

    // 是否有态度 1/0
    private String hasAttitude;

    public String getAffairId() {
        return affairId;
    }

    public void setAffairId(String affairId) {
        this.affairId = affairId;
    }

    /**
     * Returns the boxed Long, which is null when never set. Unboxing it into a long would throw.
     */
    public Long getSummaryId() {
        return summaryId;
    }

    public void setSummaryId(Long summaryId) {
        this.summaryId = summaryId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getWorkitemId() {
        return workitemId;
    }

    public void setWorkitemId(String workitemId) {
        this.workitemId = workitemId;
    }

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getFormViewOperation() {
        return formViewOperation;
    }

    public void setFormViewOperation(String formViewOperation) {
        this.formViewOperation = formViewOperation;
    }

    public String getMasterDataId() {
        return masterDataId;
    }

    public void setMasterDataId(String masterDataId) {
        this.masterDataId = masterDataId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    /**
     * Send, receive and creation times are plain text. No date format is applied here, unlike the
     * template BOs that use CAPBusinessBOUtil.
     */
    public String getSendTime() {
        return sendTime;
    }

    public void setSendTime(String sendTime) {
        this.sendTime = sendTime;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getParentHandler() {
        return parentHandler;
    }

    public void setParentHandler(String parentHandler) {
        this.parentHandler = parentHandler;
    }

    public String getCurrentHandler() {
        return currentHandler;
    }

    public void setCurrentHandler(String currentHandler) {
        this.currentHandler = currentHandler;
    }

    public String getCurrentNoteName() {
        return currentNoteName;
    }

    public void setCurrentNoteName(String currentNoteName) {
        this.currentNoteName = currentNoteName;
    }

    public String getNoteType() {
        return noteType;
    }

    public void setNoteType(String noteType) {
        this.noteType = noteType;
    }

    public String getHandleTerm() {
        return handleTerm;
    }

    public void setHandleTerm(String handleTerm) {
        this.handleTerm = handleTerm;
    }

    public String getFlowTerm() {
        return flowTerm;
    }

    public void setFlowTerm(String flowTerm) {
        this.flowTerm = flowTerm;
    }

    /**
     * The reminder count is kept as text, so no arithmetic or range check happens in this class.
     */
    public String getReminders() {
        return reminders;
    }

    public void setReminders(String reminders) {
        this.reminders = reminders;
    }

    public String getHandleStateName() {
        return handleStateName;
    }

    public void setHandleStateName(String handleStateName) {
        this.handleStateName = handleStateName;
    }

    public String getHandleStateType() {
        return handleStateType;
    }

    public void setHandleStateType(String handleStateType) {
        this.handleStateType = handleStateType;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getImportance() {
        return importance;
    }

    public void setImportance(String importance) {
        this.importance = importance;
    }

    /**
     * The yes/no flags from here to hasAttitude are strings described as 1 or 0. The setters
     * accept any value, so anything else set is exported as is.
     */
    public String getIsRead() {
        return isRead;
    }

    public void setIsRead(String isRead) {
        this.isRead = isRead;
    }

    public String getCanDelete() {
        return canDelete;
    }

    public void setCanDelete(String canDelete) {
        this.canDelete = canDelete;
    }

    public String getCanForward() {
        return canForward;
    }

    public void setCanForward(String canForward) {
        this.canForward = canForward;
    }

    public String getHasAttsFlag() {
        return hasAttsFlag;
    }

    public void setHasAttsFlag(String hasAttsFlag) {
        this.hasAttsFlag = hasAttsFlag;
    }

    public String getTrackState() {
        return trackState;
    }

    public void setTrackState(String trackState) {
        this.trackState = trackState;
    }

    public String getFlowFinished() {
        return flowFinished;
    }

    public void setFlowFinished(String flowFinished) {
        this.flowFinished = flowFinished;
    }

    public String getHasOpinion() {
        return hasOpinion;
    }

    public void setHasOpinion(String hasOpinion) {
        this.hasOpinion = hasOpinion;
    }

    public String getHasAttitude() {
        return hasAttitude;
    }

    /**
     * Like every setter in this class, it stores the value without validation. A null simply
     * produces a null entry in exportToJSon.
     */
    public void setHasAttitude(String hasAttitude) {
        this.hasAttitude = hasAttitude;
    }


    /**
     * 导出给前台
     */
    public Map<String, Object> exportToJSon() {
        // A new HashMap is built on each call. It keeps null values, so all 35 keys are present
        // even for fields never set.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("affairId", affairId);
        // These two go in as Long objects rather than text, so a JSON writer would emit them as
        // numbers, unlike the other ids.
        map.put("summaryId", summaryId);
        map.put("processId", processId);
        map.put("activityId", activityId);
        map.put("workitemId", workitemId);
        map.put("caseId", caseId);
        map.put("templateId", templateId);
        map.put("formViewOperation", formViewOperation);
        map.put("masterDataId", masterDataId);
        map.put("title", title);
        map.put("senderId", senderId);
        map.put("sender", sender);
        map.put("imgUrl", imgUrl);
        map.put("sendTime", sendTime);
        map.put("receiveTime", receiveTime);
        map.put("createTime", createTime);
        map.put("parentHandler", parentHandler);
        map.put("currentHandler", currentHandler);
        map.put("currentNoteName", currentNoteName);
        map.put("noteType", noteType);
        map.put("handleTerm", handleTerm);
        map.put("flowTerm", flowTerm);
        map.put("reminders", reminders);
        map.put("handleStateName", handleStateName);
        map.put("handleStateType", handleStateType);
        map.put("state", state);
        map.put("importance", importance);
        map.put("isRead", isRead);
        map.put("canDelete", canDelete);
        map.put("canForward", canForward);
        map.put("hasAttsFlag", hasAttsFlag);
        map.put("trackState", trackState);
        map.put("flowFinished", flowFinished);
        map.put("hasOpinion", hasOpinion);
        // The last key written. The map has exactly one entry per field and no derived or computed
        // keys.
        map.put("hasAttitude", hasAttitude);
        return map;
    }
}
