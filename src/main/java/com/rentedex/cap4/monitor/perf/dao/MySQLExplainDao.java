/*
 * Runs MySQL EXPLAIN for a SQL text and returns one SQLExplain per plan row.
 */
package com.rentedex.cap4.monitor.perf.dao;

import com.rentedex.cap4.monitor.perf.po.SQLExplain;

import java.util.List;

/**
 * @Title MySQLExplainDao
 */
public interface MySQLExplainDao {

    public List<SQLExplain> getSQLExplain(String sql);

}
