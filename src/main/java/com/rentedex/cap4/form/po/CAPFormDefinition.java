/*
 * Holds one stored form definition as plain fields with getters and setters, with the id inherited
 * from BasePO. The scalar attributes and flags sit beside four text fields, for the field, view,
 * app binding and extension information, which this class keeps exactly as given. Any parsing or
 * checking of that text is done by the code that reads the definition back, never here. Flags and
 * numbers are boxed, so an unset value stays null rather than becoming 0, and callers must handle
 * that null.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * The stored definition of a form (cap_form_definition): its attributes, and the field, view,
 * app binding and extension information as JSON text (read back by the definition loaders).
 */
public class CAPFormDefinition extends BasePO {

    private static final long serialVersionUID = 942330135626723190L;

    private String name;
    /**
     * No range is checked on formType or on the flags below; any Integer, null included, is kept
     * as given.
     */
    private Integer formType;
    private Integer state;
    private Integer useFlag;
    private Integer publishFlag;
    private Integer deleteFlag;
    private Integer prepareFlag;
    /**
     * The category the form is filed under, held as a bare id; nothing here checks that the
     * category exists.
     */
    private Long categoryId;
    private Long createId;
    /**
     * Both dates are stored by reference, so changing a passed Date later changes this definition
     * as well.
     */
    private Date createTime;
    private Date modifyTime;
    /**
     * This and the next three fields are raw text; malformed content is stored without complaint
     * and only fails when something parses it.
     */
    private String fieldInfo;
    private String viewInfo;
    private String appbindInfo;
    private String extensionsInfo;
    /**
     * Stored and returned exactly as given, with no decoding here.
     */
    private String sourceType;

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

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getUseFlag() {
        return useFlag;
    }

    public void setUseFlag(Integer useFlag) {
        this.useFlag = useFlag;
    }

    public Integer getPublishFlag() {
        return publishFlag;
    }

    public void setPublishFlag(Integer publishFlag) {
        this.publishFlag = publishFlag;
    }

    public Integer getDeleteFlag() {
        return deleteFlag;
    }

    public void setDeleteFlag(Integer deleteFlag) {
        this.deleteFlag = deleteFlag;
    }

    public Integer getPrepareFlag() {
        return prepareFlag;
    }

    public void setPrepareFlag(Integer prepareFlag) {
        this.prepareFlag = prepareFlag;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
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

    public String getFieldInfo() {
        return fieldInfo;
    }

    public void setFieldInfo(String fieldInfo) {
        this.fieldInfo = fieldInfo;
    }

    public String getViewInfo() {
        return viewInfo;
    }

    public void setViewInfo(String viewInfo) {
        this.viewInfo = viewInfo;
    }

    public String getAppbindInfo() {
        return appbindInfo;
    }

    public void setAppbindInfo(String appbindInfo) {
        this.appbindInfo = appbindInfo;
    }

    public String getExtensionsInfo() {
        return extensionsInfo;
    }

    public void setExtensionsInfo(String extensionsInfo) {
        this.extensionsInfo = extensionsInfo;
    }

    /**
     * Where the form came from (the encoded source information of a self-made or imported form,
     * with the customer name), as the business licence check reads it.
     */
    public String getSourceType() {
        return sourceType;
    }

    /**
     * No check or decoding is done here; the value is kept exactly as the caller gives it.
     */
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }
}
