/*
 * Holds the parameters of a relation lookup on a form and resolves the form and field they point
 * at. getFormBean looks up the form by formId, and getFormFieldBean builds on it to find the field
 * named by fieldName. So formId must be set before either call, and fieldName must also be set for
 * the field lookup.
 */
package com.rentedex.cap4.form.modules.engin.relation.bo;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.AppContext;

public class CAP4RelationSelfParamsBO {
  private Long    formId;
  private Long    formMasterId;
  private Long    recordId;
  private Long    rightId;
  private String  fieldName;
  /**
   * Typed as Object, so any value set here is kept as given and readers must cast it themselves.
   */
  private Object  paramValue;
  private String selectType;

  public FormBean getFormBean() {
    // The cache manager is fetched by bean name on every call instead of being held in a field, so
    // this object keeps no service reference.
    CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
    return cap4FormCacheManager.getForm(this.formId);
  }

  public FormFieldBean getFormFieldBean() {
    FormBean formBean = getFormBean();
    // Returns null when getForm yields no form, so the field lookup below is never reached with a
    // null form.
    if(formBean == null) {return null;}

    return formBean.getFieldBeanByName(this.fieldName);
  }

  public Long getFormId() {
    return formId;
  }

  public void setFormId(Long formId) {
    this.formId = formId;
  }

  public Long getFormMasterId() {
    return formMasterId;
  }

  public void setFormMasterId(Long formMasterId) {
    this.formMasterId = formMasterId;
  }

  public Long getRecordId() {
    return recordId;
  }

  public void setRecordId(Long recordId) {
    this.recordId = recordId;
  }

  public Long getRightId() {
    return rightId;
  }

  public void setRightId(Long rightId) {
    this.rightId = rightId;
  }

  public String getFieldName() {
    return fieldName;
  }

  public void setFieldName(String fieldName) {
    this.fieldName = fieldName;
  }

  public Object getParamValue() {
    return paramValue;
  }

  public void setParamValue(Object paramValue) {
    this.paramValue = paramValue;
  }

  public String getSelectType() {
    return selectType;
  }

  @Override
  public String toString() {
    return "CAP4RelationSelfParamsBO{" +
        "formId=" + formId +
        ", formMasterId=" + formMasterId +
        ", recordId=" + recordId +
        ", rightId=" + rightId +
        ", fieldName='" + fieldName + '\'' +
        ", paramValue=" + paramValue +
        ", selectType='" + selectType + '\'' +
        '}';
  }

  public void setSelectType(String selectType) {
    this.selectType = selectType;
  }
}
