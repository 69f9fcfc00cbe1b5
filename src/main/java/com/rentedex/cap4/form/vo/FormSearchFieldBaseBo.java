/*
 * A string key and value pair for a form search field; the no-argument constructor leaves both
 * null, the other sets key then value.
 */
package com.rentedex.cap4.form.vo;

public class FormSearchFieldBaseBo {

    private String key;
    private String value;

    public FormSearchFieldBaseBo() {
    }

    public FormSearchFieldBaseBo(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
