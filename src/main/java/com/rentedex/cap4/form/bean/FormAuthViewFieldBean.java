/*
 * Holds one field's settings within a form view's authority: its access, whether it is required
 * (isNotNull), whether it starts empty (isInitNull), a default value with a type that says how to
 * read it, and a show name. The boolean queries derive from these raw values: defaultValueType
 * selects serial-number or enum handling, and getSerialNumberId parses defaultValue only in the
 * serial-number case. copyBaseProperties and resetDefaultValue transfer or clear the same group of
 * settings together, while the identity fields stay untouched.
 */
package com.rentedex.cap4.form.bean;

import java.io.Serializable;

public class FormAuthViewFieldBean implements Serializable {

    private static final long serialVersionUID = -2205962735520160981L;


    private String access;
    private String fieldName;
    private String defaultValue;
    private FormConditionActionBean formConditionActionBean;
    private Long id;
    /**
     * 1 marks the field required; any other value, including the default 0, leaves it optional,
     * which is what isNotNullable and isNull test.
     */
    private int isNotNull;
    private String showName;
    private FormFieldBean formFieldBean;
    private int isInitNull;
    /**
     * Tells how defaultValue is read: "serialNumber" or "sn" means a serial number id and "enum"
     * means an enum item id; null or any other value means neither.
     */
    private String defaultValueType;

    public String getAccess() {
        return access;
    }

    public void setAccess(String access) {
        this.access = access;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public FormConditionActionBean getFormConditionActionBean() {
        return formConditionActionBean;
    }

    public void setFormConditionActionBean(FormConditionActionBean formConditionActionBean) {
        this.formConditionActionBean = formConditionActionBean;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** Whether the default value is a serial number (its id in defaultValue). */
    public boolean isSerialNumberDefaultValue() {
        // Matched case-sensitively; a null type gives false because the literal is the receiver of
        // equals.
        return "serialNumber".equals(defaultValueType) || "sn".equals(defaultValueType);
    }


    public int getIsNotNull() {
        return isNotNull;
    }

    public void setIsNotNull(int isNotNull) {
        this.isNotNull = isNotNull;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public FormFieldBean getFormFieldBean() {
        return formFieldBean;
    }

    public void setFormFieldBean(FormFieldBean formFieldBean) {
        this.formFieldBean = formFieldBean;
    }

    public int getIsInitNull() {
        return isInitNull;
    }

    public void setIsInitNull(int isInitNull) {
        this.isInitNull = isInitNull;
    }

    public String getDefaultValueType() {
        return defaultValueType;
    }

    public void setDefaultValueType(String defaultValueType) {
        this.defaultValueType = defaultValueType;
    }

    /** Whether the operation requires the field (isNotNull 1). */
    public boolean isNotNullable() {
        return isNotNull == 1;
    }


    /** Whether the operation lets the field stay empty. */
    public boolean isNull() {
        // Always the exact opposite of isNotNullable, so values such as 0, 2 or -1 all count as
        // optional.
        return isNotNull != 1;
    }


    /** The serial number of a serial-number default value, else null. */
    public Long getSerialNumberId() {
        // Example: type "sn" with defaultValue " 42 " trims and parses to 42; a blank value, a
        // type other than the two serial-number ones, or a non-numeric value such as "abc" gives
        // null.
        if (!isSerialNumberDefaultValue() || defaultValue == null || defaultValue.trim().isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(defaultValue.trim());
        } catch (NumberFormatException e) {
            // A parse failure is answered with null instead of an exception, so callers only need
            // a null check.
            return null;
        }
    }


    /** Whether the default value is an enum item (its id in defaultValue). */
    public boolean isEnumDefaultValue() {
        return "enum".equals(defaultValueType);
    }

    /** Takes the other's access, requirement, default value and show name. */
    public void copyBaseProperties(FormAuthViewFieldBean other) {
        if (other == null) {
            return;
        }
        // Only these six settings are copied; id, fieldName, formFieldBean and
        // formConditionActionBean keep this bean's own values.
        this.access = other.access;
        this.isNotNull = other.isNotNull;
        this.isInitNull = other.isInitNull;
        this.defaultValue = other.defaultValue;
        this.defaultValueType = other.defaultValueType;
        this.showName = other.showName;
    }

    /** Removes the default value (its type and show name too). */
    public void resetDefaultValue() {
        this.defaultValue = null;
        this.defaultValueType = null;
        this.showName = null;
        // isInitNull returns to 0, the same value a newly created bean has, while access and
        // isNotNull are kept.
        this.isInitNull = 0;
    }
}
