/*
 * Holds one trigger-run record and converts it to and from a map keyed by upper-case column names,
 * which is the form the record table uses. The map constructor upper-cases the incoming names,
 * then reads each column through longOf or String.valueOf, so numbers that arrive as BigDecimal,
 * Long or text all end up in the same Long fields. getKeySet gives the thirteen column names in a
 * fixed order, and getValueMap2DB gives the values under the same names in the same order. A
 * caller can therefore build an insert from the one and fill it from the other.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A record of one trigger run for one source record (and sub row): kept in the trigger record
 * table of the target form, which the trigger record DAO makes at run time (columns ID, SOURCE_MASTER_ID,
 * SOURCE_SUB_ID, TARGET_FORM_ID, STATE, LAST_TRIGGER_TIME, TRIGGER_ID, ACTION_ID, TRIGGER_JSON,
 * ACTION_TYPE, TRIGGER_CONTENT_ID, TRIGGER_CONTENT_DESC, CREATE_ID).
 */
public class CAP4FormTriggerRecord extends BasePO {

    private static final long serialVersionUID = 388009680316018990L;

    /**
     * The source record's master row id; sourceSubId names the sub row when the trigger ran for
     * one.
     */
    private Long sourceMasterId;
    private Long sourceSubId;
    private Long targetFormId;
    /**
     * Boxed so that a missing STATE column stays null rather than becoming 0.
     */
    private Integer state;
    private Date lastTriggerTime;
    private Long triggerId;
    private Long actionId;
    private String triggerJson;
    private String actionType;
    private Long triggerContentId;
    private String triggerContentDesc;
    private Long createId;

    public Long getSourceMasterId() {
        return sourceMasterId;
    }

    public void setSourceMasterId(Long sourceMasterId) {
        this.sourceMasterId = sourceMasterId;
    }

    public Long getSourceSubId() {
        return sourceSubId;
    }

    public void setSourceSubId(Long sourceSubId) {
        this.sourceSubId = sourceSubId;
    }

