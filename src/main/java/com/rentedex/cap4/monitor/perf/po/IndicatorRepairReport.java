/*
 * Records whether a repair of one indicator on one entity succeeded, with a description.
 */
package com.rentedex.cap4.monitor.perf.po;

/**
 * @Title IndicatorRepairReport
 * <p>
 * 指标修复报告
 */
public class IndicatorRepairReport {

    private long indicatorId;

    private long entityId;

    private boolean success;

    private String description;

}
