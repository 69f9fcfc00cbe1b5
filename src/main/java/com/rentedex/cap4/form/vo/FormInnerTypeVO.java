/*
 * Holds an inner form type as an id, a name and a url, each a plain string with a getter and
 * setter and no checks.
 */
package com.rentedex.cap4.form.vo;

public class FormInnerTypeVO {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
