package com.rentedex.cap4.form.bean;

/**
 * Kinds of form data query: a query (list of records) or a statistic (grouped figures).
 */
public enum FormQueryTypeEnum {
    /**
     * Keys are the lower-case strings; match on getKey, not on the constant name.
     */
    QUERY("query"), STATISTICS("statistics");

    private String key;

    private FormQueryTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
