/*
 * Backs the form designer's operation-permission editor. It loads one authorization of a form view
 * into a flat key/value map for the page. It parses that map back into a FormAuthViewBean with
 * per-field access, sub-table operation flags and conditional child authorizations, and stores it
 * in the editing copy of the form from CAP4FormManager. For update-type authorizations, saving
 * checks that FLOWDEALOPITION fields get the same add/edit access across sibling authorizations
 * and conditional children, and collects messages in a StringBuilder; a non-empty message keeps
 * the new bean off the view. Other methods copy authorizations between views, check name
 * uniqueness, list authorizations page by page, clean up after field or table changes, and choose
 * fields for import.
 */
package com.rentedex.cap4.form.modules.engin.authorization;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormAuthorizationTableBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.AuthListVo;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.modules.serialNumber.SerialNumberManager;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Keeps no per-request state beyond the injected managers. Most methods start from
 * cap4FormManager.getEditingForm(formId), so their changes land on that shared editing copy rather
 * than on a saved form.
 */
public class CAP4FormAuthDesignManagerImpl implements CAP4FormAuthDesignManager {
	private CAP4FormManager		cap4FormManager;
	private FormCacheManager	formCacheManager;

	public SerialNumberManager getSerialNumberManager() {
		return serialNumberManager;
	}

	public void setSerialNumberManager(SerialNumberManager serialNumberManager) {
		this.serialNumberManager = serialNumberManager;
	}

