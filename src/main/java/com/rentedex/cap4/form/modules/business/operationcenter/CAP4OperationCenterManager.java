/*
 * Declares the operation-center services. They check and change form field types; create, page,
 * delete and authorize form datasets; clear form data in bulk or by given criteria; and page
 * summaries and templates. Paged queries take and return a FlipInfo, and the other calls take
 * maps, ids or strings.
 */
package com.rentedex.cap4.form.modules.business.operationcenter;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.sql.SQLException;
import java.util.Map;

public interface CAP4OperationCenterManager {

	String validateFormFieldChangeOnMaintenance(Map<String, Object> map) throws BusinessException,
			SQLException;

	String getFieldForChangeFieldType(Long tableId) throws BusinessException;

	String changeFieldData(Map<String, String> params);

	String getTargetFieldForChange(Long tableId, String fieldName);

	void generateDataset(String formId) throws BusinessException;

	FlipInfo showFormDataset(FlipInfo flipInfo, Map<String, Object> params) throws BusinessException;

	void deleteFormDataset(String id) throws BusinessException;

	void saveOrUpdateFormDatasetAuth(String id, String auth) throws BusinessException;
	
	/**
	 * Unlike the other methods here, this one declares a plain Exception rather than
	 * BusinessException.
	 */
	Map<String, Object> clearFormData(String bizConfigId, String type) throws Exception;

	Map<String, Object> clearSpecifiedFormData(Map<String, Object> params) throws BusinessException;

	FlipInfo getSummarysAndTemplates(FlipInfo flipInfo, Map<String, Object> params) throws BusinessException;
}
