/*
 * Holds the outcome of a business validation as a success flag and a code, with plain getters and
 * setters and no logic.
 */
package com.rentedex.cap4.form.biz.vo;

public class BizValidateResultVO {

    private boolean success;
    private String code;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
