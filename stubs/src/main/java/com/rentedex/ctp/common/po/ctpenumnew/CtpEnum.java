/* Stand-in for the platform's enum (a list of choices kept in the database, table ctp_enum): only the members this module calls. */
package com.rentedex.ctp.common.po.ctpenumnew;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpEnum extends BasePO {

    private static final long serialVersionUID = 1L;

    private String enumname;

    private String description;

    private String label;

    private Integer category;

    private Integer enumtype;

    private Integer enumstate;

    private String ifuse;

    private String programCode;

    private Long parentId;

    private Integer sortnumber;

    private Long orgAccountId;

    private Long createMemberId;

    private Long belongMemberId;

    private Date createDate;

    public String getEnumname() {
        return enumname;
    }

    public void setEnumname(String enumname) {
        this.enumname = enumname;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Integer getEnumtype() {
        return enumtype;
    }

    public void setEnumtype(Integer enumtype) {
        this.enumtype = enumtype;
    }

    public Integer getEnumstate() {
        return enumstate;
    }

    public void setEnumstate(Integer enumstate) {
        this.enumstate = enumstate;
    }

    public String getIfuse() {
        return ifuse;
    }

    public void setIfuse(String ifuse) {
        this.ifuse = ifuse;
    }

    public String getProgramCode() {
        return programCode;
    }

    public void setProgramCode(String programCode) {
        this.programCode = programCode;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Integer getSortnumber() {
        return sortnumber;
    }

    public void setSortnumber(Integer sortnumber) {
        this.sortnumber = sortnumber;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Long getCreateMemberId() {
        return createMemberId;
    }

    public void setCreateMemberId(Long createMemberId) {
        this.createMemberId = createMemberId;
    }

    public Long getBelongMemberId() {
        return belongMemberId;
    }

    public void setBelongMemberId(Long belongMemberId) {
        this.belongMemberId = belongMemberId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
