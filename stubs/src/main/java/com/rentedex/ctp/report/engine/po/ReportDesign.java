/* Stand-in for the report engine's ReportDesign: only the members this module calls. */
package com.rentedex.ctp.report.engine.po;

import java.util.Date;

public class ReportDesign {

    private String title;
    private String designType;
    private Long id;
    private Long reportCategory;
    private String formmainIds;
    private String categoryId;
    private String reportInfo;
    private Long createMember;
    private Date createTime;
    private Long accountId;
    private String category;
    private Date updateTime;
    private String remark;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesignType() {
        return designType;
    }

    public void setDesignType(String designType) {
        this.designType = designType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportCategory() {
        return reportCategory;
    }

    public void setReportCategory(Long reportCategory) {
        this.reportCategory = reportCategory;
    }

    public String getFormmainIds() {
        return formmainIds;
    }

    public void setFormmainIds(String formmainIds) {
        this.formmainIds = formmainIds;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getReportInfo() {
        return reportInfo;
    }

    public void setReportInfo(String reportInfo) {
        this.reportInfo = reportInfo;
    }

    public Long getCreateMember() {
        return createMember;
    }

    public void setCreateMember(Long createMember) {
        this.createMember = createMember;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /** Gives the record a new id when it has none. */
    public void setIdIfNew() {
        if (id == null) {
            id = com.rentedex.ctp.util.UUIDLong.longUUID();
        }
    }
}
