package com.rentedex.cap4.form.vo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which rows a trigger run wrote from which rows, kept as the record's content description so a
 * later run can update the same rows. Rows are named "table,id". main2Main: source master (or sub
 * row) -> target master; sub2Sub: target sub row -> source sub row; sub2Main: target sub row ->
 * source master.
 */
public class FormTriggerRecordVo {

    private FormDataMasterBean sourceKey;
    /**
     * This one is insertion-ordered, unlike the two HashMaps, so toJSON writes main2Main entries
     * in the order they were added.
     */
    private Map<String, String> main2MainRecord = new LinkedHashMap<String, String>();
    private Map<String, String> sub2SubRecord = new HashMap<String, String>();
    private Map<String, String> sub2MainRecord = new HashMap<String, String>();
    private CAP4FormTriggerRecord record;
    private Long memberId;

    private static String key(FormDataBean bean) {
        // Example: table "t1" with id 42 gives "t1,42"; a null id gives "t1,null".
        return bean.getTableName() + "," + bean.getId();
    }

    public void setSourceKey(FormDataMasterBean sourceKey) {
        this.sourceKey = sourceKey;
    }

    /** Records that the source master was written into the target master. */
    public void addMain2MainRecord(FormDataMasterBean targetMasterBean) {
        // Without a source there is no key to record, so the call records nothing.
        if (sourceKey != null) {
            main2MainRecord.put(key(sourceKey), key(targetMasterBean));
        }
    }

    /** Records that the source master was written into a target sub row. */
    public void addMain2SubRecord(String tableName, Long subDataId) {
        // The target row is kept even with no source, mapped to an empty string. Example: ("t2",
        // 7) gives the key "t2,7".
        sub2MainRecord.put(tableName + "," + subDataId, sourceKey == null ? "" : key(sourceKey));
    }

    /** Records that a source sub row ("table,id") was written into the target master. */
    public void addSub2MainRecord(String nameAndId, FormDataMasterBean targetMasterBean) {
        // Keyed by the source row, so a second write from the same source row replaces the earlier
        // target.
        main2MainRecord.put(nameAndId, key(targetMasterBean));
    }

    /** Records that a source sub row ("table,id") was written into a target sub row. */
    public void addSub2SubRecord(String nameAndId, FormDataSubBean targetSubBean) {
        // Keyed by the target row, unlike main2Main, so one target row keeps only the last source
        // written into it.
        sub2SubRecord.put(key(targetSubBean), nameAndId);
    }

    public Map<String, String> getMain2MainRecord() {
        return main2MainRecord;
    }

    public Map<String, String> getSub2SubRecord() {
        return sub2SubRecord;
    }

    public Map<String, String> getSub2MainRecord() {
        return sub2MainRecord;
    }

    public CAP4FormTriggerRecord getRecord() {
        return record;
    }

    public void setRecord(CAP4FormTriggerRecord record) {
        this.record = record;
    }

    /** The member the target data was written for. */
    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    /** The recorded rows as JSON. */
    public String toJSON() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("main2Main", main2MainRecord);
        m.put("sub2Sub", sub2SubRecord);
        m.put("sub2Main", sub2MainRecord);
        // The member id is written as text, and initFromRecord reads it back with Long.valueOf.
        m.put("memberId", memberId == null ? null : String.valueOf(memberId));
        return JSON.toJSONString(m);
    }

    /** Reads the recorded rows from a record's JSON (see toJSON); blank text records nothing. */
    public void initFromRecord(String json) {
        // On blank input the current maps and memberId are left as they are.
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        JSONObject m = JSON.parseObject(json);
        // The maps are replaced outright; a missing section becomes an empty map, never null, and
        // all three become insertion-ordered.
        main2MainRecord = strings(m.getJSONObject("main2Main"));
        sub2SubRecord = strings(m.getJSONObject("sub2Sub"));
        sub2MainRecord = strings(m.getJSONObject("sub2Main"));
        String member = m.getString("memberId");
        // A memberId that is not a number throws NumberFormatException.
        memberId = member == null || member.isEmpty() ? null : Long.valueOf(member);
    }

    private static Map<String, String> strings(JSONObject o) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (o != null) {
            for (Map.Entry<String, Object> e : o.entrySet()) {
                // Non-string values are turned into their text, and JSON nulls stay null.
                m.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        return m;
    }
}
