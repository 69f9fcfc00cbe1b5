package com.rentedex.cap4.magic.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * Persistence object that ties recordId to classToken, rentedexBusinessId and seeyonversion, with a
 * free-form ext string. This class never fills createDate or modifyDate, so callers must set them.
 * ext is declared at the end but is exposed through getter and setter like the other fields.
 */
public class ArticulatedRecordPo extends BasePO {
    private String recordId;
    private String classToken;
    private String rentedexBusinessId;
    private String seeyonversion;

    private Date createDate;

    private Date modifyDate;

    public String getClassToken() {
        return classToken;
    }

    public void setClassToken(String classToken) {
        this.classToken = classToken;
    }


    public String getRentedexBusinessId() {
        return rentedexBusinessId;
    }

    public void setRentedexBusinessId(String rentedexBusinessId) {
        this.rentedexBusinessId = rentedexBusinessId;
    }

    public String getSeeyonversion() {
        return seeyonversion;
    }

    public void setSeeyonversion(String seeyonversion) {
        this.seeyonversion = seeyonversion;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    private String ext;
}
