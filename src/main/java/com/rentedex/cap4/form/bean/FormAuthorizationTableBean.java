/*
 * Records, for the table named by tableName, which bulk operations an authority allows: export,
 * add, copy, delete, delete all and import. Each flag is a primitive boolean, so it is false until
 * its setter is called. The table name is null until set.
 */
package com.rentedex.cap4.form.bean;

public class FormAuthorizationTableBean implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private boolean exportData;
    private boolean add;
    private boolean copy;
    private boolean delete;
    private boolean deleteAll;
    private boolean importData;
    /**
     * Names the table these flags apply to; the bean does not check that it is set.
     */
    private String tableName;

    public boolean isExportData() {
        return exportData;
    }

    public void setExportData(boolean exportData) {
        this.exportData = exportData;
    }

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public boolean isCopy() {
        return copy;
    }

    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public boolean isDeleteAll() {
        return deleteAll;
    }

    public void setDeleteAll(boolean deleteAll) {
        this.deleteAll = deleteAll;
    }

    public boolean isImportData() {
        return importData;
    }

    public void setImportData(boolean importData) {
        this.importData = importData;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
