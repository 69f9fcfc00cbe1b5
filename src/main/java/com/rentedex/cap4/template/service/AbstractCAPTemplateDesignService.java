/*
 * Provides response codes, request key names and fallback behaviour for template design services.
 * Each public design operation here ignores its arguments and returns a fresh map built by
 * methodError with code 1003 and a message naming the operation, unless a subclass overrides it.
 * fastReturnQueryResult and getUpdateColumnAllowOperation are helpers for subclasses that build
 * query results and validate column updates.
 */
package com.rentedex.cap4.template.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbstractCAPTemplateDesignService {
	
	/**
	 * CODE_METHOD_ERROR "1003" is shared by unsupported operations and failed queries; only the
	 * message tells them apart.
	 */
	protected static final String CODE = "1000";
	protected static final String CODE1 = "1001";
	protected static final String CODE_METHOD_ERROR = "1003";
	protected static final String CODE_NOT_EXITS_ERROR = "1004";
	protected static final String MESSAGE = "the operation is success!";
	protected static final String MESSAGE1 = "this param %s is null!";
	protected static final String MESSAGE7 = "the data is null!!!";
	protected static final String MESSAGE8 = "the operation is null or denied!!!";
	protected static final String MESSAGE_METHOD_ERROR = "method {METHOD} error!!! ";
	protected static final String MESSAGE_QUERY_ERROR = "query error!!! ";
	
	/** entrance param */
	protected static final String TEMPLATE_ID = "templateId";
	protected static final String BIZ_ID = "bizId";
	protected static final String DATA = "data";
	protected static final String TYPE = "type";
	/**
	 * METHOD is the placeholder token that methodError replaces in MESSAGE_METHOD_ERROR.
	 */
	protected static final String METHOD = "{METHOD}";
	protected static final String OPERATION = "operation";
	protected static final String NAME = "name";
	protected static final String STATE = "state";
	protected static final String COLUMN_IDS = "columnIds";
	protected static final String VALUE = "value";

	public AbstractCAPTemplateDesignService() {
		super();
	}

	protected Map<String, Object> fastReturnQueryResult(boolean isSuccess, Map<String, Object> result) {
		// A null result gets a new map; otherwise the caller's map is modified in place and
		// returned, e.g. success puts code "1000" with MESSAGE, failure puts "1003" with
		// MESSAGE_QUERY_ERROR.
		result = result == null ? new HashMap<String, Object>() : result;
		if(isSuccess){
			result.put("code", CODE);
			result.put("message", MESSAGE);
		}else {
			result.put("code", CODE_METHOD_ERROR);
			result.put("message", MESSAGE_QUERY_ERROR);
		}
		return result;
	}

	protected List<String> getUpdateColumnAllowOperation() {
		// A new list is built on each call, so a caller may change it without affecting later
		// calls; only name and state are allowed.
		List<String> result = new ArrayList<String>();
		result.add(NAME);
		result.add(STATE);
		return result;
	}

	/**
	 * The design operations below are served by CAPTemplateDesignService; any other design service
	 * answers them with the method error code.
	 */
	protected Map<String, Object> methodError(String method) {
		// Builds a new map on each call; for example methodError("saveElementName") gives code
		// "1003" and message "method saveElementName error!!! ".
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("code", CODE_METHOD_ERROR);
		result.put("message", MESSAGE_METHOD_ERROR.replace(METHOD, method));
		return result;
	}

	/**
	 * In this class the operation ignores any input and only reports itself as unsupported.
	 */
	public Map<String, Object> autoUpdateTemplate() {
		return methodError("autoUpdateTemplate");
	}

	public Map<String, Object> autoMatchElementData(Map<String, Object> params) {
		return methodError("autoMatchElementData");
	}

	public Map<String, Object> saveElementName(Map<String, Object> params) {
		return methodError("saveElementName");
	}

	public Map<String, Object> clearElementDataConfig(Map<String, Object> params) {
		return methodError("clearElementDataConfig");
	}

	public Map<String, Object> saveFlowFieldConfig(Map<String, Object> params) {
		return methodError("saveFlowFieldConfig");
	}

	public Map<String, Object> getFlowFieldConfig(Map<String, Object> params) {
		return methodError("getFlowFieldConfig");
	}

	public Map<String, Object> getUnflowAndFlowTemplates(Map<String, Object> params) {
		return methodError("getUnflowAndFlowTemplates");
	}

	public Map<String, Object> multiSaveElementConfigType(Map<String, Object> params) {
		return methodError("multiSaveElementConfigType");
	}

	public Map<String, Object> getElementConfigTypes(Map<String, Object> params) {
		return methodError("getElementConfigTypes");
	}

	public Map<String, Object> getElementsByTemplateIds(Map<String, Object> params) {
		return methodError("getElementsByTemplateIds");
	}

	public Map<String, Object> getElementsByBizId(Map<String, Object> params) {
		return methodError("getElementsByBizId");
	}

	public Map<String, Object> getTemplateOrgAuth(Long templateId) {
		return methodError("getTemplateOrgAuth");
	}

	public Map<String, Object> multiSaveTemplateOrgAuth(Map<String, Object> params) {
		return methodError("multiSaveTemplateOrgAuth");
	}

	public Map<String, Object> multiDeleteTemplate(Map<String, Object> params) {
		return methodError("multiDeleteTemplate");
	}

	public Map<String, Object> getCAPBusinessTemplates(Long bizId, Integer templateType) {
		return methodError("getCAPBusinessTemplates");
	}

	public Map<String, Object> multiUpdateColumnSingleField(Map<String, Object> params) {
		return methodError("multiUpdateColumnSingleField");
	}

	public Map<String, Object> getColumnsByTemplateIds(Map<String, Object> params) {
		return methodError("getColumnsByTemplateIds");
	}

}
