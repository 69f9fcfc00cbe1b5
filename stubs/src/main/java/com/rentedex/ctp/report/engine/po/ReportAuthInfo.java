/* Stand-in for the report engine's ReportAuthInfo: only the members this module calls. */
package com.rentedex.ctp.report.engine.po;

public class ReportAuthInfo {

    private Long reportId;
    private Long id;
    private Long orgentId;
    private Integer orgentType;
    private Integer sortNum;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgentId() {
        return orgentId;
    }

    public void setOrgentId(Long orgentId) {
        this.orgentId = orgentId;
    }

    public Integer getOrgentType() {
        return orgentType;
    }

    public void setOrgentType(Integer orgentType) {
        this.orgentType = orgentType;
    }

    public Integer getSortNum() {
        return sortNum;
    }

    public void setSortNum(Integer sortNum) {
        this.sortNum = sortNum;
    }

    /** Gives the authorisation a new id when it has none. */
    public void setIdIfNew() {
        if (id == null) {
            id = com.rentedex.ctp.util.UUIDLong.longUUID();
        }
    }
}
