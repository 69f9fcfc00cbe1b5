package com.rentedex.cap4.form.bean;

/**
 * The result of converting an imported value for a field: the value to store, whether the
 * conversion succeeded, and the message when it did not.
 */
public class ImpResultBean {

    private Object result;
    /**
     * Starts true, so a bean from either constructor counts as a success until setState(false).
     */
    private boolean state = true;
    private String errorMsg;

    public ImpResultBean() {
    }

    /** A successful conversion whose value (until a control sets another) is the given one. */
    public ImpResultBean(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    /**
     * getState and isState read the same flag.
     */
    public boolean getState() {
        return state;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
