/* Stand-in for the platform's portlet sub-category list: only the members this module calls. */
package com.rentedex.ctp.portal.portlet;

import java.util.ArrayList;
import java.util.List;

public class SubCategory {

    /** Sub-categories as {id, name}. */
    private final List<String[]> subCategorys = new ArrayList<String[]>();

    public void addSubCategorys(String[] category) {
        subCategorys.add(category);
    }

    public List<String[]> getSubCategorys() {
        return subCategorys;
    }
}
