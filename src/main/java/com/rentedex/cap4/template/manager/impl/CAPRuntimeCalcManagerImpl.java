/*
 * Recalculates a form being edited and turns the outcome into response maps grouped by table.
 * execCalcAll tags the changed master and detail-row fields, publishes those tags through thread
 * context, runs the data manager's full calculation plus an extra pass over newly added rows, and
 * returns the fill-back keys those passes collected. A fill-back key is the field name for a
 * master field, or the field name, an underscore and the row id for a detail row.
 * buildCalcAllResult turns those keys into value, authority, relation and trigger data under
 * update, adds full data for new rows under add, and attaches detail-table button and authority
 * maps. mergeFormData rebuilds a submitted form on top of the cached one, and the needCalc checks
 * decide per field and row whether a value must be recomputed or re-mapped.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormAuthorizationTableBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.po.CAPFormRelationRecord;
import com.rentedex.cap4.form.po.CAPFormTriggerSourceRecord;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.FormsonButtonType;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.SubBeanNewFrom;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.TrueOrFalseEnum;
import com.rentedex.cap4.template.manager.CAPRuntimeCalcManager;
import com.rentedex.cap4.template.util.CAPAttachmentUtil;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Holds no per-request state in fields; work passes through arguments, the cached master bean, its
 * extra map and thread context. The three managers come from the setters at the end and must be
 * set before any public method runs.
 */
public class CAPRuntimeCalcManagerImpl implements CAPRuntimeCalcManager {

	private final static Log LOGGER = CtpLogFactory.getLog(CAPRuntimeCalcManagerImpl.class);

	private CAP4FormDataManager cap4FormDataManager;
	private CAP4FormRelationActionManager cap4FormRelationActionManager;
	private CAP4FormManager cap4FormManager;

	/**
	 * Keys of the per-field entries in the response: attachment, relation, enum and trigger
	 * details sit beside the display value and authority keys.
	 */
	private final static String ATTACHMENT_INFO = "attachmentInfo";
	private final static String RELATION_INFO = "relationInfo";
	private final static String RELATION_DATA = "relationData";
	private final static String ENUMS = "enums";
	private final static String TRIGGER_DATA = "triggerData";
	private final static String RELATION_RECORDS = "relationRecords";
	/**
	 * Used both as the authority key inside a field entry and as the authority group inside a
	 * detail-table entry.
	 */
	private final static String AUTH = "auth";
	/**
	 * Name prefixes checked with indexOf(...) == 0: keys starting with formson are detail-table
	 * keys, keys starting with field are field entries rather than row ids.
	 */
	private final static String FORMSON = "formson";
	private final static String FIELD = "field";
	/**
	 * Groups inside a table entry: update holds recalculated fields, keyed by field name for the
	 * master table or by row id then field name for detail tables; add holds the list of newly
	 * added rows.
	 */
	private final static String UPDATE = "update";
	private final static String ADD = "add";
	/**
	 * Key of the row id inside a submitted detail-row map.
	 */
	private final static String ID = "id";
	private final static String TABLE_BUTTON = "tableButton";
	private final static String TABLE_AUTH = "tableAuth";
	/**
	 * Key in the master bean's extra map of the relation records, which are looked up by fill-back
	 * key.
	 */
	private final static String FIELD_NAME_TO_RELATION_RECORD = "capFormRelationRecordMap";

	/**
	 * Reads the bean's calculation change set, derives change tags that also mark every calculated
	 * field of each added row, runs calcAll and then the added-row pass, and returns the combined
	 * fill-back keys. Any failure is logged and rethrown as BusinessException; the finally block
	 * clears the bean's change records and all three thread-context entries either way, so none of
	 * them outlive this call on the thread.
	 */
	@Override
	public Set<String> execCalcAll(FormBean formBean, FormDataMasterBean cacheFormDataMasterBean, FormAuthViewBean formAuthViewBean, Map<String, List<Long>> tableName2AddSubIds)
			throws BusinessException {
		Set<String> changeFields = cacheFormDataMasterBean.getFieldChanges4Calc();
		// 明细计算关联传值1 明细行变更记录
		if(cacheFormDataMasterBean.getInnerRelationChanges4Calc() != null) {
			// Published only when row-level inner changes exist; the removal in finally runs
			// regardless.
			AppContext.putThreadContext("fieldInnerChangeMap", cacheFormDataMasterBean.getInnerRelationChanges4Calc());
		}
		Set<String> fillBackFields = new HashSet<String>();
		try {
			// 获取字段变化标记，用于判断字段是触发上的变化规则还是重新计算
			// 新增明细行上因为公式等映射那些不以行权限为标准，添加行时所有计算字段都需要计算和传值，包括权限没有填写的
			long fieldStart = System.currentTimeMillis();
			// Example: change set {field1, field5_123}, with field5 in a detail table, gives
			// {master table name: {field1: true}, that detail table: {field5_123: true}}.
			Map<String, Map<String, Boolean>> fieldChangeTags = getCalcAllFieldChanges(formBean, changeFields, tableName2AddSubIds);
			long fieldEnd = System.currentTimeMillis();
			// Tag building over 500 ms is logged together with the number of tables tagged.
			if (fieldEnd - fieldStart > 500) {
				LOGGER.info(cacheFormDataMasterBean.getId() + " getCalcAllFieldChanges use " + (fieldEnd - fieldStart) + " " + fieldChangeTags.size());
			}
			AppContext.putThreadContext("fieldChangeTag", fieldChangeTags);
			// Passed by reference, so entries added to this set during the calculation are merged
			// into the returned keys after the added-row pass.
			Set<String> runtimeCalcEnumSets = new HashSet<String>();
			AppContext.putThreadContext("runtimeCalcEnumSets", runtimeCalcEnumSets);
			// Must run before execCalcAllSpecial, which skips every field whose key calcAll
			// already filled.
			fillBackFields = cap4FormDataManager.calcAll(formBean, cacheFormDataMasterBean, formAuthViewBean, true, false, true, true);
			this.execCalcAllSpecial(formBean, cacheFormDataMasterBean, formAuthViewBean, tableName2AddSubIds, fillBackFields);
			fillBackFields.addAll(runtimeCalcEnumSets);
		} catch (Exception e) {
			LOGGER.info(cacheFormDataMasterBean.getId() + " doCalculateAll " + e.getMessage(), e);
			throw new BusinessException(e);
		} finally {
			cacheFormDataMasterBean.clearFieldChangesByCalc();
			AppContext.removeThreadContext("fieldInnerChangeMap");
			AppContext.removeThreadContext("fieldChangeTag");
			AppContext.removeThreadContext("runtimeCalcEnumSets");
		}
		return fillBackFields;
	}

