/* Stand-in for the report engine's PenetrateInfo: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bo;

import java.util.HashMap;
import java.util.Map;

/** The penetration (drill-down) information of a report row, held as named values. */
public class PenetrateInfo extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public PenetrateInfo() {
    }

    public PenetrateInfo(Map<String, Object> values) {
        super(values == null ? new HashMap<String, Object>() : values);
    }
}
