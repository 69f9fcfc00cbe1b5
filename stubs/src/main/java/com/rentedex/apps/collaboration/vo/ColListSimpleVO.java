/* Stand-in for the other application's ColListSimpleVO: only the members this module calls. */
package com.rentedex.apps.collaboration.vo;

import java.util.List;
import java.util.Date;
public class ColListSimpleVO {
    private String canReMove;
    private String canForward;
    private Long summaryId;
    private Long processId;
    private Long activityId;
    private Long workitemId;
    private String formViewOperation;
    private Long templeteId;
    private Long affairId;
    private Integer subState;
    private Long startMemberId;
    private String subject;
    private String startMemberName;
    private Date startDate;
    private Date receiveTime;
    private String preApproverName;
    private String nodeDeadLineName;
    private List hastenTimes;
    private String subStateName;
    private String nodeName;
    private Integer importantLevel;
    private Integer hasAttsFlag;
    private String currentNodesInfo;
    private String isTrack;
    private String flowFinished;
    private Date createDate;
    private String processDeadLineName;
    private String formRecordid;
    private Long caseId;
    private Integer state;
    private Long formAppId;

    public String getCanReMove() {
        return canReMove;
    }

    public void setCanReMove(String canReMove) {
        this.canReMove = canReMove;
    }

    public String getCanForward() {
        return canForward;
    }

    public void setCanForward(String canForward) {
        this.canForward = canForward;
    }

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

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getWorkitemId() {
        return workitemId;
    }

    public void setWorkitemId(Long workitemId) {
        this.workitemId = workitemId;
    }

    public String getFormViewOperation() {
        return formViewOperation;
    }

    public void setFormViewOperation(String formViewOperation) {
        this.formViewOperation = formViewOperation;
    }

    public Long getTempleteId() {
        return templeteId;
    }

    public void setTempleteId(Long templeteId) {
        this.templeteId = templeteId;
    }

    public Long getAffairId() {
        return affairId;
    }

    public void setAffairId(Long affairId) {
        this.affairId = affairId;
    }

    public Integer getSubState() {
        return subState;
    }

    public void setSubState(Integer subState) {
        this.subState = subState;
    }

    public Long getStartMemberId() {
        return startMemberId;
    }

    public void setStartMemberId(Long startMemberId) {
        this.startMemberId = startMemberId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getStartMemberName() {
        return startMemberName;
    }

    public void setStartMemberName(String startMemberName) {
        this.startMemberName = startMemberName;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    public String getPreApproverName() {
        return preApproverName;
    }

    public void setPreApproverName(String preApproverName) {
        this.preApproverName = preApproverName;
    }

    public String getNodeDeadLineName() {
        return nodeDeadLineName;
    }

    public void setNodeDeadLineName(String nodeDeadLineName) {
        this.nodeDeadLineName = nodeDeadLineName;
    }

    public List getHastenTimes() {
        return hastenTimes;
    }

    public void setHastenTimes(List hastenTimes) {
        this.hastenTimes = hastenTimes;
    }

    public String getSubStateName() {
        return subStateName;
    }

    public void setSubStateName(String subStateName) {
        this.subStateName = subStateName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public Integer getImportantLevel() {
        return importantLevel;
    }

    public void setImportantLevel(Integer importantLevel) {
        this.importantLevel = importantLevel;
    }

    public Integer getHasAttsFlag() {
        return hasAttsFlag;
    }

    public void setHasAttsFlag(Integer hasAttsFlag) {
        this.hasAttsFlag = hasAttsFlag;
    }

    public String getCurrentNodesInfo() {
        return currentNodesInfo;
    }

    public void setCurrentNodesInfo(String currentNodesInfo) {
        this.currentNodesInfo = currentNodesInfo;
    }

    public String getIsTrack() {
        return isTrack;
    }

    public void setIsTrack(String isTrack) {
        this.isTrack = isTrack;
    }

    public String getFlowFinished() {
        return flowFinished;
    }

    public void setFlowFinished(String flowFinished) {
        this.flowFinished = flowFinished;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getProcessDeadLineName() {
        return processDeadLineName;
    }

    public void setProcessDeadLineName(String processDeadLineName) {
        this.processDeadLineName = processDeadLineName;
    }

    public String getFormRecordid() {
        return formRecordid;
    }

    public void setFormRecordid(String formRecordid) {
        this.formRecordid = formRecordid;
    }

    public Long getCaseId() {
        return caseId;
    }

    public void setCaseId(Long caseId) {
        this.caseId = caseId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Long getFormAppId() {
        return formAppId;
    }

    public void setFormAppId(Long formAppId) {
        this.formAppId = formAppId;
    }

}