	/**
	 * Fills tableName2DataMaps in place. Calculated data is built into a table-keyed map, added
	 * rows are written under add, and then the remaining update entries plus tableButton and
	 * tableAuth are merged in. Added rows go first because that step removes each consumed row
	 * entry from the calculated update map, so those rows are not sent a second time under update.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void buildCalcAllResult(FormBean formBean, FormDataMasterBean cacheFormDataMasterBean, FormAuthViewBean formAuthViewBean,
			Object tableName2AddObjects, Set<String> fillBackFields,SubBeanNewFrom newFrom, Map<String, Map<String, Object>> tableName2DataMaps)
			throws BusinessException {
		// 计算结果与新增明细行数据合并到返回数据
		Map<String, Object> calcResult = this.buildCalcResult(formBean, cacheFormDataMasterBean, formAuthViewBean, fillBackFields);
		// tableName2AddObjects lists, per table, either row ids or row beans; both forms are
		// accepted downstream.
		this.mergeAddSubBeans2Result(formBean, cacheFormDataMasterBean, formAuthViewBean, tableName2DataMaps, tableName2AddObjects, calcResult, newFrom);
		this.mergeCalcData2Result(calcResult, tableName2DataMaps);
	}

	/**
	 * Builds the table-keyed response for the given fill-back keys plus every key whose authority
	 * changed. Each field entry merges its display value, attachment, enum, relation and trigger
	 * info with its authority map. Each detail table named in the authority result gets its button
	 * list and operation map.
	 */
	@Override
	public Map<String, Object> buildCalcResult(FormBean formBean, FormDataMasterBean cacheFormDataMasterBean, FormAuthViewBean formAuthViewBean,
			Set<String> fillBackFields) throws BusinessException {
		// apartAuthMap holds per-field authority keyed by fill-back key; subTableAuthMap holds
		// per-table authority keyed by table name. Both are expected in the result.
		Map<String, Object> authResult = cap4FormDataManager.dealFormRightChangeResult(formBean, formAuthViewBean, cacheFormDataMasterBean, true);
		//局部表单
		Map<String, FormAuthViewFieldBean> apartAuthMap = (Map<String, FormAuthViewFieldBean>) authResult.get("apartAuthMap");
		//明细表
		Map<String, FormAuthorizationTableBean> subTableAuthMap = (Map<String, FormAuthorizationTableBean>) authResult.get("subTableAuthMap");
		Map<String, FormRelationshipMapBean> formRelationshipMapBeanMap = cap4FormRelationActionManager.getField4ManualFormRelationshipMapBean(formBean);
		// Fields whose authority changed are rebuilt even if their value did not. With null
		// fillBackFields nothing is added, getCalcDataMap returns an empty map, and every
		// authority entry goes through the creation branch below.
		if (fillBackFields != null) {
			fillBackFields.addAll(apartAuthMap.keySet());
		}
		//封装字段数据及权限
		Map<String, Object> dataMap = getCalcDataMap(formBean, cacheFormDataMasterBean, formAuthViewBean, fillBackFields, apartAuthMap, formRelationshipMapBeanMap);
		for (Map.Entry<String, FormAuthViewFieldBean> entry : apartAuthMap.entrySet()) {
			String key = entry.getKey();
			FormAuthViewFieldBean formAuthViewFieldBean = entry.getValue();
			FormFieldBean formFieldBean = formAuthViewFieldBean.getFormFieldBean();
			Map<String, String> authMap = CAPFormUtil.getAuthMap(formFieldBean, formAuthViewFieldBean, null, false);
			Map<String, Object> data = (HashMap<String, Object>) dataMap.get(key);
			// No value data was built for this key, so only relation and trigger info is added.
			// The row id is the part after the underscore; field5_123 gives 123, and a master key
			// gives null.
			if (data == null) {
				data = new HashMap<String, Object>();
				dataMap.put(key, data);
				String recordId = null;
				if (key.contains("_")) {
					recordId = key.split("_")[1];
				}
				data.putAll(this.getCalcRelationAndTriggerDataMap(cacheFormDataMasterBean, formFieldBean, authMap, formRelationshipMapBeanMap, recordId));
			}
			// An edit or add field bound to a manual relation whose editFieldValue is 0 is
			// reported as browse, so the client cannot type into it.
			if (Enums.FieldAccessType.edit.getKey().equals(formAuthViewFieldBean.getAccess()) || Enums.FieldAccessType.add.getKey().equals(formAuthViewFieldBean.getAccess())) {
				FormRelationshipMapBean formRelationshipMapBean = formRelationshipMapBeanMap.get(formFieldBean.getName());
				if (formRelationshipMapBean != null && "0".equals(String.valueOf(formRelationshipMapBean.getEditFieldValue()))) {
					authMap.put(AUTH, Enums.FieldAccessType.browse.getKey());
				}
			}
			// Authority entries go in last and override any same-named keys from the value data.
			data.putAll(authMap);
		}
		// Regrouped by owner table; detail tables with authority but no field data still get an
		// entry below.
		Map<String, Object> resultMap = this.rebuildCalcDataMap(formBean, dataMap);
		for (String tableName : subTableAuthMap.keySet()) {
			FormTableBean tableBean = formBean.getTableByTableName(tableName);
			Map<String, Object> tableMap = (Map<String, Object>) resultMap.get(tableName);
			if (tableMap == null) {
				tableMap = new HashMap<String, Object>();
				resultMap.put(tableName, tableMap);
			}
			// Falls back to the view's authority for the table's display name when the map holds
			// null for that table.
			FormAuthorizationTableBean formAuthorizationTableBean = subTableAuthMap.get(tableName) == null ? formAuthViewBean.getSubTableAuth(tableBean.getDisplay()) : subTableAuthMap.get(tableName);
			tableMap.put(TABLE_BUTTON, this.getFormSonAuthButtons(formBean,formAuthViewBean,tableBean, formAuthorizationTableBean, false));
			tableMap.put(TABLE_AUTH, this.getFormSonAuth(formAuthorizationTableBean, false));
		}
		return resultMap;
	}

	/**
	 * Decides whether relation mapping must rerun for a field on a row. Fields outside a relation
	 * condition always need it. Inside one, a newly added detail row or a key listed in
	 * relationChangeFields forces it. Otherwise it runs only if the value differs from the old
	 * bean, so it returns false just when the value is unchanged.
	 */
	@Override
	public boolean needCalcSysRelation(FormDataBean oldFormDataBean, FormDataBean formDataBean, FormFieldBean formFieldBean, List<Long> addSubIds,
			Set<String> relationChangeFields) {
		// 关联目标字段判断，如果映射字段有变更则需要重新映射，如果新增明细行需要重新映射
		if (formFieldBean.isInRelationCondition()) {
			if (addSubIds != null && formFieldBean.isSubField() && addSubIds.contains(formDataBean.getId())) {
				return true;
			}
			if (relationChangeFields != null && relationChangeFields.contains(formDataBean.generageFillbackKey(formFieldBean.getName()))) {
				// 让关联关系带出
				return true;
			}
			if (!this.checkFieldValueChanged(oldFormDataBean, formDataBean, formFieldBean)) {
				// 单据中字段值是否有变化，如果有变化则需要重新映射
				return false;
			}
		}
		return true;
	}

