/* Stand-in for the platform's FormTreeNode: only the members this module calls. */
package com.rentedex.ctp.form.vo;

public class FormTreeNode {
    private String name;
    private Long id;
    private Long parentId;
    private Long formId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

}
