package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Form data services the platform's flow and collaboration call on CAP4 forms: the record held
 * in the session while a flow form is edited is checked and saved, and a record's content is
 * given for forwarding.
 */
public class CAPFormDataService extends AbstractCAPFormDataService {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPFormDataService.class);

	/**
	 * Content of a record for forwarding: "formId", "rightId", "contentDataId" and "data" (the
	 * record's tables by name, see FormDataMasterBean.getAllDataMap()).
	 * @param params formId, rightId, contentDataId (the record id; moduleId when absent)
	 */
	public Map<String, Object> getFormDataContentForForward(Map<String, Object> params) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>();
		Long formId = toLong(params.get(FORM_ID));
		// contentDataId takes precedence. moduleId is used only when contentDataId is null, not
		// when it is blank, so a blank contentDataId still ends in CODE4.
		Object dataIdObj = params.get(CONTENT_DATA_ID) != null ? params.get(CONTENT_DATA_ID) : params.get("moduleId");
		Long dataId = toLong(dataIdObj);
		if (formId == null || dataId == null) {
			result.put("code", CODE4);
			// When both ids are missing, the message names only formId.
			result.put("message", String.format(MESSAGE4, formId == null ? FORM_ID : CONTENT_DATA_ID));
			return result;
		}
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		if (formBean == null) {
			result.put("code", CODE10);
			result.put("message", MESSAGE10);
			return result;
		}
		// The session copy is read first, so the forwarded content is the record being edited. The
		// database is used only when the session has no copy.
		FormDataMasterBean master = cap4FormManager.getSessioMasterDataBean(dataId);
		if (master == null) {
			try {
				master = cap4FormDataDAO.selectDataByMasterId(dataId, formBean, null);
			} catch (SQLException e) {
				// A database error is thrown instead of being returned as a code, so callers get
				// either a result map or an exception.
				throw new BusinessException("读取表单数据失败：" + dataId, e);
			}
		}
		if (master == null) {
			result.put("code", CODE11);
			result.put("message", MESSAGE11);
			return result;
		}
		result.put("code", CODE);
		result.put(FORM_ID, String.valueOf(formId));
		// A missing rightId becomes "", so the result always has the key.
		result.put(RIGHT_ID, params.get(RIGHT_ID) == null ? "" : String.valueOf(params.get(RIGHT_ID)));
		result.put(CONTENT_DATA_ID, String.valueOf(dataId));
		result.put("data", master.getAllDataMap());
		return result;
	}

	/**
	 * Saves the flow form record held in the session.
	 * @param masterDataId the record id
	 * @param saveType a CAPBusinessEnum.FormSaveType key: saveAndClosed, saveAs (kept as draft),
	 *            saveAsTemplate (the record is not written)
	 * @param needSn whether serial numbers are taken now (they stay on the record for the save)
	 * @param needCheckRule whether the form's check rules must pass first
	 * @return code/message, and "dataId" on success; "checkRule" holds the failed rules' message
	 */
	public Map<String, Object> saveOrUpdateFlowFormData(Long masterDataId, String saveType, boolean needSn,
			boolean needCheckRule) throws BusinessException, SQLException {
		Map<String, Object> result = new HashMap<String, Object>();
		// A null id skips the session lookup and returns the same CODE10 as a record missing from
		// the session.
		FormDataMasterBean master = masterDataId == null ? null : cap4FormManager.getSessioMasterDataBean(masterDataId);
		if (master == null || master.getFormTable() == null) {
			result.put("code", CODE10);
			result.put("message", MESSAGE10);
			return result;
		}
		Long formId = master.getFormTable().getFormId();
		// Validation runs before any field is changed, so a failed check leaves the session record
		// untouched.
		if (needCheckRule) {
			String msg = cap4FormManager.validate(formId, master);
			if (Strings.isNotBlank(msg)) {
				result.put("code", CODE1);
				result.put("message", MESSAGE1);
				result.put("checkRule", msg);
				return result;
			}
		}
		master.putExtraAttr("needSn", needSn);
		master.setModifyMemberId(AppContext.currentUserId());
		master.setModifyDate(new Date());
		// Only SAVE_AS changes the state. Every other save type keeps the record's current state.
		if (CAPBusinessEnum.FormSaveType.SAVE_AS.getKey().equals(saveType)) {
			master.setState(Enums.FormDataStateEnum.FLOW_DRAFT.getKey());
		}
		// The database write is skipped only for an exact SAVE_AS_TEMPLATE key. A null or unknown
		// saveType still writes.
		boolean saveDb = !CAPBusinessEnum.FormSaveType.SAVE_AS_TEMPLATE.getKey().equals(saveType);
		cap4FormManager.saveOrUpdateFormData(master, formId, saveDb);
		// The record is put back into the session after the save, so later session reads see the
		// new modifier, date and state.
		cap4FormManager.saveSessioMasterDataBean(masterDataId, master);
		LOGGER.info("流程表单数据保存：form " + formId + " data " + masterDataId + " type " + saveType);
		result.put("code", CODE);
		result.put("message", MESSAGE);
		result.put("dataId", String.valueOf(masterDataId));
		return result;
	}

	/**
	 * Null, blank, the literal "null" and non-numeric text all give null. Surrounding spaces are
	 * trimmed. Unlike CAPParamUtil.getLong, "12.0" gives null here.
	 */
	private static Long toLong(Object o) {
		if (o == null || Strings.isBlank(String.valueOf(o)) || "null".equals(String.valueOf(o))) {
			return null;
		}
		try {
			return Long.valueOf(String.valueOf(o).trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
