/*
 * Read side of indicator monitoring: fetches a current value, an average or a series for one
 * indicator and entity, and judges whether a value raises an alarm.
 */
package com.rentedex.cap4.monitor.perf.service;

import com.rentedex.cap4.monitor.perf.po.Indicator;
import com.rentedex.cap4.monitor.perf.po.IndicatorAlarm;
import com.rentedex.cap4.monitor.perf.po.IndicatorContext;
import com.rentedex.cap4.monitor.perf.po.IndicatorValue;

import java.util.List;

/**
 * @Title IndicatorReportService
 */
public interface IndicatorReportService {

    /*
     * 1.指标值、平均值下次数据、或指定时间段内只值，展示给用户； 2.指标值是否告警，由上下文信息是否满足当前应该告警的逻辑来决定，如果为告警，提供告警级别。
     */

    IndicatorValue getIndicatorValue(long indicatorId, long entityId);

    /**
     * Time bounds are passed as strings; their format is left to the implementation.
     */
    IndicatorValue getIndicatorAvgValue(long indicatorId, long entityId, String startTime, String endTime);

    /**
     * Returns every value in the range, where getIndicatorAvgValue folds them into one.
     */
    List<IndicatorValue> getIndicatorValues(long indicatorId, long entityId, String startTime, String endTime);

    /**
     * 判断告警 无告警时，返回为NULL
     *
     * @param indicator
     * @param indicatorValue
     * @param context
     * @return
     */
    IndicatorAlarm analyzeAlarm(Indicator indicator, IndicatorValue indicatorValue, IndicatorContext context);

}
