/* Stand-in for the platform's body content (the body of a template or record, table ctp_content_all): only the members this module calls. */
package com.rentedex.ctp.common.po.content;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpContentAll extends BasePO implements Cloneable {

    private static final long serialVersionUID = 1L;

    private Integer moduleType;

    private Long moduleId;

    private Long moduleTemplateId;

    private Integer contentType;

    private String content;

    private Long contentDataId;

    private Long contentTemplateId;

    private String title;

    private Integer sort;

    private Long createId;

    private Date createDate;

    private Long modifyId;

    private Date modifyDate;

    public Integer getModuleType() {
        return moduleType;
    }

    public void setModuleType(Integer moduleType) {
        this.moduleType = moduleType;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getModuleTemplateId() {
        return moduleTemplateId;
    }

    public void setModuleTemplateId(Long moduleTemplateId) {
        this.moduleTemplateId = moduleTemplateId;
    }

    public Integer getContentType() {
        return contentType;
    }

    public void setContentType(Integer contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getContentDataId() {
        return contentDataId;
    }

    public void setContentDataId(Long contentDataId) {
        this.contentDataId = contentDataId;
    }

    public Long getContentTemplateId() {
        return contentTemplateId;
    }

    public void setContentTemplateId(Long contentTemplateId) {
        this.contentTemplateId = contentTemplateId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifyId() {
        return modifyId;
    }

    public void setModifyId(Long modifyId) {
        this.modifyId = modifyId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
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
