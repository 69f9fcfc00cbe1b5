package com.rentedex.cap4.monitor.perf.po;

/**
 * @Title IndicatorRepairDef
 * <p>
 * 对一个指标的修复定义(基于告警级别，给出可选解决方案)
 */
public class IndicatorRepairDef {

    /*
     * 针对告警级别，可选的解决方案，需要属性，有人工介入的方案标记，需要维护人员在不同条件下介入的配置信息。
     */

}