    public Long getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(Long targetFormId) {
        this.targetFormId = targetFormId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Date getLastTriggerTime() {
        return lastTriggerTime;
    }

    public void setLastTriggerTime(Date lastTriggerTime) {
        this.lastTriggerTime = lastTriggerTime;
    }

    public Long getTriggerId() {
        return triggerId;
    }

    public void setTriggerId(Long triggerId) {
        this.triggerId = triggerId;
    }

    public Long getActionId() {
        return actionId;
    }

    public void setActionId(Long actionId) {
        this.actionId = actionId;
    }

    public String getTriggerJson() {
        return triggerJson;
    }

    public void setTriggerJson(String triggerJson) {
        this.triggerJson = triggerJson;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public Long getTriggerContentId() {
        return triggerContentId;
    }

    public void setTriggerContentId(Long triggerContentId) {
        this.triggerContentId = triggerContentId;
    }

    public String getTriggerContentDesc() {
        return triggerContentDesc;
    }

    public void setTriggerContentDesc(String triggerContentDesc) {
        this.triggerContentDesc = triggerContentDesc;
    }

    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    /**
     * Unmodifiable and insertion-ordered, so every caller sees the same column order; it must list
     * exactly the keys that getValueMap2DB puts.
     */
    private static final Set<String> KEYS;

    static {
        Set<String> keys = new LinkedHashSet<String>();
        keys.add("ID");
        keys.add("SOURCE_MASTER_ID");
        keys.add("SOURCE_SUB_ID");
        keys.add("TARGET_FORM_ID");
        keys.add("STATE");
        keys.add("LAST_TRIGGER_TIME");
        keys.add("TRIGGER_ID");
        keys.add("ACTION_ID");
        keys.add("TRIGGER_JSON");
        keys.add("ACTION_TYPE");
        keys.add("TRIGGER_CONTENT_ID");
        keys.add("TRIGGER_CONTENT_DESC");
        keys.add("CREATE_ID");
        KEYS = Collections.unmodifiableSet(keys);
    }

    public CAP4FormTriggerRecord() {
    }

    /** A record from a row of the record table (column names in any case). */
    public CAP4FormTriggerRecord(Map<String, Object> row) {
        // The upper-case copy lets "source_master_id" and "Source_Master_Id" both match; if two
        // names in the row differ only in case, the one met later in the row's iteration wins.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            m.put(e.getKey().toUpperCase(), e.getValue());
        }
        // id is the inherited BasePO field, filled here like the others.
        this.id = longOf(m.get("ID"));
        this.sourceMasterId = longOf(m.get("SOURCE_MASTER_ID"));
        this.sourceSubId = longOf(m.get("SOURCE_SUB_ID"));
        this.targetFormId = longOf(m.get("TARGET_FORM_ID"));
        Long st = longOf(m.get("STATE"));
        // The value is read as a Long and then narrowed with intValue, so a BigDecimal 1 or the
        // text "1" both become Integer 1.
        this.state = st == null ? null : Integer.valueOf(st.intValue());
        Object t = m.get("LAST_TRIGGER_TIME");
        // Only a java.util.Date, which includes java.sql.Timestamp, is taken; it is copied by its
        // milliseconds, so later changes to the row object do not reach this record. A time given
        // as text yields null.
        this.lastTriggerTime = t instanceof Date ? new Date(((Date) t).getTime()) : null;
        this.triggerId = longOf(m.get("TRIGGER_ID"));
        this.actionId = longOf(m.get("ACTION_ID"));
        // Any non-null value is stored as its string form; null stays null rather than becoming
        // "null".
        this.triggerJson = m.get("TRIGGER_JSON") == null ? null : String.valueOf(m.get("TRIGGER_JSON"));
        this.actionType = m.get("ACTION_TYPE") == null ? null : String.valueOf(m.get("ACTION_TYPE"));
        this.triggerContentId = longOf(m.get("TRIGGER_CONTENT_ID"));
        this.triggerContentDesc = m.get("TRIGGER_CONTENT_DESC") == null ? null : String.valueOf(m.get("TRIGGER_CONTENT_DESC"));
        this.createId = longOf(m.get("CREATE_ID"));
    }

    /**
     * Numbers are cut to a long with any fraction dropped, so 3.7 gives 3. Text is trimmed, and
     * blank text gives null. Other text goes through BigDecimal, so " 42 " gives 42 and "1E3"
     * gives 1000, while non-numeric text throws NumberFormatException.
     */
    private static Long longOf(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = String.valueOf(o).trim();
        return s.isEmpty() ? null : Long.valueOf(new BigDecimal(s).longValue());
    }

    /** The columns of the record table, in insert order. */
    public static Set<String> getKeySet() {
        return KEYS;
    }

    /** The record's values by column (see getKeySet). */
    public Map<String, Object> getValueMap2DB() {
        // Insertion order matches KEYS, so iterating both gives the columns in the same order.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("ID", id);
        m.put("SOURCE_MASTER_ID", sourceMasterId);
        m.put("SOURCE_SUB_ID", sourceSubId);
        m.put("TARGET_FORM_ID", targetFormId);
        m.put("STATE", state);
        // Turned into a java.sql.Timestamp so that it binds as a date-time value; null stays null.
        m.put("LAST_TRIGGER_TIME", lastTriggerTime == null ? null : new java.sql.Timestamp(lastTriggerTime.getTime()));
        m.put("TRIGGER_ID", triggerId);
        m.put("ACTION_ID", actionId);
        m.put("TRIGGER_JSON", triggerJson);
        m.put("ACTION_TYPE", actionType);
        m.put("TRIGGER_CONTENT_ID", triggerContentId);
        m.put("TRIGGER_CONTENT_DESC", triggerContentDesc);
        m.put("CREATE_ID", createId);
        return m;
    }
}
