package com.rentedex.cap4.monitor.perf.po;

/**
 * @Title IndicatorAlarm
 * <p>
 * 实体的一个指标报警
 */
public class IndicatorAlarm {

    /**
     * An alarm exists only when analyzeAlarm finds one; that method returns null otherwise.
     */
    private Indicator indicator; // 指标

    private IndicatorValue value; // 平均值

    private String level; // 级别，如 :轻微，中等，严重等

    private String threshold; // 告警的阀值

}
