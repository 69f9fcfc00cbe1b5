/* Stand-in for the platform's template category (table ctp_template_category): only the members this module calls. */
package com.rentedex.ctp.common.po.template;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.rentedex.ctp.common.po.BasePO;

public class CtpTemplateCategory extends BasePO implements Cloneable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String description;

    private Integer type;

    private Long parentId;

    private Integer sort;

    private Integer state;

    private Long orgAccountId;

    private Date createDate;

    private Long createMember;

    private Date modifyDate;

    private Long modifyMember;

    private Boolean delete;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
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

    public Long getCreateMember() {
        return createMember;
    }

    public void setCreateMember(Long createMember) {
        this.createMember = createMember;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getModifyMember() {
        return modifyMember;
    }

    public void setModifyMember(Long modifyMember) {
        this.modifyMember = modifyMember;
    }

    public Boolean isDelete() {
        return delete;
    }

    public void setDelete(Boolean delete) {
        this.delete = delete;
    }

    /** Attributes carried along with the object, not stored. */
    private transient Map<String, Object> extraAttrs = new HashMap<String, Object>();

    public Object getExtraAttr(String key) {
        return extraAttrs == null ? null : extraAttrs.get(key);
    }

    public void putExtraAttr(String key, Object value) {
        if (extraAttrs == null) {
            extraAttrs = new HashMap<String, Object>();
        }
        extraAttrs.put(key, value);
    }

    public Map<String, Object> getExtraMap() {
        if (extraAttrs == null) {
            extraAttrs = new HashMap<String, Object>();
        }
        return extraAttrs;
    }

    @Override
    public Object clone() {
        try {
            CtpTemplateCategory copy = (CtpTemplateCategory) super.clone();
            copy.extraAttrs = extraAttrs == null ? new HashMap<String, Object>() : new HashMap<String, Object>(extraAttrs);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
