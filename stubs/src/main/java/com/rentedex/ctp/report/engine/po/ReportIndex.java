/* Stand-in for the report engine's ReportIndex: only the members this module calls. */
package com.rentedex.ctp.report.engine.po;

import java.util.Date;

public class ReportIndex {

    private Long id;
    private String title;
    private String indexFieldInfo;
    private Long reportDesignId;
    private Long createMember;
    private Date createTime;
    private Long accountId;
    private String designTitle;
    private String category;
    private String categoryId;
    private String designType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIndexFieldInfo() {
        return indexFieldInfo;
    }

    public void setIndexFieldInfo(String indexFieldInfo) {
        this.indexFieldInfo = indexFieldInfo;
    }

    public Long getReportDesignId() {
        return reportDesignId;
    }

    public void setReportDesignId(Long reportDesignId) {
        this.reportDesignId = reportDesignId;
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

    public String getDesignTitle() {
        return designTitle;
    }

    public void setDesignTitle(String designTitle) {
        this.designTitle = designTitle;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getDesignType() {
        return designType;
    }

    public void setDesignType(String designType) {
        this.designType = designType;
    }

    /** Gives the record a new id when it has none. */
    public void setIdIfNew() {
        if (id == null) {
            id = com.rentedex.ctp.util.UUIDLong.longUUID();
        }
    }
}
