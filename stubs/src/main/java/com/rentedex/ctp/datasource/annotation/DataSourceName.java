/* Stand-in for the platform's data source names: only the members this module calls. */
package com.rentedex.ctp.datasource.annotation;

/** The platform's named data sources (all of them the one database here). */
public enum DataSourceName {
    BASE("base"),
    WORKFLOW("workflow");

    private final String source;

    DataSourceName(String source) {
        this.source = source;
    }

    /** The key the data source is routed by. */
    public String getSource() {
        return source;
    }
}
