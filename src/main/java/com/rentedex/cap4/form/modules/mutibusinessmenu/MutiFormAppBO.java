/*
 * Value object for one entry of a multi-business form menu: it adds an integer app type to the
 * inherited form app fields, and its second constructor fills those inherited fields through the
 * parent's setters.
 */
package com.rentedex.cap4.form.modules.mutibusinessmenu;

import com.rentedex.cap4.form.modules.business.FormAppBO;

public class MutiFormAppBO extends FormAppBO{

    private int appType;

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public MutiFormAppBO(){
    }

    /**
     * formMainId is stored as the form app main id.
     */
    public MutiFormAppBO(String id, String name, Long formMainId, int sourceType, String sourctTypeName, Long sourceValue, String categoryId, String title) {
        this.setId(id);
        this.setName(name);
        this.setFormAppmainId(formMainId);
        this.setSourceType(sourceType);
        this.setSourctTypeName(sourctTypeName);
        this.setSourceValue(sourceValue);
        this.setCategoryId(categoryId);
        this.setTitle(title);
    }

}
