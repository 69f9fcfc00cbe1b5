package com.rentedex.cap4.form.modules.engin.design;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.control.ControlManager;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.component.FormCollectionAscSortComparator;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManager;
import com.rentedex.cap4.form.modules.engin.field.CAP4FormFieldDesignManager;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.ResultInfoVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.DataContainer;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * Forms being designed: each designer works on a copy of the form (the published form cloned, or
 * a new one), kept per user under the form id (and the designer panel, when there is one) until
 * it is saved or dropped. Saving and publishing write the copy through CAP4FormManager; the
 * checks before a form, table or view goes away ask every CAP4FormOperationBaseManager bean.
 */
public class CAP4FormDesignManagerImpl implements CAP4FormDesignManager {

	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormDesignManagerImpl.class);

	/** 表单名称最大长度 */
	private static final int MAX_NAME_LENGTH = 85;

	/** Characters a form name may not hold. */
	private static final String ILLEGAL_NAME_CHARS = "\\/:*?\"<>|'%&";

	/** userId_formId[_panelId] -> the form being designed */
	private final Map<String, FormBean> editForms = new ConcurrentHashMap<String, FormBean>();

	/**
	 * Guarded by its own lock. Readers copy matching entries under that lock, so callers always
	 * loop over a snapshot.
	 */
	private final List<CAP4FormOperationBaseManager> checkManagers = new ArrayList<CAP4FormOperationBaseManager>();

	private CAP4FormCacheManager cap4FormCacheManager;

	private CAP4FormManager cap4FormManager;

	private CAP4FormDataDAO cap4FormDataDAO;

	private CAP4FormDataManager cap4FormDataManager;

	private BusinessManager businessManager4;

	private ControlManager controlManager;

	private com.rentedex.ctp.common.template.manager.TemplateManager templateManager;

	private CAPFormDataCacheManager capFormDataCacheManager;

	private CAP4FormFieldDesignManager cap4FormFieldDesignManager;

	/**
	 * Collects the design check managers (beans of CAP4FormOperationBaseManager that can be
	 * used), in sort order, and drops any forms left in design.
	 */
	@Override
	public void init() throws BusinessException {
		// Starting up drops every form left in design by any user.
		editForms.clear();
		List<CAP4FormOperationBaseManager> list = new ArrayList<CAP4FormOperationBaseManager>();
		Map<String, CAP4FormOperationBaseManager> beans = AppContext.getBeansOfType(CAP4FormOperationBaseManager.class);
		if (beans != null) {
			for (CAP4FormOperationBaseManager m : beans.values()) {
				// Managers whose canUse is false are never asked.
				if (m.canUse()) {
					list.add(m);
				}
			}
		}
		// The list is sorted before the shared list is swapped under the lock, so readers never
		// see it half filled or unsorted.
		Collections.sort(list, FormCollectionAscSortComparator.getInstance());
		synchronized (checkManagers) {
			checkManagers.clear();
			checkManagers.addAll(list);
		}
		LOGGER.info("表单设计校验管理器：" + list.size() + "个");
	}

	// ------------------------------------------------------------------ forms in design

	private static Long userId() {
		// With no signed-in user the key uses 0, so all such calls share copies under user 0.
		return AppContext.getCurrentUser() == null ? 0L : AppContext.currentUserId();
	}

	private static String key(Long formId, Long panelId) {
		// For example, user 7 with form 100 and panel 3 gives "7_100_3"; with no panel it gives
		// "7_100".
		return userId() + "_" + formId + (panelId == null ? "" : "_" + panelId);
	}

	@Override
	public FormBean addEditForm(FormBean form) {
		// A form without an id is not kept and is returned as is.
		if (form == null || form.getId() == null) {
			return form;
		}
		// Always stored under the no-panel key; panel copies are never made here.
		editForms.put(key(form.getId(), null), form);
		return form;
	}

	/** The signed-in designer's copy of the form; isTemplate only asks for the access to be logged. */
	@Override
	public FormBean getEditingForm(boolean isTemplate, Long formId) {
		return getEditingForm(isTemplate, formId, null);
	}

	@Override
	public FormBean getEditingForm(boolean isTemplate, Long formId, Long panelId) {
		if (formId == null) {
			return null;
		}
		FormBean form = editForms.get(key(formId, panelId));
		// A panel with no copy of its own falls back to the user's copy of the whole form.
		if (form == null && panelId != null) {
			form = editForms.get(key(formId, null));
		}
		if (isTemplate && LOGGER.isDebugEnabled()) {
			LOGGER.debug("获取编辑中的表单：" + key(formId, panelId) + (form == null ? " 无" : ""));
		}
		return form;
	}

	@Override
	public void saveEditingForm(FormBean form) {
		addEditForm(form);
	}

	@Override
	public void removeEditForm(boolean isTemplate, Long formId) {
		removeEditForm(isTemplate, formId, null);
	}

	@Override
	public void removeEditForm(boolean isTemplate, Long formId, Long panelId) {
		if (formId == null) {
			return;
		}
		editForms.remove(key(formId, panelId));
		if (panelId == null) {
			// Dropping without a panel also drops this user's panel copies. The trailing "_" keeps
			// "7_1000" out of the prefix "7_100_".
			String prefix = key(formId, null) + "_";
			// Loops over a copy of the keys, so entries can be removed while looping.
			for (String k : new ArrayList<String>(editForms.keySet())) {
				if (k.startsWith(prefix)) {
					editForms.remove(k);
				}
			}
		}
	}

	/** Drops every designer's copy of the form. */
	@Override
	public void removeEditFormByUser(boolean isTemplate, Long formId) {
		if (formId == null) {
			return;
		}
		String mid = "_" + formId;
		for (String k : new ArrayList<String>(editForms.keySet())) {
			// The part from the first "_" on: "7_100_3" gives "_100_3". It must equal "_100" or
			// start with "_100_", so form 1000 is not caught. This applies to every user.
			String rest = k.substring(k.indexOf('_'));
			if (rest.equals(mid) || rest.startsWith(mid + "_")) {
				editForms.remove(k);
			}
		}
	}

	/** Whether another designer than the signed-in one has the form in design. */
	@Override
	public boolean checkFormIsEdit(Long formId) {
		if (formId == null) {
			return false;
		}
		String mine = userId() + "_";
		String mid = "_" + formId;
		for (String k : editForms.keySet()) {
			String rest = k.substring(k.indexOf('_'));
			// The signed-in user's own keys, prefix "7_" for user 7, never count.
			if ((rest.equals(mid) || rest.startsWith(mid + "_")) && !k.startsWith(mine)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The signed-in designer's copy of the form; when there is none, a copy of the published form
	 * is made and kept.
	 */
	@Override
	public FormBean checkAndLoadForm2Session(Long formId, String type) throws BusinessException {
		if (formId == null) {
			throw new BusinessException("表单id为空！");
		}
		// An existing copy wins, so unsaved changes survive a reload of the designer.
		FormBean form = getEditingForm(false, formId);
		if (form != null) {
			return form;
		}
		FormBean cached = cap4FormCacheManager.getForm(formId);
		if (cached == null) {
			throw new BusinessException("表单不存在或已被删除：" + formId);
		}
		// A clone, so changes in design never touch the cached published form until it is saved.
		form = copyOf(cached);
		addEditForm(form);
		LOGGER.info(AppContext.currentUserName() + " 开始编辑表单：" + form.getFormName() + " (" + type + ")");
		return form;
	}

	private FormBean editing(Map<String, Object> values) throws BusinessException {
		Long formId = ParamUtil.getLong(values, "formId");
		FormBean form = getEditingForm(false, formId);
		if (form == null) {
			// A copy is loaded on demand; this throws when the form no longer exists.
			form = checkAndLoadForm2Session(formId, "");
		}
		return form;
	}

	// ------------------------------------------------------------------ save and publish

	/**
	 * Takes the basic settings of the form in design from the designer (formName, shortName,
	 * categoryId, desc) and answers the form id and name in result.
	 */
	@Override
	@AjaxAccess
	public DataContainer saveFrom(Map<String, Object> formMap, DataContainer result) throws BusinessException {
		DataContainer dc = result == null ? new DataContainer() : result;
		FormBean form = editing(formMap);
		String name = ParamUtil.getString(formMap, "formName");
		// A blank formName leaves the name as it is; only a given name is checked.
		if (Strings.isNotBlank(name)) {
			String msg = validateFormName(name, form);
			if (Strings.isNotBlank(msg)) {
				dc.add("success", false).add("msg", msg);
				return dc;
			}
			form.setFormName(name.trim());
		}
		// A key that is present, even with an empty value, overwrites the setting; an absent key
		// leaves it unchanged.
		if (formMap.get("shortName") != null) {
			form.setShortName(ParamUtil.getString(formMap, "shortName"));
		}
		if (formMap.get("categoryId") != null) {
			form.setCategoryId(ParamUtil.getLong(formMap, "categoryId"));
		}
		if (formMap.get("desc") != null) {
			form.setDesc(ParamUtil.getString(formMap, "desc"));
		}
		saveEditingForm(form);
		dc.add("success", true).add("formId", String.valueOf(form.getId())).add("formName", form.getFormName());
		return dc;
	}

	/** Publishes the form in design (values: formId): the checks, then the form saved as official. */
	@Override
	@AjaxAccess
	public String designForm(Map<String, Object> values) throws BusinessException {
		FormBean form = editing(values);
		String problems;
		try {
			// The same checks the designer calls before publishing. Anything but a JSON "success"
			// of exactly true returns their answer unchanged, and the form stays as it was.
			problems = validateGenerateData(values);
		} catch (SQLException e) {
			throw new BusinessException("表单发布校验失败", e);
		}
		Map<String, Object> check = toMap(problems);
		if (!Boolean.TRUE.equals(check.get("success"))) {
			return problems;
		}
		form.setState(Enums.FormStateEnum.official.getKey());
		form.setPublished(true);
		cap4FormManager.saveOrUpdateFormBean(form);
		return ok(form, "表单发布成功！");
	}

	/** Saves the form in design as it is (values: formId). */
	@Override
	@AjaxAccess
	public String saveForm2DB(Map<String, Object> values) throws BusinessException {
		FormBean form = editing(values);
		// Saving checks only the name; the publish checks are not run.
		String msg = validateFormName(form.getFormName(), form);
		if (Strings.isNotBlank(msg)) {
			return fail(msg);
		}
		cap4FormManager.saveOrUpdateFormBean(form);
		return ok(form, "保存成功！");
	}

	/** Saves the binds of the form in design (values: formId) with the form. */
	@Override
	@AjaxAccess
	public String designFormBind(Map<String, Object> values) throws BusinessException {
		return saveForm2DB(values);
	}

	/**
	 * Saves the form in design as a new form (values: formId, formName): a copy with a new id and
	 * its own tables (named as a new form's), in draft, whose parts the design check managers copy over.
	 */
	@Override
	@AjaxAccess
	public Map<String, Object> saveAs(Map<String, Object> values) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>();
		FormBean source = editing(values);
		String name = ParamUtil.getString(values, "formName");
		FormBean copy = copyOf(source);
		// A new id, so the copy never overwrites the source form.
		copy.setId(com.rentedex.ctp.util.UUIDLong.longUUID());
		copy.setNewForm(true);
		copy.setPublished(false);
		copy.setState(Enums.FormStateEnum.draft.getKey());
		copy.setOwnerId(userId());
		copy.setCreatorId(userId());
		// A blank name gives the source name followed by "_copy".
		copy.setFormName(Strings.isBlank(name) ? source.getFormName() + "_copy" : name.trim());
		String msg = validateFormName(copy.getFormName(), copy);
		if (Strings.isNotBlank(msg)) {
			result.put("success", false);
			result.put("msg", msg);
			return result;
		}
		com.rentedex.cap4.form.bean.FormSaveAsBean saveAsBean = new com.rentedex.cap4.form.bean.FormSaveAsBean();
		saveAsBean.setOldFormBean(source);
		for (FormTableBean t : copy.getTableList()) {
			t.setFormId(copy.getId());
			// Each table gets a new id, with saveAsBean keeping the old-to-new mapping. htTable
			// maps each old table name to the new name made for the copy's id and table type.
			t.setId(saveAsBean.genNewIdByOldId(t.getId()));
			saveAsBean.getHtTable().put(t.getTableName(), cap4FormFieldDesignManager.getFormTableName(copy.getId(), t.getTableType()));
			t.setTableName(saveAsBean.getHtTable().get(t.getTableName()));
		}
		// The new master table name is known only after the loop above, so sub tables are
		// repointed after it.
		for (FormTableBean t : copy.getSubTableBean()) {
			t.setOwnerTable(copy.getMasterTableBean().getTableName());
		}
		// The check managers for the form's type receive the copy and the filled saveAsBean.
		for (CAP4FormOperationBaseManager m : getCheckManagerList(Enums.FormType.getEnumByKey(copy.getFormType()))) {
			m.formSaveAs(copy, saveAsBean);
		}
		// The copy is kept only as this user's form in design; nothing is stored here.
		addEditForm(copy);
		result.put("success", true);
		result.put("formId", String.valueOf(copy.getId()));
		result.put("formName", copy.getFormName());
		return result;
	}

	// ------------------------------------------------------------------ checks

	@Override
	@AjaxAccess
	public String validateFormName(Map<String, Object> values) throws BusinessException {
		Long formId = ParamUtil.getLong(values, "formId");
		// The copy in design is preferred, then the cached form. With neither, the name must not
		// be used by any form.
		FormBean form = formId == null ? null : getEditingForm(false, formId);
		if (form == null && formId != null) {
			form = cap4FormCacheManager.getForm(formId);
		}
		String msg = validateFormName(ParamUtil.getString(values, "formName"), form);
		return Strings.isBlank(msg) ? JSONUtil.toJSONString(single("success", true)) : fail(msg);
	}

	/** "" when the name may be used for the form; else why not (blank, too long, characters, taken). */
	@Override
	public String validateFormName(String formName, FormBean formBean) throws BusinessException {
		if (Strings.isBlank(formName)) {
			return "表单名称不能为空！";
		}
		String name = formName.trim();
		// Length is counted in Java chars after trimming, so 85 is the most.
		if (name.length() > MAX_NAME_LENGTH) {
			return "表单名称不能超过" + MAX_NAME_LENGTH + "个字！";
		}
		for (char c : name.toCharArray()) {
			if (ILLEGAL_NAME_CHARS.indexOf(c) >= 0) {
				return "表单名称不能包含特殊字符：" + ILLEGAL_NAME_CHARS;
			}
		}
		// The trimmed name is compared with every cached form's name. A form with the same id as
		// formBean is skipped.
		for (FormBean other : cap4FormCacheManager.getFormList()) {
			if (other != null && name.equals(other.getFormName()) && (formBean == null || !other.getId().equals(formBean.getId()))) {
				return "表单名称“" + name + "”已存在！";
			}
		}
		return "";
	}

	@Override
	@AjaxAccess
	public boolean hasRedTemplete(String formId) throws BusinessException {
		if (Strings.isBlank(formId)) {
			return false;
		}
		FormBean form = getEditingForm(false, Long.valueOf(formId.trim()));
		if (form == null) {
			form = cap4FormCacheManager.getForm(Long.valueOf(formId.trim()));
		}
		return form != null && form.hasRedTemplete();
	}

	/** The template categories of the signed-in member's account: id, name, parentId (JSON). */
	@Override
	@AjaxAccess
	public String getFormTemplateCategorys() throws BusinessException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (CtpTemplateCategory c : cap4FormManager.getFormCategoryListByMyAccount()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", String.valueOf(c.getId()));
			m.put("name", c.getName());
			m.put("parentId", c.getParentId() == null ? "" : String.valueOf(c.getParentId()));
			list.add(m);
		}
		return JSONUtil.toJSONString(list);
	}

	@Override
	public boolean hasFormData(Long formId) throws BusinessException {
		FormBean form = formId == null ? null : cap4FormCacheManager.getForm(formId);
		// Drafts, unknown forms and forms without a master table count as having no data, and no
		// query is made.
		if (form == null || form.getMasterTableBean() == null || form.getState() == Enums.FormStateEnum.draft.getKey()) {
			return false;
		}
		try {
			return cap4FormDataDAO.selectRecordCount(form.getMasterTableBean().getTableName()) > 0;
		} catch (SQLException e) {
			throw new BusinessException("统计表单数据失败：" + formId, e);
		}
	}

	/** Whether the stored data of the fields (values: formId, fields comma separated) is unique (JSON "unique"). */
	@Override
	@AjaxAccess
	public String formDataIsUnique(Map<String, Object> values) throws BusinessException {
		Long formId = ParamUtil.getLong(values, "formId");
		FormBean form = cap4FormCacheManager.getForm(formId);
		String fields = ParamUtil.getString(values, "fields");
		boolean unique = true;
		if (form != null && Strings.isNotBlank(fields)) {
			List<String> names = new ArrayList<String>();
			// Blank parts are dropped: "a, ,b" gives [a, b]. An unknown form or no fields answers
			// unique true.
			for (String f : fields.split(",")) {
				if (Strings.isNotBlank(f)) {
					names.add(f.trim());
				}
			}
			unique = cap4FormDataManager.isUniqueMarked(form, names);
		}
		return JSONUtil.toJSONString(single("unique", unique));
	}

	/** "" when no other form of the category (folder) has the name; else the message. */
	@Override
	@AjaxAccess
	public String validateFormNameRepeat(String formName, Long folderId, String type) throws BusinessException {
		if (Strings.isBlank(formName)) {
			return "表单名称不能为空！";
		}
		for (FormBean other : cap4FormCacheManager.getFormList()) {
			// A null folderId checks forms in every category.
			if (other != null && formName.trim().equals(other.getFormName()) && (folderId == null || folderId.equals(other.getCategoryId()))) {
				return "表单名称“" + formName.trim() + "”已存在！";
			}
		}
		return "";
	}

	/**
	 * Whether the form in design (values: formId) can be published: a name, a master table with
	 * fields, a view, unique-field groups whose stored data is unique. JSON: success, msg.
	 */
	@Override
	@AjaxAccess
	public String validateGenerateData(Map<String, Object> values) throws BusinessException, SQLException {
		FormBean form = editing(values);
		String msg = validateFormName(form.getFormName(), form);
		if (Strings.isNotBlank(msg)) {
			return fail(msg);
		}
		if (form.getMasterTableBean() == null || form.getMasterTableBean().getFields().isEmpty()) {
			return fail("表单没有字段，不能发布！");
		}
		if (form.getFormViewList() == null || form.getFormViewList().isEmpty()) {
			return fail("表单没有视图，不能发布！");
		}
		FormBean published = cap4FormCacheManager.getForm(form.getId());
		// Stored data exists only for a form that is published, not a draft. Only then are unique
		// groups checked against it, and empty groups are skipped.
		if (published != null && published.getState() != Enums.FormStateEnum.draft.getKey() && form.getUniqueFieldList() != null) {
			for (List<String> group : form.getUniqueFieldList()) {
				if (group != null && !group.isEmpty() && !cap4FormDataManager.isUniqueMarked(published, group)) {
					return fail("唯一字段组" + group + "中已有重复的数据，不能设为唯一！");
				}
			}
		}
		return JSONUtil.toJSONString(single("success", true));
	}

	/** Asks each design check manager whether the view (values: formId, viewId) may go. */
	@Override
	@AjaxAccess
	public String checkView4Delete(Map<String, Object> values) throws BusinessException {
		FormBean form = editing(values);
		Long viewId = ParamUtil.getLong(values, "viewId");
		for (CAP4FormOperationBaseManager m : getCheckManagerList(Enums.FormType.getEnumByKey(form.getFormType()))) {
			ResultInfoVO r = m.checkView4Delete(form, viewId);
			// The first manager that refuses decides the answer. A null result counts as allowed.
			if (r != null && !r.isSuccess()) {
				return fail(r.getMsg());
			}
		}
		return JSONUtil.toJSONString(single("success", true));
	}

	/** Asks each design check manager whether the table (values: formId, tableName) may go; tells whether it has data. */
	@Override
	@AjaxAccess
	public String checkTable4Delete(Map<String, Object> values) throws BusinessException, SQLException {
		FormBean form = editing(values);
		String tableName = ParamUtil.getString(values, "tableName");
		for (CAP4FormOperationBaseManager m : getCheckManagerList(Enums.FormType.getEnumByKey(form.getFormType()))) {
			ResultInfoVO r = m.checkTable4Delete(form, tableName);
			if (r != null && !r.isSuccess()) {
				return fail(r.getMsg());
			}
		}
		Map<String, Object> ok = single("success", true);
		FormBean published = cap4FormCacheManager.getForm(form.getId());
		boolean hasData = false;
		// Data is counted only for a table the published, non-draft form already has; a table
		// added in design has none.
		if (published != null && published.getTableByTableName(tableName) != null && published.getState() != Enums.FormStateEnum.draft.getKey()) {
			hasData = cap4FormDataDAO.selectRecordCount(tableName) > 0;
		}
		ok.put("hasData", hasData);
		return JSONUtil.toJSONString(ok);
	}

	/**
	 * Whether what the form's binds name still exists in the form in design (values: formId):
	 * the fields they show, search, sort and update by. JSON: success, and msg naming the first
	 * bind and field that are gone.
	 */
	@Override
	@AjaxAccess
	public String checkHasBind4Publish(Map<String, Object> values) throws BusinessException {
		FormBean form = editing(values);
		if (form.getBind() != null) {
			for (FormBindAuthBean bind : form.getBind().getFormBindAuthList()) {
				for (List<SimpleObjectBean> list : bindLists(bind)) {
					if (list == null) {
						continue;
					}
					for (SimpleObjectBean s : list) {
						String n = s == null ? null : s.getName();
						if (Strings.isBlank(n)) {
							continue;
						}
						// Bind names may be "table.field", so only the part after the last dot is
						// checked. Names that are MasterTableField keys pass even though they are
						// not fields of the form.
						String fieldName = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : n;
						if (form.getFieldBeanByName(fieldName) == null && Enums.MasterTableField.getEnumByKey(fieldName) == null) {
							return fail("应用绑定“" + bind.getName() + "”引用的字段" + fieldName + "已不存在！");
						}
					}
				}
			}
		}
		return JSONUtil.toJSONString(single("success", true));
	}

	private static List<List<SimpleObjectBean>> bindLists(FormBindAuthBean bind) {
		List<List<SimpleObjectBean>> lists = new ArrayList<List<SimpleObjectBean>>();
		lists.add(bind.getShowFieldList());
		lists.add(bind.getSearchFieldList());
		lists.add(bind.getOrderByList());
		lists.add(bind.getUpdateAuthList());
		return lists;
	}

	@Override
	public List<CAP4FormOperationBaseManager> getCheckManagerList(int viewType) {
		return getCheckManagerList(Enums.FormType.getEnumByKey(viewType));
	}

	@Override
	public List<CAP4FormOperationBaseManager> getCheckManagerList(Enums.FormType viewType) {
		List<CAP4FormOperationBaseManager> list = new ArrayList<CAP4FormOperationBaseManager>();
		synchronized (checkManagers) {
			for (CAP4FormOperationBaseManager m : checkManagers) {
				// A null type gets every manager.
				if (viewType == null || m.canUse4FormType(viewType)) {
					list.add(m);
				}
			}
		}
		return list;
	}

	@Override
	public CAP4FormOperationBaseManager getCheckManager(String invokeType) {
		synchronized (checkManagers) {
			for (CAP4FormOperationBaseManager m : checkManagers) {
				// The first manager whose id matches; null when none does.
				if (m.getId() != null && m.getId().equals(invokeType)) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Whether the form counts as published for its data: the form is published (not a draft) or
	 * its app is published. A published form's changed fields lose values that cannot be kept.
	 */
	@Override
	public boolean bizConfigPublish(FormBean designFormBean) throws BusinessException {
		if (designFormBean == null) {
			return false;
		}
		FormBean published = cap4FormCacheManager.getForm(designFormBean.getId());
		// The published form is enough; otherwise the app's config decides.
		if (published != null && published.getState() != Enums.FormStateEnum.draft.getKey()) {
			return true;
		}
		// When businessManager4 is not set, only the form's state counts.
		BizConfigBean biz = businessManager4 == null ? null : businessManager4.findBizConfigByFormId(designFormBean.getId());
		return biz != null && biz.isPublishedConfig();
	}

	/**
	 * Removes the test data of forms (ids comma separated) when they or their app are published:
	 * every record of each form. False when one of the forms is in another designer's hands.
	 */
	@Override
	public boolean cleanFormTestData(String formCode) throws BusinessException {
		// Blank input does nothing and answers true.
		if (Strings.isBlank(formCode)) {
			return true;
		}
		List<FormBean> forms = new ArrayList<FormBean>();
		for (String id : formCode.split(",")) {
			if (Strings.isBlank(id)) {
				continue;
			}
			Long formId = Long.valueOf(id.trim());
			// Every form is checked before any data goes, so one form in another designer's hands
			// stops all deletion.
			if (checkFormIsEdit(formId)) {
				LOGGER.info("表单正在被其他人编辑，不清除测试数据：" + formId);
				return false;
			}
			FormBean form = cap4FormCacheManager.getForm(formId);
			if (form != null) {
				forms.add(form);
			}
		}
		for (FormBean form : forms) {
			// A form that is not published, and whose app is not published either, keeps its data.
			if (!bizConfigPublish(form)) {
				continue;
			}
			List<String> tables = new ArrayList<String>();
			for (FormTableBean t : form.getTableList()) {
				tables.add(t.getTableName());
			}
			cap4FormDataDAO.deleteAllFormDataByTableName(tables);
			// Cached data of the form is cleared after its tables are emptied.
			capFormDataCacheManager.removeByFormId(form.getId());
			LOGGER.info(AppContext.currentUserName() + " 清除表单测试数据：" + form.getFormName());
		}
		return true;
	}

	/**
	 * Whether a flow's process may be monitored by name: the process code and name must be
	 * given, and no other flow template of the category (stored, or of a form in the cache) may hold the same code.
	 */
	@Override
	@AjaxAccess
	public boolean validateProcessMonitor(String processCode, String category, String processName) throws BusinessException {
		if (Strings.isBlank(processCode) || Strings.isBlank(processName)) {
			return false;
		}
		com.rentedex.ctp.common.po.template.CtpTemplate stored = templateManager.getTempleteByTemplateNumber(processCode.trim());
		// A stored template with the same number is refused only when it is in the category (any
		// category when blank) and has a different subject. The same subject passes.
		if (stored != null && (Strings.isBlank(category) || String.valueOf(stored.getCategoryId()).equals(category.trim()))
				&& !processName.trim().equals(stored.getSubject())) {
			return false;
		}
		for (FormBean form : cap4FormCacheManager.getFormList()) {
			if (form == null || form.getBind() == null || form.getBind().getFlowTemplateList() == null) {
				continue;
			}
			for (com.rentedex.ctp.common.po.template.CtpTemplate t : form.getBind().getFlowTemplateList()) {
				// The same rule applies to the flow templates bound to cached forms.
				boolean sameCategory = Strings.isBlank(category) || String.valueOf(t.getCategoryId()).equals(category.trim());
				if (sameCategory && processCode.trim().equals(t.getTempleteNumber()) && !processName.trim().equals(t.getSubject())) {
					return false;
				}
			}
		}
		return true;
	}

	/** The apps (id, name) the signed-in designer may put forms in. */
	@Override
	@AjaxAccess
	public List bussinessList() throws BusinessException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (com.rentedex.cap4.form.po.CapBizConfig biz : businessManager4.findAllBizConfig()) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", String.valueOf(biz.getId()));
			m.put("name", biz.getName());
			list.add(m);
		}
		return list;
	}

	/**
	 * The installed package of a custom control (values: key): its name and size (JSON); the
	 * control is installed from the mall or a package file first (ControlManager).
	 */
	@Override
	@AjaxAccess
	public String downLoadCustomCtrl(Map<String, Object> values) throws BusinessException {
		String key = ParamUtil.getString(values, "key");
		if (Strings.isBlank(key)) {
			return fail("控件标识为空！");
		}
		for (Map<String, Object> ctrl : controlManager.getAllControls()) {
			String name = String.valueOf(ctrl.get("name"));
			// Key "chart" matches "chart", "chart-" followed by anything, and "chart.zip".
			if (name.equals(key) || name.startsWith(key + "-") || name.equals(key + ".zip")) {
				Map<String, Object> m = new LinkedHashMap<String, Object>(ctrl);
				m.put("success", true);
				return JSONUtil.toJSONString(m);
			}
		}
		return fail("控件未安装，请先从应用市场安装！");
	}

	@Override
	@AjaxAccess
	public String getCustomList() throws BusinessException {
		return JSONUtil.toJSONString(controlManager.getAllControls());
	}

	// ------------------------------------------------------------------ helpers

	private static Map<String, Object> single(String key, Object value) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	private static String fail(String msg) {
		Map<String, Object> m = single("success", false);
		m.put("msg", msg);
		return JSONUtil.toJSONString(m);
	}

	private static String ok(FormBean form, String msg) {
		Map<String, Object> m = single("success", true);
		m.put("formId", String.valueOf(form.getId()));
		m.put("msg", msg);
		return JSONUtil.toJSONString(m);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(String json) {
		Object o = JSONUtil.parseJSONString(json);
		// Non-object JSON gives an empty map, so a missing "success" reads as not successful.
		return o instanceof Map ? (Map<String, Object>) o : new HashMap<String, Object>();
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
		this.cap4FormDataDAO = cap4FormDataDAO;
	}

	public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
		this.cap4FormDataManager = cap4FormDataManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setControlManager(ControlManager controlManager) {
		this.controlManager = controlManager;
	}

	public void setTemplateManager(com.rentedex.ctp.common.template.manager.TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public void setCapFormDataCacheManager(CAPFormDataCacheManager capFormDataCacheManager) {
		this.capFormDataCacheManager = capFormDataCacheManager;
	}

	public void setCap4FormFieldDesignManager(CAP4FormFieldDesignManager cap4FormFieldDesignManager) {
		this.cap4FormFieldDesignManager = cap4FormFieldDesignManager;
	}

	private static FormBean copyOf(FormBean form) throws BusinessException {
		try {
			// A clone failure becomes a BusinessException naming the form id.
			return form.clone();
		} catch (CloneNotSupportedException e) {
			throw new BusinessException("表单复制失败：" + form.getId(), e);
		}
	}
}
