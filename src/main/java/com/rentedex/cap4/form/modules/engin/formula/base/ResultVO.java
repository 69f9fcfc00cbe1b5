/*
 * Holds the outcome of a formula or condition check: whether it succeeded, a message and an error
 * code. The message can be resolved through ResourceUtil when the object is built, or set as given
 * through the setter.
 */
package com.rentedex.cap4.form.modules.engin.formula.base;

import com.rentedex.ctp.common.i18n.ResourceUtil;

public class ResultVO {

    private boolean success;
    private String msg;
    private String errorCode;

    public ResultVO() {
    }

    public ResultVO(boolean success) {
        this.success = success;
    }

    /**
     * msg is a resource key filled with params, or the message itself when no such key exists.
     */
    public ResultVO(boolean success, String msg, Object... params) {
        this.success = success;
        // A null msg stays null; null params become an empty array, so ResourceUtil always gets a
        // non-null argument array.
        this.msg = msg == null ? null : ResourceUtil.getString(msg, params == null ? new Object[0] : params);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Stored as given, with no resource lookup, unlike the constructor.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
