/* Stand-in for the platform's template (a flow or form template, table ctp_template): only the members this module calls. */
package com.rentedex.ctp.common.po.template;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.rentedex.ctp.common.po.BasePO;

public class CtpTemplate extends BasePO implements Cloneable {

    private static final long serialVersionUID = 1L;

    private String subject;

    private Long body;

    private String bodyType;

    private Long categoryId;

    private String colSubject;

    private Long standardDuration;

    private String type;

    private String templeteNumber;

    private boolean system;

    private Boolean canSupervise;

    private Long formAppId;

    private Boolean scanCodeInput;

    private Boolean canCopy;

    private Boolean canPraise;

    private Boolean signetProtect;

    private Boolean canAIProcessing;

    private Integer version;

    private Date publishTime;

    private Integer substate;

    private Integer state;

    private Integer moduleType;

    private Long projectId;

    private Long workflowId;

    private String summary;

    private Long memberId;

    private Long orgAccountId;

    private Date createDate;

    private Date modifyDate;

    private boolean delete;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Long getBody() {
        return body;
    }

    public void setBody(Long body) {
        this.body = body;
    }

    public String getBodyType() {
        return bodyType;
    }

    public void setBodyType(String bodyType) {
        this.bodyType = bodyType;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public String getColSubject() {
        return colSubject;
    }

    public void setColSubject(String colSubject) {
        this.colSubject = colSubject;
    }

    public Long getStandardDuration() {
        return standardDuration;
    }

    public void setStandardDuration(Long standardDuration) {
        this.standardDuration = standardDuration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTempleteNumber() {
        return templeteNumber;
    }

    public void setTempleteNumber(String templeteNumber) {
        this.templeteNumber = templeteNumber;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    public Boolean getCanSupervise() {
        return canSupervise;
    }

    public void setCanSupervise(Boolean canSupervise) {
        this.canSupervise = canSupervise;
    }

    public Long getFormAppId() {
        return formAppId;
    }

    public void setFormAppId(Long formAppId) {
        this.formAppId = formAppId;
    }

    public Boolean getScanCodeInput() {
        return scanCodeInput;
    }

    public void setScanCodeInput(Boolean scanCodeInput) {
        this.scanCodeInput = scanCodeInput;
    }

    public Boolean getCanCopy() {
        return canCopy;
    }

    public void setCanCopy(Boolean canCopy) {
        this.canCopy = canCopy;
    }

    public Boolean getCanPraise() {
        return canPraise;
    }

    public void setCanPraise(Boolean canPraise) {
        this.canPraise = canPraise;
    }

    public Boolean getSignetProtect() {
        return signetProtect;
    }

    public void setSignetProtect(Boolean signetProtect) {
        this.signetProtect = signetProtect;
    }

    public Boolean getCanAIProcessing() {
        return canAIProcessing;
    }

    public void setCanAIProcessing(Boolean canAIProcessing) {
        this.canAIProcessing = canAIProcessing;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Date getPublishTime() {
        return publishTime;
    }

    public void setPublishTime(Date publishTime) {
        this.publishTime = publishTime;
    }

    public Integer getSubstate() {
        return substate;
    }

    public void setSubstate(Integer substate) {
        this.substate = substate;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getModuleType() {
        return moduleType;
    }

    public void setModuleType(Integer moduleType) {
        this.moduleType = moduleType;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Long getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(Long workflowId) {
        this.workflowId = workflowId;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    /** Attributes carried along with the object, not stored. */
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

    public Map<String, Object> getExtraMap() {
        if (extraAttrs == null) {
            extraAttrs = new HashMap<String, Object>();
        }
        return extraAttrs;
    }

    @Override
    public Object clone() {
        try {
            CtpTemplate copy = (CtpTemplate) super.clone();
            copy.extraAttrs = extraAttrs == null ? new HashMap<String, Object>() : new HashMap<String, Object>(extraAttrs);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
