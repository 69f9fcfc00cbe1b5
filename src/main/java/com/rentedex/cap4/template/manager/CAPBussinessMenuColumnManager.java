/*
 * Declares two menu lookups that take a business id and a type string and return string-keyed
 * maps.
 */
package com.rentedex.cap4.template.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

public interface CAPBussinessMenuColumnManager {

    Map<String, Object> getMenusByBussId(String bussId, String type) throws BusinessException;

    Map<String, Object> getMenuSettingsList(String bussId, String type) throws BusinessException;
}
