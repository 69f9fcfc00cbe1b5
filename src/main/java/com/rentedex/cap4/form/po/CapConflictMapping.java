package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * A value that a business import had to change because it clashed with one of this system
 * (cap_conflict_mapping): the old and the new value, for the app imported.
 */
public class CapConflictMapping extends BasePO {

    private static final long serialVersionUID = 315719620422767868L;

    private Long bizId;
    private String oldValue;
    private String newValue;
    private String type;
    private Date createDate;

    public Long getBizId() {
        return bizId;
    }

    public void setBizId(Long bizId) {
        this.bizId = bizId;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * For loading; every field stays null.
     */
    public CapConflictMapping() {
    }

    /** A new mapping (with a new id) from the old to the new value. */
    public CapConflictMapping(String oldValue, String newValue) {
        // setNewId gives the mapping its own id. bizId and type stay null for the caller to set.
        setNewId();
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.createDate = new Date();
    }
}
