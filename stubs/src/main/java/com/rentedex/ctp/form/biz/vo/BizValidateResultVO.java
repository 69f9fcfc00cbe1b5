/* Stand-in for the platform's older form engine BizValidateResultVO: only the members this module calls. */
package com.rentedex.ctp.form.biz.vo;

public class BizValidateResultVO {

    private boolean success;
    private String code;

    public boolean getSuccess() {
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