	/**
	 * Starts from the field's needCalculation flag. A calculated field whose row key is in
	 * fieldInnerChangesKey returns true at once. Otherwise, for a field in an inner relation, the
	 * result is replaced entirely by whether its value changed, which can turn a false flag into
	 * true.
	 */
	@Override
	public boolean needCalc(FormDataBean oldFormDataBean, FormDataBean formDataBean, FormFieldBean formFieldBean, Set<String> fieldInnerChangesKey) {
		boolean needCalc = formFieldBean.needCalculation();
		if(needCalc && fieldInnerChangesKey != null && fieldInnerChangesKey.contains(formDataBean.generageFillbackKey(formFieldBean.getName()))){
			return needCalc;
		}
		if (formFieldBean.isInInnerRelation()) {
			// 计算表单内关联条件判断，关联目标字段判断，如果映射字段有变更则需要重新映射,
			needCalc = needCalcInnerRelation(oldFormDataBean, formDataBean, formFieldBean);
		}
		return needCalc;
	}

	/**
	 * Builds a new master bean from submitted data, but keeps cached values for every browse or
	 * hide field in the master table and in each detail row. The result is handed to
	 * cap4FormManager.mergeFormData together with the cached bean. The submitted map must contain
	 * the master table's data.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public FormDataMasterBean mergeFormData(FormBean formBean, FormDataMasterBean cacheFormDataMasterBean, FormAuthViewBean formAuthViewBean,
			Map<String, Object> mergeData) {
		// 合并主表字段值
		FormTableBean masterTableBean = formBean.getMasterTableBean();
		Map<String, Object> masterData = (Map<String, Object>) mergeData.get(masterTableBean.getTableName());
		List<FormFieldBean> masterFields = masterTableBean.getFields();
		for (FormFieldBean formFieldBean : masterFields) {
			FormAuthViewFieldBean formAuthViewFieldBean = CAPFormUtil.getFormAuthViewFieldBean(formAuthViewBean, formFieldBean, cacheFormDataMasterBean, null);
			// Fields the user may only browse or cannot see keep the cached value, so submitted
			// values for them are discarded.
			if(formAuthViewFieldBean.getAccess().equals(Enums.FieldAccessType.browse.getKey()) ||
					formAuthViewFieldBean.getAccess().equals(Enums.FieldAccessType.hide.getKey())) {
				masterData.put(formFieldBean.getName(), cacheFormDataMasterBean.getFieldValue(formFieldBean.getName()));
			}
		}
		// Flag is set only while beans are built from submitted maps and is removed before the
		// manager merge.
		AppContext.putThreadContext("newFormDataMasterBeanFrom", "mergeForm");
		FormDataMasterBean formDataMasterBean = new FormDataMasterBean(masterData, masterTableBean);
		formDataMasterBean.setId(cacheFormDataMasterBean.getId());

		// 合并子表字段值
		List<FormTableBean> subTableBeans = formBean.getSubTableBean();
		for (FormTableBean formTableBean : subTableBeans) {
			// Tables with no submitted rows are skipped, so the new bean carries no detail data
			// for them.
			List<Map<String, Object>> subDatas = CAPParamUtil.getParamsListByKey(mergeData,formTableBean.getTableName());// 获取提交的明细行数据
			if (subDatas == null) {
				LOGGER.info(cacheFormDataMasterBean.getId() + " \u5408\u5e76\u7f13\u5b58\u63d0\u4ea4\u6570\u636e " + formTableBean.getTableName()
						+ " \u65e0\u660e\u7ec6\u8868");
				continue;
			} else {
				LOGGER.info(cacheFormDataMasterBean.getId() + " \u5408\u5e76\u7f13\u5b58\u63d0\u4ea4\u6570\u636e " + formTableBean.getTableName()
						+ " " + subDatas.size() + "\u884c");
			}
			for (Map<String, Object> subData : subDatas) {
				List<FormFieldBean> subFields = formTableBean.getFields();
				FormDataSubBean cacheSubDataBean = null;
				// The cached row is looked up at most once per submitted row, and only when some
				// field is browse or hide. At that point the row id must parse as a Long.
				boolean initCacheBean = false;
				for (FormFieldBean formFieldBean : subFields) {
					FormAuthViewFieldBean formAuthViewFieldBean = CAPFormUtil.getFormAuthViewFieldBean(formAuthViewBean, formFieldBean, cacheFormDataMasterBean, String.valueOf(subData.get(ID)));
					if(formAuthViewFieldBean.getAccess().equals(Enums.FieldAccessType.browse.getKey()) ||
							formAuthViewFieldBean.getAccess().equals(Enums.FieldAccessType.hide.getKey())) {
						if (!initCacheBean) {
							cacheSubDataBean = cacheFormDataMasterBean.getFormDataSubBeanById(formTableBean.getTableName(), Long.valueOf(String.valueOf(subData.get(ID))));;
							initCacheBean = true;
						}
						// No cached row means a new row: protected fields are dropped from the
						// submission instead of being accepted.
						if (cacheSubDataBean == null) {
							subData.remove(formFieldBean.getName());
						} else {
							subData.put(formFieldBean.getName(), cacheSubDataBean.getFieldValue(formFieldBean.getName()));
						}
					}
				}
				// Every submitted row is tied to the cached master id, whatever id was submitted.
				subData.put(Enums.SubTableField.formmain_id.getKey(), cacheFormDataMasterBean.getId());
				FormDataSubBean formDataSubBean = new FormDataSubBean(subData, formTableBean, formDataMasterBean, false);
				formDataMasterBean.addSubData(formTableBean.getTableName(), formDataSubBean);
			}
		}
		AppContext.removeThreadContext("newFormDataMasterBeanFrom");
		cap4FormManager.mergeFormData(formDataMasterBean, cacheFormDataMasterBean, formBean);

		// Logs per-table row counts of the cached bean after the manager merge, printing null for
		// tables without rows.
		for (FormTableBean formTableBean : subTableBeans) {
			List<FormDataSubBean> subBeans = cacheFormDataMasterBean.getSubData(formTableBean.getTableName());
			LOGGER.info(cacheFormDataMasterBean.getId() + " \u5408\u5e76\u7f13\u5b58\u540e " + formTableBean.getTableName()
					+ " " + (subBeans == null ? "null" : subBeans.size()) + "\u884c");
		}
		return formDataMasterBean;
	}

	/**
	 * Returns alias to TRUE for each of the six operations the table allows, or for all six when
	 * isPre is set. Denied operations are absent rather than false, so clients must treat a
	 * missing key as not allowed.
	 */
	@Override
	public Map<String, String> getFormSonAuth(FormAuthorizationTableBean authTableBean, boolean isPre) {
		Map<String, String> map = new HashMap<String, String>();
		List<FormsonButtonType> authTypes = new ArrayList<>();
		authTypes.add(FormsonButtonType.ADD);
		authTypes.add(FormsonButtonType.COPY);
		authTypes.add(FormsonButtonType.DELETE);
		authTypes.add(FormsonButtonType.DELETE_ALL);
		authTypes.add(FormsonButtonType.IMPORT_EXCEL);
		authTypes.add(FormsonButtonType.EXPORT_EXCEL);
		for (FormsonButtonType fbt : authTypes) {
			if (isPre || this.getFormSonOperationAuth(authTableBean, fbt)) {
				map.put(fbt.getAlias(), TrueOrFalseEnum.TRUE.getKey());
			}
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> getFormSonAuthButtons(FormBean formBean, FormAuthViewBean formAuthViewBean,FormTableBean subTable, FormAuthorizationTableBean authTableBean, boolean isPre) {
		List<Map<String, Object>> list = new LinkedList<>();
		if (isPre || this.getFormSonOperationAuth(authTableBean, FormsonButtonType.ADD)) {
			list.add(FormsonButtonType.ADD.exportMap());
			List<FormRelationshipMapBean> relationshipBeans = cap4FormRelationActionManager.getValidFormRelationshipMapBeansByType(formBean, FormRelationEnums.ViewSelectType.user.getKey());
			for(FormRelationshipMapBean relationshipBean : relationshipBeans) {
				// 针对手动关联在明细中填写的
				if(relationshipBean.getFillInRow() == 1) {
					FormFieldBean formFieldBean = formBean.getFieldBeanByName(((FormRelationshipMapBean)relationshipBean).getSelectedField());
					if(formFieldBean.getOwnerTableName().equals(subTable.getTableName())) {
						Map<String, Object> map = FormsonButtonType.MANUAL_RELATION.exportMap();
						Map<String, String> relationMap = CAPFormUtil.getRelationCommonJSON(relationshipBean);
						map.put("params",relationMap);
						map.put("name", relationMap.get("buttonName"));
						list.add(map);
					}
				}
			}
		}
        // Same five operations as in getFormSonAuth apart from add, which is handled above with
        // its relation buttons.
        List<FormsonButtonType> authCommonTypes = new ArrayList<>();
        authCommonTypes.add(FormsonButtonType.COPY);
        authCommonTypes.add(FormsonButtonType.DELETE);
        authCommonTypes.add(FormsonButtonType.DELETE_ALL);
        authCommonTypes.add(FormsonButtonType.IMPORT_EXCEL);
        authCommonTypes.add(FormsonButtonType.EXPORT_EXCEL);
        for (FormsonButtonType fbt : authCommonTypes) {
            if (isPre || this.getFormSonOperationAuth(authTableBean, fbt)) {
                list.add(fbt.exportMap());
            }
        }
      
      List<FormRelationshipMapBean> autoSummaryMapBeans = cap4FormRelationActionManager.getValidFormRelationshipMapBeansByType(formBean, FormRelationEnums.ViewSelectType.auto_collect.getKey());
  	List<FormRelationshipMapBean> autoIncreaseMapBeans = cap4FormRelationActionManager.getValidFormRelationshipMapBeansByType(formBean, FormRelationEnums.ViewSelectType.auto_increase_row.getKey());
      // Outside preview, an auto-increase-row relation is kept only if the current view's id
      // appears in its add or its update trigger list. Auto-collect relations are not filtered
      // this way.
      if (!isPre) {
      	//过滤不在当前视图的自动增行按钮
      	Iterator<FormRelationshipMapBean> iterator = autoIncreaseMapBeans.iterator();
          while(iterator.hasNext()) {
          	FormRelationshipMapBean mapBean = iterator.next();
          	if ((mapBean.getTriggerOperationAdd() != null && mapBean.getTriggerOperationAdd().contains(formAuthViewBean.getId().toString())
          			|| (mapBean.getTriggerOperationUpdate()!=null && mapBean.getTriggerOperationUpdate().contains(formAuthViewBean.getId().toString())))) {
          	} else {
          		iterator.remove();
          	}
          }
      } 
      list.addAll(getFormSonAutoRelationButtons(subTable,autoSummaryMapBeans));
		list.addAll(getFormSonAutoRelationButtons(subTable, autoIncreaseMapBeans));
		return list;
	}

	/**
	 * Maps a button type to the matching permission on the table authority. Any type outside the
	 * six listed cases, such as manual relation, yields false.
	 */
	private boolean getFormSonOperationAuth(FormAuthorizationTableBean authTableBean, FormsonButtonType formsonButtonType) {
		boolean auth = false;
		switch (formsonButtonType) {
		case ADD:
			auth = authTableBean.isAdd();
			break;
		case COPY:
			auth = authTableBean.isCopy();
			break;
		case DELETE:
			auth = authTableBean.isDelete();
			break;
		case DELETE_ALL:
			auth = authTableBean.isDeleteAll();
			break;
		case IMPORT_EXCEL:
			auth = authTableBean.isImportData();
			break;
		case EXPORT_EXCEL:
			auth = authTableBean.isExportData();
			break;
		}
		return auth;
	}

	/**
	 * Keeps relations whose refresh button is enabled, meaning not 0, and whose button location
	 * equals this table's name. A null list gives an empty result.
	 */
	private List<Map<String, Object>> getFormSonAutoRelationButtons(FormTableBean formTableBean, List<FormRelationshipMapBean> formRelationshipMapBeans) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		if (formRelationshipMapBeans != null) {
			for (FormRelationshipMapBean formRelationshipMapBean : formRelationshipMapBeans) {
				if (formRelationshipMapBean.getRefreshButton() == 0)
					continue;
				if (formTableBean.getTableName().equals(formRelationshipMapBean.getButtonLocation())) {
					
						list.add(this.getAutoRelationButtonMap(formRelationshipMapBean));
				}
			}
		}
		return list;
	}

	/**
	 * Button type data is copied only when the relation type matches auto-increase-row or
	 * auto-collect; name and params, with the relation id and type as strings, are always set.
	 */
	private Map<String, Object> getAutoRelationButtonMap(FormRelationshipMapBean formRelationshipMapBean) {
		Map<String, Object> data = new HashMap<String, Object>();
		if (formRelationshipMapBean.getRelationshipBean().getRelationType() == FormsonButtonType.AUTO_INCREASE_ROW.getType()) {
			data.putAll(FormsonButtonType.AUTO_INCREASE_ROW.exportMap());
		} else if (formRelationshipMapBean.getRelationshipBean().getRelationType() == FormsonButtonType.AUTO_COLLECT.getType()) {
			data.putAll(FormsonButtonType.AUTO_COLLECT.exportMap());
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("relationShipId", String.valueOf(formRelationshipMapBean.getRelationshipBean().getId()));
		params.put("type", String.valueOf(formRelationshipMapBean.getRelationshipBean().getRelationType()));
		data.put("name", formRelationshipMapBean.getButtonName());
		data.put("params", params);
		return data;
	}

	private boolean needCalcInnerRelation(FormDataBean oldFormDataBean, FormDataBean formDataBean, FormFieldBean formFieldBean) {
		return checkFieldValueChanged(oldFormDataBean, formDataBean, formFieldBean);
	}

	/**
	 * A missing old bean counts as changed. Otherwise values are compared by String.valueOf, so
	 * Integer 1 and "1" count as equal while "1.0" and 1 do not; null to non-null and non-null to
	 * null both count as changed.
	 */
	private boolean checkFieldValueChanged(FormDataBean oldFormDataBean, FormDataBean formDataBean, FormFieldBean formFieldBean) {
		boolean changed;
		if (oldFormDataBean == null) {
			changed = true;
		} else {
			Object oldValue = oldFormDataBean.getFieldValue(formFieldBean.getName());
			Object value = formDataBean.getFieldValue(formFieldBean.getName());
			if (oldValue == null) {
				changed = (value != null);
			} else if (value == null) {
				changed = true;
			} else {
				changed = !String.valueOf(oldValue).equals(String.valueOf(value));
			}
		}
		return changed;
	}

	/**
	 * Builds the field entry for each fill-back key. A key with an underscore after its first
	 * character resolves its row through a map of every detail row by id; keys whose row is not
	 * found are skipped. Authority comes from apartAuthMap when present, otherwise from the view's
	 * field authority.
	 */
	private Map<String, Object> getCalcDataMap(FormBean formBean, FormDataMasterBean formDataMasterBean, FormAuthViewBean formAuthViewBean,
			Set<String> fillBackFields, Map<String, FormAuthViewFieldBean> apartAuthMap,
			Map<String, FormRelationshipMapBean> formRelationshipMapBeanMap) throws BusinessException {
		Map<String, Object> dataMap = new HashMap<String, Object>();// 数据
		// Null or empty keys give an empty map, which buildCalcResult then fills from the
		// authority entries alone.
		if (fillBackFields == null || fillBackFields.isEmpty()) return dataMap;
		Map<Long, FormDataSubBean> formDataSubBeanMaps = getFormDataSubBeanMap(formDataMasterBean);
		for (Iterator<String> it = fillBackFields.iterator(); it.hasNext();) {
			String key = it.next();
			String fieldName = key;
			FormDataBean formDataBean;
			if (key.indexOf("_") > 0) {
				String[] keys = key.split("_");
				fieldName = keys[0];
				formDataBean = formDataSubBeanMaps.get(Long.valueOf(keys[1]));
			} else {
				formDataBean = formDataMasterBean;
			}
			if (formDataBean == null) continue;
			FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
			FormAuthViewFieldBean formAuthViewFieldBean = apartAuthMap.get(key) == null ? formAuthViewBean.getFormAuthorizationField(fieldName) : apartAuthMap.get(key);
			Map<String, String> authMap = CAPFormUtil.getAuthMap(formFieldBean, formAuthViewFieldBean, null, false);
			Map<String, Object> data = this.getCalcFieldDataMap(formDataBean, formFieldBean, authMap, formRelationshipMapBeanMap);
			dataMap.put(key, data);
		}
		return dataMap;
	}

	/**
	 * Derives the master bean from a detail row when needed, because attachments, enums, relation
	 * records and trigger records are all read from the master.
	 */
	private Map<String, Object> getCalcFieldDataMap(FormDataBean formDataBean, FormFieldBean formFieldBean, Map<String, String> authMap,
			Map<String, FormRelationshipMapBean> formRelationshipMapBeanMap) throws BusinessException {
		Object value = formDataBean.getFieldValue(formFieldBean.getName());
		boolean isSub = (formDataBean instanceof FormDataSubBean);
		FormDataSubBean formDataSubBean = isSub ? (FormDataSubBean) formDataBean : null;
		FormDataMasterBean formDataMasterBean = isSub ? formDataSubBean.getMasterData() : (FormDataMasterBean) formDataBean;

		Map<String, Object> dataInfo = CAPFormUtil.getDisplayValueMap(value, formFieldBean, authMap.get(AUTH));

		// Hidden attachment fields get no attachment info. With a null value, a fresh longUUID is
		// used as the reference and no attachment list is built.
		if (formFieldBean.isAttachment() && !Enums.FieldAccessType.hide.getKey().equals(authMap.get(AUTH))) {
			List<Map<String, String>> attachmentMaps = null;
			if (value != null) {
				List<Attachment> attachments = formDataMasterBean.getSessionAttachments(String.valueOf(value));
				attachmentMaps = CAPAttachmentUtil.buildAttachmentMaps(attachments, true);
			}
			dataInfo.put(ATTACHMENT_INFO,CAPAttachmentUtil.getAttachmentMap(formDataMasterBean.getId(), formFieldBean,String.valueOf(value == null ? UUIDLong.longUUID() : value), attachmentMaps));
		}

		if (formFieldBean.isEnumField()) {
			dataInfo.put(ENUMS, CAPFormUtil.getFieldEnumJSON(formFieldBean, formDataMasterBean, isSub ? formDataSubBean : null, false));
		}
		// Row id is passed only for detail rows, so master fields look up relation and trigger
		// records by plain field name.
		dataInfo.putAll(this.getCalcRelationAndTriggerDataMap(formDataMasterBean, formFieldBean, authMap, formRelationshipMapBeanMap, formDataSubBean == null ? null : String.valueOf(formDataBean.getId())));
		return dataInfo;
	}

	/**
	 * Relation data is added only when the field is bound to a manual relation. Trigger data is
	 * added when the trigger-source map, which must be present in the master's extra map, holds
	 * the field's fill-back key.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getCalcRelationAndTriggerDataMap(FormDataMasterBean formDataMasterBean, FormFieldBean formFieldBean, Map<String, String> authMap,
			Map<String, FormRelationshipMapBean> formRelationshipMapBeanMap, String recordId) throws BusinessException {
		Map<String, Object> dataInfo = new HashMap<String, Object>();
		FormRelationshipMapBean formRelationshipMapBean = formRelationshipMapBeanMap.get(formFieldBean.getName());
		if (formRelationshipMapBean != null) {
			Map<String, String> relationInfo = CAPFormUtil.getRelationCommonJSON(formRelationshipMapBean);
			Map<String, CAPFormRelationRecord> capFormRelationRecordMap = (Map<String, CAPFormRelationRecord>) formDataMasterBean.getExtraMap().get(FIELD_NAME_TO_RELATION_RECORD);
			Map<String, String> relationData = CAPFormUtil.getRelationDataJSON(formRelationshipMapBean, capFormRelationRecordMap, formFieldBean, authMap, relationInfo, recordId);
			dataInfo.put(RELATION_DATA, relationData);
			dataInfo.put(RELATION_INFO, relationInfo);
		}

		Map<String, CAPFormTriggerSourceRecord> capFormTriggerSourceRecordMap = (Map<String, CAPFormTriggerSourceRecord>) formDataMasterBean.getExtraMap().get("capFormTriggerSourceRecordMap");
		// Example: field5 on row 123 looks up field5_123; a master field looks up field5.
		String mapKey = formFieldBean.getName() + (recordId == null ? "" : "_" + recordId);
		if (capFormTriggerSourceRecordMap.containsKey(mapKey)) {
			Map<String, String> triggerData = CAPFormUtil.getTriggerDataJSON(capFormTriggerSourceRecordMap, formFieldBean, authMap,recordId);
			dataInfo.put(TRIGGER_DATA, triggerData);
		}
		return dataInfo;
	}

	/**
	 * Regroups flat fill-back keys by owner table. Example: field1 on the master goes to
	 * data[master table].update.field1, and field5_123 goes to data[its
	 * table].update["123"].field5. Keys starting with formson are merged into that table's auth
	 * map, and names unknown to the form are skipped.
	 */
	private Map<String, Object> rebuildCalcDataMap(FormBean formBean, Map<String, Object> calcDataMap){
		Map<String, Object> data = new HashMap<String, Object>();
		if(calcDataMap == null || calcDataMap.isEmpty()){
			return data;
		}
		for (Iterator<String> iterator = calcDataMap.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			if(key.indexOf(FORMSON) == 0){
				Map<String, Object> tableMap = (Map<String, Object>) data.get(key);
				if (tableMap == null) {
					tableMap = new HashMap<String, Object>();
					data.put(key, tableMap);
				}
				Map<String, Object> authMap = (Map<String, Object>) tableMap.get(AUTH);
				if(authMap == null){
					authMap = new HashMap<String, Object>();
					tableMap.put(AUTH, authMap);
				}
				authMap.putAll((Map<String, Object>) calcDataMap.get(key));
			}else{
				//填充字段
				String fieldName = key;
				String recordId = null;
				if(key.contains("_")){
					fieldName = key.split("_")[0];
					recordId = key.split("_")[1];
				}
				FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
				if(formFieldBean == null){
					continue;
				}
				Map<String, Object> tableMap = (Map<String, Object>) data.get(formFieldBean.getOwnerTableName());
				if(tableMap == null){
					tableMap = new HashMap<String, Object>();
				}
				Map<String, Object> updateMap = (Map<String, Object>) tableMap.get(UPDATE);
				if(updateMap == null){
					updateMap = new HashMap<String, Object>();
				}
				if(formFieldBean.isMasterField()){
					updateMap.put(fieldName, calcDataMap.get(fieldName));
				}else{
					Map<String, Object> recordFieldMap = (Map<String, Object>) updateMap.get(recordId);
					if(recordFieldMap == null){
						recordFieldMap = new HashMap<String, Object>();
					}
					recordFieldMap.put(fieldName, calcDataMap.get(key));
					updateMap.put(recordId, recordFieldMap);
				}
				tableMap.put(UPDATE, updateMap);
				data.put(formFieldBean.getOwnerTableName(), tableMap);
			}
		}
		return data;
	}

	/**
	 * Flattens the rows of all detail tables into one map by id; if two rows share an id, the one
	 * visited later replaces the earlier.
	 */
	private Map<Long, FormDataSubBean> getFormDataSubBeanMap(FormDataMasterBean formDataMasterBean) {
		Map<Long, FormDataSubBean> formDataSubBeanMaps = new HashMap<Long, FormDataSubBean>();
		Map<String, List<FormDataSubBean>> dataSubBeanMap = formDataMasterBean.getSubTables();
		for (Iterator<String> it = dataSubBeanMap.keySet().iterator(); it.hasNext();) {
			List<FormDataSubBean> formDataSubBeans = dataSubBeanMap.get(it.next());
			for (FormDataSubBean formDataSubBean : formDataSubBeans) {
				formDataSubBeanMaps.put(formDataSubBean.getId(), formDataSubBean);
			}
		}
		return formDataSubBeanMaps;
	}
	/**
	 * For each table with added rows that the view shows, builds full data for every new row,
	 * overlays that row's calculated update entry and then deletes it, and attaches relation
	 * records for its field keys. The list is stored under add in tableName2DataMaps and replaces
	 * any earlier add list there.
	 */
	@SuppressWarnings("unchecked")
	private void mergeAddSubBeans2Result(FormBean formBean, FormDataMasterBean formDataMasterBean,
			FormAuthViewBean formAuthViewBean, Map<String, Map<String, Object>> tableName2DataMaps,
			Object tableName2AddObjects, Map<String, Object> tableCalcUpdateData, SubBeanNewFrom newFrom)
			throws BusinessException {
		Map<String, List<Object>> tableName2AddSubIds = (Map<String, List<Object>>) tableName2AddObjects;
		if (tableName2AddSubIds == null || tableName2AddSubIds.isEmpty()) {
			return;
		}
		Map<String, CAPFormRelationRecord> capFormRelationRecordMap = (Map<String, CAPFormRelationRecord>) formDataMasterBean.getExtraMap().get(FIELD_NAME_TO_RELATION_RECORD);
		Map<String, FormRelationshipMapBean> formRelationshipMapBeanMap = cap4FormRelationActionManager.getField4ManualFormRelationshipMapBean(formBean);
		Map<String, List<FormFieldBean>> fieldBeanMap = CAPFormUtil.getTableName2FieldBeans(formBean, formAuthViewBean.getViewBean(formBean));
		for (Iterator<String> iterator = tableName2AddSubIds.keySet().iterator(); iterator.hasNext();) {
			String tableName = iterator.next();
			List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
			// 如果有添加的明细行，补充计算数据
			Map<String, Object> tempCalcUpdateData = tableCalcUpdateData.get(tableName) == null ? null: (Map<String, Object>) ((Map<String, Object>) tableCalcUpdateData.get(tableName)).get(UPDATE);
			List<FormFieldBean> subFields = fieldBeanMap.get(tableName);
			// Tables absent from the view's field map are skipped, so their added rows are not
			// returned.
			if(subFields == null) {
				continue;
			}
			for (Object object : tableName2AddSubIds.get(tableName)) {
				FormDataSubBean formDataSubBean;
				Long subId;
				if (object instanceof FormDataSubBean) {
					formDataSubBean = (FormDataSubBean) object;
					subId = formDataSubBean.getId();
				} else {
					subId = (Long) object;
					formDataSubBean = formDataMasterBean.getFormDataSubBeanById(tableName, subId);
				}
				Map<String, Object> data = this.getSubDataMap(formDataMasterBean, formDataSubBean, formAuthViewBean,subFields, formRelationshipMapBeanMap, newFrom);
				// 合并计算结果
				if(tempCalcUpdateData != null && tempCalcUpdateData.get(String.valueOf(subId)) != null) {
					Map<String, Object> tempSubMap = (Map<String, Object>) tempCalcUpdateData.get(String.valueOf(subId));
					for(Iterator<String> it = tempSubMap.keySet().iterator(); it.hasNext();) {
						String fieldName = it.next();
						if(data.get(fieldName) == null) {
							data.put(fieldName, tempSubMap.get(fieldName));
						}else {
							((Map<String, Object>)data.get(fieldName)).putAll((Map<String, Object>) tempSubMap.get(fieldName));
						}
					}
					tempCalcUpdateData.remove(String.valueOf(subId));// 删除这条记录
				}

				// 收集新增行字段的关联记录
				List<Map> relationRecordMaps = new ArrayList<Map>();
				for (Iterator<String> itKey = data.keySet().iterator(); itKey.hasNext();) {
					String fName = itKey.next();
					// Only field entries are checked, which skips keys like recordId; relation
					// records are looked up by field name, underscore and row id.
					if (fName.indexOf(FIELD) != 0) continue;
					String key = fName + "_" + subId;
					if (capFormRelationRecordMap.get(key) != null) {
						relationRecordMaps.add(capFormRelationRecordMap.get(key).exportToMap());
					}
				}
				if (!relationRecordMaps.isEmpty()) {
					data.put(RELATION_RECORDS, relationRecordMaps);
				}
				datas.add(data);
			}
			// 计算结果已全部合并到新增行时，移除update
			if (tempCalcUpdateData != null && tempCalcUpdateData.isEmpty()) {
				((Map<String, Object>) tableCalcUpdateData.get(tableName)).remove(UPDATE);
			}
			// An existing table entry from the caller is reused so its other groups are kept.
			Map<String, Object> tableData = tableName2DataMaps.get(tableName);
			if (tableData == null) {
				tableData = new HashMap<String, Object>();
			}
			tableData.put(ADD, datas);
			tableName2DataMaps.put(tableName, tableData);
		}
	}

	/**
	 * Builds the full entry for one new row: recordId plus, for each visible field, display value,
	 * authority, relation info, trigger data and, where relevant, attachment and enum info. Unlike
	 * getCalcFieldDataMap, trigger data is always present, empty when there is no record, and
	 * attachment info is built even for hidden fields.
	 */
	private Map<String, Object> getSubDataMap(FormDataMasterBean formDataMasterBean,FormDataSubBean formDataSubBean, FormAuthViewBean formAuthViewBean, List<FormFieldBean> subFields,
			Map<String, FormRelationshipMapBean> formRelationshipMapBeanMap, SubBeanNewFrom newFrom) throws BusinessException {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("recordId", String.valueOf(formDataSubBean.getId()));
		for (FormFieldBean formFieldBean : subFields) {
			FormAuthViewFieldBean formAuthViewFieldBean = formAuthViewBean.getFormAuthorizationField(formFieldBean.getName());
			Object fieldValue = formDataSubBean.getFieldValue(formFieldBean.getName());
			// 前端提交或导入的新行不返回映射字段值
			if (formFieldBean.isMap() && (SubBeanNewFrom.FRONT_SUBMIT.equals(newFrom) || SubBeanNewFrom.IMPORT.equals(newFrom))) {
				fieldValue = null;
			}
			Map<String, Object> dataSubInfo = CAPFormUtil.getDisplayValueMap(fieldValue, formFieldBean, formAuthViewFieldBean);
			// 获取权限
			Map<String, String> auth = CAPFormUtil.getAuthMap(formFieldBean, formAuthViewFieldBean, null, false);
			FormRelationshipMapBean formRelationshipMapBean = formRelationshipMapBeanMap.get(formFieldBean.getName());
			if (formRelationshipMapBean != null) {
				Map<String, String> relationInfo = CAPFormUtil.getRelationCommonJSON(formRelationshipMapBean);
				@SuppressWarnings("unchecked")
				Map<String, CAPFormRelationRecord> capFormRelationRecordMap = (Map<String, CAPFormRelationRecord>) formDataMasterBean.getExtraMap().get(FIELD_NAME_TO_RELATION_RECORD);
				Map<String, String> relationData = CAPFormUtil.getRelationDataJSON(formRelationshipMapBean, capFormRelationRecordMap, formFieldBean, auth, relationInfo, String.valueOf(formDataSubBean.getId()));
				dataSubInfo.put(RELATION_DATA, relationData);
				dataSubInfo.put(RELATION_INFO, relationInfo);
			}
			@SuppressWarnings("unchecked")
			Map<String, CAPFormTriggerSourceRecord> capFormTriggerSourceRecordMap = (Map<String, CAPFormTriggerSourceRecord>) formDataMasterBean.getExtraMap().get("capFormTriggerSourceRecordMap");
			if (capFormTriggerSourceRecordMap.containsKey(formFieldBean.getName() + "_" + formDataSubBean.getId())) {
				Map<String, String> triggerData = CAPFormUtil.getTriggerDataJSON(capFormTriggerSourceRecordMap, formFieldBean, auth, formDataSubBean.getId().toString());
				dataSubInfo.put(TRIGGER_DATA, triggerData);
			} else {
				dataSubInfo.put(TRIGGER_DATA, new HashMap<String, String>());
			}
			// Authority keys share the field map with the display data and override any same-named
			// keys.
			dataSubInfo.putAll(auth);
			if (formFieldBean.isAttachment()) {
				List<Attachment> attachments = null;
				String subReference = fieldValue == null ? null : String.valueOf(fieldValue);
				// A row without an attachment reference gets a fresh longUUID as its reference and
				// no session attachments.
				if (subReference == null) {
					subReference = String.valueOf(UUIDLong.longUUID());
				} else {
					attachments = formDataMasterBean.getSessionAttachments(subReference);
				}
				Map<String, Object> attachmentInfo = CAPAttachmentUtil.getAttachmentMap(formDataMasterBean.getId(),formFieldBean, subReference, CAPAttachmentUtil.buildAttachmentMaps(attachments, true));
				dataSubInfo.put(ATTACHMENT_INFO, attachmentInfo);
			}
			if (formFieldBean.isEnumField()) {
				dataSubInfo.put(ENUMS, CAPFormUtil.getFieldEnumJSON(formFieldBean, formDataMasterBean, formDataSubBean, false));
			}
			data.put(formFieldBean.getName(), dataSubInfo);
		}
		return data;
	}

	@SuppressWarnings("unchecked")
	private void mergeCalcData2Result(Map<String,Object> tableCalcUpdateData, Map<String, Map<String, Object>> tableName2DataMaps){
		if(tableCalcUpdateData != null && !tableCalcUpdateData.isEmpty()){
			for(Iterator<String> iterator = tableCalcUpdateData.keySet().iterator(); iterator.hasNext();){
				String tableName = iterator.next();
				Map<String,Object> calcTableMap = (Map<String, Object>) tableCalcUpdateData.get(tableName);
				// Update is absent for tables whose rows were all consumed by the added-row merge,
				// so only the button and authority maps are copied for them.
				if(calcTableMap.get(UPDATE) != null) {
					Map<String,Object> calcUpdateMap = (Map<String, Object>) calcTableMap.get(UPDATE);
					Map<String, Object> tableMap = tableName2DataMaps.get(tableName);
					if(tableMap == null){
						tableMap = new HashMap<String, Object>();
						tableName2DataMaps.put(tableName, tableMap);
					}
					Map<String,Object> updateMap = (Map<String, Object>) tableMap.get(UPDATE);
					if(updateMap == null){
						updateMap = new HashMap<String, Object>();
						tableMap.put(UPDATE, updateMap);
					}
					this.mergeCalcFieldData2Result(calcUpdateMap, updateMap);
				}
				mergeCalcData2ResultBySingleKey(calcTableMap, tableName2DataMaps, tableName, TABLE_BUTTON);
				mergeCalcData2ResultBySingleKey(calcTableMap, tableName2DataMaps, tableName, TABLE_AUTH);
			}
			for(Iterator<String> it = tableName2DataMaps.keySet().iterator(); it.hasNext();){
				String tableName = it.next();
				if(tableName2DataMaps.get(tableName).isEmpty()){
					it.remove();
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void mergeCalcData2ResultBySingleKey(Map<String,Object> calcTableMap, Map<String, Map<String, Object>> tableName2DataMaps, String tableName, String key){
		if(calcTableMap.get(key) != null) {
			Map<String, Object> tableMap = tableName2DataMaps.get(tableName);
			if(tableMap == null){
				tableMap = new HashMap<String, Object>();
				tableName2DataMaps.put(tableName, tableMap);
			}
			tableMap.put(key, calcTableMap.get(key));
		}
	}

	@SuppressWarnings("unchecked")
	private void mergeCalcFieldData2Result(Map<String,Object> calcUpdateMap, Map<String, Object> updateMap){
		for(Iterator<String> iterator = calcUpdateMap.keySet().iterator(); iterator.hasNext();){
			String key = iterator.next();
			if(key.indexOf(FIELD) == 0){
				if(updateMap.get(key) == null){
					updateMap.put(key, calcUpdateMap.get(key));
				}else{
					((Map<String, Object>)updateMap.get(key)).putAll((Map<String, Object>)calcUpdateMap.get(key));
				}
			}else{
				Map<String,Object> tempCalcMap = (Map<String, Object>) calcUpdateMap.get(key);
				Map<String,Object> tempUpdateMap = (Map<String, Object>) updateMap.get(key);
				if(tempCalcMap != null){
					if(tempUpdateMap == null){
						tempUpdateMap = new HashMap<String, Object>();
					}
					this.mergeCalcFieldData2Result(tempCalcMap, tempUpdateMap);
					updateMap.put(key, tempUpdateMap);
				}
			}
		}
	}

	/**
	 * Groups changed keys by owner table, every one tagged true. Keys without an underscore belong
	 * to the master table; the rest are looked up by their field name. Every added row also gets a
	 * tag for each of its table's fields that needs calculation: two such fields and added ids 7
	 * and 8 give four keys, for example field3_7.
	 */
	private Map<String, Map<String,Boolean>> getCalcAllFieldChanges(FormBean formBean, Set<String> changeFields, Map<String, List<Long>> tableName2AddSubIds){
		FormTableBean masterTableBean = formBean.getMasterTableBean();
		Map<String,Map<String,Boolean>> fieldChangeTags = new HashMap<String,Map<String,Boolean>>();
		Map<String,Boolean> masterChangeMap = new HashMap<String,Boolean>();
		if(changeFields != null){
			for(String changeField : changeFields){
				if(changeField.indexOf("_") > 0){
					String fieldName = changeField.split("_")[0];
					FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
					Map<String,Boolean> tableChangeMap = fieldChangeTags.get(formFieldBean.getOwnerTableName());
					if(tableChangeMap == null){
						tableChangeMap = new HashMap<String,Boolean>();
						fieldChangeTags.put(formFieldBean.getOwnerTableName(), tableChangeMap);
					}
					tableChangeMap.put(changeField, true);
				}else{
					masterChangeMap.put(changeField, true);
				}
			}
		}
		if(!masterChangeMap.isEmpty()){
			fieldChangeTags.put(masterTableBean.getTableName(), masterChangeMap);
		}

		// Added-row tags are merged into any tags the table already has from the change set.
		if(tableName2AddSubIds != null && !tableName2AddSubIds.isEmpty()){
			for(Iterator<String> iterator = tableName2AddSubIds.keySet().iterator(); iterator.hasNext();){
				String tableName = iterator.next();
				Map<String,Boolean> tableChangeMap = fieldChangeTags.get(tableName);
				if(tableChangeMap == null){
					tableChangeMap = new HashMap<String,Boolean>();
				}
				FormTableBean subTableBean = formBean.getTableByTableName(tableName);
				List<Long> addIds = tableName2AddSubIds.get(tableName);
				for(FormFieldBean subField : subTableBean.getFields()){
					if(subField.needCalculation()){
						for(Long addId : addIds){
							tableChangeMap.put(subField.getName() + "_" + addId, true);
						}
					}
				}
				if(tableChangeMap != null && !tableChangeMap.isEmpty()){
					fieldChangeTags.put(tableName, tableChangeMap);
				}
			}
		}
		return fieldChangeTags;
	}

	/**
	 * Second pass over added rows only. It covers each field that calcAll left out of
	 * fillBackFields, running its calculation event when it has form conditions. Otherwise, if it
	 * has a form relation, no value yet, and a relation target that is a master field, that
	 * relation runs with master fill-back suppressed.
	 */
	private void execCalcAllSpecial(FormBean formBean, FormDataMasterBean cacheFormDataMasterBean,
			FormAuthViewBean formAuthViewBean, Map<String, List<Long>> tableName2AddSubIds, Set<String> fillBackFields)
			throws BusinessException {
		if (tableName2AddSubIds == null || tableName2AddSubIds.isEmpty()) { return; }
		for (Iterator<String> iterator = tableName2AddSubIds.keySet().iterator(); iterator.hasNext();) {
			final String tName = iterator.next();
			FormTableBean subTableBean = formBean.getTableByTableName(tName);
			List<FormFieldBean> subFields = subTableBean.getFields();
			List<Long> addSubIds = tableName2AddSubIds.get(tName);
			for (Long id : addSubIds) {
				FormDataSubBean subRow = cacheFormDataMasterBean.getFormDataSubBeanById(tName, id);
				for (FormFieldBean subField : subFields) {
					// Fields calcAll already filled on this row are not recalculated.
					if (fillBackFields.contains(subRow.generageFillbackKey(subField.getName()))) {
						continue;
					}
					boolean calc = Strings.isNotEmpty(subField.getFormConditionList());
					if (calc) {
						// 计算事件
						cap4FormDataManager.calc4EditingForm(formBean, subField, cacheFormDataMasterBean, subRow, fillBackFields, formAuthViewBean, true);
					}
					//映射到主表的字段需要走映射关系
					if (!calc && subField.getFormRelation() != null && subRow.getFieldValue(subField.getName()) == null) {
						// Only relations targeting a master field are run here; targets on detail
						// tables or unknown names are left alone.
						FormFieldBean toField = formBean.getFieldBeanByName(subField.getFormRelation().getToRelationAttr());
						if (toField != null && toField.isMasterField()) {
							// 本次计算期间忽略回填主表字段
							AppContext.putThreadContext("ignoreFillMasterField", true);
							// The ignoreFillMasterField flag is set only around this call, so the
							// master field is not filled back from a single new row.
							cap4FormDataManager.calcAllWithFieldIn(formBean, toField, cacheFormDataMasterBean, subRow, fillBackFields, formAuthViewBean, true);
							AppContext.removeThreadContext("ignoreFillMasterField");
						}
					}
				}
			}
		}
	}

	/**
	 * Setter injection of the collaborators; they must be set before any calculation, merge or
	 * button method is called.
	 */
	public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
		this.cap4FormDataManager = cap4FormDataManager;
	}

	public void setCap4FormRelationActionManager(CAP4FormRelationActionManager cap4FormRelationActionManager) {
		this.cap4FormRelationActionManager = cap4FormRelationActionManager;
	}
	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

}
