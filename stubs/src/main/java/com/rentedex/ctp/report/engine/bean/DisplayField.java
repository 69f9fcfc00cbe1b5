/* Stand-in for the report engine's DisplayField: only the members this module calls. */
package com.rentedex.ctp.report.engine.bean;

public class DisplayField {

    private String aliasTableName;
    private String name;
    private String aliasDisplay;

    public String getAliasTableName() {
        return aliasTableName;
    }

    public void setAliasTableName(String aliasTableName) {
        this.aliasTableName = aliasTableName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAliasDisplay() {
        return aliasDisplay;
    }

    public void setAliasDisplay(String aliasDisplay) {
        this.aliasDisplay = aliasDisplay;
    }
}
