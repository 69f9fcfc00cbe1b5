/*
 * Bean for one column of a table index, as built from a row of information_schema.statistics:
 * table, index name, column, the column's position in the index, and uniqueness.
 */
package com.rentedex.cap4.monitor.perf.po;

/**
 * 表的索引中的一列
 */
public class IndexInfo {

    // 表名
    private String tableName;

    // 索引名
    private String indexName;

    // 索引列
    private String columnName;

    // 列在索引中的位置
    private Integer seqInIndex;

    // 是否唯一索引
    private boolean unique;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getIndexName() {
        return indexName;
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * Filled from ResultSet.getInt in the index DAO, which returns 0 for SQL NULL, so this is 0
     * rather than null when MySQL reports no position.
     */
    public Integer getSeqInIndex() {
        return seqInIndex;
    }

    public void setSeqInIndex(Integer seqInIndex) {
        this.seqInIndex = seqInIndex;
    }

    /**
     * True when MySQL's non_unique column was 0.
     */
    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }
}
