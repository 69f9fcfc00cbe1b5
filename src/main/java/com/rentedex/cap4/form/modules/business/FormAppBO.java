/*
 * Holds one form app item's fields as text and numbers, with getters and setters and no checks.
 * The id and authId are kept as strings: setNewId fills the id with the decimal text of a UUIDLong
 * value, and a second setAuthId takes a Long and stores its text. A caller holding either a
 * numeric or a string auth id therefore ends up in the same field, and readers always get a String
 * back.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.ctp.util.UUIDLong;

public class FormAppBO {

    private String id;
    private Long formAppmainId;
    /**
     * A primitive, so it reads 0 until set, while the Long fields read null.
     */
    private int sourceType;
    private String authId;
    private String name;
    private Long sourceValue;
    private String title;
    private String categoryId;
    private String sourctTypeName;
    private String authName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getFormAppmainId() {
        return formAppmainId;
    }

    public void setFormAppmainId(Long formAppmainId) {
        this.formAppmainId = formAppmainId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getAuthId() {
        return authId;
    }

    public void setAuthId(String authId) {
        this.authId = authId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSourceValue() {
        return sourceValue;
    }

    public void setSourceValue(Long sourceValue) {
        this.sourceValue = sourceValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getSourctTypeName() {
        return sourctTypeName;
    }

    public void setSourctTypeName(String sourctTypeName) {
        this.sourctTypeName = sourctTypeName;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    private String formCreator;
    private String multiFormIds;

    /** The name of the member who made the form. */
    public String getFormCreator() {
        return formCreator;
    }

    public void setFormCreator(String formCreator) {
        this.formCreator = formCreator;
    }

    /** The forms (master ids, comma separated) a query or report of several forms covers. */
    public String getMultiFormIds() {
        return multiFormIds;
    }

    public void setMultiFormIds(String multiFormIds) {
        this.multiFormIds = multiFormIds;
    }

    /** Gives the item a new id. */
    public void setNewId() {
        // Replaces any current id with a fresh long from UUIDLong.longUUID, stored as its decimal
        // text.
        this.id = String.valueOf(UUIDLong.longUUID());
    }

    /**
     * Lets a numeric auth id go into the text field, e.g. 42L becomes "42", while null stays null;
     * a literal null argument would need a cast to choose between the two setAuthId overloads.
     */
    public void setAuthId(Long authId) {
        this.authId = authId == null ? null : String.valueOf(authId);
    }
}
