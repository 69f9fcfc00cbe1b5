/*
 * Plain holder for one entry in an authority list: the view it is listed under, plus the
 * authority's id, name and type, each a string with its own getter and setter.
 */
package com.rentedex.cap4.form.vo;

public class AuthListVo {

    private String viewName;

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    /**
     * These three fields are set apart from viewName, and no method here links or checks them
     * against it.
     */
    private String authId;
    private String authName;
    private String authType;

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }
}
