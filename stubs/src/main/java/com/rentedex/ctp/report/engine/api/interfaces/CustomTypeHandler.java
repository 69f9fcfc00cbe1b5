/* Stand-in for the report engine's custom-type plug-in type: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.interfaces;

import com.rentedex.ctp.report.engine.api.bean.FieldBean;

public interface CustomTypeHandler {

    /** The data-source category the handler serves. */
    String getCategory();

    /** The display form of a raw column value. */
    Object format(String suggestTableName, FieldBean field, Object value);
}
