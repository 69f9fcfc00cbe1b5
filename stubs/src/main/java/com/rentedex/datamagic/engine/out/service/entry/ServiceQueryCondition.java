/* Stand-in for the data-service engine's query for listing services: only the members this module
 * calls. */
package com.rentedex.datamagic.engine.out.service.entry;

import java.util.HashMap;
import java.util.Map;

public class ServiceQueryCondition {

    private String condition;
    private QueryType queryType;
    private Map<String, Object> otherAttr = new HashMap<String, Object>();

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public void setQueryType(QueryType queryType) {
        this.queryType = queryType;
    }

    public Map<String, Object> getOtherAttr() {
        return otherAttr;
    }

    public void setOtherAttr(Map<String, Object> otherAttr) {
        this.otherAttr = otherAttr;
    }

    /** What the condition text is matched against. */
    public enum QueryType {
        NAME
    }
}
