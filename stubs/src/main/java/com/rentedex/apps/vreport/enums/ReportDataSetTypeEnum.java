/* Stand-in for the report application's data-set kinds: only the members this module calls. */
package com.rentedex.apps.vreport.enums;

public enum ReportDataSetTypeEnum {

    CAP4_FORM_DATA_SET(1);

    private final int key;

    ReportDataSetTypeEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }
}
