/* Stand-in for the platform's DataSourceType: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bean;

public class DataSourceType {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
