/*
 * Serves the Ajax calls behind the editor for data links between forms. It reads a source form's
 * fields and tables, reads back a saved relation for editing, saves a relation, lists a form's
 * inner relations and triggers, and checks whether an auto-collect step would close a loop of
 * tables. Saving builds one FormRelationshipBean from the request map, with one
 * FormRelationshipMapBean per mapping entry, gathering condition formulas into a list along the
 * way. It then replaces the relation's old formulas and row, binds a service or rebuilds
 * reflection relations, saves the row and rebuilds the cached source form. Every instance field is
 * an injected collaborator, and the cache manager is both the read path and what each save
 * refreshes.
 */
package com.rentedex.cap4.form.modules.engin.businessRelation;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormRelationshipBeanSortComparatorByDate;
import com.rentedex.cap4.form.util.FormTriggerBeanSortComparatorByDate;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.business.bind.IMagicBindServicesHandle;
import com.rentedex.cap4.magic.business.incision.ICAP4MagicIncisionManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.IncisionResult;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.cap4.magic.vo.MagicFormTableBean;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.DataContainer;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;

/**
 * Holds no per-request state; each field is a collaborator filled through the setters at the end
 * of the class.
 */
public class CAP4FormInnerBusinessManagerImpl implements CAP4FormInnerBusinessManager {
	private CAP4FormDesignManager cap4FormDesignManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	/**
	 * Store of relation rows; a save deletes the old row by id and then saves the rebuilt one
	 * under the same id.
	 */
	private CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO;
	/**
	 * Inserts the condition and collect formulas built during a save, and deletes the formulas of
	 * the relation being replaced.
	 */
	private FormulaDAO formulaDAO;
	private CAP4FormBusinessRelationManager cap4FormBusinessRelationManager;
	private ICAP4MagicIncisionManager cap4MagicIncisionManager;
	/**
	 * Used only when a relation targets a service interface, to bind the saved relation to that
	 * service.
	 */
	private IMagicBindServicesHandle magicBindServicesHandle;
	/**
	 * Loads an interface definition by the mapping's targetId, both to translate filter conditions
	 * and to copy its business, version and method into mapping params.
	 */
	private IMagicInterfaceDefineDao magicInterfaceDefineDao;
	/**
	 * Reflection relations of a form-targeting relation are deleted by relation id and written
	 * again on each save.
	 */
	private IMagicReflectionRelationDao magicReflectionRelationDao;

	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormInnerBusinessManagerImpl.class);
	/**
	 * Together with businessManager4, finds the business a target form belongs to so its name can
	 * be shown beside the form name.
	 */
	private CapBizConfigItemManager capBizConfigItemManager;
	/**
	 * Resolves the interface entry behind a mapping from a call-point string built in
	 * getRelationConfigInfo.
	 */
	public ICAP4MagicManager cap4MagicManager;
	private BusinessManager businessManager4;

	/**
	 * Returns the source form's fields, id, comma-joined table names, unique fields and a
	 * showSystem flag, or null when params is null or sourceType names neither supported owner
	 * type.
	 */
	@AjaxAccess
	@Override
	public Map<String, Object> getFormSource4Relation(Map<String, Object> params) throws BusinessException {
		if (params == null) {
			return null;
		}
		// A missing formId becomes 0 and a missing sourceType becomes an empty string; both are
		// still passed on to getFormBean.
		long formId = ParamUtil.getLong(params, "formId", 0L);
		String sourceType = ParamUtil.getString(params, "sourceType", "");
		MagicFormBean fb = getFormBean(formId, sourceType);
		if (fb == null) {
			return null;
		}

		// Joins table names with commas; the counter puts a comma only before the second and later
		// names, so tables A and B give "A,B".
		String targetTable = "";
		int i = 0;
		for (MagicFormTableBean temp : fb.getTableList()) {
			if (i > 0) {
				targetTable = targetTable + ",";
			}
			targetTable = targetTable + temp.getTableName();
			i++;
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("allFieldBean", fb.getAllFieldBeans(1));
		result.put("formId", String.valueOf(fb.getId()));
		// showSystem is the inverse of isFlowForm, so a flow form gets false and any other form
		// gets true.
		result.put("showSystem", !fb.isFlowForm());
		result.put("tableName", targetTable);

		result.put("uniqueList", fb.getUniqueFieldList());
		return result;
	}

	/**
	 * Maps only the two default form owner types; any other sourceType, including null, yields
	 * null, which callers treat as nothing found.
	 */
	private MagicFormBean getFormBean(Long formId, String sourceType) {
		MagicFormBean result = null;
		if (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(sourceType)) {
			result = new MagicFormBean(MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3, formId);
		} else if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(sourceType)) {
			result = new MagicFormBean(MagicEnums.ServiceOwnerType.DEFAULT_FORM, formId);
		}
		return result;
	}

	/**
	 * Rebuilds the editor view of a saved relation; the result takes one of two shapes depending
	 * on whether the target resolves to a form or to a service interface.
	 */
	@AjaxAccess
	@Override
	public Map<String, Object> getRelationConfigInfo(Map<String, Object> params) throws BusinessException {
		// A missing relationId becomes 0; when the cache holds no relation under that id the
		// method returns null.
		long relationId = ParamUtil.getLong(params, "relationId", 0L);
		FormRelationshipBean ship = cap4FormCacheManager.getFormRelationshipBean(relationId);
		if (ship == null) {
			return null;
		}
		long targetFormId = ship.getTargetFormId();
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", "1");
		result.put("targetSoureType", ship.getTargetFormVersion());
		Map<String, Object> targetInfo = new HashMap<String, Object>();
		result.put("name", ship.getName());
		List<String> mapShipBean = new ArrayList<String>();
		// When the stored target version matches no owner type, both branches are skipped and the
		// result carries only the relation's own settings and an empty shipList.
		MagicEnums.ServiceOwnerType providerType = MagicEnums.ServiceOwnerType.getEnumByType(ship.getTargetFormVersion());
		if (providerType != null) {
			MagicFormBean fb = new MagicFormBean(providerType, targetFormId);
			if (fb.isNull()) {// 结果为空，证明查询出来的对象不是表单，是rest/rpc 的棒棒糖
				result.put("interface", "1");
				Map<String, MagicInterfaceDefineEntity> targetInterface = new HashMap<String, MagicInterfaceDefineEntity>();
				for (FormRelationshipMapBean t : ship.getRelationMapList()) {
					String point = "";
					MagicEnums.BusinessMethodType st = null;
					// Builds the call point as relation id plus a suffix chosen by the relation
					// type: for relation 42 with selected field "field0001" a user relation gives
					// "42_field0001". showSystem is rewritten on each pass, so the last mapping
					// decides it.
					if (FormRelationEnums.ViewSelectType.user.getKey() == t.getRelationshipBean().getRelationType()) {
						result.put("showSystem", false);
						st = MagicEnums.BusinessMethodType.RELATION_USER;
						point = t.getRelationshipBean().getId() + "_" + t.getSelectedField();
					} else if (FormRelationEnums.ViewSelectType.auto_increase_row.getKey() == t.getRelationshipBean().getRelationType()) {
						result.put("showSystem", false);
						st = MagicEnums.BusinessMethodType.RELATION_USER;
						point = t.getRelationshipBean().getId() + "_" + FormRelationEnums.ViewSelectType.auto_increase_row.name();
					} else {
						result.put("showSystem", true);
						st = MagicEnums.BusinessMethodType.RELATION_SYS;
						// Every other relation type uses the condition formula id as the suffix
						// and is looked up as a system method.
						point = t.getRelationshipBean().getId() + "_" + t.getConditionFormulaId();
					}

					MagicInterfaceDefineEntity entity = cap4MagicManager.getServiceEntryByCallPoint(point, st);
					Map<String, Object> dc = convertShipBean(t, entity);
					// targetId and the targetInterface entry are added only when an interface was
					// found for the call point.
					if (entity != null) {
						dc.put("targetId", String.valueOf(entity.getId()));
						// Keyed by interface id, so several mappings that share one interface
						// produce a single targetInfo entry.
						targetInterface.put(String.valueOf(entity.getId()), entity);
					}
					mapShipBean.add(JSONUtil.toJSONString(dc));
				}
				// A system relation type selects the RELATION_SYS method name and every other type
				// selects RELATION_USER; details are built with it for each interface collected
				// above.
				String relationT = ship.getRelationType() == FormRelationEnums.ViewSelectType.system.getKey() ? MagicEnums.BusinessMethodType.RELATION_SYS.getName() : MagicEnums.BusinessMethodType.RELATION_USER.getName();
				for (MagicInterfaceDefineEntity entity : targetInterface.values()) {
					MagicServiceDetail detail = MagicPrivateUtils.convert(entity, relationT);
					targetInfo.put(detail.getId(), detail);
				}
				result.put("targetInfo", targetInfo);
			} else {
				result.put("interface", "0");
				targetInfo.put("targetFormId", String.valueOf(targetFormId));
				// When the target form belongs to a business config, the display name becomes form
				// name plus business name in brackets, for example "Orders(Sales)".
				CapBizConfigItem item = capBizConfigItemManager.findBizInfoByFormId(targetFormId);
				if (item != null) {
					BizConfigBean bean = businessManager4.findBizConfigById(item.getBizId());
					targetInfo.put("name", fb.getFormName() + "(" + bean.getName() + ")");
				} else {
					targetInfo.put("name", fb.getFormName());
				}
				targetInfo.put("allFieldBean", fb.getAllFieldBeans(1));
				targetInfo.put("uniqueList", fb.getUniqueFieldList());
				result.put("showSystem", !fb.isFlowForm());
				result.put("targetInfo", targetInfo);
				String targetTable = "";
				int i = 0;
				for (MagicFormTableBean temp : fb.getTableList()) {
					if (i > 0) {
						targetTable = targetTable + ",";
					}
					targetTable = targetTable + temp.getTableName();
					i++;
				}
				targetInfo.put("tableName", targetTable);
				// Form-targeting mappings are serialized by their own toJSON, not by
				// convertShipBean.
				for (FormRelationshipMapBean t : ship.getRelationMapList()) {
					mapShipBean.add(t.toJSON());
				}
			}
		}

		// shipList holds one JSON string per mapping in both branches.
		result.put("shipList", mapShipBean);
		result.put("relationType", ship.getRelationType());
		result.put("state", ship.getState());
		result.put("relationObjType", ship.getRelationObjType());
		return result;
	}

	/**
	 * Flattens one mapping into a map for the editor: field pairs, comma-joined show, query, sort
	 * and trigger lists, condition display text and interflow conditions. Display names come from
	 * the interface's result attributes where the names match.
	 */
	public Map<String, Object> convertShipBean(FormRelationshipMapBean ship, MagicInterfaceDefineEntity entity) {
		Map<String, Object> dc = ship.toJsonObject(null);
		dc.put("outServiceParams", ship.getParams("outServiceParams"));
		List<DataContainer> dcList = new ArrayList<DataContainer>();
		// Each stored field pair map is copied entry by entry into its own DataContainer.
		for (Map<String, String> map : ship.getRelationFieldMap()) {
			DataContainer relationDc = new DataContainer();
			for (Map.Entry<String, String> entry : map.entrySet()) {
				relationDc.put(entry.getKey(), entry.getValue());
			}
			dcList.add(relationDc);
		}
		String relationT = ship.getRelationshipBean().getRelationType() == FormRelationEnums.ViewSelectType.system.getKey() ? MagicEnums.BusinessMethodType.RELATION_SYS.getName() : MagicEnums.BusinessMethodType.RELATION_USER.getName();
		MagicServiceDetail serviceDetail = MagicPrivateUtils.convert(entity, relationT);
		// Indexes the interface's result attributes by name so stored display texts can be
		// replaced with current display names.
		Map<String, AttributeType> attributeTypeMap = new HashMap<String, AttributeType>();
		for (AttributeType at : serviceDetail.getResultConfig().getAttrs()) {
			attributeTypeMap.put(at.getName(), at);
		}
		dc.put("relationFieldList", dcList);
		// A null or empty show list writes an empty showFieldList and no showFieldListText key.
		if (Strings.isEmpty(ship.getShowFieldList())) {
			dc.put("showFieldList", "");
		} else {
			String showFieldListStr = "";
			String showFieldListText = "";
			int i = 0;
			for (SimpleObjectBean field : ship.getShowFieldList()) {
				if (i > 0) {
					showFieldListStr = showFieldListStr + ",";
					showFieldListText = showFieldListText + ",";
				}
				showFieldListStr = showFieldListStr + field.getName();
				// A known attribute shows its display name plus the last bracketed suffix of the
				// stored value: value "Amount(sum)" with display "Total" gives substring "(sum"
				// plus ")", so "Total(sum)". Unknown names keep the stored value unchanged.
				if (attributeTypeMap.containsKey(field.getName())) {
					showFieldListText = showFieldListText + attributeTypeMap.get(field.getName()).getDisplayName();
					if (Strings.isNotBlank(field.getValue()) && field.getValue().contains("(") && field.getValue().contains(")")) {
						int start = field.getValue().lastIndexOf("(");
						int end = field.getValue().lastIndexOf(")");
						showFieldListText = showFieldListText + field.getValue().substring(start, end) + ")";
					}
				} else {
					showFieldListText = showFieldListText + field.getValue();
				}
				i++;
			}
			dc.put("showFieldList", showFieldListStr);
			dc.put("showFieldListText", showFieldListText);
		}
		// This lookup from AppContext shadows the injected field inside this method.
		CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
		FormBean sourceForm = cap4FormCacheManager.getForm(ship.getRelationshipBean().getSourceFormId());
		FormFormulaBean formulab = null;
		// For relation type 1, query fields are listed as well as the filter condition.
		if (ship.getRelationshipBean().getRelationType() == 1) {
			if (Strings.isEmpty(ship.getQueryFieldList())) {
				dc.put("queryFieldList", "");
			} else {
				String queryFieldListStr = "";
				String queryFieldListText = "";
				int i = 0;
				for (SimpleObjectBean field : ship.getQueryFieldList()) {
					if (i > 0) {
						queryFieldListStr = queryFieldListStr + ",";
						queryFieldListText = queryFieldListText + ",";
					}
					queryFieldListStr = queryFieldListStr + field.getName();
					queryFieldListText = queryFieldListText + field.getValue();
					i++;
				}
				dc.put("queryFieldList", queryFieldListStr);
				dc.put("queryFieldListText", queryFieldListText);
			}
			// A condition id of 0 means no condition; a failed load is logged at info level and
			// the condition is left out of the result.
			if (0 != ship.getConditionFormulaId()) {
				try {
					formulab = cap4FormCacheManager.loadFormFormulaBean(sourceForm, Long.valueOf(ship.getConditionFormulaId()));
				} catch (BusinessException e) {
					LOGGER.info("获取条件异常：" + e.getMessage(), e);
				}
				if (formulab != null) {
					dc.put("dataFilterCondition", formulab.getFormulaForDisplay(MagicPrivateUtils.convert(entity), 1));
				}
			}
		} else if (0 != ship.getConditionFormulaId()) {
			try {
				formulab = cap4FormCacheManager.loadFormFormulaBean(sourceForm, Long.valueOf(ship.getConditionFormulaId()));
			} catch (BusinessException e) {
				LOGGER.info("获取条件异常：" + e.getMessage(), e);
			}
			if (formulab != null) {
				if (FormRelationEnums.ViewSelectType.system.getKey() == ship.getRelationshipBean().getRelationType()) {
					String sysJson = FormUtil.getConditionJson(formulab.getFormulaForDisplay());
					// The condition JSON is expected to be a list of string-to-string maps, each
					// copied into a DataContainer.
					List<Map<String, String>> sysRelationFieldMap = (List<Map<String, String>>) JSONUtil.parseJSONString(sysJson);
					List<DataContainer> sysRelation = new ArrayList<DataContainer>();
					for (Map<String, String> map : sysRelationFieldMap) {
						DataContainer sysRelationDc = new DataContainer();
						for (Map.Entry<String, String> entry : map.entrySet()) {
							sysRelationDc.put(entry.getKey(), entry.getValue());
						}
						sysRelation.add(sysRelationDc);
					}
					dc.put("sysRelationFieldMap", sysRelation);

				} else {
					dc.put("dataFilterCondition", formulab.getFormulaForDisplay(MagicPrivateUtils.convert(entity), 1));
				}

			}
		}
		// Sort fields are rendered under sortInfo and sortDisplay inside one nested container, the
		// same two keys the save path reads back.
		if (ship.getSortFieldList() != null) {
			DataContainer sortMap = new DataContainer();
			List<Map<String, String>> fieldSortList = new LinkedList();
			setMapList4SimpleObject("sortInfo", "sortDisplay", ship.getSortFieldList(), sortMap, attributeTypeMap);
			dc.put("sortFieldList", sortMap);
		}
		// Interflow condition maps are copied into DataContainers; when there are none, an empty
		// list is still put at the end.
		List<DataContainer> interflowConditionMaps = new ArrayList<DataContainer>();
		DataContainer interflowCondtionItem = null;
		if (ship.getInterflowConditionMapList() != null) {
			for (Map<String, Object> map : ship.getInterflowConditionMapList()) {
				interflowCondtionItem = new DataContainer();
				interflowCondtionItem.putAll(map);
				interflowConditionMaps.add(interflowCondtionItem);
			}
		}
		// An empty trigger set is written as "" under controlTriggerSet; otherwise names and
		// values are joined into controlTriggerList and controlTriggerText.
		if (Strings.isEmpty(ship.getControlTriggerSet())) {
			dc.put("controlTriggerSet", "");
		} else {
			String controlTriggerList = "";
			String controlTriggerText = "";
			int i = 0;
			for (SimpleObjectBean field : ship.getControlTriggerSet()) {
				if (i > 0) {
					controlTriggerList = controlTriggerList + ",";
					controlTriggerText = controlTriggerText + ",";
				}
				controlTriggerList = controlTriggerList + field.getName();
				controlTriggerText = controlTriggerText + field.getValue();
				i++;
			}
			dc.put("controlTriggerList", controlTriggerList);
			dc.put("controlTriggerText", controlTriggerText);
		}

		dc.put("interflowConditionMapList", interflowConditionMaps);
		return dc;
	}

	/**
	 * Writes the comma-joined item names under key name and their display strings under key value.
	 * Each display is the attribute display name, or the system field text when no attribute
	 * matches, plus any bracketed part of the stored value and, for order-by lists, the sort
	 * symbol.
	 */
	public static void setMapList4SimpleObject(String name, String value, List<SimpleObjectBean> list, Map<String, Object> map, Map<String, AttributeType> attributeTypeMap) {
		StringBuilder names = new StringBuilder("");
		StringBuilder values = new StringBuilder("");
		// 判断是否为orderBy列表
		boolean isOrderBy = "orderByNameList".equals(name) || "oldOrderByNameList".equals(name) || "sortInfo".equals(name);
		for (int i = 0; i < list.size(); i++) {
			StringBuilder temp = new StringBuilder("");
			SimpleObjectBean o = list.get(i);
			// The separator is left off after the last item, so three items give "a,b,c".
			String s = i == list.size() - 1 ? "" : ",";
			String n = o.getName();// int $Admin U员编$(id=1,ext1=4020,ext3=false)
			names.append(n).append(s);
			String v = o.getValue();// String U员编$(ext1=16,ext3=true)
			// Drops everything up to the first dot, so "t1.field0005" becomes "field0005"; a name
			// with no dot stays whole because indexOf returns -1.
			String fieldName = n.substring(n.indexOf(".") + 1);
			String realDisplay = null;
			AttributeType at = attributeTypeMap.get(fieldName);
			if (at != null) {
				realDisplay = at.getDisplayName();
			} else {
				// Without a matching attribute, the full name n, not the stripped one, is looked
				// up among the system data fields.
				realDisplay = FormulaEnums.SystemDataField.getEnumByKey(n).getText();
			}
			temp.append(realDisplay);
			// Copies from the first "(" through the first ")" inclusive, and only when the "("
			// comes first; value "x(asc)" adds "(asc)".
			if (v.contains("(") && v.contains(")") && v.indexOf("(") < v.indexOf(")")) {
				temp.append(v.substring(v.indexOf("("), v.indexOf(")") + 1));
			}
			if (isOrderBy) {
				// The order symbol is looked up from the original stored value, before v is
				// replaced by the display text.
				SimpleObjectBean.OrderByValue order = SimpleObjectBean.OrderByValue.getEnumByKey(v);
				temp.append(order.getSymbol());
			}
			// From here v holds the built display text, which is what goes into the values list.
			v = temp.toString();
			values.append(v).append(s);
		}
		map.put(name, names.toString());
		map.put(value, values.toString());
	}

	/**
	 * Runs in a fixed order: it builds the relation and its mappings in memory while collecting
	 * formulas, deletes the old formulas and inserts the new ones, deletes the old row, binds the
	 * service or rebuilds reflections, saves the row and reloads the source form in cache. The
	 * result is JSON with success and a nested result holding id, name and type.
	 */
	private String handleSaveInnerRelation(Map<String, Object> infoMap, boolean isService) throws BusinessException {
		// 拼接返回参数
		Map<String, Object> dc = new HashMap<String, Object>();
		// 构造formRelationshipBean对象
		FormRelationshipBean formRelationshipBean = new FormRelationshipBean();
		boolean isNew = false;
		// id
		Long relationId = ParamUtil.getLong(infoMap, "id", 0L);
		FormRelationshipBean oldRelationshipBean = null;
		// An id of 0 marks a new relation and gets a fresh id; an existing id copies creator and
		// creation time from the cached relation, so that relation must still be in cache at this
		// point.
		if (relationId.equals(0L)) {
			relationId = UUIDLong.longUUID();
			isNew = true;
			// 设置创建人与创建时间
			formRelationshipBean.setCreateId(AppContext.currentUserId());
			formRelationshipBean.setCreateTime(DateUtil.currentDate());
			// 设置创建时间为修改时间
			formRelationshipBean.setModifyTime(DateUtil.currentDate());
		} else {
			oldRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
			formRelationshipBean.setCreateId(oldRelationshipBean.getCreateId());
			formRelationshipBean.setCreateTime(oldRelationshipBean.getCreateTime());
			// 设置修改时间为当前时间
			formRelationshipBean.setModifyTime(DateUtil.currentDate());
		}
		// 设置集合关系主键为当前主键
		formRelationshipBean.setId(relationId);
		// 名称
		String name = ParamUtil.getString(infoMap, "name");
		formRelationshipBean.setName(name);
		// 状态
		int state = ParamUtil.getInt(infoMap, "state");
		formRelationshipBean.setState(state);
		// 业务关系类型（目前默认为数据联动，不显示）
		formRelationshipBean.setApplicationType(FormRelationEnums.relationApplicationType.inner.getKey());
		// 目标对象（要联动的其他表单vs）
		String relationObjType = ParamUtil.getString(infoMap, "targetType");
		// 是否是自动汇总（collect or data_show）
		boolean isAutoCollect = false;
		// Only the current-form target type marks an auto-collect relation, which skips the
		// per-mapping targetType param and, later, the reflection step.
		if (FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(relationObjType)) {
			isAutoCollect = true;
		}
		formRelationshipBean.setRelationObjType(relationObjType);

		// 数据控制方式（非自动汇总且非调用服务时的数据控制方式:选人V调用系统，自动汇总V调用服务）
		int relationType = ParamUtil.getInt(infoMap, "relationType");
		formRelationshipBean.setRelationType(relationType);
		// 当前源id；
		Long sourceFormId = ParamUtil.getLong(infoMap, "sourceFormId");
		formRelationshipBean.setSourceFormId(sourceFormId);
		// targetFormId(当为调用服务，且数据控制方式为选人时，目标表单id为0)
		Long targetFormId = ParamUtil.getLong(infoMap, "targetId", 0L);
		formRelationshipBean.setTargetFormId(targetFormId);
		// 目标表
		String targetTable = ParamUtil.getString(infoMap, "targetTable");
		formRelationshipBean.setTargetTable(targetTable);

		// 数据映射关系 map
		Object mappingObj = infoMap.get("relationMapList");
		List<FormRelationshipMapBean> mappingBeanList = new LinkedList<FormRelationshipMapBean>();
		formRelationshipBean.setRelationMapList(mappingBeanList);
		FormRelationshipMapBean formRelationshipMapBean = null;
		// relationMapList must be a list in the request; each item is read as a map of one
		// mapping's settings.
		List relationMapList = (List) mappingObj;
		FormBean sourceForm = cap4FormCacheManager.getForm(sourceFormId);
		// Collects the formulas of every mapping so they can be inserted in one batch after the
		// old ones are deleted.
		List<CtpFormula> list = new ArrayList<CtpFormula>();
		for (Object temp : relationMapList) {
			Map<String, Object> oneMapping = (Map<String, Object>) temp;
			formRelationshipMapBean = new FormRelationshipMapBean();

			if (!isAutoCollect) {
				formRelationshipMapBean.getParams().put("targetType", ParamUtil.getString(infoMap, "targetType"));
			}

			// 数据控制方式为选人，调用选人界面
			if (FormRelationEnums.ViewSelectType.user.getKey() == relationType) {
				// 关联字段
				formRelationshipMapBean.setSelectedField(String.valueOf(oneMapping.get("selectedField")));
				// 是否自动填新行
				formRelationshipMapBean.setFillInRow(ParamUtil.getInt(oneMapping, "fillInRow"));
				// 自定义按钮名称
				formRelationshipMapBean.setButtonName(ParamUtil.getString(oneMapping, "buttonName"));
				// 自定义按钮摆放位置
				formRelationshipMapBean.setButtonLocation(ParamUtil.getString(oneMapping, "buttonLocation"));
				// 源记录的字段值是否可编辑
				formRelationshipMapBean.setEditFieldValue(ParamUtil.getInt(oneMapping, "editFieldValue"));
				// 是否选择重复数据自动填充
				formRelationshipMapBean.setAutoFillRepeat(ParamUtil.getInt(oneMapping, "autoFillRepeat"));
				// 是否设置选人界面样式
				int viewThrough = ParamUtil.getInt(oneMapping, "viewThrough");
				formRelationshipMapBean.setViewThrough(viewThrough);
				// PC and phone views are read only when viewThrough is 1 and otherwise stay unset;
				// listThrough below works the same way.
				if (1 == viewThrough) {
					// 设置PC端自定义界面
					String pcView = ParamUtil.getString(oneMapping, "pcView");
					formRelationshipMapBean.setPcView(pcView);
					// 设置移动端自定义界面
					String phoneView = ParamUtil.getString(oneMapping, "phoneView");
					formRelationshipMapBean.setPhoneView(phoneView);
				}
				// 是否设置选人列表界面样式
				int listThrough = ParamUtil.getInt(oneMapping, "listThrough");
				formRelationshipMapBean.setListThrough(listThrough);
				if (1 == listThrough) {
					// 设置PC端自定义界面
					String listPcView = ParamUtil.getString(oneMapping, "listPcView");
					formRelationshipMapBean.setListPcView(listPcView);
					// 设置移动端自定义界面
					String listPhoneView = ParamUtil.getString(oneMapping, "listPhoneView");
					formRelationshipMapBean.setListPhoneView(listPhoneView);
				}

				// 字段映射关系
				List mapping = (List) oneMapping.get("mapping");
				List<Map<String, String>> mappingList = new LinkedList<Map<String, String>>();
				// Each {"source":s,"target":t} entry becomes a one-entry map {s:t}, so
				// {"source":"field1","target":"field9"} is stored as {"field1":"field9"}.
				for (Object obj : mapping) {
					Map<String, String> finalMapping = new HashMap<String, String>();
					Map<String, String> map = (Map<String, String>) obj;
					finalMapping.put(map.get("source"), map.get("target"));
					mappingList.add(finalMapping);
				}
				formRelationshipMapBean.setRelationFieldMap(mappingList);

				String showList = ParamUtil.getString(oneMapping, "showFieldList");
				String showTextList = ParamUtil.getString(oneMapping, "showFieldListText");
				// Names and display texts arrive as two parallel comma-joined strings and are
				// paired into SimpleObjectBeans by FormUtil.
				formRelationshipMapBean.setShowFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.ShowField.getKey(), showList, showTextList));

				// 排序字段
				String sortFieldList = ParamUtil.getString(oneMapping, "sortFieldList");
				if (Strings.isNotBlank(sortFieldList)) {
					// The sort setting is a JSON object whose sortInfo and sortDisplay strings
					// match what convertShipBean sends out.
					Map sortMap = (Map) JSONUtil.parseJSONString(sortFieldList, Map.class);
					if (sortMap != null) {
						String sortInfo = (String) sortMap.get("sortInfo");
						String sortDisplay = (String) sortMap.get("sortDisplay");
						formRelationshipMapBean.setSortFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.OrderBy.getKey(), sortInfo, sortDisplay));
					}
				}

				String queryFieldList = ParamUtil.getString(oneMapping, "queryFieldList");
				String queryFieldListText = ParamUtil.getString(oneMapping, "queryFieldListText");
				formRelationshipMapBean.setQueryFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.ShowField.getKey(), queryFieldList, queryFieldListText));

				// 源记录中数据过滤条件
				String condition = String.valueOf(oneMapping.get("dataFilterCondition"));
				// With no filter condition, the condition id is 0 and interflow conditions are
				// kept when the mapping supplies them; they are stored only in this case.
				if (StringUtil.checkNull(condition)) {
					formRelationshipMapBean.setConditionFormulaId(0L);
					// 选人控制方式时的流转条件
					if (oneMapping.containsKey("interflowConditionMapList")) {
						List<Map<String, Object>> interflowConditionMapList = (List<Map<String, Object>>) oneMapping.get("interflowConditionMapList");
						formRelationshipMapBean.setInterflowConditionMapList(interflowConditionMapList);
					}
					// 选人控制方式时的流转条件 - 结束
				} else {
					// A service condition is translated against the interface definition and only
					// its id is kept on the mapping; a form condition gets a fresh id, is parsed
					// from text and is attached to the mapping as well.
					if (isService) {
						long targetId = ParamUtil.getLong(oneMapping, "targetId", 0L);
						MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(targetId);
						FormFormulaBean filterFormula = MagicPrivateUtils.convertFormula4Magic(condition, sourceForm, MagicPrivateUtils.convert(entity), 1);
						//临时为条件入库
						list.add(sourceForm.newCTPFormula4Save(filterFormula, 2));
						formRelationshipMapBean.setConditionFormulaId(filterFormula.getFormulaId());
					} else {
						FormFormulaBean filterFormula = new FormFormulaBean(sourceForm);
						filterFormula.setId(UUIDLong.longUUID());
						filterFormula.loadFromFormula(condition);
						//直接入库
						list.add(sourceForm.newCTPFormula4Save(filterFormula, 2));// 这句必须写在dao save之前
						formRelationshipMapBean.setConditionFormulaId(filterFormula.getFormulaId());
						formRelationshipMapBean.setConditionFormula(filterFormula);
					}
				}
			}
			// 数据控制方式为自动汇总，调用自动汇总界面
			else if (FormRelationEnums.ViewSelectType.auto_collect.getKey() == relationType) {
				// Auto-collect settings are filled in by packageCollectMapping, which adds any
				// formulas it builds to the same batch list.
				packageCollectMapping(formRelationshipMapBean, oneMapping, sourceForm, list);
			}

			// 自动填写 调用服务（原数据控制方式）
			else {
				// 等待发送刷新
				formRelationshipMapBean.setWaitSentRefresh(ParamUtil.getInt(oneMapping, "waitSentRefresh", 0));
				String refreshOperation = ParamUtil.getString(oneMapping, "refreshOperation", "");
				if (Strings.isNotBlank(refreshOperation)) {
					// The refresh operation is a JSON object whose addAuthView and updateAuthView
					// entries are stored only when not blank; the trigger refresh operation below
					// is read the same way.
					Map<String, String> operationMap = (Map<String, String>) JSONUtil.parseJSONString(refreshOperation);
					String addAuthView = operationMap.get("addAuthView");
					if (Strings.isNotBlank(addAuthView)) {
						formRelationshipMapBean.setRefreshOperationAdd(addAuthView);
					}
					String updateAuthView = operationMap.get("updateAuthView");
					if (Strings.isNotBlank(updateAuthView)) {
						formRelationshipMapBean.setRefreshOperationUpdate(updateAuthView);
					}
				}
				String triggerRefreshOperation = ParamUtil.getString(oneMapping, "triggerRefreshOperation", "");
				if (Strings.isNotBlank(triggerRefreshOperation)) {
					Map<String, String> operationMap = (Map<String, String>) JSONUtil.parseJSONString(triggerRefreshOperation);
					String addAuthView = operationMap.get("addAuthView");
					if (Strings.isNotBlank(addAuthView)) {
						formRelationshipMapBean.setTriggerOperationAdd(addAuthView);
					}
					String updateAuthView = operationMap.get("updateAuthView");
					if (Strings.isNotBlank(updateAuthView)) {
						formRelationshipMapBean.setTriggerOperationUpdate(updateAuthView);
					}
				}
				String controlTriggerList = ParamUtil.getString(oneMapping, "controlTriggerList", "");
				if (Strings.isNotBlank(controlTriggerList)) {
					String controlTriggerText = ParamUtil.getString(oneMapping, "controlTriggerText", "");
					formRelationshipMapBean.setControlTriggerSet(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.ShowField.getKey(), controlTriggerList, controlTriggerText));
				}

				formRelationshipMapBean.setRefreshButton(ParamUtil.getInt(oneMapping, "refreshButton", 0));
				// Button name and location are kept only when the refresh button is switched on
				// with 1.
				if (1 == formRelationshipMapBean.getRefreshButton()) {
					formRelationshipMapBean.setButtonName(ParamUtil.getString(oneMapping, "buttonName"));
					formRelationshipMapBean.setButtonLocation(ParamUtil.getString(oneMapping, "buttonLocation"));
				}
				// 排序设置
				String sortInfo = ParamUtil.getString(oneMapping, "sortInfo", "");
				if (Strings.isNotBlank(sortInfo)) {// 排序设置
					String sortDisplay = ParamUtil.getString(oneMapping, "sortDisplay", "");
					formRelationshipMapBean.setSortFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.OrderBy.getKey(), sortInfo, sortDisplay));
				}
				// 字段映射关系
				List mapping = (List) oneMapping.get("mapping");
				List<Map<String, String>> mappingList = new LinkedList<Map<String, String>>();
				for (Object obj : mapping) {
					Map<String, String> finalMapping = new HashMap<String, String>();
					Map<String, String> map = (Map<String, String>) obj;
					finalMapping.put(map.get("source"), map.get("target"));
					mappingList.add(finalMapping);
				}
				formRelationshipMapBean.setRelationFieldMap(mappingList);
				// Only this branch gives the mapping an id here, taken from the low 64 bits of a
				// random UUID.
				formRelationshipMapBean.setId(UUID.randomUUID().getLeastSignificantBits());
				// 源记录中数据过滤条件
				String condition = oneMapping.get("dataFilterCondition") == null ? "" : String.valueOf(oneMapping.get("dataFilterCondition"));
				if (Strings.isBlank(condition)) {
					formRelationshipMapBean.setConditionFormulaId(0L);
				} else {
					if (isService) {
						long targetId = ParamUtil.getLong(oneMapping, "targetId", 0L);
						MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(targetId);
						FormFormulaBean filterFormula = MagicPrivateUtils.convertFormula4Magic(condition, sourceForm, MagicPrivateUtils.convert(entity), 1);
						//直接入库
						list.add(sourceForm.newCTPFormula4Save(filterFormula, 2));// 这句必须写在dao save之前
						formRelationshipMapBean.setConditionFormulaId(filterFormula.getFormulaId());
						formRelationshipMapBean.setConditionFormula(filterFormula);
					} else {
						FormFormulaBean filterFormula = new FormFormulaBean(sourceForm);
						filterFormula.setId(UUIDLong.longUUID());
						filterFormula.loadFromFormula(condition);
						//直接入库
						list.add(sourceForm.newCTPFormula4Save(filterFormula, 2));// 这句必须写在dao save之前
						formRelationshipMapBean.setConditionFormulaId(filterFormula.getFormulaId());
						formRelationshipMapBean.setConditionFormula(filterFormula);
					}

				}
			}
			// paramsArray is a JSON list whose items are each parsed again as a JSON map; each
			// becomes a SimpleObjectBean with name attrName, value attrMapping, type and display,
			// stored under outServiceParams, which convertShipBean reads back.
			String paramsStr = ParamUtil.getString(oneMapping, "paramsArray", null);
			if (paramsStr != null) {
				List<Object> paramsArray = (List<Object>) JSONUtil.parseJSONString(paramsStr, List.class);
				List<SimpleObjectBean> params = new ArrayList<SimpleObjectBean>();
				for (Object item : paramsArray) {
					Map<String, Object> itemObj = (Map<String, Object>) JSONUtil.parseJSONString(item.toString(), Map.class);
					SimpleObjectBean sob = new SimpleObjectBean();
					String attrMapping = ParamUtil.getString(itemObj, "attrMapping", "");
					String attrConfigDisplay = ParamUtil.getString(itemObj, "attrConfigDisplay", "");
					String attrName = ParamUtil.getString(itemObj, "attrName", "");
					String attrConfigType = ParamUtil.getString(itemObj, "attrConfigType", "");
					sob.setName(attrName);
					sob.setValue(attrMapping);
					sob.setType(attrConfigType);
					sob.setDisplay(attrConfigDisplay);
					params.add(sob);
				}
				formRelationshipMapBean.putParams("outServiceParams", params);
			}
			// For a service relation, the interface is loaded by the mapping's targetId and its
			// business, version and method are copied into the mapping params.
			if (isService) {
				long targetId = ParamUtil.getLong(oneMapping, "targetId", 0L);
				MagicInterfaceDefineEntity entity = magicInterfaceDefineDao.loadDefineById(targetId);
				formRelationshipMapBean.putParams("businessId", entity.getBusinessId());
				formRelationshipMapBean.putParams("versionId", entity.getVersionId());
				formRelationshipMapBean.putParams("methodName", entity.getMethodName());
			}

			mappingBeanList.add(formRelationshipMapBean);
		}

		// deleteCtpFormula still reads the old relation from cache, so it has to run before the
		// cache is refreshed below; for a new id the cache has nothing and no formula is deleted.
		deleteCtpFormula(relationId);
		formulaDAO.insertList(list);

		// 在后面入成功后删除老数据
		if (!isNew) {// 如果是非新增物理删除旧主数据V子数据
			// 删除老的系统关系[关系被数据层物理删除后关系下的条件自动物理删除]
			cap4FormBusinessRelationDAO.deleteById(formRelationshipBean.getId());
		}
		// 如果直接调用服务，则没有目标表单id，只有系统关系需要处理目标表单id
		if (isService) {
			// A service relation is stored without a target form.
			formRelationshipBean.setTargetFormId(0L);
		}
		// 需要解析公式，并入关系
		if (isAutoCollect || isService) {
			// A service relation is bound to its interface here; an auto-collect relation needs no
			// further step before saving.
			if (isService) {
				magicBindServicesHandle.handleRealtionShip(formRelationshipBean, true);
			}

		} else {
			// Form targets are resolved by owner type; when no incision manager comes back, the
			// target version and reflection relations are left unchanged.
			String targetSourceType = ParamUtil.getString(infoMap, "targetSourceType");
			MagicEnums.ServiceOwnerType providerType = null;
			if (MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType().equals(targetSourceType)) {
				providerType = MagicEnums.ServiceOwnerType.DEFAULT_FORM;
			} else if (MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3.getType().equals(targetSourceType)) {
				providerType = MagicEnums.ServiceOwnerType.DEFAULT_FORM_CAP3;
			}
			ICAP4MagicIncisionManager magicIncisionManager = MagicPrivateUtils.getMagicIncisionManager(providerType);
			if (magicIncisionManager != null) {
				formRelationshipBean.setTargetFormVersion(targetSourceType);
				// Old reflection relations of this relation are removed, then rebuilt from each
				// mapping and merged by id, so the same id from two mappings is saved once.
				magicReflectionRelationDao.deleteByActionOrShipId(String.valueOf(formRelationshipBean.getId()));
				Map<Long, MagicReflectionRelationPO> allRefletionRelations = new HashMap<Long, MagicReflectionRelationPO>();
				for (FormRelationshipMapBean shipMapBean : formRelationshipBean.getRelationMapList()) {
					IncisionResult incisionResult = magicIncisionManager.relationIncision(formRelationshipBean, shipMapBean, true);
					incisionResult.getExistsInterfaces();
					Map<Long, MagicInterfaceDefineEntity> interfaces = incisionResult.getInterfaces();
					allRefletionRelations.putAll(incisionResult.getReflections());
					// Each returned interface writes its business, version and method into the
					// mapping params; when there are several, the last one wins.
					for (Map.Entry<Long, MagicInterfaceDefineEntity> entry : interfaces.entrySet()) {
						MagicInterfaceDefineEntity e = entry.getValue();
						shipMapBean.putParams("businessId", e.getBusinessId());
						shipMapBean.putParams("versionId", e.getVersionId());
						shipMapBean.putParams("methodName", e.getMethodName());
					}
				}
				if (!allRefletionRelations.isEmpty()) {
					magicReflectionRelationDao.saveAll(new ArrayList<>(allRefletionRelations.values()));
				}
			}
		}

		/**
		 * 存入数据库
		 */
		cap4FormBusinessRelationDAO.save(formRelationshipBean.toCAPFormBusinessRelation());

		// 修改关系后刷新缓存
		cap4FormCacheManager.removeFormBean(sourceFormId);
		// Removing and then re-initializing the form rebuilds its cached relation list, which
		// getFormInnerBusiness and checkLoopCollect read.
		cap4FormCacheManager.initForm(sourceFormId);

		// The returned JSON has the shape
		// {"success":true,"result":{"success":true,"id":"...","name":"...","type":"relation"}}.
		dc.put("success", true);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		result.put("id", String.valueOf(formRelationshipBean.getId()));
		result.put("name", formRelationshipBean.getName());
		result.put("type", "relation");
		dc.put("result", result);

		return JSONUtil.toJSONString(dc);
	}

	/**
	 * 封装汇总映射规则
	 *
	 * @param formRelationshipMapBean
	 * @param oneMapping
	 */
	private void packageCollectMapping(FormRelationshipMapBean formRelationshipMapBean, Map<String, Object> oneMapping, FormBean formBean, List<CtpFormula> formulaList) {
		// Every collect mapping saved here is marked as the CURRENT collect type.
		formRelationshipMapBean.setAutoCollectType(FormRelationEnums.AutoCollectType.CURRENT.getKey());
		// 来源表
		String fromTable = ParamUtil.getString(oneMapping, "fromTable");
		// 目标表
		String toTable = ParamUtil.getString(oneMapping, "toTable");
		// 字段映射关系
		Map<String, String> collectMapping = new HashMap<String, String>(1);
		// A single entry from source table to target table; hasLoopNesting later reads this key as
		// the collect's source table.
		collectMapping.put(fromTable, toTable);
		formRelationshipMapBean.setCollectMapping(collectMapping);
		// 按钮显示位置
		formRelationshipMapBean.setButtonLocation(toTable);
		// 排序设置
		String sortInfo = ParamUtil.getString(oneMapping, "sortInfo", "");
		if (Strings.isNotBlank(sortInfo)) {
			String sortDisplay = ParamUtil.getString(oneMapping, "sortDisplay", "");
			formRelationshipMapBean.setSortFieldList(FormUtil.getSimpleObjectList(SimpleObjectBean.ColumnType.OrderBy.getKey(), sortInfo, sortDisplay));
		}
		// 刷新按钮
		int refreshButton = ParamUtil.getInt(oneMapping, "refreshButton", 0);
		// The refresh flag and button name are stored only when refreshButton is 1.
		if (refreshButton == 1) {
			String buttonName = ParamUtil.getString(oneMapping, "buttonName");
			formRelationshipMapBean.setRefreshButton(refreshButton);
			formRelationshipMapBean.setButtonName(buttonName);
		}
		// 强制刷新
		int forceRefresh = ParamUtil.getInt(oneMapping, "forceRefresh", 0);
		formRelationshipMapBean.setForceRefresh(forceRefresh);

		// 强制刷新操作权限
		if (formRelationshipMapBean.isForceRefresh()) {
			// With force refresh on, refreshOperation is parsed as a JSON object of addAuthView
			// and updateAuthView without a blank check first.
			String operation = ParamUtil.getString(oneMapping, "refreshOperation");
			Map<String, String> operationMap = (Map<String, String>) JSONUtil.parseJSONString(operation);
			String addAuthView = operationMap.get("addAuthView");
			if (Strings.isNotBlank(addAuthView)) {
				formRelationshipMapBean.setRefreshOperationAdd(addAuthView);
			}
			String updateAuthView = operationMap.get("updateAuthView");
			if (Strings.isNotBlank(updateAuthView)) {
				formRelationshipMapBean.setRefreshOperationUpdate(updateAuthView);
			}
		}

		// 字段映射关系
		List mapping = (List) oneMapping.get("mapping");
		List<Map<String, String>> mappingList = new LinkedList<Map<String, String>>();
		for (Object obj : mapping) {
			Map<String, String> map = (Map<String, String>) obj;
			Map<String, String> finalMapping = new HashMap<String, String>();

			// This mapping is keyed target to source, the reverse of the source-to-target pairs
			// built in handleSaveInnerRelation.
			String targetField = map.get("targetField");
			String sourceField = map.get("sourceField");
			finalMapping.put(targetField, sourceField);
			// 左侧字段为计算类型和文本
			FormFieldBean leftField = formBean.getFieldBeanByName(targetField);
			// Only a decimal target field with text input also gets a display entry; when the
			// source is no field of the form, it is treated as formula text, saved with a fresh
			// id, and its formulaId is recorded in the mapping.
			if (leftField.getFieldType().equals(Enums.FieldType.DECIMAL.getKey()) && FormFieldComEnum.TEXT.getKey().equals(leftField.getInputType())) {
				FormFieldBean formFieldBean = formBean.getFieldBeanByName(sourceField);
				// 如果右侧字段是计算类型和文本
				finalMapping.put("display", ParamUtil.getString(map, "display"));

				if (formFieldBean == null) {
					FormFormulaBean formFormulaBean = new FormFormulaBean(formBean);
					formFormulaBean.setId(UUIDLong.longUUID());
					formFormulaBean.loadFromFormula(sourceField);
					// The formula joins the caller's batch list and is inserted with the others
					// after the old formulas are deleted.
					formulaList.add(formBean.newCTPFormula4Save(formFormulaBean, 2));
					finalMapping.put("formulaId", String.valueOf(formFormulaBean.getFormulaId()));
				}

			}
			mappingList.add(finalMapping);
		}
		formRelationshipMapBean.setRelationFieldMap(mappingList);
	}

	/**
	 * targetType defaults to "magicOuterForm"; only "magicInterface" makes the save treat the
	 * relation as a service call.
	 */
	@AjaxAccess
	@Override
	public String saveFormInnerRelation(Map<String, Object> infoMap) throws BusinessException {
		String targetType = ParamUtil.getString(infoMap, "targetType", "magicOuterForm");
		boolean isService = false;
		if ("magicInterface".equals(targetType)) {
			isService = true;
		}
		return handleSaveInnerRelation(infoMap, isService);
	}

	/**
	 * Lists the source form's relations whose application type is inner and its triggers whose
	 * type is not FormOuter, each sorted by date, and returns them as one JSON string under
	 * relationship. A missing form gives two empty lists.
	 */
	@AjaxAccess
	@Override
	public Map<String, Object> getFormInnerBusiness(Map<String, Object> params) throws BusinessException {
		Map<String, Object> resultMap = new HashMap<String, Object>();
		long sourceFormId = ParamUtil.getLong(params, "sourceFormId", 0L);
		List<FormRelationshipBean> relationList = new ArrayList<FormRelationshipBean>();
		List<FormTriggerBean> triggerList = new ArrayList<FormTriggerBean>();
		FormBean formBean = cap4FormCacheManager.getForm(sourceFormId);
		if (formBean != null && Strings.isNotEmpty(formBean.getFormRelationshipIdList())) {
			for (Long relationId : formBean.getFormRelationshipIdList()) {
				FormRelationshipBean relationBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
				if (relationBean != null && relationBean.getApplicationType().equals(FormRelationEnums.relationApplicationType.inner.getKey())) {
					relationList.add(relationBean);
				}
			}
		}
		if (formBean != null && Strings.isNotEmpty(formBean.getFormTriggerIdList())) {
			for (Long triggerId : formBean.getFormTriggerIdList()) {
				FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(triggerId);
				if (triggerBean != null && !FormTriggerBean.TriggerBusinessType.FormOuter.getKey().equals(triggerBean.getType())) {
					triggerList.add(triggerBean);
				}
			}
		}
		DataContainer relationDc = new DataContainer();
		// Sorting is skipped for an empty list; the list is put into the container either way.
		if (!Strings.isEmpty(relationList)) {
			Collections.sort(relationList, FormRelationshipBeanSortComparatorByDate.getInstance());
		}
		relationDc.put("relationList", relationList);
		if (!Strings.isEmpty(triggerList)) {
			Collections.sort(triggerList, FormTriggerBeanSortComparatorByDate.getInstance());
		}
		relationDc.put("triggerList", triggerList);
		resultMap.put("success", true);
		resultMap.put("relationship", relationDc.getJson());
		return resultMap;
	}

	/**
	 * 删除老数据
	 *
	 * @param relationId
	 * @throws BusinessException
	 */
	private void deleteCtpFormula(long relationId) throws BusinessException {
		FormRelationshipBean formRelationship = cap4FormCacheManager.getFormRelationshipBean(relationId);
		if (null == formRelationship) {
			return;
		}

		List<CtpFormula> ctpFormulas = new ArrayList<CtpFormula>();
		List<FormRelationshipMapBean> relationshipMapList = formRelationship.getRelationMapList();
		for (FormRelationshipMapBean relationship : relationshipMapList) {
			Long formulaId = relationship.getConditionFormulaId();

			if (formulaId != 0) {
				CtpFormula ctpFormula = cap4FormCacheManager.getFormula(formulaId);
				if (null != ctpFormula) {
					ctpFormulas.add(ctpFormula);
				}
			}
			Map<Long, FormFormulaBean> collectFormulaBean = relationship.getCollectFormulaBean();
			if (collectFormulaBean != null) {
				Iterator<Map.Entry<Long, FormFormulaBean>> iterator = collectFormulaBean.entrySet().iterator();

				while (iterator.hasNext()) {
					Map.Entry<Long, FormFormulaBean> entry = iterator.next();
					formulaId = entry.getKey();

					CtpFormula ctpFormula = cap4FormCacheManager.getFormula(formulaId);
					if (null != ctpFormula) {
						ctpFormulas.add(ctpFormula);
					}
				}
			}
		}
		formulaDAO.deleteList(ctpFormulas);

	}

	/**
	 * Returns success false when collecting fromTable into toTable would close a loop with the
	 * form's other auto-collect relations. The relation being edited is excluded, and a blank
	 * table name returns success true without checking.
	 */
	@AjaxAccess
	@Override
	public Map<String, Object> checkLoopCollect(Map<String, Object> params) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>(2);
		result.put("success", true);
		Long formId = ParamUtil.getLong(params, "formId", 0L);
		Long currentRelationId = ParamUtil.getLong(params, "relationId", 0L);
		FormBean formBean = cap4FormCacheManager.getForm(formId);
		String fromTable = ParamUtil.getString(params, "fromTable", "");
		String toTable = ParamUtil.getString(params, "toTable", "");
		if (Strings.isBlank(fromTable) || Strings.isBlank(toTable)) {
			return result;
		}

		// Only auto-collect relations other than the current one are considered, so editing a
		// relation does not count against itself.
		List<FormRelationshipBean> collectRelationList = new ArrayList<FormRelationshipBean>();

		List<Long> relationIdList = formBean.getFormRelationshipIdList();
		for (Long relationId : relationIdList) {
			FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
			if (formRelationshipBean != null && formRelationshipBean.getRelationType() == FormRelationEnums.ViewSelectType.auto_collect.getKey() && !formRelationshipBean.getId().equals(currentRelationId)) {
				collectRelationList.add(formRelationshipBean);
			}
		}
		// The path starts with the table being collected from; hasLoopNesting adds each upstream
		// source table to it.
		Set<String> collectPath = new HashSet<String>();
		collectPath.add(fromTable);
		if (hasLoopNesting(collectPath, fromTable, toTable, collectRelationList)) {
			result.put("success", false);
		}
		return result;
	}

	/**
	 * Searches depth first through relations that collect into fromTable, adding each one's source
	 * table to the path. Example: an existing relation collects B into A; checking A into B finds
	 * it, adds B, and the path then contains toTable B, so a loop is reported.
	 */
	private boolean hasLoopNesting(Set<String> collectPath, String fromTable, String toTable, List<FormRelationshipBean> collectRelationList) {
		if (Strings.isEmpty(collectRelationList)) {
			return false;
		}
		List<FormRelationshipBean> subList = new ArrayList<FormRelationshipBean>();
		for (FormRelationshipBean temp : collectRelationList) {
			// Only the first mapping of each relation is read, since a collect relation saved by
			// packageCollectMapping carries its tables there.
			FormRelationshipMapBean mapBean = temp.getRelationMapList().get(0);
			if (mapBean.getButtonLocation().equals(fromTable)) {
				subList.add(temp);
			}
		}
		if (subList.size() == 0) {
			return false;
		} else {
			for (FormRelationshipBean temp : subList) {
				FormRelationshipMapBean mapBean = temp.getRelationMapList().get(0);
				Map<String, String> collectMapping = mapBean.getCollectMapping();
				String sourceTable = "";
				// Takes the last key of the collect mapping; packageCollectMapping writes exactly
				// one entry, so this is the source table.
				for (String key : collectMapping.keySet()) {
					sourceTable = key;
				}
				collectPath.add(sourceTable);
				if (collectPath.contains(toTable)) {
					return true;
				} else {
					// Recurses from the upstream table, so a chain C into B into A is followed
					// back until toTable appears or no relation collects into the current table.
					if (hasLoopNesting(collectPath, sourceTable, toTable, collectRelationList)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * The getters and setters below only expose the injected collaborators and add no logic.
	 */
	public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}

	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public CAP4FormDesignManager getCap4FormDesignManager() {
		return cap4FormDesignManager;
	}

	public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
		this.cap4FormDesignManager = cap4FormDesignManager;
	}

	public CAP4FormBusinessRelationDAO getCap4FormBusinessRelationDAO() {
		return cap4FormBusinessRelationDAO;
	}

	public void setCap4FormBusinessRelationDAO(CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO) {
		this.cap4FormBusinessRelationDAO = cap4FormBusinessRelationDAO;
	}

	public FormulaDAO getFormulaDAO() {
		return formulaDAO;
	}

	public void setFormulaDAO(FormulaDAO formulaDAO) {
		this.formulaDAO = formulaDAO;
	}

	public ICAP4MagicIncisionManager getCap4MagicIncisionManager() {
		return cap4MagicIncisionManager;
	}

	public void setCap4MagicIncisionManager(ICAP4MagicIncisionManager cap4MagicIncisionManager) {
		this.cap4MagicIncisionManager = cap4MagicIncisionManager;
	}

	public CAP4FormBusinessRelationManager getCap4FormBusinessRelationManager() {
		return cap4FormBusinessRelationManager;
	}

	public void setCap4FormBusinessRelationManager(CAP4FormBusinessRelationManager cap4FormBusinessRelationManager) {
		this.cap4FormBusinessRelationManager = cap4FormBusinessRelationManager;
	}

	public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
		return magicInterfaceDefineDao;
	}

	public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
		this.magicInterfaceDefineDao = magicInterfaceDefineDao;
	}

	public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
		return magicReflectionRelationDao;
	}

	public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
		this.magicReflectionRelationDao = magicReflectionRelationDao;
	}

	public CapBizConfigItemManager getCapBizConfigItemManager() {
		return capBizConfigItemManager;
	}

	public void setCapBizConfigItemManager(CapBizConfigItemManager capBizConfigItemManager) {
		this.capBizConfigItemManager = capBizConfigItemManager;
	}

	public BusinessManager getBusinessManager4() {
		return businessManager4;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public IMagicBindServicesHandle getMagicBindServicesHandle() {
		return magicBindServicesHandle;
	}

	public void setMagicBindServicesHandle(IMagicBindServicesHandle magicBindServicesHandle) {
		this.magicBindServicesHandle = magicBindServicesHandle;
	}

	public ICAP4MagicManager getCap4MagicManager() {
		return cap4MagicManager;
	}

	/**
	 * Besides this setter, cap4MagicManager is also a public field, so it can be assigned
	 * directly.
	 */
	public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
		this.cap4MagicManager = cap4MagicManager;
	}
}
