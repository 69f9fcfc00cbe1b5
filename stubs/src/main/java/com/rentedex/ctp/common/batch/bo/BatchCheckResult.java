/* Stand-in for the platform's batch check result (whether a batch operation may go on, and why not): only the members this module calls. */
package com.rentedex.ctp.common.batch.bo;

public class BatchCheckResult implements java.io.Serializable {

    private boolean allowed;

    private String msg;

    public boolean isAllowed() {
        return allowed;
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
