/*
 * Carries the inputs of a form relation query as a mutable bean. The source side is described by a
 * form, a record, a data row, a relation attribute and a sub-table name. The bean also holds the
 * chosen target master row, the relationship mapping and the fields to show. Callers fill it
 * through the setters and read it back through the getters. No field is validated or defaulted, so
 * each stays null until it is set.
 */
package com.rentedex.cap4.form.modules.engin.relation.bo;

import com.rentedex.cap4.form.bean.FormRelationshipMapBean;

import java.util.List;

public class CAP4RelationQueryParamsBO {
  private Long fromFormId;
  private Long fromRecordId;
  private Long fromDataId;
  private String fromRelationAttr;
  private String fromSubTableName;

  private Long selectedToMasterDataId;
  private FormRelationshipMapBean formRelationshipMapBean;
  /**
   * The setter stores the caller's list and the getter returns that same list, so a change made on
   * either side is seen by the other.
   */
  private List<String> customShowFields;

  public FormRelationshipMapBean getFormRelationshipMapBean() {
    return formRelationshipMapBean;
  }

  public void setFormRelationshipMapBean(
      FormRelationshipMapBean formRelationshipMapBean) {
    this.formRelationshipMapBean = formRelationshipMapBean;
  }

  public Long getFromFormId() {
    return fromFormId;
  }

  public void setFromFormId(Long fromFormId) {
    this.fromFormId = fromFormId;
  }

  public Long getFromRecordId() {
    return fromRecordId;
  }

  public void setFromRecordId(Long fromRecordId) {
    this.fromRecordId = fromRecordId;
  }

  public Long getFromDataId() {
    return fromDataId;
  }

  public void setFromDataId(Long fromDataId) {
    this.fromDataId = fromDataId;
  }

  public String getFromRelationAttr() {
    return fromRelationAttr;
  }

  public void setFromRelationAttr(String fromRelationAttr) {
    this.fromRelationAttr = fromRelationAttr;
  }

  public String getFromSubTableName() {
    return fromSubTableName;
  }

  public void setFromSubTableName(String fromSubTableName) {
    this.fromSubTableName = fromSubTableName;
  }

  public List<String> getCustomShowFields() {
    return customShowFields;
  }

  public void setCustomShowFields(List<String> customShowFields) {
    this.customShowFields = customShowFields;
  }

  public Long getSelectedToMasterDataId() {
    return selectedToMasterDataId;
  }

  public void setSelectedToMasterDataId(Long selectedToMasterDataId) {
    this.selectedToMasterDataId = selectedToMasterDataId;
  }

  @Override
  public String toString() {
    // Uses string concatenation, so an unset field prints as null, and formRelationshipMapBean and
    // customShowFields print through their own toString.
    return "CAP4RelationQueryParamsBO{" +
        "fromFormId=" + fromFormId +
        ", fromRecordId=" + fromRecordId +
        ", fromDataId=" + fromDataId +
        ", fromRelationAttr='" + fromRelationAttr +
        ", fromSubTableName='" + fromSubTableName +
        ", selectedToMasterDataId=" + selectedToMasterDataId +
        ", formRelationshipMapBean=" + formRelationshipMapBean +
        ", customShowFields=" + customShowFields +
        '}';
  }
}
