/* Stand-in for the report engine's ReportResult: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bo;

import java.util.HashMap;
import java.util.Map;

/** The result of a report query, held as named values. */
public class ReportResult extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public ReportResult() {
    }

    public ReportResult(Map<String, Object> values) {
        super(values == null ? new HashMap<String, Object>() : values);
    }
}
