/* Stand-in for the platform's menu record: only the members this module calls. */
package com.rentedex.ctp.privilege.po;

import java.io.Serializable;
import java.util.Date;

/** A menu of the platform's navigation. */
public class PrivMenu implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Long parentId;
    /** The address the menu opens. */
    private String url;
    private String icon;
    private Integer sortid;
    /** The menu's kind: a PrivMenuTypeEnums key. */
    private Integer type;
    /** Where the menu opens ("newWindow" ...). */
    private String target;
    private String resourceCode;
    private Date createdate;
    private Long createuserid;
    /** Platform menu attribute 2 ("2": a business application's menu). */
    private String ext2;
    /** Platform menu attribute 6 (1: the menu is switched off). */
    private Integer ext6;
    /** Business menu attribute 12: the source type of the menu item. */
    private Integer ext12;
    /** Business menu attribute 13: the item's sort number. */
    private Integer ext13;
    /** Business menu attribute 14: the flow menu type. */
    private Integer ext14;
    /** Business menu attribute 15: the application type. */
    private Integer ext15;
    /** Business menu attribute 17: the source id (form or template). */
    private Long ext17;
    /** Business menu attribute 18: the form application's main id. */
    private Long ext18;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getSortid() {
        return sortid;
    }

    public void setSortid(Integer sortid) {
        this.sortid = sortid;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getResourceCode() {
        return resourceCode;
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = resourceCode;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }

    public Long getCreateuserid() {
        return createuserid;
    }

    public void setCreateuserid(Long createuserid) {
        this.createuserid = createuserid;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public Integer getExt6() {
        return ext6;
    }

    public void setExt6(Integer ext6) {
        this.ext6 = ext6;
    }

    public Integer getExt12() {
        return ext12;
    }

    public void setExt12(Integer ext12) {
        this.ext12 = ext12;
    }

    public Integer getExt13() {
        return ext13;
    }

    public void setExt13(Integer ext13) {
        this.ext13 = ext13;
    }

    public Integer getExt14() {
        return ext14;
    }

    public void setExt14(Integer ext14) {
        this.ext14 = ext14;
    }

    public Integer getExt15() {
        return ext15;
    }

    public void setExt15(Integer ext15) {
        this.ext15 = ext15;
    }

    public Long getExt17() {
        return ext17;
    }

    public void setExt17(Long ext17) {
        this.ext17 = ext17;
    }

    public Long getExt18() {
        return ext18;
    }

    public void setExt18(Long ext18) {
        this.ext18 = ext18;
    }

    /** The address the menu opens (the same as getUrl()). */
    public String getResourceNavurl() {
        return url;
    }

    /** Copies every field of the other menu into this one. */
    public void copyFrom(PrivMenu o) {
        this.id = o.id;
        this.name = o.name;
        this.parentId = o.parentId;
        this.url = o.url;
        this.icon = o.icon;
        this.sortid = o.sortid;
        this.type = o.type;
        this.target = o.target;
        this.resourceCode = o.resourceCode;
        this.createdate = o.createdate;
        this.createuserid = o.createuserid;
        this.ext2 = o.ext2;
        this.ext6 = o.ext6;
        this.ext12 = o.ext12;
        this.ext13 = o.ext13;
        this.ext14 = o.ext14;
        this.ext15 = o.ext15;
        this.ext17 = o.ext17;
        this.ext18 = o.ext18;
    }
}
