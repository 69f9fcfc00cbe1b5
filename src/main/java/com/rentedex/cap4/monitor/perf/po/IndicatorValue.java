package com.rentedex.cap4.monitor.perf.po;

/**
 * @Title IndicatorValue
 * <p>
 * 实体的一个指标值
 */
public class IndicatorValue {

    /**
     * Keyed by indicator and entity, the same pair of ids that IndicatorReportService methods
     * take.
     */
    private long indicatorId;

    private long entityId;

    // todo : 域、值等

}
