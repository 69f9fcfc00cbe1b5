package com.rentedex.cap4.monitor.perf.po;

/**
 * @Title IndicatorContext
 * <p>
 * 指标分析上下文，分析时可能需要各种上下文
 */
public class IndicatorContext {

    /*
     * 1.指标的实体与实体Name，用于根据实体Id获取实体显示名称 2.指标的维度信息: - 时间维度(年、季度、月、周、日、小时)、地域维度(国家、城市等)、指标实体维度(员工、部门、集团/单位等)
     * 3.服务：针对时间等维度的特殊数据需要处理，如晚上1点-7点，指标变化
     */

}
