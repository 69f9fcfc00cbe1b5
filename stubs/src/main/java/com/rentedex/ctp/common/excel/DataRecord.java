/* Stand-in for the platform's Excel export sheet: only the members this module calls. */
package com.rentedex.ctp.common.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    private String subTitle;

    private String sheetName;

    private String[] columnName = new String[0];

    private final List<DataRow> rows = new ArrayList<DataRow>();

    public void addDataRow(DataRow... dataRows) {
        if (dataRows != null) {
            rows.addAll(Arrays.asList(dataRows));
        }
    }

    public List<DataRow> getRows() {
        return rows;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String[] getColumnName() {
        return columnName.clone();
    }

    public void setColumnName(String[] columnName) {
        this.columnName = columnName == null ? new String[0] : columnName.clone();
    }
}
