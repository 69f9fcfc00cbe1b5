/*
 * Oracle entry of SQLExplainFactory; analyze returns null for any SQL, so callers receive no
 * result.
 */
package com.rentedex.cap4.monitor.perf.service;

import com.rentedex.cap4.monitor.perf.po.SQLExplainResult;

/**
 * @Title OracleSQLExplainServiceImpl
 */
public class OracleSQLExplainServiceImpl implements SQLExplainService {

    @Override
    public SQLExplainResult analyze(String sql) {

        return null;
    }

}
