/*
 * Holds one form-relation fill record and converts it to and from a map of text values keyed by
 * property name. exportToMap writes the inherited id and every field except createDate, and
 * importFromDataMap reads the same keys back through longOf. A map made by one can therefore be
 * read by the other, restoring every exported value. createDate takes part in neither direction,
 * so a round trip leaves it as it was on the receiving object.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * A record of data filled in by a form relation (cap_form_relation_record): from which record (and
 * sub row) of which form into which record of which form, for which field.
 */
public class CAPFormRelationRecord extends BasePO {

    private static final long serialVersionUID = 430400718546380592L;

    private Long fromFormId;
    private Long fromMasterDataId;
    private Long fromSubdataId;
    private Long toFormId;
    private Long toMasterDataId;
    private Long toSubdataId;
    private String fieldName;
    private Integer formType;
    private Integer type;
    private Long memberId;
    private Date createDate;

    public Long getFromFormId() {
        return fromFormId;
    }

    public void setFromFormId(Long fromFormId) {
        this.fromFormId = fromFormId;
    }

    public Long getFromMasterDataId() {
        return fromMasterDataId;
    }

    public void setFromMasterDataId(Long fromMasterDataId) {
        this.fromMasterDataId = fromMasterDataId;
    }

    public Long getFromSubdataId() {
        return fromSubdataId;
    }

    public void setFromSubdataId(Long fromSubdataId) {
        this.fromSubdataId = fromSubdataId;
    }

    public Long getToFormId() {
        return toFormId;
    }

    public void setToFormId(Long toFormId) {
        this.toFormId = toFormId;
    }

    public Long getToMasterDataId() {
        return toMasterDataId;
    }

    public void setToMasterDataId(Long toMasterDataId) {
        this.toMasterDataId = toMasterDataId;
    }

    public Long getToSubdataId() {
        return toSubdataId;
    }

    public void setToSubdataId(Long toSubdataId) {
        this.toSubdataId = toSubdataId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Integer getFormType() {
        return formType;
    }

    public void setFormType(Integer formType) {
        this.formType = formType;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /** The record's values as text, by property name (for export). */
    public java.util.Map<String, String> exportToMap() {
        // A LinkedHashMap keeps the keys in the order they are put, so an export always lists id
        // first and memberId last.
        java.util.Map<String, String> map = new java.util.LinkedHashMap<String, String>();
        // The null check matters: String.valueOf on a null Long gives the four-letter text "null",
        // not null.
        map.put("id", id == null ? null : String.valueOf(id));
        map.put("fromFormId", fromFormId == null ? null : String.valueOf(fromFormId));
        map.put("fromMasterDataId", fromMasterDataId == null ? null : String.valueOf(fromMasterDataId));
        map.put("fromSubdataId", fromSubdataId == null ? null : String.valueOf(fromSubdataId));
        map.put("toFormId", toFormId == null ? null : String.valueOf(toFormId));
        map.put("toMasterDataId", toMasterDataId == null ? null : String.valueOf(toMasterDataId));
        map.put("toSubdataId", toSubdataId == null ? null : String.valueOf(toSubdataId));
        // fieldName is already text, so it goes in unchanged, including null.
        map.put("fieldName", fieldName);
        map.put("formType", formType == null ? null : String.valueOf(formType));
        map.put("type", type == null ? null : String.valueOf(type));
        map.put("memberId", memberId == null ? null : String.valueOf(memberId));
        // createDate is not put into the map, so it is never exported.
        return map;
    }

    /** Sets the record's values from text values by property name (see exportToMap). */
    public void importFromDataMap(java.util.Map<String, String> map) {
        // A key missing from the map gives null, so an import clears any value the object held for
        // that property.
        id = longOf(map.get("id"));
        fromFormId = longOf(map.get("fromFormId"));
        fromMasterDataId = longOf(map.get("fromMasterDataId"));
        fromSubdataId = longOf(map.get("fromSubdataId"));
        toFormId = longOf(map.get("toFormId"));
        toMasterDataId = longOf(map.get("toMasterDataId"));
        toSubdataId = longOf(map.get("toSubdataId"));
        fieldName = map.get("fieldName");
        // formType and type are parsed as long and then narrowed with intValue, so text beyond the
        // int range wraps: "4294967297" becomes 1.
        Long ft = longOf(map.get("formType"));
        formType = ft == null ? null : Integer.valueOf(ft.intValue());
        Long t = longOf(map.get("type"));
        type = t == null ? null : Integer.valueOf(t.intValue());
        memberId = longOf(map.get("memberId"));
    }

    private static Long longOf(String s) {
        // Null, blank text or the exact text "null" gives null; any other text is trimmed and
        // parsed, so " 42 " gives 42 and "abc" throws NumberFormatException.
        return s == null || s.trim().isEmpty() || "null".equals(s) ? null : Long.valueOf(s.trim());
    }
}
