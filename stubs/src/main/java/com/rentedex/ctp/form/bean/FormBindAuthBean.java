/* Stand-in for the platform's older form engine FormBindAuthBean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

public class FormBindAuthBean {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Operations of an unflow template's authorisation. */
    public enum AuthName {
        ADD, UPDATE, DELETE, BROWSE, LOCK, QUERY
    }
}
