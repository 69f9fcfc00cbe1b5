/*
 * Carries a message-resource key and optional arguments as a checked exception, and resolves the
 * user-facing text through ResourceUtil each time getMessage is called, so the text reflects the
 * lookup at call time rather than at construction.
 */
package com.rentedex.cap4.form.biz.exception;

import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.Arrays;
import java.util.List;

public class BizException extends Exception{

    /**
     * 错误编码
     */
    private String errorCode;

    /**
     * 错误参数
     */
    private List<String> errorParam;

    public BizException() {
    }

    public BizException(String errorCode) {
        super(ResourceUtil.getString(errorCode));
        this.setErrorCode(errorCode);
    }

    public BizException(String errorCode, String... errorParam) {
        super(ResourceUtil.getString(errorCode));
        this.setErrorCode(errorCode);
        // Arrays.asList wraps the varargs array, so a call with no extra arguments leaves an empty
        // list and getMessage falls back to the plain lookup.
        this.setErrorParam(Arrays.asList(errorParam));
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<String> getErrorParam() {
        return errorParam;
    }

    public void setErrorParam(List<String> errorParam) {
        this.errorParam = errorParam;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // With a blank code, as after the no-argument constructor, the message given to super is
        // returned unchanged.
        if (Strings.isNotBlank(errorCode)) {
            message = ResourceUtil.getString(errorCode);
            if (Strings.isNotEmpty(errorParam)) {
                message = ResourceUtil.getString(errorCode, errorParam.toArray());
            }
        }
        return message;
    }
}
