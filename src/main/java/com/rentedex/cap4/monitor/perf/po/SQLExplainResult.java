/*
 * Carries one SQL analysis: the raw EXPLAIN rows plus the totals and index advice that
 * MySQLExplainServiceImpl derives from them, held without any logic of its own.
 */
package com.rentedex.cap4.monitor.perf.po;

import java.util.List;
import java.util.Map;

/**
 * @Title SQLExplainResult
 */
public class SQLExplainResult {

    private String sql;

    private List<SQLExplain> explains;

    /**
     * Set to the number of EXPLAIN rows, not parsed from the SQL text.
     */
    private int nest; // 嵌套的层数

    /**
     * Sum of the non-null row estimates over all EXPLAIN rows.
     */
    private long rows; // SQL需要处理的行数

    private boolean useIndex; // 是否使用了索引

    private boolean needIndex; // 是否需要加索引

    /**
     * Estimated cost (30 + 500 * rows / 10000) * nest, multiplied by 10 when no index is used;
     * stays null if never set.
     */
    private Long needTime;

    /**
     * Keyed by table name; stays null until some table yields both query fields and indexes.
     */
    private Map<String, List<ColumnIndexSuggest>> tableIndexSuggests; // 索引建议

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public List<SQLExplain> getExplains() {
        return explains;
    }

    public void setExplains(List<SQLExplain> explains) {
        this.explains = explains;
    }

    public int getNest() {
        return nest;
    }

    public void setNest(int nest) {
        this.nest = nest;
    }

    public long getRows() {
        return rows;
    }

    public void setRows(long rows) {
        this.rows = rows;
    }

    public boolean isUseIndex() {
        return useIndex;
    }

    public void setUseIndex(boolean useIndex) {
        this.useIndex = useIndex;
    }

    public boolean isNeedIndex() {
        return needIndex;
    }

    public void setNeedIndex(boolean needIndex) {
        this.needIndex = needIndex;
    }

    public Long getNeedTime() {
        return needTime;
    }

    public void setNeedTime(Long needTime) {
        this.needTime = needTime;
    }

    public Map<String, List<ColumnIndexSuggest>> getTableIndexSuggests() {
        return tableIndexSuggests;
    }

    public void setTableIndexSuggests(Map<String, List<ColumnIndexSuggest>> tableIndexSuggests) {
        this.tableIndexSuggests = tableIndexSuggests;
    }

}
