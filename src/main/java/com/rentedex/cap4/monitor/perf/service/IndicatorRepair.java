package com.rentedex.cap4.monitor.perf.service;

import com.rentedex.cap4.monitor.perf.po.Indicator;
import com.rentedex.cap4.monitor.perf.po.IndicatorCheckReport;
import com.rentedex.cap4.monitor.perf.po.IndicatorContext;
import com.rentedex.cap4.monitor.perf.po.IndicatorRepairDef;
import com.rentedex.cap4.monitor.perf.po.IndicatorRepairReport;
import com.rentedex.cap4.monitor.perf.po.IndicatorValue;

/**
 * @Title IndicatorRepair
 * <p>
 * 指标修复的功能接口，它需要主要为两个功能：一是检查指标是否需要修复，二是执行修复
 */
public interface IndicatorRepair {

    /*
     * 1.判断指标值是否需要修复的时候，可以更加平均值或中位数值反馈检查结果；
     * 2.告警时，若有多个告警提供时需要说明修复项的顺序；
     * 3.若需要修复时，需要修复项描述信息；
     * 4.修复的顺序（人工修复、等待、定时、无条件；指标依赖的其他指标，其他指标无告警，则执行）
     * 5.特定的数据处理，如闲时：判断(单一情况的指标值) 如晚上1点-7点，指标值过高，而这个时段是备份数据，可能属于正常情况
     * 6.将平均值、历史数据、以及告警信息特殊处理的作用(扩展接口)
     */

    /**
     * 检查方法
     *
     * @param indicator
     * @param indicatorValue
     * @param repairDef
     * @param context
     * @return
     */
    IndicatorCheckReport checkIndicator(Indicator indicator, IndicatorValue indicatorValue,
            IndicatorRepairDef repairDef, IndicatorContext context);

    /**
     * 执行修复方法
     *
     * @param checkReport
     * @param context
     * @return
     */
    IndicatorRepairReport executeRepair(IndicatorCheckReport checkReport, IndicatorContext context);

}
