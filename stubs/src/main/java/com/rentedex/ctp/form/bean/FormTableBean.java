/* Stand-in for the platform's older form engine FormTableBean: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.util.ArrayList;
import java.util.List;

public class FormTableBean {

    private String tableName;
    private boolean mainTable;
    private String display;
    private Integer tableIndex;
    private List<FormFieldBean> fieldsByName = new ArrayList<FormFieldBean>();
    private Long formId;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public String getDisplay() {
        return display;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public Integer getTableIndex() {
        return tableIndex;
    }

    public void setTableIndex(Integer tableIndex) {
        this.tableIndex = tableIndex;
    }

    public List<FormFieldBean> getFieldsByName() {
        return fieldsByName;
    }

    public void setFieldsByName(List<FormFieldBean> fieldsByName) {
        this.fieldsByName = fieldsByName;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    /** The field of this table with the given name; null when there is none. */
    public FormFieldBean getFieldBeanByName(String name) {
        for (FormFieldBean f : fieldsByName) {
            if (f.getName() != null && f.getName().equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }
}
