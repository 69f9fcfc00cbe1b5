/* Stand-in for the platform's supervision detail of a template (table ctp_supervise_detail): only the members this module calls. */
package com.rentedex.ctp.common.po.supervise;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpSuperviseDetail extends BasePO implements Cloneable {

    private static final long serialVersionUID = 1L;

    private Long templeteId;

    private Integer entityType;

    private String supervisors;

    private String title;

    private Long templateDateTerminal;

    private Date createDate;

    public Long getTempleteId() {
        return templeteId;
    }

    public void setTempleteId(Long templeteId) {
        this.templeteId = templeteId;
    }

    public Integer getEntityType() {
        return entityType;
    }

    public void setEntityType(Integer entityType) {
        this.entityType = entityType;
    }

    public String getSupervisors() {
        return supervisors;
    }

    public void setSupervisors(String supervisors) {
        this.supervisors = supervisors;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getTemplateDateTerminal() {
        return templateDateTerminal;
    }

    public void setTemplateDateTerminal(Long templateDateTerminal) {
        this.templateDateTerminal = templateDateTerminal;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
