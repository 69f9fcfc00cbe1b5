package com.rentedex.cap4.template.manager;

/**
 * 4.0中rest接口
 */
public interface FormUnFlowListManager {
}
