package com.rentedex.cap4.template.manager;

/**
 * 业务填单菜单管理
 */
public interface CAPBussinessMenuManager {

}
