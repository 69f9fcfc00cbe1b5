package com.rentedex.cap4.template.manager;

/**
 * 业务填单模板超链接管理
 */
public interface CAPBussinessMenuCollectionManager {

}
