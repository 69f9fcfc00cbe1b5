/* Stand-in for the platform's older form engine data row (master or sub record): only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FormDataBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Column values of the row, by column name. */
    protected final Map<String, Object> fieldValues = new LinkedHashMap<String, Object>();
    protected FormTableBean formTable;

    public FormDataBean() {
    }

    public FormDataBean(Map<String, Object> values, FormTableBean formTable) {
        if (values != null) {
            this.fieldValues.putAll(values);
        }
        this.formTable = formTable;
    }

    public Long getId() {
        Object id = fieldValues.get("id");
        if (id == null) {
            return null;
        }
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(id.toString());
    }

    public void setId(Long id) {
        fieldValues.put("id", id);
    }

    public void addFieldValue(String name, Object value) {
        fieldValues.put(name, value);
    }

    public Object getFieldValue(String name) {
        return fieldValues.get(name);
    }

    /** A copy of the row's column values. */
    public Map<String, Object> getAllDataMap() {
        return new LinkedHashMap<String, Object>(fieldValues);
    }

    public FormTableBean getFormTable() {
        return formTable;
    }

    public void setFormTable(FormTableBean formTable) {
        this.formTable = formTable;
    }
}
