/*
 * Declares the import and export operations for forms and business applications: listing export
 * app types for a config, exporting a form or an application, setting one up from a parameter map,
 * and preparing conflict mapping info for a config.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

public interface BusinessImportAndExportManager {

	List<Map<String, String>> getExportAppTypeList(BizConfigBean bizConfigBean);

    Map<String, Object> exportForm(Map<String, Object> paramMap) throws BusinessException;

    Map<String, Object> exportBusiness(Map<String, Object> paramMap) throws BusinessException;

    Map<String, Object> formSetup(Map<String, Object> paramMap) throws BusinessException;

    Map<String, Object> appSetup(Map<String, Object> paramMap) throws BusinessException;

    public void initConflictMappingInfo(BizConfigBean bizConfigBean);

}
