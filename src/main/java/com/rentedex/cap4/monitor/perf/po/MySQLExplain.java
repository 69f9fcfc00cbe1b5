/*
 * Bean for one row of a MySQL EXPLAIN result, adding MySQL-specific plan columns to SQLExplain:
 * select type, partitions, possible keys, the key chosen, key length, ref, filtered and Extra.
 * Each field mirrors the EXPLAIN column noted beside it.
 */
package com.rentedex.cap4.monitor.perf.po;

/**
 * MySQL执行计划（explain）中的一行
 */
public class MySQLExplain extends SQLExplain {

    // select_type
    private String selectType;

    // partitions
    private String partitions;

    // possible_keys
    private String possibleKeys;

    // 实际使用的索引
    private String key;

    // key_len
    private Integer keyLen;

    // ref
    private String ref;

    // filtered
    private Integer filtered;

    // Extra
    private String extra;

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getPartitions() {
        return partitions;
    }

    public void setPartitions(String partitions) {
        this.partitions = partitions;
    }

    /**
     * possible_keys arrives as a single string that can name several indexes, separated by commas,
     * and is kept unsplit.
     */
    public String getPossibleKeys() {
        return possibleKeys;
    }

    public void setPossibleKeys(String possibleKeys) {
        this.possibleKeys = possibleKeys;
    }

    /**
     * Holds the index EXPLAIN reports as actually used; it is null when the plan uses no index.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Key length is a boxed Integer, so a null from EXPLAIN, for instance when no index is used,
     * can be kept as null.
     */
    public Integer getKeyLen() {
        return keyLen;
    }

    public void setKeyLen(Integer keyLen) {
        this.keyLen = keyLen;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    /**
     * EXPLAIN reports filtered as a percentage that can have decimals, but it is held here as an
     * Integer.
     */
    public Integer getFiltered() {
        return filtered;
    }

    public void setFiltered(Integer filtered) {
        this.filtered = filtered;
    }

    /**
     * The Extra text, for example "Using where", is stored verbatim as one string.
     */
    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
