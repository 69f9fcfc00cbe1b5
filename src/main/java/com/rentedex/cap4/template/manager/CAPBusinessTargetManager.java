package com.rentedex.cap4.template.manager;

/**
 * CAP业务填单数据源管理服务
 */
public interface CAPBusinessTargetManager {

}
