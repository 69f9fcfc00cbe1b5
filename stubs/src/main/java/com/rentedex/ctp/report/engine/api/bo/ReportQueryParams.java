/* Stand-in for the report engine's ReportQueryParams: only the members this module calls. */
package com.rentedex.ctp.report.engine.api.bo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The query parameters of a report (design id, user, conditions, page ...), held as named values. */
public class ReportQueryParams extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public ReportQueryParams() {
    }

    public ReportQueryParams(Map<String, Object> values) {
        super(values == null ? new HashMap<String, Object>() : values);
    }

    /** Conditions the user added to the query. */
    public void setCustomCondition(List<Map<String, Object>> customCondition) {
        put("customCondition", customCondition);
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getCustomCondition() {
        return (List<Map<String, Object>>) get("customCondition");
    }
}