	/**
	 * Set through its setter; only checkSerialNumberLength reads it.
	 */
	private SerialNumberManager serialNumberManager;
	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormAuthDesignManagerImpl.class);

	@AjaxAccess
	@Override
	public Map<String, Object> getAuthById4Edit(long authId, Long formId) throws BusinessException {
		// Searches the views in order and stops at the first one whose authorization lookup
		// returns a bean for authId. If no view holds the id, the map comes back empty and none of
		// the keys below are present.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		FormBean fb = cap4FormManager.getEditingForm(formId);
		FormAuthViewBean favb = null;
		for (FormViewBean fvb : fb.getFormViewList()) {
			favb = fvb.getAuthorizaton(authId);
			if (favb == null) {
				continue;
			}
			resultMap.put("authId", favb.getId());
			resultMap.put("defaultAuth", favb.isDefaultAuth());
			resultMap.put("authTitle", favb.getName());
			resultMap.put("authType", favb.getType());
			resultMap.put("authTypeValue", favb.getType());
			// Adds the flat per-field and per-sub-table keys for the main authorization into the
			// same map that holds the header keys.
			getAuthJson(resultMap, fb, favb);
			// Each conditional child is serialised on its own: its flat field map becomes a JSON
			// string under authValue, and that whole entry becomes another JSON string. This
			// nesting is why doAuths strips backslashes before parsing authValue.
			List<FormAuthViewBean> list1 = favb.getConditionFormAuthViewBeanList();
			List<Object> list = new LinkedList<Object>();
			for (FormAuthViewBean favb1 : list1) {
				FormConditionActionBean fcab = favb1.getFormConditionActionBean();
				Map<String, Object> temp = new HashMap<String, Object>();
				Map<String, Object> temp1 = new HashMap<String, Object>();
				getAuthJson(temp1, fb, favb1);
				temp.put("authId", favb1.getId());
				temp.put("authValue", JSONUtil.toJSONString(temp1));
				// A child without a condition bean is sent with conditionId 0 and an empty
				// formula. doAuths later skips entries whose formula is blank.
				temp.put("conditionId", (fcab == null ? 0 : fcab.getId()));
				temp.put("conditionValue", (fcab == null ? "" : fcab.getConditionFormula()));
				list.add(JSONUtil.toJSONString(temp));
			}
			// With no children the value is the empty string, which saveOrUpdateAuth reads as "no
			// advanced settings". Otherwise it is the list's toString; for example, two children
			// give "[{...}, {...}]", which JSON parsing reads back as an array.
			resultMap.put("highAuths", list.size() == 0 ? "" : list.toString());
			// When conditional children exist and isApartSetAuth is false, the page is told
			// advanceAuthType 0 whatever the bean stores. In every other case the stored value is
			// passed through.
			if (list.size() > 0 && (!favb.isApartSetAuth())) {
				resultMap.put("advanceAuthType", 0);
			} else {
				resultMap.put("advanceAuthType", favb.getAdvanceAuthType());
			}
			break;
		}
		return resultMap;
	}

	/**
	 * Fills resultMap with string-valued flags for every sub-table and with the settings of every
	 * field entry of favb. Both getAuthById4Edit and its child loop use it, so the same key scheme
	 * applies to main and conditional authorizations.
	 */
	private void getAuthJson(Map<String, Object> resultMap, FormBean fb, FormAuthViewBean favb) throws BusinessException {
		int count = 0;
		List<FormTableBean> slaveBean = fb.getSubTableBean();
		for (FormTableBean ftb : slaveBean) {
			count++;
			// Sub-tables are counted by position, so a blank display name falls back to a position
			// label. For example, the third sub-table with no display becomes "subgroup3".
			String display = Strings.isBlank(ftb.getDisplay()) ? "subgroup" + count : ftb.getDisplay();
			String escapeDisplay = display.replace(".", "\\.");//转义字符
			// Only the map key uses the escaped name; the operation lookups below use the raw name
			// with the "my:" prefix. For example, display "a.b" gives key "a\.b" and lookup
			// "my:a.b". Values are "true" or "false" strings.
			resultMap.put(escapeDisplay, display);
			resultMap.put(escapeDisplay + "_add", "" + favb.hasOperation("my:" + display, "add"));
			resultMap.put(escapeDisplay + "_copy", "" + favb.hasOperation("my:" + display, "copy"));
			resultMap.put(escapeDisplay + "_delete", "" + favb.hasOperation("my:" + display, "delete"));
			resultMap.put(escapeDisplay + "_deleteAll", "" + favb.hasOperation("my:" + display, "deleteAll"));
			resultMap.put(escapeDisplay + "_importData", "" + favb.hasOperation("my:" + display, "importData"));
			resultMap.put(escapeDisplay + "_exportData", "" + favb.hasOperation("my:" + display, "exportData"));
		}
		// Every field entry contributes six keys named fieldName plus a suffix. saveOrUpdateAuth
		// reads the same suffixes back.
		List<FormAuthViewFieldBean> list = favb.getFormAuthorizationFieldList();
		for (FormAuthViewFieldBean favfb : list) {
			resultMap.put(favfb.getFieldName() + "_access", favfb.getAccess());
			resultMap.put(favfb.getFieldName() + "_notNull", favfb.getIsNotNull());
			resultMap.put(favfb.getFieldName() + "_defaultValue", favfb.getDefaultValue());
			resultMap.put(favfb.getFieldName() + "_defaultValueType", favfb.getDefaultValueType());
			resultMap.put(favfb.getFieldName() + "_showName", favfb.getShowName());
			resultMap.put(favfb.getFieldName() + "_isInitNull", favfb.getIsInitNull());
			// Per-field condition JSON is only sent when isApartSetAuth is true, matching the
			// branch in saveOrUpdateAuth that only parses _fieldHighAuths in that case.
			if (favb.isApartSetAuth()) {
				resultMap.put(favfb.getFieldName() + "_fieldHighAuths", favb.getHighFieldAuthJson(favfb.getFieldName()));
			}
		}
	}

	@AjaxAccess
	@Override
	public String deleteAuthByIds(List<Object> ids, long viewId, Long formId) throws BusinessException {
		// Touches only the view whose id equals viewId; if none matches, nothing changes. The
		// result is always "success".
		FormBean fb = cap4FormManager.getEditingForm(formId);
		FormAuthViewBean favb = null;
		for (FormViewBean fvb : fb.getFormViewList()) {
			if (fvb.getId() != viewId) {
				continue;
			}
			for (Object id : ids) {
				// Ids may arrive as strings or numbers because they are parsed from toString(). A
				// non-numeric id throws NumberFormatException, and ids with no matching
				// authorization are skipped.
				favb = fvb.getAuthorizaton(Long.parseLong(id.toString()));
				if (null != favb) {
					// The authorization is not removed here. It is flagged with
					// FORM_AUTH_DELETE_FLAG and put back into the view, so the flag travels with
					// the editing form.
					favb.putExtraAttr("FORM_AUTH_DELETE_FLAG","true");
					fvb.addAuthorizaton(favb);
				}
			}
			break;
		}
		return "success";
	}

	@Override
	public String saveOrUpdateAuth(Map map) throws BusinessException {
		// Expects a flat map in the format built by getAuthById4Edit plus viewId and formId.
		// authId, authTypeValue, viewId, formId, defaultAuth, authTitle, highAuths and every
		// field's _access key must be present, because each is dereferenced with toString().
		long authId = Long.parseLong(map.get("authId").toString());
		String type = map.get("authTypeValue").toString();
		long viewId = Long.parseLong(map.get("viewId").toString());
		long formId = Long.parseLong(map.get("formId").toString());
		StringBuilder sb = new StringBuilder();
		FormBean fb = cap4FormManager.getEditingForm(formId);
		FormAuthViewBean formAuthViewBean = new FormAuthViewBean();
		FormViewBean fvBean = fb.getFormView(viewId);
		// Collects the view's authorizations of the same type. They are used further down to check
		// FLOWDEALOPITION access against sibling authorizations.
		List<FormAuthViewBean> viewBeans  = fvBean.getFormAuthViewBeanListByType(Enums.FormAuthorizationType.getEnumByKey(type));
		// A non-zero authId edits a clone of the existing authorization, so the stored bean is
		// only replaced when addAuthorizaton runs at the end. An authId of 0 creates a new bean
		// with a fresh id.
		if (authId != 0) {
			try {
				formAuthViewBean = (FormAuthViewBean) fvBean.getAuthorizaton(authId).clone();
			} catch (CloneNotSupportedException e) {
				// A failed clone is only logged, and the method carries on with the freshly
				// constructed bean.
				LOGGER.error(e.getMessage(), e);
			}
		}else {
			formAuthViewBean.setId(UUIDLong.longUUID());
		}
		formAuthViewBean.isContainInitNull();
		formAuthViewBean.setFormViewId(viewId);
		formAuthViewBean.setDefaultAuth("true".equals(map.get("defaultAuth").toString()));
		formAuthViewBean.setType(type);
		// A missing or empty advanceAuthType is stored as -1; otherwise the value is parsed as an
		// int. For example, "2" becomes 2, while a non-numeric value throws NumberFormatException.
		formAuthViewBean.setAdvanceAuthType(map.get("advanceAuthType") == null || Strings.isEmpty(map.get("advanceAuthType").toString()) ? -1 : Integer.parseInt(map.get("advanceAuthType").toString()));
		formAuthViewBean.setName(map.get("authTitle").toString().trim());
		// Starts from false for every save. It turns true below only when at least one field
		// submits _isInitNull equal to 1.
		formAuthViewBean.setContainInitNull(false);//默认没有控件初始化为空
		List<FormFieldBean> fieldList = fb.getAllFieldBeans();
		List<FormAuthViewFieldBean> conditionFieldAuthList = null;
		List<FormAuthViewFieldBean> conditionFieldAuthList2 = new LinkedList<FormAuthViewFieldBean>();
		// Builds one field entry for every field of the form. A field whose _access key is missing
		// throws NullPointerException.
		for (FormFieldBean formFieldBean : fieldList) {
			FormAuthViewFieldBean formAuthViewFieldBean = new FormAuthViewFieldBean();
			formAuthViewFieldBean.setAccess(map.get(formFieldBean.getName() + "_access").toString());
			formAuthViewFieldBean.setFieldName(formFieldBean.getName());
			formAuthViewFieldBean.setFormFieldBean(formFieldBean);
			Object isNotNull = map.get(formFieldBean.getName() + "_notNull");
			// A missing value, the literal text "null" or a blank value all mean 0. Any other
			// value must parse as an integer.
			formAuthViewFieldBean.setIsNotNull(isNotNull == null || "null".equals(isNotNull.toString()) || Strings.isBlank(isNotNull.toString()) ? 0 : Integer.valueOf(isNotNull.toString()));
			// Default value, default type and show name are cleared first. A field whose
			// _defaultValueType is empty or absent therefore ends up with none of them, even if
			// the cloned bean had them.
			formAuthViewFieldBean.setDefaultValue(null);
			formAuthViewFieldBean.setDefaultValueType(null);
			formAuthViewFieldBean.setShowName(null);//控件初始化时的显示值
			String defaultType = (map.get(formFieldBean.getName() + "_defaultValueType") == null) ? "" : map.get(formFieldBean.getName() + "_defaultValueType").toString();
			// When a default type is given, _showName and _isInitNull must also be present, since
			// both are read with toString() without a null check.
			if (!"".equals(defaultType)) {
				formAuthViewFieldBean.setDefaultValueType(defaultType);
				formAuthViewFieldBean.setDefaultValue(map.get(formFieldBean.getName() + "_defaultValue") == null ? "" : map.get(formFieldBean.getName() + "_defaultValue").toString());
				formAuthViewFieldBean.setShowName(map.get(formFieldBean.getName() + "_showName").toString());
				String isInitNull = map.get(formFieldBean.getName() + "_isInitNull").toString();
				int initNull = Strings.isBlank(isInitNull) ? 0 : Integer.valueOf(isInitNull);
				formAuthViewFieldBean.setIsInitNull(initNull);//是否控件初始化为空
				if (initNull == 1) {
					formAuthViewBean.setContainInitNull(true);
				}
			}
			// Per-field conditions are rebuilt only when isApartSetAuth is true and a non-empty
			// _fieldHighAuths JSON array was sent. Each array element becomes one conditional
			// field entry through setFieldAdvanceAuthByJson, in submission order.
			if ((formAuthViewBean.isApartSetAuth()) && map.get(formFieldBean.getName() + "_fieldHighAuths") != null && Strings.isNotEmpty(map.get(formFieldBean.getName() + "_fieldHighAuths").toString())) {
				conditionFieldAuthList = new LinkedList<FormAuthViewFieldBean>();
				List<Map<String, Object>> array = (List) JSONUtil.parseJSONString(map.get(formFieldBean.getName() + "_fieldHighAuths").toString());
				if (array != null && array.size() > 0) {
					for (Map conMap : array) {
						setFieldAdvanceAuthByJson(conMap, conditionFieldAuthList, fb, formFieldBean);
					}
					// conditionFieldAuthList is replaced for every field, so this second list
					// gathers the conditions of all fields for validateNonHighAuths.
					conditionFieldAuthList2.addAll(conditionFieldAuthList);
				}
				// An empty array still stores an empty condition list for the field.
				formAuthViewBean.addConditionAuthFieldBean(formFieldBean.getName(), conditionFieldAuthList);
			} else {
				// If the field gets no conditions this time, any list the cloned bean kept for it
				// is dropped.
				if (formAuthViewBean.getFieldConditionAuths() != null) {
					formAuthViewBean.getFieldConditionAuths().remove(formFieldBean.getName());
				}
			}
			// The field entry is keyed by field name and replaces whatever the clone held under
			// that name.
			formAuthViewBean.addFormAuthorizationField(formFieldBean.getName(), formAuthViewFieldBean);
		}
		// Sub-table flags are read by the raw display name, not the escaped key used by
		// getAuthJson.
		List<FormTableBean> slaveBean = fb.getSubTableBean();
		for (FormTableBean formTableBean : slaveBean) {
			Object _add = map.get(formTableBean.getDisplay() + "_add");
			Object _copy = map.get(formTableBean.getDisplay() + "_copy");
			Object _delete = map.get(formTableBean.getDisplay() + "_delete");
			Object _deleteAll = map.get(formTableBean.getDisplay() + "_deleteAll");
			Object _importData = map.get(formTableBean.getDisplay() + "_importData");
			Object _exportData = map.get(formTableBean.getDisplay() + "_exportData");
			// Boolean.valueOf is case-insensitive, so only a value equal to "true" in any case
			// gives true. Missing values, the literal "null" or anything else give false.
			boolean add = (_add != null && !"null".equals(_add.toString())) ? Boolean.valueOf(_add.toString()) : false;
			boolean copy = (_copy != null && !"null".equals(_copy.toString())) ? Boolean.valueOf(_copy.toString()) : false;
			boolean delete = (_delete != null && !"null".equals(_delete.toString())) ? Boolean.valueOf(_delete.toString()) : false;
			boolean deleteAll = (_deleteAll != null && !"null".equals(_deleteAll.toString())) ? Boolean.valueOf(_deleteAll.toString()) : false;
			boolean importData = (_importData != null && !"null".equals(_importData.toString())) ? Boolean.valueOf(_importData.toString()) : false;
			boolean exportData = (_exportData != null && !"null".equals(_exportData.toString())) ? Boolean.valueOf(_exportData.toString()) : false;
			formAuthViewBean.addFormAuthorizationTable("my:" + formTableBean.getDisplay(), add, copy, delete, deleteAll, importData, exportData);
		}
		//检查同类型操作权限之间流程意见字段的权限是否冲突
		compareFieldAccess(fb, formAuthViewBean, viewBeans, sb);
		//校验高级设置权限
		String highAuths = map.get("highAuths").toString();
		// By this point the same-type sibling check has already run on the main field entries. The
		// conditional children are rebuilt next.
		LOGGER.info("highAuths======>" + highAuths);
		// A non-empty highAuths takes the advanced branch. In that branch children absent from the
		// submission are dropped, and children are reordered.
		if (!"".equals(highAuths)) {
			// Removes one fixed run of tab and space characters from the submitted text before it
			// is parsed as JSON.
			highAuths = highAuths.replaceAll("\\t\\t\\t\\t                    ", "");
			Map<Long, String> newHighAuth = new HashMap<Long, String>();//记录本次提交的高级权限id
			Object parseObject = JSONUtil.parseJSONString(highAuths);
			// Accepts either a single JSON object or an array of them. Each element goes through
			// doAuths, which adds or updates one child.
			if (parseObject instanceof Map) {
				doAuths((Map) parseObject, fb, formAuthViewBean, newHighAuth);
			} else if (parseObject instanceof List) {
				List<Map> array = (List) parseObject;
				List<Map> secList = new LinkedList<Map>();
				for(int i=0;i<array.size();i++){
					secList.add(array.get(i));
				}
				for (Map highAuth : secList) {
					doAuths(highAuth, fb, formAuthViewBean, newHighAuth);
				}
			}
			//删除本次未提交的高级权限
			for (FormAuthViewBean favb : formAuthViewBean.getConditionFormAuthViewBeanList()) {
				if (!newHighAuth.containsKey(favb.getId())) {
					favb.putExtraAttr("FORM_AUTH_DELETE_FLAG","true");
					formAuthViewBean.removeConditionFormAuthViewBean(favb.getId());
				}
			}
			List<FormAuthViewBean> favb_list = formAuthViewBean.getConditionFormAuthViewBeanList();
			// Overwrites the keyword and sort number that doAuths set, by list position. For
			// example, three children become IF/0, ELSEIF/1 and ELSEIF/2.
			for (int i = 0; i < favb_list.size(); i++) {//保存孩子排序
				FormAuthViewBean favb = favb_list.get(i);
				if (i == 0) {
					favb.getFormConditionActionBean().setKeyword(Enums.FormulaConditionLogic.IF.getText());
				} else {
					favb.getFormConditionActionBean().setKeyword(Enums.FormulaConditionLogic.ELSEIF.getText());
				}
				favb.getFormConditionActionBean().setSortNumber(i);
			}
			//检查高级权限与无高级权限的流程意见字段权限是否冲突
			if(sb.length() == 0)
				compareFieldAccess(fb, formAuthViewBean, null, sb);
		} else {
			// With no advanced settings, only the per-field conditions are validated against the
			// main entries of FLOWDEALOPITION fields. The child map is then replaced with an empty
			// one, which discards every conditional child.
			List<FormFieldBean> fieldBeans= fb.getFieldsByType(FormFieldComEnum.FLOWDEALOPITION);
			validateNonHighAuths(formAuthViewBean, fieldBeans, conditionFieldAuthList2,sb);//校验非高级设置权限
			formAuthViewBean.setAuths(new LinkedHashMap<Long, FormAuthViewBean>());
		}
		// Returns the messages joined with "<br/>"; an empty string means success. When messages
		// exist, the bean built here is not attached to the view, but saveEditingForm still runs.
		if(sb.length() == 0)
			fvBean.addAuthorizaton(formAuthViewBean);
		cap4FormManager.saveEditingForm(fb);
		return sb.toString();
	}

	/**
	 * 合并两组参数后保存操作权限
	 *
	 * @throws BusinessException
	 */
	@Override
	@AjaxAccess
	public String saveOrUpdateAuth(Map authFieldMap, Map info) throws BusinessException {
		// Copies every entry of info into authFieldMap, so the caller's map is changed and info's
		// values win on equal keys. The merged map then goes through the single-map save.
		Map params = authFieldMap;
		Map autuIdMap = info;
		for (Object entryObj : autuIdMap.entrySet()) {
			if (entryObj instanceof Map.Entry) {
				Map.Entry entry = (Map.Entry) entryObj;
				params.put(entry.getKey(), entry.getValue());
			}
		}
		String ret = saveOrUpdateAuth(params);
		return ret;
	}

	/**
	 * 校验非高级设置权限
	 *
	 * @param formAuthViewBean
	 * @param ownerFieldBeans
	 * @param conditionFieldAuthList 字段
	 */
	private void validateNonHighAuths(FormAuthViewBean formAuthViewBean, List<FormFieldBean> ownerFieldBeans,
                                      List<FormAuthViewFieldBean> conditionFieldAuthList, StringBuilder sb) {
		// Runs only for update-type authorizations. For every condition entry and every
		// FLOWDEALOPITION field with the same name, it compares the condition's access with the
		// main entry's access. If both are add/edit kinds and they differ, it appends a message
		// naming the field and the main entry's access text.
		if (Enums.FormAuthorizationType.update != Enums.FormAuthorizationType.getEnumByKey(formAuthViewBean.getType())) {
			return;
		}
		if (conditionFieldAuthList != null && ownerFieldBeans != null) {
			for (FormAuthViewFieldBean favfb1 : conditionFieldAuthList) {
				for (FormFieldBean formFieldBean : ownerFieldBeans) {
					FormAuthViewFieldBean favfb2 = formAuthViewBean.getFormAuthorizationField(formFieldBean.getName());
					Enums.FieldAccessType accessType1 = Enums.FieldAccessType.getEnumByKey(favfb1.getAccess());
					Enums.FieldAccessType accessType2 = Enums.FieldAccessType.getEnumByKey(favfb2.getAccess());
					if (favfb1.getFieldName().equals(favfb2.getFieldName())) {
						if (Enums.FieldAccessType.isAddOrEditAccess(accessType1) && Enums.FieldAccessType.isAddOrEditAccess(accessType2)) {
							if (accessType1 != accessType2) {
								sb.append(ResourceUtil.getString("form.designauth.notsame.highAuth",
										formFieldBean.getDisplay(),
										accessType2.getText())).append("<br/>");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Builds one conditional field entry from a JSON object holding access, isNotNull and
	 * formulaValue, and appends it to list. The entry gets a fresh id, and its condition bean uses
	 * that id as owner and the list size before the append as sort number.
	 */
	private void setFieldAdvanceAuthByJson(Map map, List<FormAuthViewFieldBean> list, FormBean fb, FormFieldBean ffb) {
		FormAuthViewFieldBean conditionAuthField = new FormAuthViewFieldBean();
		conditionAuthField.setId(UUIDLong.longUUID());
		conditionAuthField.setAccess(map.get("access").toString());
		conditionAuthField.setFieldName(ffb.getName());
		conditionAuthField.setFormFieldBean(ffb);
		Object isNotNull = map.get("isNotNull");
		// A missing value or the literal "null" means 0; anything else must parse as an integer.
		// Unlike the main field path, a blank string is not treated as 0.
		conditionAuthField.setIsNotNull(isNotNull == null || "null".equals(isNotNull.toString()) ? 0 : Integer.parseInt(isNotNull.toString()));
		conditionAuthField.setDefaultValue(null);
		conditionAuthField.setDefaultValueType(null);
		conditionAuthField.setShowName(null);
		String ifText = Enums.FormulaConditionLogic.IF.getText();
		// The first entry of a field's list is keyed IF and later ones ELSEIF. For example, the
		// third element gets sort number 2 and ELSEIF.
		if (list.isEmpty()) {
			ifText = Enums.FormulaConditionLogic.IF.getText();
		} else {
			ifText = Enums.FormulaConditionLogic.ELSEIF.getText();
		}
		// A missing formulaValue becomes an empty formula. Default value, default type and show
		// name stay null on conditional entries.
		conditionAuthField.setFormConditionActionBean(fb.getFormConditionActionBean(null, (map.get("formulaValue") == null ? "" : map.get("formulaValue").toString()), conditionAuthField.getId() + "", Enums.FormulaConditionType.FORM_AUTHORITY.getKey(), null, list.size(), ifText));
		list.add(conditionAuthField);
	}

	/**
	 * Has two modes, both only for update-type authorizations on forms that have FLOWDEALOPITION
	 * fields. With viewBeans null, it compares each conditional child against the owner. Otherwise
	 * it compares the owner with every other authorization of the same type in the list, skipping
	 * the one with the same id. Both modes stop at the first comparison that produces a message.
	 */
	private void compareFieldAccess(FormBean formBean, FormAuthViewBean formAuthViewBean, List<FormAuthViewBean> viewBeans, StringBuilder sb){
		if(Enums.FormAuthorizationType.update != Enums.FormAuthorizationType.getEnumByKey(formAuthViewBean.getType()))
			return;
		List<FormFieldBean> fieldBeans = formBean.getFieldsByType(FormFieldComEnum.FLOWDEALOPITION);
		if(Strings.isEmpty(fieldBeans))
			return;
		if(viewBeans == null){//校验非高级设置与高级设置冲突
			Map<Long, FormAuthViewBean> map = formAuthViewBean.getAuths();
			for (Map.Entry<Long, FormAuthViewBean> et : map.entrySet()) {
				if(sb.length() > 0)
					break;
				// The child is passed first and the owner second, so the message reports the
				// owner's access text.
				compareFieldAccess(fieldBeans, et.getValue(), formAuthViewBean, sb,true);
			}
			return;
		}
		if(Strings.isEmpty(viewBeans))
			return;
		for (FormAuthViewBean viewBean : viewBeans) {
			if(formAuthViewBean.getId().equals(viewBean.getId()))
				continue;
			if(!formAuthViewBean.getType().equals(viewBean.getType()))
				continue;
			compareFieldAccess(fieldBeans, formAuthViewBean, viewBean, sb,false);
			if(sb.length() > 0)
				break;
		}
	}
	/**
	 * For every given field, it looks up the entry in both authorizations and compares their
	 * access. A message is appended only when both are add/edit kinds and differ. isHighAuth picks
	 * the message key that omits the second authorization's name. Both authorizations must hold an
	 * entry for every field passed in.
	 */
	private void compareFieldAccess(List<FormFieldBean> fieldBeans,  FormAuthViewBean  formAuthViewBean,FormAuthViewBean  formAuthViewBean2, StringBuilder sb, boolean isHighAuth){

		for (FormFieldBean formFieldBean : fieldBeans) {
			FormAuthViewFieldBean viewFieldBean1 = formAuthViewBean.getFormAuthorizationField(formFieldBean.getName());
			FormAuthViewFieldBean viewFieldBean2 = formAuthViewBean2.getFormAuthorizationField(formFieldBean.getName());
			Enums.FieldAccessType accessType1 = Enums.FieldAccessType.getEnumByKey(viewFieldBean1.getAccess());
			Enums.FieldAccessType accessType2 = Enums.FieldAccessType.getEnumByKey(viewFieldBean2.getAccess());
			if(Enums.FieldAccessType.isAddOrEditAccess(accessType1) && Enums.FieldAccessType.isAddOrEditAccess(accessType2)){
				if(accessType1 != accessType2){
					if(isHighAuth){
						sb.append(ResourceUtil.getString("form.designauth.notsame.highAuth",
								formFieldBean.getDisplay(),
								accessType2.getText())).append("<br/>");
					}else{
						sb.append(ResourceUtil.getString("form.designauth.notsame",
								formFieldBean.getDisplay(),formAuthViewBean2.getName(),
								accessType2.getText())).append("<br/>");
					}
				}
			}
		}
	}
	/**
	 * Applies one submitted advanced entry to the owner. Entries with a blank condition or one
	 * equal to the localised placeholder label are ignored and not recorded, so an existing child
	 * sent that way is later deleted by the caller.
	 */
	private void doAuths(Map highAuth,FormBean fb,FormAuthViewBean ownerformAuthViewBean,Map<Long, String> newHighAuth){
		String conditionFormula = highAuth.get("conditionValue").toString();
		if (Strings.isBlank(conditionFormula)||ResourceUtil.getString("form.authdesign.hightauth.label").equals(conditionFormula)) {
			return;
		}
		String authValues = highAuth.get("authValue").toString();
		// Removes every backslash from the nested JSON string before it is parsed. This undoes the
		// escaping that getAuthById4Edit's double serialisation adds.
		authValues = authValues.replaceAll("\\\\", "");
		LOGGER.info("authValues====>" + authValues);
		Map authValue = (Map) JSONUtil.parseJSONString(authValues);
		long authId = Long.parseLong(highAuth.get("authId").toString());
		FormAuthViewBean formAuthViewBean = null;
		// An authId of 0 creates a child with a fresh id and registers it under the owner with the
		// owner as parent. Any other id must name an existing child of the owner.
		if (authId == 0) {
			formAuthViewBean = new FormAuthViewBean();
			formAuthViewBean.setId(UUIDLong.longUUID());
			ownerformAuthViewBean.addConditonFormAuthViewBean(formAuthViewBean.getId(), formAuthViewBean);
			formAuthViewBean.setParentId(ownerformAuthViewBean.getId());
		} else {
			formAuthViewBean = ownerformAuthViewBean.getConditonFormAuthViewBean(authId);
		}
		// The child always copies default flag, view id, type and name from the owner, so edits to
		// those header values reach the children on every save.
		formAuthViewBean.setDefaultAuth(ownerformAuthViewBean.isDefaultAuth());
		formAuthViewBean.setFormViewId(ownerformAuthViewBean.getFormViewId());
		formAuthViewBean.setType(ownerformAuthViewBean.getType());
		formAuthViewBean.setName(ownerformAuthViewBean.getName());

		List<FormFieldBean> fieldList = fb.getAllFieldBeans();
		for (FormFieldBean formFieldBean : fieldList) {
			FormAuthViewFieldBean formAuthViewFieldBean = new FormAuthViewFieldBean();
			FormAuthViewFieldBean ownerformAuthViewFieldBean = ownerformAuthViewBean.getFormAuthorizationField(formFieldBean.getName());
			// FLOWDEALOPITION fields take the owner's access instead of the submitted one. This
			// keeps them aligned with the main entry for the conflict check done afterwards.
			if(FormFieldComEnum.FLOWDEALOPITION.getKey().equals(formFieldBean.getInputType())){
				//强制为单据操作权限中定义的“流程意见”字段的权限
				formAuthViewFieldBean.setAccess(ownerformAuthViewFieldBean.getAccess());
			}else{
				formAuthViewFieldBean.setAccess(authValue.get(formFieldBean.getName() + "_access").toString());
			}
			formAuthViewFieldBean.setFieldName(formFieldBean.getName());
			formAuthViewFieldBean.setFormFieldBean(formFieldBean);
			int isNull = 0;
			Object isNotNull = authValue.get(formFieldBean.getName() + "_notNull");
			// A missing value becomes the text "null" through String.valueOf before the check.
			// When StringUtil.checkNull accepts the text, 0 is used; otherwise the value must
			// parse as an integer.
			if (StringUtil.checkNull(String.valueOf(isNotNull))) {
				isNull = 0;
			} else {
				isNull = Integer.parseInt(String.valueOf(isNotNull));
			}
			formAuthViewFieldBean.setIsNotNull(isNull);
			// 默认值沿用单据操作权限中的设置
			FormAuthViewFieldBean tempAuthFieldBean = ownerformAuthViewBean.getFormAuthorizationField(formFieldBean.getName());
			// Default value, type and show name are copied from the owner's entry for the same
			// field, not taken from the submission.
			formAuthViewFieldBean.setDefaultValue(tempAuthFieldBean.getDefaultValue());
			formAuthViewFieldBean.setDefaultValueType(tempAuthFieldBean.getDefaultValueType());
			formAuthViewFieldBean.setShowName(tempAuthFieldBean.getShowName());
			formAuthViewBean.addFormAuthorizationField(formFieldBean.getName(), formAuthViewFieldBean);
		}
		List<FormTableBean> slaveBean = fb.getSubTableBean();
		for (FormTableBean formTableBean : slaveBean) {
			Object _add = authValue.get(formTableBean.getDisplay() + "_add");
			Object _copy = authValue.get(formTableBean.getDisplay() + "_copy");
			Object _delete = authValue.get(formTableBean.getDisplay() + "_delete");
			Object _deleteAll = authValue.get(formTableBean.getDisplay() + "_deleteAll");
			Object _importData = authValue.get(formTableBean.getDisplay() + "_importData");
			Object _exportData = authValue.get(formTableBean.getDisplay() + "_exportData");
			// Here only the exact lowercase text "true" enables an operation, which is stricter
			// than the Boolean.valueOf used for the main authorization.
			boolean add = (_add != null && "true".equals(_add.toString())) ? true : false;
			boolean copy = (_copy != null && "true".equals(_copy.toString())) ? true : false;
			boolean delete = (_delete != null && "true".equals(_delete.toString())) ? true : false;
			boolean deleteAll = (_deleteAll != null && "true".equals(_deleteAll.toString())) ? true : false;
			boolean importData = (_importData != null && "true".equals(_importData.toString())) ? true : false;
			boolean exportData = (_exportData != null && "true".equals(_exportData.toString())) ? true : false;
			formAuthViewBean.addFormAuthorizationTable("my:" + formTableBean.getDisplay(), add, copy, delete, deleteAll, importData, exportData);
		}
		// Sort number 0 and IF are placeholders; saveOrUpdateAuth renumbers all children after
		// every entry has been applied.
		formAuthViewBean.setFormConditionActionBean(fb.getFormConditionActionBean(null, conditionFormula, formAuthViewBean.getId() + "", Enums.FormulaConditionType.FORM_AUTHORITY.getKey(), null, 0, Enums.FormulaConditionLogic.IF.getText()));
		// Records the child id so the caller can tell which existing children were re-submitted.
		newHighAuth.put(formAuthViewBean.getId(), "");
	}

	/**
	 * 表单操作权限设计页面，获取表单字段常用模式默认值信息
	 *
	 * @param ffb    获取默认值的目标字段
	 * @param formId 表单ID
	 */
	@Override
	public Map<String, Object> designAuthDefaultValue(FormFieldBean ffb, Long formId) throws BusinessException {
		// A field filled from another form gets a fixed answer: all three default-value options
		// disabled, no manual data and an empty system list. Any other field defers to its own
		// control's default-value map.
		Map<String, Object> returnMap;
		if (ffb.getFormRelation() != null) {
			//初始化方式设置了表单带出时处理
			returnMap = new HashMap<String, Object>(16);
			returnMap.put("disableMap", FormFieldUtil.getDisableMap2AuthDefaultValue("disabled", "disabled", "disabled"));
			returnMap.put("data_handWork", null);
			returnMap.put("data_system", new ArrayList<String[]>());
		} else {
			FormFieldCtrl ctrl = ffb.getFieldCtrl();
			returnMap = ctrl.getAuthDefaultValueMap(ffb, formId);
		}
		return returnMap;
	}

    /**
     * 检查流水号编号是否超过长度
     */
    @AjaxAccess
    @Override
    public String checkSerialNumberLength(String fieldName, String serialId, Long formId) throws BusinessException{
        // The field is resolved before serialId is checked, so an unknown fieldName matters only
        // when a serial number is found.
        FormBean fb = cap4FormManager.getEditingForm(formId);
        FormFieldBean ffb = fb.getFieldBeanByName(fieldName);
        // Only an all-digit serialId is looked up; anything else, or an id with no cached serial
        // number, returns the empty string.
        if(Strings.isDigits(serialId)) {
            try {
                FormSerialNumberBean fsb = formCacheManager.getSerialNumber(Long.parseLong(serialId));
                if (fsb != null) {
                    // Returns the marker "SerialNumberLengthTooLarge" when the displayed serial
                    // value is longer than the field length. For example, an 8-character value
                    // against length 6 returns the marker, while a value of exactly 6 passes.
                    if (serialNumberManager.getJustDisPlayValue(fsb).length() > Integer.parseInt(ffb.getFieldLength())) {
                        return "SerialNumberLengthTooLarge";
                    }
                }
            } catch (NumberFormatException e) {//传入数字超长，不能转型为长整形，不做流水号判断
                LOGGER.error("传入数字超长，不能转型为长整形，不做流水号判断", e);
            }
        }
        return "";
    }

    @Override
    public List<FormFieldBean> getFormFieldBean4Import(FormBean fb, List<FormAuthViewBean> authViewBeanList, Enums.FieldAccessType accessType, List<String> comEnums,boolean needSubField) throws BusinessException {
        // Master-table fields come first, then, when needSubField is true, each sub-table's fields
        // in table order. All of them pass the same filter.
        List<FormFieldBean> fieldBeans = new ArrayList<FormFieldBean>();
        FormTableBean tableBean = fb.getMasterTableBean();
        List<FormFieldBean> tableFieldBeans = tableBean.getFields();
        fieldBeans.addAll(filterFormFieldBean4Import(fb, comEnums, tableFieldBeans, authViewBeanList,accessType));
        if(needSubField){//需要时追加从表字段
            List<FormTableBean> beans = fb.getSubTableBean();
            for (FormTableBean formTableBean : beans) {
                tableFieldBeans = formTableBean.getFields();
                fieldBeans.addAll(filterFormFieldBean4Import(fb, comEnums, tableFieldBeans, authViewBeanList, accessType));
            }
        }
        return fieldBeans;

    }

    @Override
    public List<FormFieldBean> getFormFieldBean4RepeatImport(FormBean fb, FormAuthViewBean favb ,String tableName,List<String> comEnums) throws BusinessException {
        // Only the sub-table whose name equals tableName is used, and only its fields with an
        // empty condition list. They are filtered against favb alone with accessType null. An
        // unknown tableName gives an empty list.
        List<FormFieldBean> fieldBeans = new ArrayList<FormFieldBean>();
        List<FormTableBean> beans = fb.getSubTableBean();
        for (FormTableBean formTableBean : beans) {
            if(!tableName.equals(formTableBean.getTableName())){
                continue;
            }
            List<FormFieldBean> tbfieldBeans = formTableBean.getFields();
            List<FormFieldBean> expotFields = new ArrayList<FormFieldBean>();
            for (FormFieldBean b:tbfieldBeans){//只返回未设置条件的字段
                if(Strings.isEmpty(b.getFormConditionList())){
                    expotFields.add(b);
                }
            }
            List<FormAuthViewBean> authViewBeanList = new ArrayList<FormAuthViewBean>(1);
            authViewBeanList.add(favb);
            fieldBeans.addAll(filterFormFieldBean4Import(fb, comEnums, expotFields, authViewBeanList, null));
            break;
        }
        return fieldBeans;
    }

    /**
     * Drops any field whose input type is in comEnums. With a non-null authorization list and
     * accessType add, edit or null, the field is added once for each authorization that has an
     * entry for it, a matching access (null matches any) and no serial-number default. So two
     * matching authorizations add the same field twice. With accessType browse, every remaining
     * field is added regardless of authorizations. Other access types, or a null list with add,
     * edit or null, add nothing.
     */
    private List<FormFieldBean> filterFormFieldBean4Import(FormBean fb, List<String> comEnums, List<FormFieldBean> tableFieldBeans,List<FormAuthViewBean> authViewBeanList, Enums.FieldAccessType accessType) throws BusinessException {
        List<FormFieldBean> fieldBeans = new ArrayList<FormFieldBean>();
        for (FormFieldBean fieldBean : tableFieldBeans) {
            String fieldName = fieldBean.getName();
            if (comEnums.contains(fieldBean.getInputType())) {
                continue;
            }
            if (authViewBeanList != null && (accessType == Enums.FieldAccessType.edit || accessType == null || accessType==Enums.FieldAccessType.add)) {
                for (FormAuthViewBean favb : authViewBeanList) {//accessType 为 add或 edit时按各权限中该字段的权限过滤
                    FormAuthViewFieldBean authViewFieldBean = favb.getFormAuthorizationField(fieldName);
                    if(authViewFieldBean == null || (accessType!=null && !authViewFieldBean.getAccess().equals(accessType.getKey()))){
                        continue;
                    }
                    if(authViewFieldBean.isSerialNumberDefaultValue()){
                        //设置为流水号的字段就不让导入了
                        continue;
                    }
                    fieldBeans.add(fieldBean);
                }
            } else if (accessType == Enums.FieldAccessType.browse) {
                fieldBeans.add(fieldBean);
            }
        }
        return fieldBeans;
    }

    /**
     * 获取控件类型的系统默认值选项
     */
    @Override
    public Map<String,List<String[]>> customSelectDefaultValue(FormFieldComEnum formFieldEnum, Integer externalType) throws BusinessException {
        // Looks up the control by the enum's key and returns a map with the single key
        // data_system. The list is empty when the control offers no items.
        FormFieldCtrl ctrl = FormFieldUtil.getFormFieldCtrl(formFieldEnum.getKey());
        Map<String,List<String[]>> returnMap = new HashMap<String,List<String[]>>();
        List<String[]> selectItems = ctrl.getListShowDefaultVal(externalType);
        List<String[]> data_system = new ArrayList<String[]>();
        if(selectItems!=null){
            data_system.addAll(selectItems);
        }
        returnMap.put("data_system", data_system);
        return returnMap;
    }

    /*
     * 字段或从表删除、从表改名后，同步清理各视图的操作权限
     */
    @Override
    public void mergeAuth4Design(FormBean formBean, List<String> deletedTableList, List<String> deletedFormFieldList,
                                 Map<String, String> renameTableMap) throws BusinessException {
        // Applies to every operation of every view: deleted sub-tables and fields lose their
        // permission entries, and sub-table permissions follow renamed tables. The default flag is
        // then recomputed from the form.
        for(FormViewBean view:formBean.getFormViewList()){
            for(FormAuthViewBean favBean :view.getAllOperations()){
                //删除字段\从表权限
                favBean.removeTableAuth(deletedTableList);
                favBean.removeFormAuthorizationField(deletedFormFieldList);
                //从表名修改后,修改权限的tableName
                favBean.changeTableAuth(renameTableMap);
                favBean.setDefaultAuth(formBean);
            }
        }
    }

    @AjaxAccess
    @Override
    public String checkAuthNameRepeatByForms(Map<String,Object> param) throws BusinessException {
        // viewValues is split on ";" and each view id is checked through checkAuthNameRepeat. The
        // first view that already has the name sets success to false and stops the loop. The
        // result is JSON such as {"success":true}.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("success",true);
        Long formId = ParamUtil.getLong(param,"formId");
        String authName = ParamUtil.getString(param,"authName");
        String[] viewValues = ParamUtil.getString(param,"viewValues").split(";");
        for(String viewId : viewValues ){
            Map<String,Object> p = new HashMap<String,Object>();
            p.put("formId",formId);
            p.put("authName",authName);
            p.put("viewId",viewId);
            // Reads checkAuthNameRepeat's JSON text and tests it for the substring "true". A
            // {"success":true} result means the name is free in that view.
            if(!checkAuthNameRepeat(p).contains("true")){
                resultMap.put("success",false);
                break;
            }
        }
        return JSONUtil.toJSONString(resultMap);
    }

    @AjaxAccess
    @Override
    public String checkAuthNameRepeat(Map<String,Object> param)throws BusinessException{
        // Compares names with exact, case-sensitive equality against the view's operations. Any
        // match sets success to false.
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("success",true);
        Long formId = ParamUtil.getLong(param,"formId");
        Long viewId = ParamUtil.getLong(param,"viewId");
        String authName = ParamUtil.getString(param,"authName");
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        FormViewBean formViewBean = formBean.getFormView(viewId);
        for(FormAuthViewBean formAuthViewBean : formViewBean.getOperations()){
            if(formAuthViewBean.getName().equals(authName)){
                resultMap.put("success",false);
                break;
            }
        }
        return JSONUtil.toJSONString(resultMap);
    }


    @Override
    @AjaxAccess
    public String saveAs(Map<String, Object> param) throws BusinessException {
        // Copies one authorization from oldViewId into viewId under a new id and the given name.
        // The copy is never the default, and it keeps the source type unless operationType is
        // non-blank. Field entries, sub-table flags, per-field conditions and, when isApartSetAuth
        // is false, conditional children are all copied.
        Map<String, Object> result = new HashMap<String, Object>();
        Long formId = ParamUtil.getLong(param, "formId");
        Long oldViewId = ParamUtil.getLong(param, "oldViewId");
        Long newViewId = ParamUtil.getLong(param, "viewId");
        Long oldAuthId = ParamUtil.getLong(param, "oldAuthId");
        String authName = ParamUtil.getString(param, "authName");
        String type = ParamUtil.getString(param, "operationType");

        //获取源操作
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        FormViewBean oldViewBean = formBean.getFormView(oldViewId);
        FormAuthViewBean oldAuthViewBean = oldViewBean.getAuthorizaton(oldAuthId);
        FormAuthViewBean formAuthViewBean = new FormAuthViewBean();
        //构建新操作并保存
        FormViewBean formViewBean = formBean.getFormView(newViewId);
        formAuthViewBean.setId(UUIDLong.longUUID());
        formAuthViewBean.setFormViewId(newViewId);
        formAuthViewBean.setName(authName);
        formAuthViewBean.setDefaultAuth(false);
        formAuthViewBean.setType(Strings.isNotBlank(type) ? type : oldAuthViewBean.getType());
        formAuthViewBean.setAdvanceAuthType(oldAuthViewBean.getAdvanceAuthType());
        formAuthViewBean.setContainInitNull(oldAuthViewBean.isContainInitNull());
        //字段操作
        for (Map.Entry<String, FormAuthViewFieldBean> entry : oldAuthViewBean.getFields().entrySet()) {
            FormAuthViewFieldBean oldAuthViewFieldBean = entry.getValue();
            FormAuthViewFieldBean formAuthViewFieldBean = new FormAuthViewFieldBean();
            // Field entries keep the source map's keys. Their content comes from
            // copyBaseProperties, and no new id is assigned here.
            formAuthViewFieldBean.copyBaseProperties(oldAuthViewFieldBean);
            formAuthViewBean.addFormAuthorizationField(entry.getKey(), formAuthViewFieldBean);
        }
        //从表操作
        for (FormAuthorizationTableBean tableAuth : oldAuthViewBean.getFormAuthorizationTableList()) {
            formAuthViewBean.addFormAuthorizationTable(tableAuth.getTableName(), tableAuth.isAdd(), tableAuth.isCopy(),
                    tableAuth.isDelete(), tableAuth.isDeleteAll(), tableAuth.isImportData(), tableAuth.isExportData());
        }
        //字段级条件权限
        for (Map.Entry<String, List<FormAuthViewFieldBean>> entry : oldAuthViewBean.getFieldConditionAuths().entrySet()) {
            List<FormAuthViewFieldBean> subFieldAuthConditionList = entry.getValue();
            List<FormAuthViewFieldBean> newSubFieldAuthConditionList = new ArrayList<FormAuthViewFieldBean>();
            for (FormAuthViewFieldBean oldAuthViewFieldBean : subFieldAuthConditionList) {
                FormAuthViewFieldBean formAuthViewFieldBean = new FormAuthViewFieldBean();
                // Each per-field condition gets a fresh id and a new condition bean owned by that
                // id. The bean keeps the source formula, action type, sort number, keyword and
                // force-check value.
                formAuthViewFieldBean.setId(UUIDLong.longUUID());
                formAuthViewFieldBean.copyBaseProperties(oldAuthViewFieldBean);
                FormConditionActionBean oldConditionBean = oldAuthViewFieldBean.getFormConditionActionBean();
                FormConditionActionBean conditionBean = formBean.getFormConditionActionBean(
                        null,
                        oldConditionBean.getConditionFormula(),
                        formAuthViewFieldBean.getId().toString(),
                        oldConditionBean.getActionType(),
                        null,
                        oldConditionBean.getSortNumber(),
                        oldConditionBean.getKeyword(),
                        null, null, oldConditionBean.getForceCheck()
                );
                formAuthViewFieldBean.setFormConditionActionBean(conditionBean);
                newSubFieldAuthConditionList.add(formAuthViewFieldBean);
            }
            formAuthViewBean.addConditionAuthFieldBean(entry.getKey(), newSubFieldAuthConditionList);
        }
        if (!oldAuthViewBean.isApartSetAuth()) {
            //高级设置
            for (Map.Entry<Long, FormAuthViewBean> entry : oldAuthViewBean.getAuths().entrySet()) {
                FormAuthViewBean oldHighAuthViewBean = entry.getValue();
                FormAuthViewBean highAuthViewBean = new FormAuthViewBean();
                // Each conditional child gets a fresh id and the new authorization as parent. It
                // takes view id and name from the copy but type from the source child, and its
                // condition bean is rebuilt the same way as for field conditions.
                highAuthViewBean.setId(UUIDLong.longUUID());
                highAuthViewBean.setParentId(formAuthViewBean.getId());
                highAuthViewBean.setFormViewId(formAuthViewBean.getFormViewId());
                highAuthViewBean.setName(formAuthViewBean.getName());
                highAuthViewBean.setType(oldHighAuthViewBean.getType());
                highAuthViewBean.setContainInitNull(oldHighAuthViewBean.isContainInitNull());
                for (Map.Entry<String, FormAuthViewFieldBean> temp : oldHighAuthViewBean.getFields().entrySet()) {
                    FormAuthViewFieldBean oldAuthViewFieldBean = temp.getValue();
                    FormAuthViewFieldBean formAuthViewFieldBean = new FormAuthViewFieldBean();
                    formAuthViewFieldBean.copyBaseProperties(oldAuthViewFieldBean);
                    highAuthViewBean.addFormAuthorizationField(temp.getKey(), formAuthViewFieldBean);
                }
                for (FormAuthorizationTableBean tableAuth : oldHighAuthViewBean.getFormAuthorizationTableList()) {
                    highAuthViewBean.addFormAuthorizationTable(tableAuth.getTableName(), tableAuth.isAdd(), tableAuth.isCopy(),
                            tableAuth.isDelete(), tableAuth.isDeleteAll(), tableAuth.isImportData(), tableAuth.isExportData());
                }

                FormConditionActionBean oldConditionBean = oldHighAuthViewBean.getFormConditionActionBean();
                FormConditionActionBean conditionBean = formBean.getFormConditionActionBean(
                        null,
                        oldConditionBean.getConditionFormula(),
                        highAuthViewBean.getId().toString(),
                        oldConditionBean.getActionType(),
                        null,
                        oldConditionBean.getSortNumber(),
                        oldConditionBean.getKeyword(),
                        null, null, oldConditionBean.getForceCheck()
                );
                highAuthViewBean.setFormConditionActionBean(conditionBean);
                formAuthViewBean.addConditonFormAuthViewBean(highAuthViewBean.getId(), highAuthViewBean);
            }
        }

        // The copy is added to the target view of the editing form; the method always reports
        // success.
        formViewBean.addAuthorizaton(formAuthViewBean);
        result.put("success", true);
        return JSONUtil.toJSONString(result);
    }

    @Override
    @AjaxAccess
    public String saveAsByType(Map<String, Object> param) throws BusinessException {
        // With saveAsType "new", saveAs runs once for each id in viewValues. Otherwise each entry
        // of updateAuthIds overwrites an existing authorization with the source's settings.
        String saveAsType = ParamUtil.getString(param, "saveAsType");
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("success", true);
        Long formId = ParamUtil.getLong(param, "formId");
        Long oldAuthId = ParamUtil.getLong(param, "oldAuthId");
        if ("new".equals(saveAsType)) {
            String[] viewValues = ParamUtil.getString(param, "viewValues").split(";");
            String operationType = ParamUtil.getString(param, "operationType");
            for (String viewId : viewValues) {//循环为各视图新建操作
                String authName = ParamUtil.getString(param, "authName");
                Long oldViewId = ParamUtil.getLong(param, "oldViewId");
                Map<String, Object> p = new HashMap<String, Object>();
                p.put("formId", formId);
                p.put("oldViewId", oldViewId);
                p.put("viewId", viewId);
                p.put("oldAuthId", oldAuthId);
                p.put("authName", authName);
                p.put("operationType", operationType);
                saveAs(p);
            }
        } else {
            String[] updateAuthIds = ParamUtil.getString(param, "updateAuthIds").split(";");
            for (String updateAuthId : updateAuthIds) {
                //循环覆盖各视图的操作，格式为 视图id.操作id
                String[] viewAndAuth = updateAuthId.split("\\.");
                //获取源操作
                Map<String, Object> sourceAuth = getAuthById4Edit(oldAuthId, formId);
                //获取目标操作
                Map<String, Object> targerAuth = getAuthById4Edit(Long.valueOf(viewAndAuth[1]), formId);

                //覆盖掉新建操作的视图和操作id
                sourceAuth.put("viewId", viewAndAuth[0]);
                // Reusing the target's id makes saveOrUpdateAuth edit a clone of the target. Its
                // name, type and default flag are kept from the target, while fields, sub-tables
                // and conditions come from the source.
                sourceAuth.put("authId", viewAndAuth[1]);
                //覆盖掉操作名称和类型
                sourceAuth.put("defaultAuth", targerAuth.get("defaultAuth"));
                sourceAuth.put("formId", formId);
                sourceAuth.put("authTitle", targerAuth.get("authTitle"));
                sourceAuth.put("authTypeValue", targerAuth.get("authTypeValue"));
                //清空高级权限id
                String sourceHighAuths = sourceAuth.get("highAuths").toString();
                // Resetting every child's authId and conditionId to "0" makes doAuths create fresh
                // children under the target. As none of the target's old child ids is resubmitted,
                // saveOrUpdateAuth flags them all for deletion.
                if (Strings.isNotEmpty(sourceHighAuths)) {
                    Object sourceObj = JSONUtil.parseJSONString(sourceHighAuths);
                    if (sourceObj instanceof Map) {
                        ((Map) sourceObj).put("authId", "0");
                        ((Map) sourceObj).put("conditionId", "0");
                    } else if (sourceObj instanceof List) {
                        List<Map> array = (List) sourceObj;
                        for (int i = 0; i < array.size(); i++) {
                            Map map = array.get(i);
                            map.put("authId", "0");
                            map.put("conditionId", "0");
                        }
                    }
                    sourceAuth.put("highAuths", JSONUtil.toJSONString(sourceObj));
                }
                String ret = saveOrUpdateAuth(sourceAuth);
                // A conflict message aborts with BusinessException. Targets handled earlier in the
                // loop have already been saved.
                if (ret.length() != 0) {
                    throw new BusinessException(ret);
                }
            }
        }
        return JSONUtil.toJSONString(result);
    }

    @AjaxAccess
    @Override
    public FlipInfo authListPageing(FlipInfo fi, Map<String, Object> params) {
        // formId must arrive as a String because of the cast. The other values go through
        // String.valueOf. A non-blank formView limits the list to that one view.
        String initOperationType = String.valueOf(params.get("initOperationType"));
        Long formId = Long.parseLong((String)params.get("formId"));
        String operationType = String.valueOf(params.get("operationType"));
        String formView = String.valueOf(params.get("formView"));
        FormBean formBean = cap4FormManager.getEditingForm(formId);
        List<AuthListVo> list = new ArrayList<AuthListVo>();
        for (FormViewBean viewBean : formBean.getFormViewList()) {
            if (Strings.isNotBlank(formView)) {
                if(viewBean.getId() != Long.parseLong(formView)){//取值范围限定
                    continue;
                }
            }
            // The shown view name gets one of two fixed prefixes, chosen by whether the view type
            // text equals the ViewType constant.
            String viewShowName;
            if (Enums.ViewType.RentedexForm.getText().equals(viewBean.getFormViewType())) {
                // Views that are not of the RentedexForm type are labelled as mobile.
                viewShowName = "电脑." + viewBean.getFormViewName();
            } else {
                viewShowName = "移动." + viewBean.getFormViewName();
            }
            for (FormAuthViewBean auth : viewBean.getAllOperations()) {
                // Flagged-deleted authorizations are hidden. A non-blank operationType keeps only
                // authorizations of that exact type.
                if (auth.isDelete())
                    continue;
                //按操作类型过滤
                if (Strings.isNotBlank(operationType) && !auth.getType().equals(operationType)){
                    continue;
                }
                //新建、修改类型时不列出显示类型的权限
                if (initOperationType.equals(Enums.FormAuthorizationType.add.getKey()) ||
                        initOperationType.equals(Enums.FormAuthorizationType.update.getKey())) {
                    if(auth.getType().equals(Enums.FormAuthorizationType.show.getKey())){
                        continue;
                    }
                }
                AuthListVo showVo = new AuthListVo();
                // The id is "viewId.authId", which saveAsByType splits on the dot to find the
                // target view and authorization.
                showVo.setAuthId(viewBean.getId() + "." + auth.getId());
                showVo.setAuthName(auth.getName());
                showVo.setViewName(viewShowName);
                showVo.setAuthType(Enums.FormAuthorizationType.getEnumByKey(auth.getType()).getText());
                list.add(showVo);
            }
        }
        // The full filtered list is placed in the FlipInfo as is; no page slicing happens here.
        fi.setData(list);
        return fi;
    }


    /**
     * Injected; only checkSerialNumberLength reads formCacheManager.
     */
    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }
}
