/*
 * Holds one menu that gathers several apps, with its name, icon, sort position, account, creator,
 * modifier and a delete flag. Alongside plain accessors it keeps a transient map of free
 * attributes, which putExtraAttr fills and getExtraAttr reads. getRoleName returns the menu name.
 * Nothing here sets or checks delFlag; it is a stored value only.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A menu that gathers several apps (cap_muti_business_menu).
 */
public class CapMutiBusinessMenu extends BasePO {

    private static final long serialVersionUID = 88371530240208941L;

    private String name;
    private Long menuId;
    private String icon;
    private Integer sort;
    private Long orgAccountId;
    private Long createUser;
    private Date createDate;
    private Long modifyUser;
    private Date updateDate;
    private Integer delFlag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMenuId() {
        return menuId;
    }

    public void setMenuId(Long menuId) {
        this.menuId = menuId;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Long getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Long createUser) {
        this.createUser = createUser;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getModifyUser() {
        return modifyUser;
    }

    public void setModifyUser(Long modifyUser) {
        this.modifyUser = modifyUser;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Integer getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(Integer delFlag) {
        this.delFlag = delFlag;
    }

    /**
     * transient, so Java serialization leaves this map out; its contents live only in memory.
     */
    private transient Map<String, Object> extraMap = new HashMap<String, Object>();

    /** Attributes that travel with the menu but are not stored. */
    public void putExtraAttr(String key, Object value) {
        // A repeated key replaces the earlier value; HashMap also accepts a null key and null
        // values.
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap.get(key);
    }

    public Map<String, Object> getExtraMap() {
        // This returns the live map, so changes made through it show up in getExtraAttr. Unlike
        // the app class, there is no setter to replace the map.
        return extraMap;
    }

    /** The name of the menu's role (the role it is shown to): the menu's own name. */
    public String getRoleName() {
        return name;
    }
}
