/*
 * Holds the outcome of one form data query through plain getters and setters: the paging info, the
 * rows as maps of column to value, the column field beans and the where clause that produced the
 * rows.
 */
package com.rentedex.cap4.form.bean;

import com.rentedex.ctp.util.FlipInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The result of a form data query: the page of rows, their columns and the where clause it ran.
 */
public class FormQueryResult {

    /**
     * Null until set, as is the where clause.
     */
    private FlipInfo flipInfo;
    /**
     * Starts as an empty list, so an unfilled result iterates as empty; the setter accepts null,
     * though, and then returns it as is.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private List<FormFieldBean> columns = new ArrayList<FormFieldBean>();
    private FormQueryWhereClause whereClause;

    public FlipInfo getFlipInfo() {
        return flipInfo;
    }

    public void setFlipInfo(FlipInfo flipInfo) {
        this.flipInfo = flipInfo;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public List<FormFieldBean> getColumns() {
        return columns;
    }

    public void setColumns(List<FormFieldBean> columns) {
        this.columns = columns;
    }

    public FormQueryWhereClause getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(FormQueryWhereClause whereClause) {
        this.whereClause = whereClause;
    }
}
