/*
 * Holds the outcome of checking one indicator for one entity: the alarm raised, the repair
 * definition and repairer to apply, and whether a repair is needed.
 */
package com.rentedex.cap4.monitor.perf.po;

import com.rentedex.cap4.monitor.perf.service.IndicatorRepair;

/**
 * @Title IndicatorCheckReport
 * <p>
 * 指标检查报告
 */
public class IndicatorCheckReport {

    private long indicatorId;

    private long entityId;

    private IndicatorAlarm alarm;

    private IndicatorRepairDef repairDef;

    private boolean needRepair; // 是否需要修复

    private IndicatorRepair repair;

    private String description;

}
