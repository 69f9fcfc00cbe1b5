package com.rentedex.cap4.form.modules.importandexport;

public class BusinessRedirectDataBean {

    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
