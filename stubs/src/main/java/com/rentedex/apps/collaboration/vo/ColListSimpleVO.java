/* Stand-in for the collaboration application's ColListSimpleVO: only the members this module calls. */
package com.rentedex.apps.collaboration.vo;

import java.util.Date;
import java.util.List;

public class ColListSimpleVO {

    private Boolean canReMove = Boolean.FALSE;
    private Boolean canForward = Boolean.FALSE;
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
    private Boolean hasAttsFlag = Boolean.FALSE;
    private String currentNodesInfo;
    private Boolean isTrack = Boolean.FALSE;
    private Boolean flowFinished = Boolean.FALSE;
    private Date createDate;
    private String processDeadLineName;
    private Long formRecordid;
    private Long caseId;
    private Integer state;
    private Long formAppId;

    public Boolean getCanReMove() {
        return canReMove;
    }

    public void setCanReMove(Boolean canReMove) {
        this.canReMove = canReMove;
    }

    public Boolean getCanForward() {
        return canForward;
    }

    public void setCanForward(Boolean canForward) {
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

    public Boolean getHasAttsFlag() {
        return hasAttsFlag;
    }

    public void setHasAttsFlag(Boolean hasAttsFlag) {
        this.hasAttsFlag = hasAttsFlag;
    }

    public String getCurrentNodesInfo() {
        return currentNodesInfo;
    }

    public void setCurrentNodesInfo(String currentNodesInfo) {
        this.currentNodesInfo = currentNodesInfo;
    }

    public Boolean getIsTrack() {
        return isTrack;
    }

    public void setIsTrack(Boolean isTrack) {
        this.isTrack = isTrack;
    }

    public Boolean getFlowFinished() {
        return flowFinished;
    }

    public void setFlowFinished(Boolean flowFinished) {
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

    public Long getFormRecordid() {
        return formRecordid;
    }

    public void setFormRecordid(Long formRecordid) {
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
