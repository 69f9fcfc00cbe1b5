/* Stand-in for the platform's older form engine performance helper: only the members this module calls. */
package com.rentedex.ctp.form.util;

import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.form.bean.FormBean;

public class CAP3PerfUtil {

    /** The fields of the form's unique groups that should carry a database index (each field once). */
    public static List<String> getIndexColumInUniqueByFormId(FormBean form) {
        List<String> fields = new ArrayList<String>();
        if (form == null) {
            return fields;
        }
        for (List<String> group : form.getUniqueFieldList()) {
            for (String f : group) {
                if (!fields.contains(f)) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }
}
