/* Stand-in for the platform's Excel export row: only the members this module calls. */
package com.rentedex.ctp.common.excel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> values = new ArrayList<String>();

    private final List<Integer> types = new ArrayList<Integer>();

    /** Adds a cell: its text and its kind (as the export's field types number them). */
    public void addDataCell(String value, int type) {
        values.add(value);
        types.add(type);
    }

    public List<String> getValues() {
        return values;
    }

    public List<Integer> getTypes() {
        return types;
    }
}
