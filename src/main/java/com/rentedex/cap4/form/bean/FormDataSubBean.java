package com.rentedex.cap4.form.bean;

import com.rentedex.cap4.form.util.Enums;

import java.util.Map;

/**
 * One row of a sub table (formson_*): its values, its master row and its sort number.
 */
public class FormDataSubBean extends FormDataBean {

    private static final long serialVersionUID = 3386017744961830421L;

    /**
     * Not serialized, so a deserialized row has no master reference; getFormmainId reads the row's
     * column, not this field.
     */
    private transient FormDataMasterBean masterData;

    public FormDataSubBean() {
    }

    /** A new row of the sub table for the master row; a true first flag gives it a new id. */
    public FormDataSubBean(FormTableBean formTable, FormDataMasterBean masterData, boolean... newId) {
        this(null, formTable, masterData, newId);
    }

    /** A row of the sub table with the given values for the master row. */
    public FormDataSubBean(Map<String, Object> data, FormTableBean formTable, FormDataMasterBean masterData, boolean... newId) {
        super(data, formTable, newId);
        // Runs after the super constructor, so a master with an id overwrites any formmain_id that
        // came in with data.
        setMasterData(masterData);
    }

    public FormDataMasterBean getMasterData() {
        return masterData;
    }

    /** Sets the master row (and the formmain_id column). */
    public void setMasterData(FormDataMasterBean masterData) {
        this.masterData = masterData;
        // A null master, or one with no id yet, leaves the formmain_id column as it was.
        if (masterData != null && masterData.getId() != null) {
            rowData.put(Enums.SubTableField.formmain_id.getKey(), masterData.getId());
        }
    }

    public long getFormmainId() {
        Long v = toLong(getFieldValue(Enums.SubTableField.formmain_id.getKey()));
        return v == null ? 0L : v.longValue();
    }

    public void setFormmainId(long formmainId) {
        rowData.put(Enums.SubTableField.formmain_id.getKey(), formmainId);
    }

    public int getSort() {
        Long v = toLong(getFieldValue(Enums.SubTableField.sort.getKey()));
        // A missing sort gives 0, and the long value is narrowed to int.
        return v == null ? 0 : v.intValue();
    }

    public void setSort(int sort) {
        rowData.put(Enums.SubTableField.sort.getKey(), sort);
    }

    @Override
    public FormDataSubBean clone() throws CloneNotSupportedException {
        return (FormDataSubBean) super.clone();
    }
}
