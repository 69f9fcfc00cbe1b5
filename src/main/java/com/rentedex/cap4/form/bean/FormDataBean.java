package com.rentedex.cap4.form.bean;

import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.util.UUIDLong;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One row of a form data table: the column values by column name (field0001, id, state …), the
 * table it belongs to, and attributes that travel with the row but are not stored.
 */
public class FormDataBean implements Serializable, Cloneable {

    private static final long serialVersionUID = -2981562309012645517L;

    protected Long id;
    public FormTableBean formTable;
    protected Map<String, Object> rowData = new LinkedHashMap<String, Object>();
    protected Map<String, Object> extraMap = new HashMap<String, Object>();

    public FormDataBean() {
    }

    /**
     * A row of the given table with the given column values; it gets a new id when the values
     * carry none, unless {@code newId} (the first flag) is false.
     */
    public FormDataBean(Map<String, Object> data, FormTableBean formTable, boolean... newId) {
        this.formTable = formTable;
        if (data != null) {
            addFieldValue(data);
        }
        if (id == null && (newId == null || newId.length == 0 || newId[0])) {
            setId(UUIDLong.longUUID());
        }
    }

    public Long getId() {
        return id;
    }

    /** Sets the row id (also the "id" column value). */
    public void setId(Long id) {
        this.id = id;
        rowData.put(Enums.MasterTableField.id.getKey(), id);
    }

    public FormTableBean getFormTable() {
        return formTable;
    }

    public void setFormTable(FormTableBean formTable) {
        this.formTable = formTable;
    }

    public String getTableName() {
        return formTable == null ? null : formTable.getTableName();
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData == null ? new LinkedHashMap<String, Object>() : rowData;
    }

    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public void putExtraAttr(String key, Object value) {
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap.get(key);
    }

    public void removeExtraMap(String key) {
        extraMap.remove(key);
    }

    /** The value of a column (case-insensitive name); null when unset. */
    public Object getFieldValue(String fieldName) {
        if (fieldName == null) {
            return null;
        }
        if (rowData.containsKey(fieldName)) {
            return rowData.get(fieldName);
        }
        for (Map.Entry<String, Object> e : rowData.entrySet()) {
            if (fieldName.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return null;
    }

    /** Sets a column value; the "id" column also sets the row id. */
    public void addFieldValue(String fieldName, Object value) {
        if (fieldName == null) {
            return;
        }
        if (Enums.MasterTableField.id.getKey().equalsIgnoreCase(fieldName)) {
            this.id = toLong(value);
            rowData.put(Enums.MasterTableField.id.getKey(), this.id);
            return;
        }
        rowData.put(fieldName, value);
    }

    /** Sets a column value and, when it differs from the old one, records the name as changed. */
    public void addFieldValue(String fieldName, Object value, Set<String> changedFields) {
        Object old = getFieldValue(fieldName);
        addFieldValue(fieldName, value);
        if (changedFields != null && !sameValue(old, value)) {
            changedFields.add(generageFillbackKey(fieldName));
        }
    }

    /** Sets several column values. */
    public void addFieldValue(Map<String, Object> values) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            addFieldValue(e.getKey(), e.getValue());
        }
    }

    /** The key that marks a field of this row as filled back: fieldName for a master row, fieldName_rowId for a sub row. */
    public String generageFillbackKey(String fieldName) {
        return this instanceof FormDataSubBean ? fieldName + "_" + id : fieldName;
    }

    /**
     * The row's field values as formulas see them (fieldName -> value converted by the field),
     * for the given formula type.
     */
    public Map<String, Object> getFormulaMap(String formulaType) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (formTable != null) {
            for (FormFieldBean f : formTable.getFields()) {
                map.put(f.getName(), f.getFormulaValue(getFieldValue(f.getName()), formulaType));
            }
        }
        for (Map.Entry<String, Object> e : rowData.entrySet()) {
            if (!map.containsKey(e.getKey())) {
                map.put(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    /**
     * Whether no field of the table has a value; with {@code checkAttachment} false, file fields
     * (attachments, images …) do not count.
     */
    public boolean isEmpty(boolean checkAttachment) {
        if (formTable == null) {
            return rowData.isEmpty();
        }
        for (FormFieldBean f : formTable.getFields()) {
            if (!checkAttachment && f.isAttachment()) {
                continue;
            }
            Object v = getFieldValue(f.getName());
            if (v != null && String.valueOf(v).trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether no field of the table has a non-blank value. */
    public boolean isEmpty() {
        if (formTable == null) {
            return rowData.isEmpty();
        }
        for (FormFieldBean f : formTable.getFields()) {
            Object v = getFieldValue(f.getName());
            if (v != null && String.valueOf(v).trim().length() > 0) {
                return false;
            }
        }
        return true;
    }

    protected static boolean sameValue(Object a, Object b) {
        if (a == null || String.valueOf(a).isEmpty()) {
            return b == null || String.valueOf(b).isEmpty();
        }
        return b != null && String.valueOf(a).equals(String.valueOf(b));
    }

    protected static Long toLong(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(new java.math.BigDecimal(String.valueOf(value).trim()).longValue());
    }

    /** A copy of the row: its own value and attribute maps (the values themselves are shared). */
    @Override
    public FormDataBean clone() throws CloneNotSupportedException {
        FormDataBean b = (FormDataBean) super.clone();
        b.rowData = new LinkedHashMap<String, Object>(rowData);
        b.extraMap = new HashMap<String, Object>(extraMap);
        return b;
    }
}
