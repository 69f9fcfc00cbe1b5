/* Stand-in for the platform's location record (a place marked or located on a form field, table cmp_lbs_base): only the members this module calls. */
package com.rentedex.ctp.common.lbs.po;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CmpLBSBase extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long memberId;

    private Float lbsLongitude;

    private Float lbsLatitude;

    private String lbsAddr;

    private String lbsNearAddress;

    private String lbsContinent;

    private String lbsCountry;

    private String lbsProvince;

    private String lbsCity;

    private String lbsTown;

    private String lbsStreet;

    private Integer state;

    private Long referenceFormId;

    private Long referenceFormMasterDataId;

    private Long referenceRecordId;

    private Long referenceTemplateId;

    private String referenceFieldName;

    private Date createDate;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Float getLbsLongitude() {
        return lbsLongitude;
    }

    public void setLbsLongitude(Float lbsLongitude) {
        this.lbsLongitude = lbsLongitude;
    }

    public Float getLbsLatitude() {
        return lbsLatitude;
    }

    public void setLbsLatitude(Float lbsLatitude) {
        this.lbsLatitude = lbsLatitude;
    }

    public String getLbsAddr() {
        return lbsAddr;
    }

    public void setLbsAddr(String lbsAddr) {
        this.lbsAddr = lbsAddr;
    }

    public String getLbsNearAddress() {
        return lbsNearAddress;
    }

    public void setLbsNearAddress(String lbsNearAddress) {
        this.lbsNearAddress = lbsNearAddress;
    }

    public String getLbsContinent() {
        return lbsContinent;
    }

    public void setLbsContinent(String lbsContinent) {
        this.lbsContinent = lbsContinent;
    }

    public String getLbsCountry() {
        return lbsCountry;
    }

    public void setLbsCountry(String lbsCountry) {
        this.lbsCountry = lbsCountry;
    }

    public String getLbsProvince() {
        return lbsProvince;
    }

    public void setLbsProvince(String lbsProvince) {
        this.lbsProvince = lbsProvince;
    }

    public String getLbsCity() {
        return lbsCity;
    }

    public void setLbsCity(String lbsCity) {
        this.lbsCity = lbsCity;
    }

    public String getLbsTown() {
        return lbsTown;
    }

    public void setLbsTown(String lbsTown) {
        this.lbsTown = lbsTown;
    }

    public String getLbsStreet() {
        return lbsStreet;
    }

    public void setLbsStreet(String lbsStreet) {
        this.lbsStreet = lbsStreet;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Long getReferenceFormId() {
        return referenceFormId;
    }

    public void setReferenceFormId(Long referenceFormId) {
        this.referenceFormId = referenceFormId;
    }

    public Long getReferenceFormMasterDataId() {
        return referenceFormMasterDataId;
    }

    public void setReferenceFormMasterDataId(Long referenceFormMasterDataId) {
        this.referenceFormMasterDataId = referenceFormMasterDataId;
    }

    public Long getReferenceRecordId() {
        return referenceRecordId;
    }

    public void setReferenceRecordId(Long referenceRecordId) {
        this.referenceRecordId = referenceRecordId;
    }

    public Long getReferenceTemplateId() {
        return referenceTemplateId;
    }

    public void setReferenceTemplateId(Long referenceTemplateId) {
        this.referenceTemplateId = referenceTemplateId;
    }

    public String getReferenceFieldName() {
        return referenceFieldName;
    }

    public void setReferenceFieldName(String referenceFieldName) {
        this.referenceFieldName = referenceFieldName;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
