/*
 * Turns one SQL text into a SQLExplainResult; implementations may return null when no analysis is
 * made.
 */
package com.rentedex.cap4.monitor.perf.service;

import com.rentedex.cap4.monitor.perf.po.SQLExplainResult;

/**
 * @Title SQLExplainService
 */
public interface SQLExplainService {

    public SQLExplainResult analyze(String sql);

}
