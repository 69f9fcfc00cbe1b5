/* Stand-in for the platform's older form engine FormSerialCalculateRecord: only the members this module calls. */
package com.rentedex.ctp.form.po;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class FormSerialCalculateRecord extends BasePO {

    private static final long serialVersionUID = 1L;

    private String value;
    private Long formId;
    private String fieldName;
    private Long serialId;
    private Date createDate;
    private Long formDataId;
    private Long formSubId;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Long getSerialId() {
        return serialId;
    }

    public void setSerialId(Long serialId) {
        this.serialId = serialId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Long getFormDataId() {
        return formDataId;
    }

    public void setFormDataId(Long formDataId) {
        this.formDataId = formDataId;
    }

    public Long getFormSubId() {
        return formSubId;
    }

    public void setFormSubId(Long formSubId) {
        this.formSubId = formSubId;
    }
}
