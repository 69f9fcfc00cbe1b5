package com.rentedex.cap4.monitor.perf.po;

/**
 * @Title Indicator
 * <p>
 * 一个指标
 */
public class Indicator {

    /**
     * This is the id that IndicatorValue, IndicatorCheckReport and IndicatorRepairReport hold as
     * indicatorId.
     */
    private long id;
    // todo: 指标的UID

}
