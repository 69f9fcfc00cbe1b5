/*
 * Adds detail-row (sub-table) helpers for subclasses that edit cached form data.
 * initAddSubDataBean and initAddSubDataBeans give new detail rows their field defaults and
 * cascading enum parent ids. mergeFormData merges client edits into the cached bean and
 * recalculates it. calculateAutoIncreaseByField creates rows from auto-increase relations that use
 * a master field as condition. The two merge*2Result methods fold deleted row ids into a per-table
 * result map under the DELETE key. The relation and calculation managers are injected by setter
 * and must be set before these methods run.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.template.manager.CAPRuntimeCalcManager;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

public abstract class AbstractCAPFormDataService extends AbstractCAPFormBaseService {
	private static final Log LOGGER = CtpLogFactory.getLog(AbstractCAPFormDataService.class);
	/** entrance param */
	protected static final String VALUE = "value";
	protected static final String SHOW_VALUE = "showValue";
	protected static final String SHOW_VALUE2 = "showValue2";
	protected static final String RELATION_RECORDS = "relationRecords";
	protected static final String CONTENT_DATA_ID = "contentDataId";
	
	protected static final String ADD = "add";
	protected static final String COPY = "copy";
	protected static final String REPEAL = "repeal";
	/**
	 * DELETE is the entry under which both merge*2Result methods store a Set<String> of removed
	 * row ids for a table.
	 */
	protected static final String DELETE = "delete";
	protected static final String DELETE_ALL = "deleteAll";
	protected static final String TABLE_NAME = "tableName";
	protected static final String ID = "id";
	protected static final String NAME = "name";
	protected static final String CONTENT_TEMPLATE_ID = "contentTemplateId";
	
	protected static final String TABLE_DATA = "tableData";
	protected static final String MERGE_DATA = "mergeData";
	protected static final String FIELD_NAME_TO_RELATION_RECORD = "capFormRelationRecordMap";
	
	protected CAP4FormRelationActionManager cap4FormRelationActionManager;
	protected CAPRuntimeCalcManager capRuntimeCalcManager;

	protected void initAddSubDataBean(FormDataMasterBean formDataMasterBean, FormAuthViewBean formAuthViewBean,
			FormTableBean formTableBean, FormDataSubBean formDataSubBean) throws BusinessException {
		// The form is looked up by the table's own form id so enum parent names resolve against
		// every field of the form, master and detail alike.
		FormBean formBean = cap4FormCacheManager.getForm(formTableBean.getFormId());
		List<FormFieldBean> subFormFieldBeans = formTableBean.getFields();
		// Defaults for the whole row are processed before the second loop, which reads parent
		// field values from this row.
		for(FormFieldBean formFieldBean : subFormFieldBeans){
			//初始化明细表值
			cap4FormDataManager.procFieldDefaultVal(formDataSubBean, formAuthViewBean, false, formFieldBean);
		}
		
		for(FormFieldBean formFieldBean : subFormFieldBeans){
			// Only enum fields with a named parent are handled: the parent value comes from the
			// master record for a master field, otherwise from this row, and when present it is
			// stored in the master bean under a key built from the child field and this row.
			if(formFieldBean.isEnumField() && Strings.isNotBlank(formFieldBean.getEnumParent())){
				FormFieldBean parentFieldBean = formBean.getFieldBeanByName(formFieldBean.getEnumParent());
				Object value = null;
				if(parentFieldBean.isMasterField()){
					value = formDataMasterBean.getFieldValue(parentFieldBean.getName());
				}else{
					value = formDataSubBean.getFieldValue(parentFieldBean.getName());
				}
				if(value != null){
					// The parent value must be a numeric id string, e.g. "123" becomes 123L;
					// anything else makes Long.parseLong throw NumberFormatException.
					CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(formFieldBean, formDataSubBean), Long.parseLong(value.toString()));
				}
			}
		}
	}
	
	protected List<FormDataSubBean> initAddSubDataBeans(FormDataMasterBean formDataMasterBean, FormAuthViewBean formAuthViewBean,
			FormTableBean formTableBean, List<FormDataSubBean> newFormDataSubBeans) throws BusinessException {
		// Rows are initialised in place, in list order, and the same list is returned, so an empty
		// list comes back unchanged.
		for(FormDataSubBean formDataSubBean : newFormDataSubBeans){
			initAddSubDataBean(formDataMasterBean, formAuthViewBean, formTableBean, formDataSubBean);
		}
		return newFormDataSubBeans;
	}
	
	/**
	 * 合并数据和重算
	 * 
	 * @param cacheFormDataMasterBean
	 * @param mergeData
	 * @return
	 */
	protected FormDataMasterBean mergeFormData(FormDataMasterBean cacheFormDataMasterBean, Map<String, Object> mergeData) {
		// With null or empty merge data the cached bean is returned as is, without recalculation;
		// otherwise content must hold contentTemplateId and rightId as strings, which select the
		// form and the view rights for the recalculation, and a missing key makes Long.valueOf
		// throw.
		if(mergeData != null && !mergeData.isEmpty()){
			Map<String, Object> content = (Map<String, Object>) mergeData.get(CONTENT);
			Long formId = Long.valueOf((String)content.get(CONTENT_TEMPLATE_ID));
			Long rightId = Long.valueOf((String)content.get(RIGHT_ID));
			FormBean formBean = cap4FormCacheManager.getForm(formId);
			FormAuthViewBean formAuthViewBean = CAPFormUtil.getFormAuthViewBean(formBean, cacheFormDataMasterBean, rightId);
			return capRuntimeCalcManager.mergeFormData(formBean, cacheFormDataMasterBean, formAuthViewBean, mergeData);
		}else {
			return (FormDataMasterBean)cacheFormDataMasterBean;
		}
	}

	protected void mergeFirstDelete2Result(FormDataMasterBean formDataMasterBean, Map<String, Map<String, Object>> tableName2DataMaps,
			Map<String, List<Long>> tableName2AddSubIds, Map<String, String> selectRecordIds, Map<String, Set<String>> tableName2DeleteIds) {
		// Only tables that received new rows are visited; a table with a non-blank selected
		// relation record id in selectRecordIds is skipped.
		for(Iterator<String> iterator = tableName2AddSubIds.keySet().iterator(); iterator.hasNext();){
			String tableName = iterator.next();
			//过滤有关联的明细表
			if(selectRecordIds != null && Strings.isNotBlank(selectRecordIds.get(tableName))){
				continue;
			}
			//清除第一条空行
			List<FormDataSubBean> subBeans = formDataMasterBean.getSubData(tableName);
			// The first row is dropped only when it exists and is empty; its id is removed from
			// the master bean and then recorded as deleted.
			if(subBeans != null && !subBeans.isEmpty() && subBeans.get(0) != null && subBeans.get(0).isEmpty()){
				Long firstId = subBeans.get(0).getId();
				Set<String> deleteIds = new HashSet<String>(1);
				deleteIds.add(firstId.toString());
				formDataMasterBean.removeSubData(tableName, firstId);
				// When tableName2DeleteIds is supplied the id goes there, where
				// mergeAutoDelete2Result can later fold it in; otherwise it goes straight into the
				// table's DELETE set in tableName2DataMaps, creating the table entry if needed.
				if(tableName2DeleteIds != null){
					if(tableName2DeleteIds.get(tableName) == null){
						tableName2DeleteIds.put(tableName, deleteIds);
					}else {
						tableName2DeleteIds.get(tableName).add(firstId.toString());
					}
				}else {
					Map<String, Object> tableData = tableName2DataMaps.get(tableName);
					if(tableData == null){
						tableData = new HashMap<String, Object>();
					}
					if(tableData.get(DELETE) == null){
						tableData.put(DELETE, deleteIds);
					}else {
						((Set<String>)tableData.get(DELETE)).add(firstId.toString());
					}
					tableName2DataMaps.put(tableName, tableData);
				}
			}
		}
	}
		
	/**
	 * 合并自动删除行数
	 * 
	 * @param tableName2DeleteIds
	 * @param tableName2DataMaps
	 */
	protected void mergeAutoDelete2Result(Map<String, Set<String>> tableName2DeleteIds, Map<String, Map<String, Object>> tableName2DataMaps) {
		// A null or empty map does nothing, and tables with empty id sets are skipped so no empty
		// DELETE entries are created.
		if(tableName2DeleteIds == null || tableName2DeleteIds.isEmpty()){
			return;
		}
		for(Iterator<String> iterator = tableName2DeleteIds.keySet().iterator(); iterator.hasNext();){
			String tableName = iterator.next();
			if(tableName2DeleteIds.get(tableName) != null && tableName2DeleteIds.get(tableName).size() != 0){
				Map<String, Object> tableData = tableName2DataMaps.get(tableName);
				if(tableData == null){
					tableData = new HashMap<String, Object>();
					tableName2DataMaps.put(tableName, tableData);
				}
				// Ids are unioned into any existing DELETE set, so an id recorded twice appears
				// once, e.g. existing {"5"} plus {"5","7"} gives {"5","7"}.
				Set<String> deleteIds = (Set<String>)tableData.get(DELETE);
				if(deleteIds == null){
					deleteIds = new HashSet<String>();
					tableData.put(DELETE, deleteIds);
				}
				deleteIds.addAll(tableName2DeleteIds.get(tableName));
			}
		}
	}
	
	/**
	 * 计算条件字段的自动递加属性，然后可以选择执行重算
	 * 
	 * @param formBean
	 * @param cacheFormDataMasterBean
	 * @param formAuthViewBean
	 * @param formFieldBean
	 * @param fillBackFields
	 * @param tableName2DeleteIds
	 * @param doExec
	 * @return
	 * @throws BusinessException
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, List<FormDataSubBean>> calculateAutoIncreaseByField(FormBean formBean,
			FormDataMasterBean cacheFormDataMasterBean, FormAuthViewBean formAuthViewBean,
			FormFieldBean formFieldBean, Set<String> fillBackFields, Map<String, Set<String>> tableName2DeleteIds, boolean doExec)
					throws BusinessException {
		
		// Returns null, not an empty map, when the field is null or a detail field, or when no
		// auto-increase relation uses it as condition field, so callers must null-check.
		Map<String, List<FormDataSubBean>> tableName2AddSubBeans = null;
		
		if(formFieldBean == null || formFieldBean.isSubField()){
			return tableName2AddSubBeans;
		}
		Set<FormRelationshipMapBean> mapBeans = cap4FormRelationActionManager.getAutoIncreaseByConditionField(formBean, formFieldBean);
		if(Strings.isNotEmpty(mapBeans)){
			tableName2AddSubBeans = new HashMap<String, List<FormDataSubBean>>(mapBeans.size());
			for(FormRelationshipMapBean mapBean : mapBeans){
				LOGGER.info(cacheFormDataMasterBean.getId()+" 由字段 "+formFieldBean.getName()+" "+formFieldBean.getDisplay()+" 计算新增明细行 "+mapBean.getRelationshipBean().getName());
				// Results from all relations are combined with putAll, so when two relations
				// return rows for the same table, the later list replaces the earlier one.
				tableName2AddSubBeans.putAll(cap4FormRelationActionManager.getRelationAutoIncreaseRow(formBean, cacheFormDataMasterBean, formAuthViewBean, mapBean, tableName2DeleteIds, null));
			}
			// With doExec set and rows added, calculations run over the new row ids, the changed
			// fields are added to fillBackFields (which must then be non-null), and each table
			// entry is replaced by that table's full current row list, not just the new rows.
			if(doExec && tableName2AddSubBeans.size() > 0){
				Set<String> fields = capRuntimeCalcManager.execCalcAll(formBean, cacheFormDataMasterBean, formAuthViewBean, CAPFormUtil.getTableName2FormSubDataBeanIds(tableName2AddSubBeans));
				fillBackFields.addAll(fields);
				for(Iterator<String> iterator = tableName2AddSubBeans.keySet().iterator();iterator.hasNext();){
					String tableName = iterator.next();
					tableName2AddSubBeans.put(tableName, cacheFormDataMasterBean.getSubData(tableName));
				}
			}
		}
		return tableName2AddSubBeans;
	}


	public void setCap4FormRelationActionManager(
			CAP4FormRelationActionManager cap4FormRelationActionManager) {
		this.cap4FormRelationActionManager = cap4FormRelationActionManager;
	}

	public void setCapRuntimeCalcManager(CAPRuntimeCalcManager capRuntimeCalcManager) {
		this.capRuntimeCalcManager = capRuntimeCalcManager;
	}

}
