package com.rentedex.cap4.template.manager;

/**
 * 表单统计
 */
public interface FormStatisticsManager{

}
