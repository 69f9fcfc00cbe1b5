/* Stand-in for the platform's FormAppBO: only the members this module calls. */
package com.rentedex.ctp.form.modules.business;

public class FormAppBO {
    private String name;
    private String title;
    private Long formAppmainId;
    private String id;
    private Integer sourceType;
    private String sourctTypeName;
    private String sourceValue;
    private Long categoryId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getFormAppmainId() {
        return formAppmainId;
    }

    public void setFormAppmainId(Long formAppmainId) {
        this.formAppmainId = formAppmainId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourctTypeName() {
        return sourctTypeName;
    }

    public void setSourctTypeName(String sourctTypeName) {
        this.sourctTypeName = sourctTypeName;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(String sourceValue) {
        this.sourceValue = sourceValue;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

}
