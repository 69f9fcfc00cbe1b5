/* Stand-in for the platform's enum item (one choice of an enum, table ctp_enum_item): only the members this module calls. */
package com.rentedex.ctp.common.po.ctpenumnew;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpEnumItem extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long refEnumid;

    private Long parentId;

    private Long rootId;

    private Integer levelNum;

    private String enumvalue;

    private String showvalue;

    private String label;

    private String description;

    private Long sortnumber;

    private Integer state;

    private String ifuse;

    private Integer outputSwitch;

    private Long imageId;

    private Long orgAccountId;

    private Date createDate;

    public Long getRefEnumid() {
        return refEnumid;
    }

    public void setRefEnumid(Long refEnumid) {
        this.refEnumid = refEnumid;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getRootId() {
        return rootId;
    }

    public void setRootId(Long rootId) {
        this.rootId = rootId;
    }

    public Integer getLevelNum() {
        return levelNum;
    }

    public void setLevelNum(Integer levelNum) {
        this.levelNum = levelNum;
    }

    public String getEnumvalue() {
        return enumvalue;
    }

    public void setEnumvalue(String enumvalue) {
        this.enumvalue = enumvalue;
    }

    public String getShowvalue() {
        return showvalue;
    }

    public void setShowvalue(String showvalue) {
        this.showvalue = showvalue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getSortnumber() {
        return sortnumber;
    }

    public void setSortnumber(Long sortnumber) {
        this.sortnumber = sortnumber;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getIfuse() {
        return ifuse;
    }

    public void setIfuse(String ifuse) {
        this.ifuse = ifuse;
    }

    public Integer getOutputSwitch() {
        return outputSwitch;
    }

    public void setOutputSwitch(Integer outputSwitch) {
        this.outputSwitch = outputSwitch;
    }

    public Long getImageId() {
        return imageId;
    }

    public void setImageId(Long imageId) {
        this.imageId = imageId;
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

    /** The item's value (its enumvalue). */
    public String getValue() {
        return enumvalue;
    }

    /** The item's place among its siblings (its sortnumber). */
    public Long getSort() {
        return sortnumber;
    }
}
