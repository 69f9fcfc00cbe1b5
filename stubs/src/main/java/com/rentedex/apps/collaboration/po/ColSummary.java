/* Stand-in for the collaboration application's ColSummary: only the members this module calls. */
package com.rentedex.apps.collaboration.po;

import java.util.HashMap;
import java.util.Map;

public class ColSummary {

    private Long formAppid;
    private Long formRecordid;
    private String processId;
    private Integer newflowType;
    private Long archiveId;
    private Long startMemberId;
    private String subject;
    private Long id;
    private Long templeteId;
    private Integer state;
    private java.util.Date createDate;
    private Long caseId;

    public Long getFormAppid() {
        return formAppid;
    }

    public void setFormAppid(Long formAppid) {
        this.formAppid = formAppid;
    }

    public Long getFormRecordid() {
        return formRecordid;
    }

    public void setFormRecordid(Long formRecordid) {
        this.formRecordid = formRecordid;
    }

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public Integer getNewflowType() {
        return newflowType;
    }

    public void setNewflowType(Integer newflowType) {
        this.newflowType = newflowType;
    }

    public Long getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(Long archiveId) {
        this.archiveId = archiveId;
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

    /** Values kept beside the stored columns (not persisted), such as a shown name. */
    private transient Map<String, Object> extraAttrs = new HashMap<String, Object>();

    public Object getExtraAttr(String key) {
        return extraAttrs == null ? null : extraAttrs.get(key);
    }

    public void putExtraAttr(String key, Object value) {
        if (extraAttrs == null) {
            extraAttrs = new HashMap<String, Object>();
        }
        extraAttrs.put(key, value);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTempleteId() {
        return templeteId;
    }

    public void setTempleteId(Long templeteId) {
        this.templeteId = templeteId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public java.util.Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(java.util.Date createDate) {
        this.createDate = createDate;
    }

    public Long getCaseId() {
        return caseId;
    }

    public void setCaseId(Long caseId) {
        this.caseId = caseId;
    }
}
