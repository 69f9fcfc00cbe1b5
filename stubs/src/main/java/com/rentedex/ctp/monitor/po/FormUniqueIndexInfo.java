/* Stand-in for the platform's record of how a form's unique-field check ran (for the index advisor): only the members
   this module calls. */
package com.rentedex.ctp.monitor.po;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class FormUniqueIndexInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Long formId;
    private String formName;
    /** Field name -> display name of the unique group. */
    private Map<String, String> uniqueField = new HashMap<String, String>();
    /** Fields of the group that have an index made by the advisor. */
    private Map<String, String> hasedIndexField = new HashMap<String, String>();
    /** Fields of the group that already had an index in the database. */
    private Map<String, String> existsIndexField = new HashMap<String, String>();
    /** Total milliseconds the check took, and how many times it ran. */
    private final AtomicLong runTime = new AtomicLong();
    private final AtomicLong runCount = new AtomicLong();
    private long dataCount;
    private String sql;
    private boolean optimization;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Map<String, String> getUniqueField() {
        return uniqueField;
    }

    public void setUniqueField(Map<String, String> uniqueField) {
        this.uniqueField = uniqueField;
    }

    public Map<String, String> getHasedIndexField() {
        return hasedIndexField;
    }

    public void setHasedIndexField(Map<String, String> hasedIndexField) {
        this.hasedIndexField = hasedIndexField;
    }

    public Map<String, String> getExistsIndexField() {
        return existsIndexField;
    }

    public void setExistsIndexField(Map<String, String> existsIndexField) {
        this.existsIndexField = existsIndexField;
    }

    public AtomicLong getRunTime() {
        return runTime;
    }

    public AtomicLong getRunCount() {
        return runCount;
    }

    public long getDataCount() {
        return dataCount;
    }

    public void setDataCount(long dataCount) {
        this.dataCount = dataCount;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public boolean isOptimization() {
        return optimization;
    }

    public void setOptimization(boolean optimization) {
        this.optimization = optimization;
    }
}
