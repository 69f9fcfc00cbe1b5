package com.rentedex.cap4.form.vo;

public class FormSearchFieldBaseBo {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
