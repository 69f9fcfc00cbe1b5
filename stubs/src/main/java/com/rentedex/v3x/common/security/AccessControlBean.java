/* Stand-in for the other application's AccessControlBean: only the members this module calls. */
package com.rentedex.v3x.common.security;

public class AccessControlBean {
    private String instance;

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

}
