/* Stand-in for the platform's older form engine FormTreeNode: only the members this module calls. */
package com.rentedex.ctp.form.vo;

public class FormTreeNode {

    private String name;
    private String id;
    private String parentId;
    private String formId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
