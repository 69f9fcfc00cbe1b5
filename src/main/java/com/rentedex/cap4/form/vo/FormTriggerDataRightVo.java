/*
 * Holds one data right as an id and a display name, both plain strings with getters and setters.
 */
package com.rentedex.cap4.form.vo;

public class FormTriggerDataRightVo {

    private String rightId;
    private String rightName;

    public String getRightId() {
        return rightId;
    }

    public void setRightId(String rightId) {
        this.rightId = rightId;
    }

    public String getRightName() {
        return rightName;
    }

    public void setRightName(String rightName) {
        this.rightName = rightName;
    }
}
