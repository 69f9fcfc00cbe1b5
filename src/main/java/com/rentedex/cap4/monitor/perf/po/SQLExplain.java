/*
 * Holds one row of a query execution plan in four nullable wrapper fields: row number, table,
 * access type and estimated rows. A merged result row can leave its number unset, and the
 * accessors only read and write these fields.
 */
package com.rentedex.cap4.monitor.perf.po;

/**
 * 执行计划中的一行（各数据库共有的部分）
 */
public class SQLExplain {

    // 执行计划行的序号，合并结果行为null
    private Integer id;

    // 表名
    private String table;

    // 访问类型
    private String type;

    // 估计扫描的行数
    private Long rows;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Long getRows() {
        return rows;
    }

    public void setRows(Long rows) {
        this.rows = rows;
    }
}
