package com.rentedex.cap4.template.manager;

/**
 * 查询的一些接口
 */
public interface FormQueryListManager {

}
