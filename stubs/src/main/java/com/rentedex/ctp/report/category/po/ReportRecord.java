/* Stand-in for the report engine's ReportRecord: only the members this module calls. */
package com.rentedex.ctp.report.category.po;

import java.util.Date;

public class ReportRecord {

    private String recordSubject;
    private Long id;
    private Integer recordType;
    private Date createDate;
    private Long createMember;
    private Long orgAccountId;
    private Integer platform;
    private Integer recordModule;
    private Long relatedId;
    private Long reportCategoryId;
    private Date updateDate;
    private Integer useFlag;

    public String getRecordSubject() {
        return recordSubject;
    }

    public void setRecordSubject(String recordSubject) {
        this.recordSubject = recordSubject;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getRecordType() {
        return recordType;
    }

    public void setRecordType(Integer recordType) {
        this.recordType = recordType;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getCreateMember() {
        return createMember;
    }

    public void setCreateMember(Long createMember) {
        this.createMember = createMember;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public Integer getRecordModule() {
        return recordModule;
    }

    public void setRecordModule(Integer recordModule) {
        this.recordModule = recordModule;
    }

    public Long getRelatedId() {
        return relatedId;
    }

    public void setRelatedId(Long relatedId) {
        this.relatedId = relatedId;
    }

    public Long getReportCategoryId() {
        return reportCategoryId;
    }

    public void setReportCategoryId(Long reportCategoryId) {
        this.reportCategoryId = reportCategoryId;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Integer getUseFlag() {
        return useFlag;
    }

    public void setUseFlag(Integer useFlag) {
        this.useFlag = useFlag;
    }
}
