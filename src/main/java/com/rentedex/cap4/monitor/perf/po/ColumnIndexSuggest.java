/*
 * Bean for the index suggestion on one table column: whether the column appears in any index,
 * whether the execution plan used an index on it, and the names of both index sets.
 */
package com.rentedex.cap4.monitor.perf.po;

import java.util.List;

/**
 * 字段的索引建议
 */
public class ColumnIndexSuggest {

    // 表名
    private String table;

    // 字段
    private String column;

    // 字段上是否有索引
    private boolean hasIndex;

    // 执行计划是否用到了字段上的索引
    private boolean useIndex;

    // 字段所在的索引
    private List<String> indexs;

    // 用到的索引
    private List<String> useIndexs;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    /**
     * The name follows the isHasIndex form, which bean-style tools map to the property hasIndex.
     */
    public boolean isHasIndex() {
        return hasIndex;
    }

    public void setHasIndex(boolean hasIndex) {
        this.hasIndex = hasIndex;
    }

    public boolean isUseIndex() {
        return useIndex;
    }

    public void setUseIndex(boolean useIndex) {
        this.useIndex = useIndex;
    }

    /**
     * The lists start out null, not empty, because no initializer is given, so readers must check
     * for null.
     */
    public List<String> getIndexs() {
        return indexs;
    }

    public void setIndexs(List<String> indexs) {
        this.indexs = indexs;
    }

    public List<String> getUseIndexs() {
        return useIndexs;
    }

    public void setUseIndexs(List<String> useIndexs) {
        this.useIndexs = useIndexs;
    }
}
