/* Stand-in for the platform's location record view (one located place): only the members this module calls. */
package com.rentedex.ctp.common.lbs.vo;

import java.util.Date;

public class AttendanceListItem implements java.io.Serializable {

    private Long id;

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

    private Date createDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
