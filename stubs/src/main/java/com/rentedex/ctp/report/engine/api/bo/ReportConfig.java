/* Stand-in for the report engine's ReportConfig: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bo;

import java.util.HashMap;
import java.util.Map;

/** The settings of a report design as the report engine hands them out, held as named values. */
public class ReportConfig extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public ReportConfig() {
    }

    public ReportConfig(Map<String, Object> values) {
        super(values == null ? new HashMap<String, Object>() : values);
    }
}
