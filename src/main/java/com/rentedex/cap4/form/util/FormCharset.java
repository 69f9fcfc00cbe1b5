package com.rentedex.cap4.form.util;

public class FormCharset {

    private Object instance;

    public Object getInstance() {
        return instance;
    }

    public void setInstance(Object instance) {
        this.instance = instance;
    }
}
