/*
 * Holds one link between an app (bizId) and a form (formId), with the form's display name, kind,
 * sort position, category, and create and modify times. It has only field accessors and no logic
 * of its own.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * A form of an app (cap_biz_config_item): which form belongs to which app, with its kind and order.
 */
public class CapBizConfigItem extends BasePO {

    private static final long serialVersionUID = 538071112673655631L;

    private Long bizId;
    private Long formId;
    private String name;
    private Integer formType;
    /**
     * Sort is an Integer, so an item may carry no position at all.
     */
    private Integer sort;
    private Long categoryId;
    private Date createTime;
    /**
     * modifyTime is separate from createTime; nothing here keeps the two in step.
     */
    private Date modifyTime;

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getFormType() {
        return formType;
    }

    public void setFormType(Integer formType) {
        this.formType = formType;
    }

    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
