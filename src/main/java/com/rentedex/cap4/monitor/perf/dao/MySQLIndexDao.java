/*
 * Returns a table's index entries, each read by MySQLExplainServiceImpl as a column name and an
 * index name.
 */
package com.rentedex.cap4.monitor.perf.dao;

import com.rentedex.cap4.monitor.perf.po.IndexInfo;

import java.util.List;

/**
 * @Title MySQLIndexDao
 */
public interface MySQLIndexDao {

    public List<IndexInfo> getIndexs(String tableName);

}
