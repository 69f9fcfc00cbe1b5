/* Stand-in for the report engine's data-source kind: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bean;

public class DataSourceType {

    private String key;
    private String nameKey;

    public DataSourceType() {
    }

    /** A data-source kind: its key and the i18n key of its name. */
    public DataSourceType(String key, String nameKey) {
        this.key = key;
        this.nameKey = nameKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }
}
