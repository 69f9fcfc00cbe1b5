/*
 * Serves the ajax endpoints for form tracking configs. It creates business and table-level
 * configs, lists them as display maps, switches them on or off or deletes them, and builds a
 * form/table tree to choose from. Create calls first check through the DAO whether a config
 * already exists, then save all new ones in one batch and report any skipped form names. List
 * calls load every matching row in one page and turn each config into a map enriched from the form
 * metadata and the business config.
 */
package com.rentedex.cap4.track.manager;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormTableBean;
import com.rentedex.cap4.track.TrackEnums;
import com.rentedex.cap4.track.dao.ICAP4FormTrackConfigDao;
import com.rentedex.cap4.track.po.FormBusinessTrackConfig;
import com.rentedex.cap4.track.po.FormDataTrackConfig;
import com.rentedex.cap4.track.vo.FormTableTreeItem;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAP4FormTrackManagerImpl implements ICAP4FormTrackManager {

	/**
	 * Injected through the setters at the end of the class and never created here, so every one
	 * must be set before any endpoint is called.
	 */
	private CAP4FormCacheManager cap4FormCacheManager;
	private ICAP4FormTrackConfigDao cap4FormTrackConfigDao;
	private BusinessManager businessManager4;
	private FormCacheManager formCacheManager;

	@Override
	@AjaxAccess
	public Map<String, Object> addBusinessTarcks(List<Map<String, Object>> params) throws BusinessException {
		List<FormBusinessTrackConfig> configs = new ArrayList<FormBusinessTrackConfig>();
		Map<String, Object> queryParams = new HashMap<String, Object>();
		// One FlipInfo and one params map are reused for each existence check. formId is
		// overwritten on every pass, and any non-empty page means a config already exists, so a
		// page of 20 is enough.
		FlipInfo info = new FlipInfo(1, 20);
		List<String> exists = new ArrayList<String>();
		for (Map<String, Object> entry : params) {
			Long formId = ParamUtil.getLong(entry, "formId", 0L);
			String formType = ParamUtil.getString(entry, "formType", "");
			MagicEnums.ServiceOwnerType type = MagicEnums.ServiceOwnerType.getEnumByType(formType);
			MagicFormBean fb = new MagicFormBean(type, formId);
			// Entries whose form cannot be resolved, for example formId 0 from a missing key, are
			// dropped without being reported in the message.
			if (fb.isNull()) {
				continue;
			}
			// The existence check sees only stored rows. It does not see configs collected earlier
			// in this same call.
			queryParams.put("formId", formId);
			List<FormBusinessTrackConfig> data = cap4FormTrackConfigDao.loadBusinessTrackConfig(info, queryParams);
			if (data != null && !data.isEmpty()) {
				exists.add(fb.getFormName());
				continue;
			}
			FormBusinessTrackConfig config = new FormBusinessTrackConfig();
			config.setIdIfNew();
			config.setCreateId(AppContext.currentUserId());
			config.setFormId(fb.getId());
			config.setFormType(fb.getType().getType());
			config.setTrackDate(DateUtil.currentDate());
			config.setTrackStatus(TrackEnums.TrackStatus.IN_TRACKING.getKey());
			configs.add(config);
		}
		// All new configs are saved in one batch after the loop. An empty list does no database
		// work but still returns the success map.
		cap4FormTrackConfigDao.saveBusinessTrackConfigs(configs);
		Map<String, Object> result = saveSuccessResult();
		// The success message is replaced, not extended. For example, skipped forms A and B give
		// "A,B 没有保存，原因:已存在!" while statusCode stays "200".
		if (!exists.isEmpty()) {
			String msg = Strings.join(exists, ",");
			result.put("msg", msg + " 没有保存，原因:已存在!");
		}
		return result;
	}

	@Override
	@AjaxAccess
	public Map<String, Object> addDataTarcks(List<Map<String, Object>> params) throws BusinessException {
		List<FormDataTrackConfig> configs = new ArrayList<FormDataTrackConfig>();
		List<String> exists = new ArrayList<String>();
		Map<String, Object> queryParams = new HashMap<String, Object>();
		FlipInfo info = new FlipInfo(1, 20);
		for (Map<String, Object> item : params) {
			// The keys parentId, id and formType match the fields that convertTables fills for a
			// table item, so parentId carries the form id and id carries the table name.
			Long formId = ParamUtil.getLong(item, "parentId", 0L);
			String formType = ParamUtil.getString(item, "formType", "");
			String tableName = ParamUtil.getString(item, "id", "");
			MagicEnums.ServiceOwnerType type = MagicEnums.ServiceOwnerType.getEnumByType(formType);
			// Unlike the business variant, an unknown formType is skipped before any MagicFormBean
			// is built. A table name not found on the form is also skipped.
			if (type == null) {
				continue;
			}
			MagicFormBean fb = new MagicFormBean(type, formId);
			if (fb.isNull()) {
				continue;
			}
			MagicFormTableBean tableBean = fb.getTableByTableName(tableName);
			if (tableBean == null) {
				continue;
			}
			// Both keys are set, so the DAO filters on formId and formTableName together. A form
			// is then duplicated only if that same table is already tracked.
			queryParams.put("formId", formId);
			queryParams.put("formTableName", tableName);
			List<FormDataTrackConfig> data = cap4FormTrackConfigDao.loadDataTrackConfig(info, queryParams);
			if (data != null && !data.isEmpty()) {
				exists.add(fb.getFormName() + "[" + tableBean.getDisplay() + "]");
				continue;
			}
			FormDataTrackConfig config = new FormDataTrackConfig();
			config.setIdIfNew();
			config.setFormId(fb.getId());
			config.setFormType(type.getType());
			config.setTrackDate(DateUtil.currentDate());
			config.setTrackStatus(TrackEnums.TrackStatus.IN_TRACKING.getKey());
			config.setCreaterId(AppContext.currentUserId());
			config.setFormTableName(tableName);
			configs.add(config);
		}
		cap4FormTrackConfigDao.saveDataTrackConfig(configs);
		Map<String, Object> result = saveSuccessResult();
		if (!exists.isEmpty()) {
			String msg = Strings.join(exists, ",");
			result.put("msg", msg + " 没有保存，原因:已存在!");
		}
		return result;
	}

	/**
	 * This is the base response for the add endpoints. They may overwrite msg with the list of
	 * skipped entries.
	 */
	private Map<String, Object> saveSuccessResult() {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("msg", "保存成功");
		result.put("statusCode", "200");
		return result;
	}

	@Override
	@AjaxAccess
	public FlipInfo loadBusinessTracks(FlipInfo info, Map<String, Object> params) throws BusinessException {
		if (info == null) {
			info = new FlipInfo();
		}
		// The page size is forced to Integer.MAX_VALUE, so the caller's size is ignored and all
		// matching configs come back in a single page.
		info.setSize(Integer.MAX_VALUE);
		List<FormBusinessTrackConfig> configs = cap4FormTrackConfigDao.loadBusinessTrackConfig(info, params);
		List<Map<String, Object>> businessConfigShowList = new ArrayList<Map<String, Object>>(configs.size());
		Map<String, Object> showItem;
		// sort is a 1-based row number in query order, so three configs get 1, 2 and 3.
		int sort = 1;
		for (FormBusinessTrackConfig config : configs) {
			showItem = showBusinessConfig(config);
			showItem.put("sort", sort);
			businessConfigShowList.add(showItem);
			sort += 1;
		}
		info.setData(businessConfigShowList);
		return info;
	}

	/**
	 * Ids are put into the map as strings. bizId and bizName are added only when a business config
	 * exists for the form. trackStatusText is added only for keys 1 or 2, and formName only when
	 * the form resolves. Any of these keys may therefore be missing.
	 */
	private Map<String, Object> showBusinessConfig(FormBusinessTrackConfig config) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("id", String.valueOf(config.getId()));
		result.put("formId", String.valueOf(config.getFormId()));
		BizConfigBean configBean = businessManager4.findBizConfigByFormId(config.getFormId());
		if (configBean != null) {
			result.put("bizId", String.valueOf(configBean.getId()));
			result.put("bizName", configBean.getName());
		}
		result.put("formType", config.getFormType());
		result.put("trackDate", config.getTrackDate());
		result.put("trackStatus", config.getTrackStatus());
		TrackEnums.TrackStatus ts = TrackEnums.TrackStatus.getStatusByKey(config.getTrackStatus());
		if (ts != null) {
			result.put("trackStatusText", ts.getI18nText());
		}
		MagicEnums.ServiceOwnerType type = MagicEnums.ServiceOwnerType.getEnumByType(config.getFormType());
		MagicFormBean formBean = new MagicFormBean(type, config.getFormId());
		if (!formBean.isNull()) {
			result.put("formName", formBean.getFormName());
		}
		return result;
	}

	@Override
	@AjaxAccess
	public FlipInfo loadFormDataTracks(FlipInfo info, Map<String, Object> params) throws BusinessException {
		if (info == null) {
			info = new FlipInfo();
		}
		// Same single-page rule as loadBusinessTracks. The params map goes to the DAO unchanged.
		info.setSize(Integer.MAX_VALUE);
		List<FormDataTrackConfig> configs = cap4FormTrackConfigDao.loadDataTrackConfig(info, params);
		List<Map<String, Object>> businessConfigShowList = new ArrayList<Map<String, Object>>(configs.size());
		Map<String, Object> showItem;
		int sort = 1;
		for (FormDataTrackConfig config : configs) {
			showItem = showDataConfig(config);
			showItem.put("sort", sort);
			businessConfigShowList.add(showItem);
			sort += 1;
		}
		info.setData(businessConfigShowList);
		return info;
	}

	/**
	 * Adds tableName as stored. tableDisplay is added only when both the form and that table still
	 * resolve.
	 */
	private Map<String, Object> showDataConfig(FormDataTrackConfig config) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("id", String.valueOf(config.getId()));
		result.put("formId", String.valueOf(config.getFormId()));
		result.put("formType", config.getFormType());
		result.put("trackDate", config.getTrackDate());
		result.put("trackStatus", config.getTrackStatus());
		TrackEnums.TrackStatus ts = TrackEnums.TrackStatus.getStatusByKey(config.getTrackStatus());
		if (ts != null) {
			result.put("trackStatusText", ts.getI18nText());
		}
		result.put("tableName", config.getFormTableName());
		MagicEnums.ServiceOwnerType type = MagicEnums.ServiceOwnerType.getEnumByType(config.getFormType());
		MagicFormBean formBean = new MagicFormBean(type, config.getFormId());
		if (!formBean.isNull()) {
			result.put("formName", formBean.getFormName());
			MagicFormTableBean tableBean = formBean.getTableByTableName(config.getFormTableName());
			if (tableBean != null) {
				result.put("tableDisplay", tableBean.getDisplay());
			}
		}
		return result;
	}

	@Override
	@AjaxAccess
	public Map<String, Object> handleBusinessTrackConfig(Map<String, Object> params) throws BusinessException {
		// Works on a single id, wrapped in a list to fit the DAO. A missing id becomes 0, which
		// the DAO simply fails to find.
		Long id = ParamUtil.getLong(params, "id", 0L);
		List<Long> idList = new ArrayList<Long>();
		idList.add(id);
		String handelType = ParamUtil.getString(params, "handelType");
		// "stop" maps to key 2 and "start" to key 1, and both become a status update. "delete"
		// removes the row. Any other value, including a null handelType, changes nothing.
		TrackEnums.TrackStatus status = null;
		if ("stop".equals(handelType)) {
			status = TrackEnums.TrackStatus.STOP_Track;
		} else if ("start".equals(handelType)) {
			status = TrackEnums.TrackStatus.IN_TRACKING;
		}
		if (status != null) {
			cap4FormTrackConfigDao.updateBusinessConfigsStatus(idList, status);
		} else if ("delete".equals(handelType)) {
			cap4FormTrackConfigDao.deleteBusinessConfigs(idList);
		} else if ("clean".equals(handelType)) {
		}
		// The result is always an empty map, whichever action ran.
		return Collections.emptyMap();
	}

	@Override
	@AjaxAccess
	public Map<String, Object> handleDataTrackConfig(Map<String, Object> params) throws BusinessException {
		// Same dispatch as handleBusinessTrackConfig, but it goes to the data-config DAO methods.
		Long id = ParamUtil.getLong(params, "id", 0L);
		List<Long> idList = new ArrayList<Long>();
		idList.add(id);
		String handelType = ParamUtil.getString(params, "handelType");
		TrackEnums.TrackStatus status = null;
		if ("stop".equals(handelType)) {
			status = TrackEnums.TrackStatus.STOP_Track;
		} else if ("start".equals(handelType)) {
			status = TrackEnums.TrackStatus.IN_TRACKING;
		}
		if (status != null) {
			cap4FormTrackConfigDao.updateDataConfigStatus(idList, status);
		} else if ("delete".equals(handelType)) {
			cap4FormTrackConfigDao.deleteDataConfigs(idList);
		} else if ("clean".equals(handelType)) {
		}
		return Collections.emptyMap();
	}

	@Override
	@AjaxAccess
	public List<FormTableTreeItem> loadTablesByFormList(Map<String, Object> params) throws BusinessException {
		List<FormTableTreeItem> result = new ArrayList<FormTableTreeItem>();
		boolean returnAll = false;// 为true时表示已按传入的表单查找,否则返回全部表单的表
		String name = "";
		// The name filter is taken out first and removed from the caller's map. Every entry left
		// is read as a form id key paired with a form type value. For example, {name:"Order",
		// "123":type} searches only form 123, and keeps it only if its name contains "Order".
		if (params != null && !params.isEmpty()) {
			name = ParamUtil.getString(params, "name", "");
			params.remove("name");
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, Object> item : params.entrySet()) {
					// A key that is not numeric makes Long.parseLong throw NumberFormatException.
					// A null value throws on toString.
					Long formId = Long.parseLong(item.getKey());
					String formType = item.getValue().toString();

					MagicEnums.ServiceOwnerType type = MagicEnums.ServiceOwnerType.getEnumByType(formType);
					MagicFormBean mfb = new MagicFormBean(type, formId);
					// A blank name matches every form. Otherwise the match is a case-sensitive
					// substring test on the form name.
					if (!mfb.isNull() && (Strings.isBlank(name) || mfb.getFormName().contains(name))) {
						result.addAll(convertTables(mfb));
					}
				}
				returnAll = true;
			}
		}
		// This runs when no form entries were given. It then scans every form in both caches:
		// forms from cap4FormCacheManager as DEFAULT_FORM, and forms from formCacheManager as
		// DEFAULT_FORM_CAP3. The same name filter is applied to both.
		if (!returnAll) {
			result.clear();
			for (FormBean fb : cap4FormCacheManager.getFormList()) {
				MagicFormBean mfb = new MagicFormBean(MagicEnums.ServiceOwnerType.DEFAULT_FORM, fb.getId());
				if (!mfb.isNull() && (Strings.isBlank(name) || mfb.getFormName().contains(name))) {
					result.addAll(convertTables(mfb));
				}
			}
			for (com.rentedex.ctp.form.bean.FormBean fb : formCacheManager.getFormList()) {
				MagicFormBean mfb = new MagicFormBean(MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3, fb.getId());
				if (!mfb.isNull() && (Strings.isBlank(name) || mfb.getFormName().contains(name))) {
					result.addAll(convertTables(mfb));
				}
			}
		}
		return result;
	}

	/**
	 * Flattens one form into tree rows: first a root row whose parentId is its own id, then one
	 * row per table with the form id as parentId and the table name as id. For example, form 7
	 * with tables t1 and t2 gives rows with ids "7", "t1" and "t2", all with parentId "7".
	 */
	private List<FormTableTreeItem> convertTables(MagicFormBean formBean) {
		List<FormTableTreeItem> result = new ArrayList<FormTableTreeItem>();

		FormTableTreeItem parentItem = new FormTableTreeItem();
		parentItem.setId(String.valueOf(formBean.getId()));
		parentItem.setFormType(formBean.getType().getType());
		parentItem.setName(formBean.getFormName());
		parentItem.setParentId(parentItem.getId());
		result.add(parentItem);

		FormTableTreeItem item;
		for (MagicFormTableBean table : formBean.getTableList()) {
			item = new FormTableTreeItem();
			item.setParentId(String.valueOf(formBean.getId()));
			item.setFormType(formBean.getType().getType());
			item.setName(table.getDisplay());
			item.setId(table.getTableName());
			result.add(item);
		}
		return result;
	}

	/**
	 * Plain accessors for the injected collaborators.
	 */
	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public ICAP4FormTrackConfigDao getCap4FormTrackConfigDao() {
		return cap4FormTrackConfigDao;
	}

	public void setCap4FormTrackConfigDao(ICAP4FormTrackConfigDao cap4FormTrackConfigDao) {
		this.cap4FormTrackConfigDao = cap4FormTrackConfigDao;
	}

	public BusinessManager getBusinessManager4() {
		return businessManager4;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public FormCacheManager getFormCacheManager() {
		return formCacheManager;
	}

	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}

}
