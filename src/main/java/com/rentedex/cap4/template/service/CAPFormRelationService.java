/*
 * Serves form-relation requests against the master form data held in the user's session:
 * refreshing auto-collected or auto-added detail rows, filling a form from rows picked in a manual
 * relation, clearing such a fill, and listing candidate rows of the target form. Each public
 * method reads a loosely typed parameter map and looks up the relationship in the form cache,
 * rejecting it when it is missing or has state 0. Each returns a map with a string "code" and
 * "message", and on success a "data" map whose "tableData" holds per-table results built by the
 * runtime calculation manager. The session master bean is the shared state: its field values, the
 * relation record list in the extra attribute "relationRecords", and the
 * "capFormRelationRecordMap" in its extra map. A per-master cache of relation data is filled when
 * rows are listed, then read and removed when a selection is applied, so listing is expected to
 * come before dealSelectedRelationData.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.relation.bo.CAP4RelationQueryParamsBO;
import com.rentedex.cap4.form.po.CAPFormRelationRecord;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPAttachmentUtil;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * 对表单关联关系的操作.
 */
public class CAPFormRelationService extends AbstractCAPFormDataService {

	/**
	 * Shared by every method here for error and trace logging; several messages put the session
	 * master id first so that one form's entries can be grepped.
	 */
	private static final Log LOGGER = CtpLogFactory.getLog(CAPFormRelationService.class);
    /**
     * Returned together with MESSAGE13 by every public method when the relationship from the cache
     * is null or its state is 0.
     */
    private static final String CODE13 = "2013";
    private static final String MESSAGE13 = "关联关系被停用或删除,请重新打开!";
	
	/**
	 * Message of the BusinessException that cleanRelationData throws when the chosen detail row is
	 * no longer in the session bean; that catch turns it into code 2001.
	 */
	private static final String MESSAGE14 = "无法找到明细行!";
	// 手动关联回填主表及明细表的系统默认上限
	private String relationAutoFillSize = AppContext.getSystemProperty("cap4.relationAutoFillSize");
	/**
	 * Parameter key of the relationship id, read by cleanRelationData and getFormRelationDatas.
	 */
	private static final String RELATION_SHIP_ID = "relationShipId";
	/**
	 * Key of the per-row map of this form's field names to value maps ("value", "showValue",
	 * "showValue2", "tableName"); listing moves it from each returned row into the relation data
	 * cache, keyed by the row's "unique" value.
	 */
	private static final String RELATION_DATA = "relationData";
    /**
     * Parameter flag; only when it equals the TRUE key and the result code is "2000" does
     * getManualRelationDatas rewrite the relation data cache for the master.
     */
    private static final String CLEAN_CACHE_RELATION_DATA = "cleanCacheRelationData";
	
	/* ==========================注入 START==============================================*/
	private CollaborationApi collaborationApi;

	/* ==========================注入 END==============================================*/
	
	/**
	 * 刷新表单数据
	 * @param params
	 * 		formMasterId:主表数据ID
	 * 		formId:表单ID
	 * 		rightId:权限ID
	 * 		relationShipId:关联关系ID
	 * 		mergeData:表单数据
	 * @return Map<String, Object> code&message,data
	 */
	public Map<String, Object> refreshSubData(Map<String, Object> params) {
		// Re-runs an automatic relation (collect or add rows) on the cached form after the page
		// sends its current values. Returns code 2010 when the session bean is gone, 2013 for a
		// missing or stopped relationship, 2001 with the exception message on any failure, and
		// otherwise 2000 with the rebuilt table data.
		Map<String, Object> result = new HashMap<String, Object>();
		//初始化参数
		String formMasterId = CAPParamUtil.getString(params, "formMasterId");
		String formId = CAPParamUtil.getString(params, "formId");
		String rightId = CAPParamUtil.getString(params, "rightId");
		Long relationShipId = CAPParamUtil.getLong(params, "relationShipId");
		Map<String, Object> mergeData = (Map<String, Object>) params.get("mergeData");
		//校验数据
		FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
		FormDataMasterBean cacheFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(Long.valueOf(formMasterId));
		//如果没数据 需要提示用户数据过期
		if(cacheFormDataMasterBean == null){ 
			result.put("code", "2010");
			result.put("message", "缓存已经失效,请重新打开!");
			return result;
		}
		// The page's unsaved values are merged before anything is calculated so that the relation
		// works on what the user sees; the merge happens before the relationship check, so it
		// stays in the session even when 2013 is returned.
		mergeFormData(cacheFormDataMasterBean, mergeData);
		FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationShipId);
		// The second half of the condition only runs once the bean is known to be non-null; a
		// state of 0 is treated like a deleted relationship.
		if (formRelationshipBean == null || (formRelationshipBean != null && formRelationshipBean.getState() == 0)) {
			result.put("code", CODE13);
            result.put("message", MESSAGE13);
            return result;
		}
		// The automatic relation types are driven by the first field map of the relationship only.
		FormRelationshipMapBean formRelationshipMapBean = formRelationshipBean.getRelationMapList().get(0);
		// The auth view built from rightId decides which fields and rows the managers and
		// calculations may touch.
		FormAuthViewBean formAuthViewBean = CAPFormUtil.getFormAuthViewBean(formBean , cacheFormDataMasterBean , Long.valueOf(rightId));
		try {
			Map<String, List<FormDataSubBean>> formDataSubBeanMaps = null;
			// The managers fill this with the ids of rows they remove, per table name; they are
			// only reported back when new rows were produced.
			Map<String, Set<String>> tableName2DeleteIds = new HashMap<String, Set<String>>();
			//收集自动 增行自动
			if (formRelationshipBean.getRelationType() == FormRelationEnums.ViewSelectType.auto_collect.getKey()) {
				// For an auto_collect relationship, rows are summarised from this same form's
				// data. An auto_increase_row relationship adds rows through
				// getRelationAutoIncreaseRow, and any other type leaves the map null, which yields
				// code 2000 with an empty tableData.
				formDataSubBeanMaps = cap4FormRelationActionManager.getRelationAutoSummaryFromSelf(formBean, cacheFormDataMasterBean , 
						formAuthViewBean, formRelationshipMapBean, tableName2DeleteIds);
			} else if (formRelationshipBean.getRelationType() == FormRelationEnums.ViewSelectType.auto_increase_row.getKey()) {
				formDataSubBeanMaps = cap4FormRelationActionManager.getRelationAutoIncreaseRow(formBean,
																							   cacheFormDataMasterBean , 
																							   formAuthViewBean, 
																							   formRelationshipMapBean,
																							   tableName2DeleteIds, 
																							   null);
			} 
			Map<String, Map<String, Object>> tableName2DataMaps = new HashMap<String, Map<String, Object>>();
			//某种情况下无数据
			if (formDataSubBeanMaps != null && formDataSubBeanMaps.size() > 0) { 
				// Runs every calculation touched by the new rows and returns the set of field keys
				// whose values must be sent back to the page.
				Set<String> fillBackFields = capRuntimeCalcManager.execCalcAll(formBean, 
																			   cacheFormDataMasterBean ,
																			   formAuthViewBean,
																			   CAPFormUtil.getTableName2FormSubDataBeanIds(formDataSubBeanMaps));
				Map<String, List<FormDataSubBean>> tableName2AddSubBeans = new HashMap<String, List<FormDataSubBean>>();
				// For each table that got rows, the full current row list of that table is passed,
				// not only the new rows, so every row of those tables is rebuilt in the result.
				for (String tableName : formDataSubBeanMaps.keySet()) {
					tableName2AddSubBeans.put(tableName, cacheFormDataMasterBean.getSubData(tableName));
				}
				// Fills tableName2DataMaps in place, and the source marker tells the calculation
				// manager that the rows came from front-end collection or row adding.
				capRuntimeCalcManager.buildCalcAllResult(formBean, 
														 cacheFormDataMasterBean , 
														 formAuthViewBean, 
														 tableName2AddSubBeans,
														 fillBackFields, 
														 CAPBusinessEnum.SubBeanNewFrom.FRONT_COLLECT_OR_INCREASE, 
														 tableName2DataMaps);
				//合并自动删除的明细行到返回数据中
				mergeAutoDelete2Result(tableName2DeleteIds, tableName2DataMaps);
			}
			// Response shape on success: data.tableData maps each table name to the data map built
			// above, or is an empty map when nothing was produced.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("tableData", tableName2DataMaps);
			result.put("code", "2000");
			result.put("message", "this option is success!");
			result.put("data", data);
		} catch (Exception e) {
			// Any exception, checked or not, becomes code 2001 carrying only its message; no data
			// key is set, so the page keeps its old values.
			LOGGER.error("refreshSubData is error " + e.getMessage(), e);
			result.put("code", "2001");
			result.put("message", e.getMessage());
		}
		return result;
	}
	
	/**
	 * 处理关联关系
	 * @param formRelationshipMapBean 字段关联关系
	 * @param map 选中的关联数据
	 * @param formBean 表单bean
	 * @param toFormDataMasterBean
	 * @param toFormDataSubBean
	 */
	private void dealRelationData(FormRelationshipMapBean formRelationshipMapBean,	
								  Map<String, Object> map,	
			                      FormBean formBean, 
			                      FormDataMasterBean toFormDataMasterBean,
			                      FormDataSubBean toFormDataSubBean,
			                      Map<String, String> summaryId2Subject,
			                      boolean isUpdate) throws BusinessException {
		// Writes one selected relation row into the form. Each key of the field map is a field of
		// this form, and each value is the mapped target field or a special item. A missing
		// relationData leaves the form untouched, logs, and returns.
		if(map.get(RELATION_DATA) == null){
			LOGGER.error(toFormDataMasterBean.getId() + " 手动关联回填无数据");
			return;
		}
		// Built by getCAPManualRelationDataList (or restored from the cache) with one entry per
		// source field, except flow-name items, which are not included.
		Map<String, Object> relationData = (Map<String, Object>) map.get(RELATION_DATA);
		// Iterating the key set means each mapped source field of this form is written once per
		// selected row.
		Map<String, String> fieldMap = formRelationshipMapBean.getFormRelationFieldMap();	
		for (Iterator<String> iterator = fieldMap.keySet().iterator(); iterator.hasNext();) {
			String fromFieldName = iterator.next();
			FormFieldBean fromFormFieldBean = formBean.getFieldBeanByName(fromFieldName);
			Object fieldValue = null;
			// A field mapped to the flow-name item gets the subject of the collaboration summary
			// named by the row's "summaryId", not a value from relationData.
			if(FormRelationEnums.SpecialRelationItem.FLOW_NAME.getKey().equals(fieldMap.get(fromFieldName))) {
				// summaryId2Subject lives for one call of dealSelectedRelationData, so rows
				// sharing a summary query the collaboration API once.
				String summaryId = (String)map.get("summaryId");
				// A blank summary id or "0" leaves fieldValue null; the field is still written
				// below, so it is cleared rather than kept.
				if (Strings.isNotBlank(summaryId) && !"0".equals(summaryId)) {
					if(summaryId2Subject.containsKey(summaryId)){
						fieldValue = summaryId2Subject.get(summaryId);
					}else{
					// A summary that cannot be found yields a null subject, which is cached too,
					// since the check above uses containsKey.
					ColSummary colSummary  = collaborationApi.getColSummary(Long.valueOf(summaryId));
					fieldValue = colSummary == null ? null : colSummary.getSubject();
						summaryId2Subject.put(summaryId, colSummary == null ?null : colSummary.getSubject());
					}
				}
				else {
					// Logged only; processing continues and writes null into the field.
					LOGGER.error(toFormDataMasterBean.getId() + " 手动关联选择流程" + " summaryId " + summaryId);
				}
			} else {
				// For ordinary fields the stored raw "value" is used as is.
				Map<String, Object> fieldValueMap = (Map<String, Object>) relationData.get(fromFieldName);
				fieldValue = fieldValueMap.get("value");
				//如果关联的是日期控件类型则不需要保存中文
				if(Enums.FieldType.DATETIME.getKey().equals(fromFormFieldBean.getFieldType()) || Enums.FieldType.TIMESTAMP.getKey().equals(fromFormFieldBean.getFieldType())){
					// Date and timestamp fields are rebuilt from "showValue2" through the field's
					// own display parsing, taking the first element; a blank showValue2 clears the
					// field.
					if(Strings.isBlank(String.valueOf(fieldValueMap.get("showValue2")))){
						fieldValue = null;
					}else{
						Object[] values = fromFormFieldBean.getDisplayValue(fieldValueMap.get("showValue2"));
						fieldValue = values[0];
					}
				}
			}
			// Values go into the given detail row when there is one, otherwise into the master
			// bean.
			FormDataBean formDataBean = toFormDataSubBean != null ? toFormDataSubBean : toFormDataMasterBean;
			//复制附件 和 地图
			if ((fromFormFieldBean.isAttachment() || fromFormFieldBean.isMap())
					&& fieldValue != null && Strings.isNotBlank(String.valueOf(fieldValue))) {
				// Attachment and map values are reference ids; they are copied so that this form
				// gets its own references instead of sharing the target's.
				Long subReference = Long.parseLong(String.valueOf(fieldValue));
				Long newSubReference = null;
				// For a map field the location data is copied under this form, this master and,
				// when writing into a detail row, that row's id.
				if (fromFormFieldBean.isMap()) {
					Long subDataId = toFormDataSubBean != null ? formDataBean.getId() : null;
					newSubReference = CAPFormUtil.copyLBS(formBean.getId(),
														  toFormDataMasterBean.getId(),
														  subDataId,
														  subReference,
														  fromFormFieldBean);
				}
				// The attachment copy receives the map copy's result (null unless the field is
				// also a map) and its own result replaces fieldValue.
				if (fromFormFieldBean.isAttachment()) {
					newSubReference = CAPAttachmentUtil.copyAttachment(toFormDataMasterBean,
									  fromFormFieldBean,
									  subReference,
									  toFormDataMasterBean.getId(),
									  newSubReference,
									  false);
				}
				// From here on the field stores the new reference, not the target form's.
				fieldValue = newSubReference;
			}
			//变更前的值
			Object oldValue = null;
			// The old value is read before the write so the attachment cleanup below can compare
			// both; the change is recorded for calculation with no detail row, and isUpdate tells
			// whether this is an update of an existing row.
			if (fromFormFieldBean.isMasterField()) {
				oldValue = toFormDataMasterBean.getFieldValue(fromFormFieldBean.getName());
				toFormDataMasterBean.addFieldChanges4Calc(fromFormFieldBean, fieldValue, null,isUpdate);
				toFormDataMasterBean.addFieldValue(fromFieldName, fieldValue);
			} else if (formDataBean != null) {
				// For detail fields the change is recorded on the master bean against the target
				// row, while the value itself goes into formDataBean.
				oldValue = formDataBean.getFieldValue(fromFormFieldBean.getName());
				toFormDataMasterBean.addFieldChanges4Calc(fromFormFieldBean, fieldValue, toFormDataSubBean,isUpdate);
				formDataBean.addFieldValue(fromFieldName, fieldValue);
			}
			//清理之前我的附件
			if (oldValue != null && !String.valueOf(oldValue).equals(String.valueOf(fieldValue)) && fromFormFieldBean.isAttachment()) {
				// When an attachment field's reference changed, the old reference's session
				// attachment entry is set to null; string comparison makes an unchanged id skip
				// this.
				toFormDataMasterBean.putSessionAttachments(String.valueOf(oldValue), null);
			}
		}
	}
	
	/**
	 * 处理新增或修改数据
	 *  @param params
	 * 	selectDatas:点击确定后选择的数据
	 * 	fromDataId:关联表单主表数据id
	 * 	fromRecordId:选项的行id
	 * 	selectRecordIds:标签页中明细行id
	 * 	relationShipId:关联关系ID
	 * 	fromRightId:来源分组权限
	 */
	public Map<String, Object> dealSelectedRelationData(Map<String, Object> params) {
		// Applies the rows a user picked in a manual relation dialog. Each selected item either
		// fills an existing row or the master, or inserts a new detail row; relation records are
		// kept in the session bean. The main selector can also repeat-fill rows from its target,
		// then auto-increase and calculations run and changed tables are returned. Codes: 2004 for
		// no selection, 2013, 2010, 2001 on failure, 2000 on success.
		Map<String, Object> result = new HashMap<String, Object>();
		Long relationShipId = CAPParamUtil.getLong(params, "relationShipId");
		Long fromMasterDataId = CAPParamUtil.getLong(params, "fromDataId");
		Long fromRightId = CAPParamUtil.getLong(params, "fromRightId");
		Map<String, String> selectRecordIds = params.get("selectRecordIds") == null ? 
				null : (Map<String, String>) params.get("selectRecordIds");
		// A missing source right id becomes -1 before the auth view is built.
		fromRightId = (fromRightId == null ? -1 : fromRightId);
		Long fromRecordId = CAPParamUtil.getLong(params, "fromRecordId");
		List<Map<String, Object>> selectDatas = CAPParamUtil.getParamsListByKey(params, "selectDatas");
		// An empty or absent selection list is rejected before any cache lookup.
		if(selectDatas == null || selectDatas.size() == 0){
			result.put("code", "2004");
			result.put("message", String.format("this param %s is null!", "selectDatas"));
			return result;
		}
		// The relationship is checked before the session bean, so a stopped relationship reports
		// 2013 even when the cache has also expired.
		FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationShipId);
        if (formRelationshipBean == null || (formRelationshipBean != null && formRelationshipBean.getState() == 0)) {
        	result.put("code", CODE13);
            result.put("message", MESSAGE13);
            return result;
        }
        // The form being filled is the relationship's source form; its session bean is what gets
        // changed.
        FormDataMasterBean fromFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(fromMasterDataId);
        //如果没数据 需要提示用户数据过期
        if(fromFormDataMasterBean == null){ 
        	result.put("code", "2010");
    		result.put("message", "缓存已经失效,请重新打开!");
    		return result;
        }
        List<FormRelationshipMapBean> formRelationshipMapBeans = formRelationshipBean.getRelationMapList();
        //初始化关联关系
        if(fromFormDataMasterBean.getExtraAttr("relationRecords") == null){
        	fromFormDataMasterBean.putExtraAttr("relationRecords", new ArrayList<CAPFormRelationRecord>());
        }
        List<CAPFormRelationRecord> capFormRelationRecords = (List<CAPFormRelationRecord>)fromFormDataMasterBean.getExtraAttr("relationRecords");
		
        // The relationship's source form is this form, the one that receives the values.
        Long fromFormId = formRelationshipBean.getSourceFormId();
        FormBean fromFormBean = cap4FormCacheManager.getForm(fromFormId);
        FormAuthViewBean fromFormAuthViewBean = CAPFormUtil.getFormAuthViewBean(fromFormBean , fromFormDataMasterBean ,fromRightId);
        // Only fields present in this right's view are reported back as changed relation fields.
        List<String> formViewFields = fromFormAuthViewBean.getViewBean(fromFormBean).getFieldList();
        //最后返回的前台数据
        Map<String, Object> resultData = new HashMap<String, Object>();
        try {
        	// Shared by all dealRelationData calls below, including repeat auto-fill rows, so each
        	// summary subject is fetched once per call.
        	Map<String, String> summaryId2Subject = new HashMap<String, String>();
        	// Per table, the ids of detail rows created in this call; they drive calculation and
        	// the returned table data.
        	Map<String, List<Long>> tableName2AddSubIds = new HashMap<String, List<Long>>();
        	//需要在前台更新的关联字段值
        	Set<String> relationUpdateFields4Return = new HashSet<String>();
        	// Read from the extra map without a null check; keys are a field name for master
        	// fields, or field name + "_" + row id for detail rows.
        	Map<String, CAPFormRelationRecord> capFormRelationRecordMap = (Map<String, CAPFormRelationRecord>)fromFormDataMasterBean.getExtraMap().get("capFormRelationRecordMap");
			// Once any item inserts a row this stays true for the rest of the loop, so later items
			// also take the insert branch and call dealRelationData with isUpdate false.
			boolean isInsertMulti = false;
			// Chains inserts: each new row goes right after the previous new one. Example: with
			// tab-selected row 500 and three picked rows, row A goes after 500, B after A, C after
			// B. One variable serves all tables.
			Long inserMultiPreRecordId = null;
			// Rows cached by the last listing for this master, keyed by each row's "unique" value.
			Map<String, Object> relationDataMap = cap4FormRelationActionManager.getCacheRelationData(fromFormDataMasterBean.getId());
			FormFieldBean formCalcAutoIncreaseField = null;
			// Each item carries the target row data plus "fromRelationAttr" (the field of this
			// form it was picked for) and "isMainSelecter".
			for (Map<String, Object> map : selectDatas) {
				// Compared as strings, so both a numeric and a string flag from the page work.
				boolean isMainSelectField = CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(String.valueOf(map.get("isMainSelecter")));
				String selectFieldName = String.valueOf(map.get("fromRelationAttr"));
				FormDataSubBean fromFormDataSubBean = null;
				FormFieldBean fromFormFieldBean = fromFormBean.getFieldBeanByName(selectFieldName);
				// The first main-selector field is kept for calculateAutoIncreaseByField; later items
				// leave it as it is.
				formCalcAutoIncreaseField = (formCalcAutoIncreaseField == null && isMainSelectField) ? fromFormFieldBean : formCalcAutoIncreaseField;
				// A given fromRecordId means the user picked from inside an existing detail row of
				// the field's table.
				if(fromRecordId != null && fromFormFieldBean.isSubField()) {
					fromFormDataSubBean = fromFormDataMasterBean.getFormDataSubBeanById(fromFormFieldBean.getOwnerTableName(), fromRecordId); 
				}
				//子表字段插入明细数据
				if(fromFormDataSubBean == null && fromFormFieldBean.isSubField() && !isMainSelectField) {
					//还没有上一条插入的行时,使用标签页中选中的明细行
					if(inserMultiPreRecordId == null){
						// With no previous insert, the tab's selected row of that table is the
						// insert position; with none, the row is appended.
						if(selectRecordIds != null && Strings.isNotBlank(selectRecordIds.get(fromFormFieldBean.getOwnerTableName()))){
							inserMultiPreRecordId = Long.valueOf(selectRecordIds.get(fromFormFieldBean.getOwnerTableName()));
						}
					}
					// Set before the row is created, so a failure in the insert still leaves the
					// call treated as a multi insert when the exception is caught.
					isInsertMulti = true;
					List<FormDataSubBean> subBeans = initRelationAddSubDataBean(fromFormDataMasterBean,
																	 fromFormAuthViewBean,
																	 fromFormBean.getTableByTableName(fromFormFieldBean.getOwnerTableName()),
																	 inserMultiPreRecordId);
					// initRelationAddSubDataBean returns a list, and its first element is the row
					// just inserted.
					fromFormDataSubBean = subBeans.get(0);
					inserMultiPreRecordId = fromFormDataSubBean.getId();
				}
				// The field map that belongs to the field this item was picked for decides which
				// fields get filled.
				FormRelationshipMapBean mapBean =  cap4FormRelationActionManager.getFormRelationshipMapBeanBySelectedFieldName(formRelationshipBean, 
																   													  selectFieldName);
				// 选中数据中没有relationData时从缓存中取
				if (map.get(RELATION_DATA) == null && relationDataMap != null) { 	
					// The page may send items without relationData; they are looked up in the
					// listing cache by "unique", and an unknown key gives null, which
					// dealRelationData skips.
					map.put(RELATION_DATA, relationDataMap.get(map.get("unique")));
				}
				// Updates of an existing row pass isUpdate true; inserted rows pass false.
				dealRelationData(mapBean, map, fromFormBean, fromFormDataMasterBean, fromFormDataSubBean, summaryId2Subject, !isInsertMulti);
				if (isInsertMulti) { 
					// Reached when an earlier insert set isInsertMulti but this item has no row
					// (for example a master field); it is skipped, including the repeat auto-fill
					// below.
					if (fromFormDataSubBean == null) {
						continue;
					}
					
					// Ids accumulate per owner table so several inserted rows of the same table
					// are calculated together.
					List<Long> newMultiSubIds = tableName2AddSubIds.get(fromFormFieldBean.getOwnerTableName());
					if (newMultiSubIds == null) {
						newMultiSubIds = new ArrayList<Long>();
					}		
					newMultiSubIds.add(fromFormDataSubBean.getId());
					
					//增行后 增加关联关系
					CAPFormRelationRecord capFormRelationRecord = convertRelationSelectMap2RelationRecord(fromFormId, 
																								   		  fromMasterDataId, 
																									 	  fromFormDataSubBean.getId(), 
																									 	  null, 
																									 	  map);
					// A new record per inserted row, keyed by field name and the new row id.
					capFormRelationRecordMap.put(capFormRelationRecord.getFieldName() + "_" + fromFormDataSubBean.getId(), capFormRelationRecord);
					capFormRelationRecords.add(capFormRelationRecord);
					tableName2AddSubIds.put(fromFormFieldBean.getOwnerTableName(), newMultiSubIds);
				} else {
					// A detail field with no existing row is skipped entirely, including the
					// repeat auto-fill.
					if(fromFormFieldBean.isSubField() && fromFormDataSubBean == null) {
						continue;
					}
					
					//返回需要在前台更新的关联字段
					Set<String> relationFieldList = mapBean.getFormRelationFieldMap().keySet();
					for (String fieldName : relationFieldList) {
						FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fieldName);
						if (formFieldBean != null && formViewFields.contains(fieldName)) {
							relationUpdateFields4Return.add(formFieldBean.isSubField() ? fromFormDataSubBean.generageFillbackKey(fieldName) : fieldName);
						}
					}
					
					// An existing record for the same field, master and row is removed and then
					// passed to the converter, so it is updated and keeps its id rather than being
					// duplicated.
					CAPFormRelationRecord capFormRelationRecord = getCAPFormRelationRecordById(capFormRelationRecords, 
																						   	   fromFormFieldBean, 
																						   	   fromMasterDataId,
																						   	   fromRecordId);
					if(capFormRelationRecord != null){
						capFormRelationRecords.remove(capFormRelationRecord);
					}
					// fromRecordId is stored as the source row id; for a master field it is null.
					capFormRelationRecord = convertRelationSelectMap2RelationRecord(fromFormId, 
																					fromMasterDataId, 
																					fromRecordId, 
																					capFormRelationRecord, 
																					map);
					capFormRelationRecords.add(capFormRelationRecord);
					String recordKey = capFormRelationRecord.getFieldName();
					if (fromFormDataSubBean != null) {
						recordKey += "_" + fromFormDataSubBean.getId();
					}
					capFormRelationRecordMap.put(recordKey, capFormRelationRecord);
				} 
				
				// Repeat auto-fill happens only for the main selector item: each field map marked
				// autoFillRepeat 1 on a detail field queries rows of the target chosen by this
				// item and inserts one new row for each.
				if (isMainSelectField && !formRelationshipMapBeans.isEmpty()) {
					for (FormRelationshipMapBean formRelationshipMapBean : formRelationshipMapBeans) { 
						//关联数据重复回填
						FormFieldBean selectFieldBean = fromFormBean.getFieldBeanByName(formRelationshipMapBean.getSelectedField());
						// Master-field maps are left out, since repeating rows only makes sense
						// for a detail table.
						if (formRelationshipMapBean.getAutoFillRepeat() == 1 && !selectFieldBean.isMasterField()) { 
							// The query mimics a non-main listing so that the filter by
							// selectedMasterDataId applies; it asks for page 1 of up to
							// relationAutoFillSize rows and leaves the relation data cache
							// untouched.
							Map<String, Object> queryParams = new HashMap<String, Object>();
							queryParams.put("page", "1");
							queryParams.put("pageSize", relationAutoFillSize == null ? "100" : relationAutoFillSize);
							queryParams.put("relationShipId", String.valueOf(relationShipId));
							queryParams.put("fromRelationAttr", formRelationshipMapBean.getSelectedField());
							queryParams.put("isMainSelecter", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
							queryParams.put("fromDataId", String.valueOf(fromMasterDataId));
							queryParams.put("fromRecordId", "");
							// "dataId" of the main item: the target master id, or the summary id
							// for a process form, which getManualRelationDatas converts back.
							queryParams.put("selectedMasterDataId", String.valueOf(map.get("dataId")));
							queryParams.put("needShowData", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
							queryParams.put("cleanCacheRelationData", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
							// isMainSelecter is passed as 0 to match the query flags above.
							Map<String, Object> queryResult = getManualRelationDatas(queryParams,
																					 formRelationshipBean,
																					 formRelationshipMapBean,
																					 0,
																					 formRelationshipMapBean.getSelectedField());
							// No matching target rows means nothing is added for this field map.
							List<Map<String, Object>> mapList = (List<Map<String, Object>>)queryResult.get("data");
							if (mapList == null || mapList.isEmpty()) {
								continue;
							}
							// Reuses the id list already gathered for this table in this call.
							List<Long> newAutoFillSubIds = tableName2AddSubIds.get(selectFieldBean.getOwnerTableName());
							if (newAutoFillSubIds == null) {
								newAutoFillSubIds = new ArrayList<Long>();
							}
							FormTableBean fromFormTableBean = fromFormBean.getTableByTableName(selectFieldBean.getOwnerTableName());
							// Start position is the tab-selected row of the field's table,
							// otherwise null, so rows are appended.
							Long autoPreRecordId = selectRecordIds == null ? null : 
												   (Strings.isBlank(selectRecordIds.get(selectFieldBean.getOwnerTableName())) ? null :
													Long.valueOf(selectRecordIds.get(selectFieldBean.getOwnerTableName())));
							for (Map<String, Object> tempMap : mapList) { 
								// Each repeat row gets a fresh detail row before its values are
								// written.
								List<FormDataSubBean> subBeans =  initRelationAddSubDataBean(fromFormDataMasterBean, 
																						     fromFormAuthViewBean, 
																							 fromFormTableBean, autoPreRecordId);
								
								// isUpdate is false because every repeat row is new.
								dealRelationData(formRelationshipMapBean,									
												 tempMap, 
												 fromFormBean, 
												 fromFormDataMasterBean, 
												 subBeans.get(0),
												 summaryId2Subject,
												 false);
								Long subId = subBeans.get(0).getId();
								//(假如有值,那么收集的存入是就是生成的值)
								if(autoPreRecordId != null){
									// Chaining only happens when a start row was given; otherwise
									// appending already keeps the query order.
									autoPreRecordId = subId;
								}
								newAutoFillSubIds.add(subId);
								
								CAPFormRelationRecord capFormRelationRecord = convertRelationSelectMap2RelationRecord(fromFormId, 
																													  fromMasterDataId, 
																													  subId, 
																													  null, 
																													  tempMap);	
								capFormRelationRecords.add(capFormRelationRecord);
								capFormRelationRecordMap.put(capFormRelationRecord.getFieldName() + "_" + subId, capFormRelationRecord);
							}
							// The ids are added to those gathered earlier in this call for the
							// same table, so those rows are calculated and returned too.
							tableName2AddSubIds.put(selectFieldBean.getOwnerTableName(), newAutoFillSubIds);
						}
					}
				}
			} 
			// Shared result maps for the post-loop steps; the steps below fill them in order.
			Map<String, Map<String, Object>> tableName2DataMaps = new HashMap<String, Map<String, Object>>();
			Map<String, Set<String>> tableName2DeleteIds = new HashMap<String, Set<String>>();
			Set<String> fillBackFields = new HashSet<String>();
			// Only runs when this call created rows; it receives the tab's selected row ids and
			// may add entries to both result maps.
			if (!tableName2AddSubIds.isEmpty()) {
				mergeFirstDelete2Result(fromFormDataMasterBean, 
						tableName2DataMaps, 
						tableName2AddSubIds, 
						selectRecordIds, 
						tableName2DeleteIds);
			}
			
			//字段值增行
			Map<String, List<FormDataSubBean>> fieldTableName2AddSubBeans = calculateAutoIncreaseByField(fromFormBean,
																								fromFormDataMasterBean,
																								fromFormAuthViewBean, 
																								formCalcAutoIncreaseField,
																								fillBackFields,
																								tableName2DeleteIds, 
																								false);
			// Where auto-increase by the main selector field produced rows for a table, those rows
			// replace this call's relation-added ids for that table. Example: table t had ids [1,
			// 2] from the relation and auto-increase made [7], so t maps to [7] afterwards.
			if (fieldTableName2AddSubBeans != null) {
				Map<String, List<Long>> fieldTableName2AddSubIds = CAPFormUtil.getTableName2FormSubDataBeanIds(fieldTableName2AddSubBeans);
				// Each table is logged to show whether its relation-added rows were dropped or it
				// is newly added.
				for (Iterator<String> iterator = fieldTableName2AddSubIds.keySet().iterator(); iterator.hasNext();) {
					String tableName = iterator.next();
					if (tableName2AddSubIds.get(tableName) != null) {
						LOGGER.info(fromFormDataMasterBean.getId() + " dealRelationData clear table relation add by field auto increase , " + tableName);
						tableName2AddSubIds.remove(tableName);
					}else{
						LOGGER.info(fromFormDataMasterBean.getId() + " dealRelationData table data add by field auto increase , " + tableName);
					}
				}
				// putAll adds the auto-increase tables and overwrites nothing left, since clashing
				// entries were removed above.
				tableName2AddSubIds.putAll(fieldTableName2AddSubIds);
			}
			// Calculates over all rows still listed as added and merges in the fields it marks for
			// fill-back.
			fillBackFields.addAll(capRuntimeCalcManager.execCalcAll(fromFormBean, 
					 fromFormDataMasterBean,
					 fromFormAuthViewBean,
					 tableName2AddSubIds));
			// The relation fields written by non-insert items must be returned even if no
			// calculation touched them.
			fillBackFields.addAll(relationUpdateFields4Return);
			// Builds the per-table result with the manual relation source marker, on top of
			// anything mergeFirstDelete2Result already put in.
			capRuntimeCalcManager.buildCalcAllResult(fromFormBean,
					fromFormDataMasterBean,
					fromFormAuthViewBean,
					tableName2AddSubIds,
					fillBackFields,
					CAPBusinessEnum.SubBeanNewFrom.MANUAL_RELATION,
					tableName2DataMaps);
			//手动关联删除TableDataMaps 加入到返回数据中
			if (!tableName2DeleteIds.isEmpty()) {
				mergeAutoDelete2Result(tableName2DeleteIds, tableName2DataMaps);
			}
			// Success response has the same shape as refreshSubData's: data.tableData per table
			// name.
			resultData.put("tableData", tableName2DataMaps);
			result.put("code", "2000");
			result.put("message", "the operation is success!!!");
			result.put("data", resultData);
		} catch (Exception e) {
			// Any exception gives 2001; values already written into the session bean before the
			// failure are not rolled back.
			LOGGER.error("method dealSelectedRelationData is error." + e.getMessage(), e);
			result.put("code", "2001");
			result.put("message", e.getMessage());
		} finally{
			// Runs on success and failure alike, so cached listing data can be used by one
			// selection only; a later selection without a new listing must carry its own
			// relationData.
			cap4FormRelationActionManager.removeCacheRelationData(fromFormDataMasterBean.getId());
		}
		return result;
	}
	
	/**
	 * 清空关联关系数据 
	 * @param params	
	 * 		formMasterDataId:主表数据ID
	 * 		rightId:权限ID
	 * 		relationShipId:关联关系ID
	 * 		recordId:选中明细行ID(子表字段关联,有些关联没有选中行)
	 * 		fromRelationAttr:选中字段名
	 * 		mergeData:缓存的表单数据
	 */
	public Map<String, Object> cleanRelationData(Map<String, Object> params) {
		// Undoes one manual relation fill: clears every field mapped for the chosen relation
		// field, drops the matching relation record and map entry, and recalculates. For a master
		// field it also re-runs auto-increase rows. Returns 2010, 2013, 2004 (detail field without
		// recordId), 2001 for business errors, or 2000 with table data.
		Map<String, Object> result = new HashMap<String, Object>();
		Long fromMasterDataId = CAPParamUtil.getLong(params, "formMasterDataId");
		FormDataMasterBean cacheFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(fromMasterDataId);
		if(cacheFormDataMasterBean == null){ 
			result.put("code", "2010");
			result.put("message", "缓存已经失效,请重新打开!");
			return result;
		}
		// Unlike refreshSubData, mergeData is optional here.
		if( params.get("mergeData") != null){ 
			Map<String, Object> mergeData = (Map<String, Object>)params.get("mergeData");
			mergeFormData(cacheFormDataMasterBean, mergeData);
		}
		// Parameters are read only after the session check, so an expired cache answers 2010
		// whatever else is sent.
		Long relationShipId = CAPParamUtil.getLong(params, RELATION_SHIP_ID);
		Long fromRightId = CAPParamUtil.getLong(params, "rightId");
		Long fromRecordId = CAPParamUtil.getLong(params, "recordId");
		String fromRelationAttr = CAPParamUtil.getString(params, "fromRelationAttr");
		// The relationship is checked after the merge, so merged values stay in the session even
		// on 2013.
		FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationShipId);
		if (formRelationshipBean == null || (formRelationshipBean != null && formRelationshipBean.getState() == 0)) {
			result.put("code", CODE13);
            result.put("message", MESSAGE13);
            return result;
		}
		try {
			// The field map is chosen by the relation field the user cleared.
			FormRelationshipMapBean formRelationshipMapBean = cap4FormRelationActionManager.getFormRelationshipMapBeanBySelectedFieldName(formRelationshipBean,
																  fromRelationAttr);
			FormBean formBean = cap4FormCacheManager.getForm(formRelationshipBean.getSourceFormId());
			FormFieldBean fieldBean = formBean.getFieldBeanByName(fromRelationAttr);
			FormDataSubBean formDataSubBean = null;
			// A detail field needs the row id, and the row must still be in the session bean.
			if (fieldBean.isSubField()) {
				if(fromRecordId == null){
					result.put("code", "2004");
					result.put("message", String.format("this param %s is null!", "recordId"));
					return result;
				}
				// Looked up in the owner table of the relation field.
				formDataSubBean = cacheFormDataMasterBean.getFormDataSubBeanById(fieldBean.getOwnerTableName(), fromRecordId);
				if(formDataSubBean == null){ //如果记录已经被删除无法获取明细行,需要提示用户数据过期
					throw new BusinessException(MESSAGE14);
				}
			}
			// Built from the given rightId; a missing right id is passed on as null, unlike the -1
			// default in dealSelectedRelationData.
			FormAuthViewBean fromFormAuthViewBean = CAPFormUtil.getFormAuthViewBean(formBean , cacheFormDataMasterBean , fromRightId);
			List<String> formViewFields = fromFormAuthViewBean.getViewBean(formBean).getFieldList();
			// Each key is a field of this form that the relation fills; all of them are cleared,
			// flow-name targets included.
			Map<String, String> fieldMap = formRelationshipMapBean.getFormRelationFieldMap();
			Iterator<String> iterator = fieldMap.keySet().iterator();
			//需要在前台更新的关联字段值
			Set<String> relationCleanFields4Return = new HashSet<String>(); 
			while(iterator.hasNext()){
				String key = iterator.next();
				FormFieldBean formFieldBean = formBean.getFieldBeanByName(key);
				//字段为附件需要先清除附件
				if(formFieldBean.isAttachment()){
					// The current attachment reference is read from the row or the master, and its
					// session attachment entry is set to null before the value is cleared.
					Object oldValue = formDataSubBean == null ? cacheFormDataMasterBean.getFieldValue(formFieldBean.getName()) :
																formDataSubBean.getFieldValue(formFieldBean.getName());
					if(oldValue != null){
						cacheFormDataMasterBean.putSessionAttachments(String.valueOf(oldValue), null);
					}
				}
				// Recorded as an update to null so dependent calculations run on the cleared
				// value.
				cacheFormDataMasterBean.addFieldChanges4Calc(formFieldBean, null, formDataSubBean,true);
				// Without a row the field is cleared on the master bean, otherwise on the row.
				if(formDataSubBean == null){
					cacheFormDataMasterBean.addFieldValue(key, null);
				}else{
					formDataSubBean.addFieldValue(key, null);
				}
				// Only fields visible in the view are reported back, detail ones under the row's
				// fill-back key.
				if (formFieldBean != null && formViewFields.contains(formFieldBean.getName())) {
					relationCleanFields4Return.add(formDataSubBean != null ? formDataSubBean.generageFillbackKey(formFieldBean.getName()) : formFieldBean.getName());
		    	}
			}
			LOGGER.info(cacheFormDataMasterBean.getId() + "清除关联" + relationShipId + "，字段" +  fieldMap.keySet().toString());
			//删除关联信息
			List<CAPFormRelationRecord> capFormRelationRecords = (List<CAPFormRelationRecord>)cacheFormDataMasterBean.getExtraAttr("relationRecords");
			if(capFormRelationRecords != null){
				// Matches by field name, master id and row id, both null for master fields.
				CAPFormRelationRecord capFormRelationRecord = getCAPFormRelationRecordById(capFormRelationRecords, fieldBean, fromMasterDataId, fromRecordId);
				if(capFormRelationRecord != null){
					LOGGER.info("清除relationRecord" + capFormRelationRecord.getFieldName() + ","
							+ capFormRelationRecord.getFromMasterDataId()
							+ "," + capFormRelationRecord.getFromSubdataId());
					capFormRelationRecords.remove(capFormRelationRecord);
				}
				// Re-put the same list; the removal above already changed it in place.
				cacheFormDataMasterBean.putExtraAttr("relationRecords", capFormRelationRecords);
			}

			//删除CAPFormRelationRecordMap信息
			Map<String, CAPFormRelationRecord> capFormRelationRecordMap = (Map<String, CAPFormRelationRecord>)cacheFormDataMasterBean.getExtraMap().get("capFormRelationRecordMap");
			// Removes the map entry under the field name for master fields or the row's fill-back
			// key for detail fields.
			capFormRelationRecordMap.remove(formDataSubBean == null ? fieldBean.getName() : formDataSubBean.generageFillbackKey(fieldBean.getName()));
			
			Map<String, Map<String, Object>> tableName2DataMaps = new HashMap<String, Map<String, Object>>();
			Set<String> fillBackFields = new HashSet<String>();
			Map<String, List<FormDataSubBean>> fieldTableName2AddSubBeans = null;
			Map<String, Set<String>> tableName2DeleteIds = new HashMap<String, Set<String>>();
			Map<String, List<Long>> tableName2AddSubIds = new HashMap<String, List<Long>>();
			// Only clearing a master field can change which rows auto-increase creates, so detail
			// fields skip this step.
			if (fieldBean.isMasterField()) {
				//   1. 主表 清除 明细行 自动增行
				//清除数据后触发 主表字段增行计算
				fieldTableName2AddSubBeans = calculateAutoIncreaseByField(formBean,
																   cacheFormDataMasterBean,
																   fromFormAuthViewBean,
																   fieldBean,
																   fillBackFields,
																   tableName2DeleteIds,
																   false);
				// New rows from auto-increase become the added ids that the calculation below runs
				// over; otherwise that map stays empty.
				if (fieldTableName2AddSubBeans != null) {
					Map<String, List<Long>> fieldTableName2AddSubIds = CAPFormUtil.getTableName2FormSubDataBeanIds(fieldTableName2AddSubBeans);
					tableName2AddSubIds.putAll(fieldTableName2AddSubIds);
				}
				LOGGER.info(cacheFormDataMasterBean.getId() + "清除关联字段" + fieldBean.getName() + "触发新增明细行" + (fieldTableName2AddSubBeans == null ? null : fieldTableName2AddSubBeans.keySet().toString()));
			} 
			//计算 回写相关
			fillBackFields.addAll(capRuntimeCalcManager.execCalcAll(formBean, 
					 cacheFormDataMasterBean,
					 fromFormAuthViewBean,
					 tableName2AddSubIds));
			// Cleared relation fields are always sent back, even without a dependent calculation.
			fillBackFields.addAll(relationCleanFields4Return);
			// Fills tableName2DataMaps in place, the same way as in dealSelectedRelationData.
			capRuntimeCalcManager.buildCalcAllResult(formBean,
					cacheFormDataMasterBean,
					fromFormAuthViewBean,
					tableName2AddSubIds,
					fillBackFields,
					CAPBusinessEnum.SubBeanNewFrom.MANUAL_RELATION,
					tableName2DataMaps);
			//手动关联删除TableDataMaps 加入到返回数据中
			if (!tableName2DeleteIds.isEmpty()) {
				// Rows deleted by auto-increase are sent back with the table data.
				mergeAutoDelete2Result(tableName2DeleteIds, tableName2DataMaps);
			}
			Map<String, Object> resultData = new HashMap<String, Object>();
			resultData.put("tableData", tableName2DataMaps);
			result.put("code", "2000");
			result.put("message", "the operation is success!!!");
			result.put("data", resultData);
		} catch (BusinessException e) {
			// Only BusinessException is caught here; other runtime exceptions leave the method.
			LOGGER.error("method cleanRelationData is error." + e.getMessage(), e);
			result.put("code", "2001");
			result.put("message", e.getMessage());
		}
		return result;
	}
	
	/**
	 * 初始化或获取新增的明细行（处理空数据，初始化模板数据)
	 * @param formDataMasterBean 主表表单数据
	 * @param formAuthViewBean 权限视图
	 * @param formTableBean 明细行对象
	 * @param preRecordId 插入位置的前一明细行ID,为空时追加
	 * @return List<FormDataSubBean>
	 * 		新增的明细行
	 */
	private List<FormDataSubBean> initRelationAddSubDataBean(FormDataMasterBean formDataMasterBean,
													 FormAuthViewBean formAuthViewBean,
													 FormTableBean formTableBean, Long preRecordId) throws BusinessException{
		// Creates one empty detail row for the table, links it to the master and puts it into the
		// master's row list, then lets initAddSubDataBeans fill defaults under the auth view.
		List<FormDataSubBean> newFormDataSubBeans = new ArrayList<FormDataSubBean>();
		// The row is built against the table and master beans, so its fields follow the table's
		// definition.
		FormDataSubBean formDataSubBean = new FormDataSubBean(formTableBean, formDataMasterBean, new boolean[] { true });
		formDataSubBean.setFormmainId(formDataMasterBean.getId());
		newFormDataSubBeans.add(formDataSubBean);
		// A given preRecordId inserts the row right after that row; null appends it to the end of
		// the table.
		if(preRecordId != null){
			formDataMasterBean.addSubData(formTableBean.getTableName(), formDataSubBean, Long.valueOf(preRecordId));
		}else{
			formDataMasterBean.addSubData(formTableBean.getTableName(), formDataSubBean);
		}
		// The caller takes element 0 of the returned list as the new row.
		return initAddSubDataBeans(formDataMasterBean, 
						   		   formAuthViewBean, 
						   		   formTableBean, 
						   		   newFormDataSubBeans);
	}
	
	/**
	 * 转换关联关系选择MAP为业务关联关系数据
	 * @param fromFormId
	 * @param fromMasterDataId
	 * @param fromSubDataId
	 * @param capFormRelationRecord
	 * @param relationRecord
	 * 			toFormType:目标数据类型
	 * 			fromRelationAttr:本表字段Key
	 * 			toFormId:目标表单ID
	 * 			dataId:目标主表数据ID
	 * 			subDataId:目标子表数据ID
	 * @return
	 */
	private CAPFormRelationRecord convertRelationSelectMap2RelationRecord(Long fromFormId, 
																   	Long fromMasterDataId,
																   	Long fromSubDataId,
																   	CAPFormRelationRecord capFormRelationRecord,
																   	Map<String, Object> relationRecord){
		// With no record, a new one with a fresh id is created; a passed record is updated in
		// place, so its id and identity in the list are kept.
		if(capFormRelationRecord == null){
			capFormRelationRecord = new CAPFormRelationRecord();
			capFormRelationRecord.setNewId();
		}
		// Owner and source side are overwritten on every call, so a reused record moves to the
		// current user.
		capFormRelationRecord.setMemberId(AppContext.currentUserId());
		capFormRelationRecord.setFromMasterDataId(fromMasterDataId);
		capFormRelationRecord.setFromSubdataId(fromSubDataId);
		capFormRelationRecord.setFromFormId(fromFormId);
		// Type is always 1 for records made here.
		capFormRelationRecord.setType(1);
		// The item's "toFormType", "toFormId" and "dataId" must be numeric strings; the casts and
		// parsing throw otherwise. For process forms "dataId" from listing is the summary id, so
		// that is what is stored as the target master id.
		capFormRelationRecord.setFormType(Integer.parseInt((String)relationRecord.get("toFormType")));
		capFormRelationRecord.setFieldName((String)relationRecord.get("fromRelationAttr"));
		capFormRelationRecord.setToFormId(Long.valueOf((String)relationRecord.get("toFormId")));
		capFormRelationRecord.setToMasterDataId(Long.valueOf((String)relationRecord.get("dataId")));
		// A blank "subDataId" means a master-level target and stores null.
		capFormRelationRecord.setToSubdataId(Strings.isBlank((String)relationRecord.get("subDataId")) ? null : 
			 							 Long.valueOf((String)relationRecord.get("subDataId")));
		return capFormRelationRecord;
	}
	
	/**
	 * 通过id从关联关系数组中获取一条数据
	 * @param capFormRelationRecords
	 * @param fromFormFieldBean 字段对象
	 * @param fromMasterId 主表数据ID
	 * @param fromSubId 明细数据ID
	 * @return CAPFormRelationRecord 关联关系对象
	 */
	private CAPFormRelationRecord getCAPFormRelationRecordById(List<CAPFormRelationRecord> capFormRelationRecords,
													   FormFieldBean fromFormFieldBean,
													   Long fromMasterId,
													   Long fromSubId){
		// Linear scan returning the first match; nothing is removed here. Example: a record
		// (master 10, field "f1", row null) matches (10, "f1", null) but not (10, "f1", 5).
		for(CAPFormRelationRecord capFormRelationRecord : capFormRelationRecords){
			Long fromMasterDataId = capFormRelationRecord.getFromMasterDataId();
			Long fromSubDataId = capFormRelationRecord.getFromSubdataId();
			String fromFieldName = capFormRelationRecord.getFieldName();
			// Row ids must both be null, or both be set and equal, so a master-level record never
			// matches a row query.
			if(fromMasterDataId.longValue() == fromMasterId.longValue()
					&& fromFormFieldBean.getName().equals(fromFieldName)
					&& ((fromSubId == null && fromSubDataId == null) 
						|| (fromSubId != null && fromSubDataId != null && fromSubId.longValue() == fromSubDataId.longValue()))){
				return capFormRelationRecord;
			}
		}
		return null;
	}

	/**
	 * 获取手动关联下关联表Form的数据
	 * @param params 参数载体
	 * 		page:当前页
	 * 		pageSize:分页大小
	 * 		conditions:查询条件（传入前段组装的数据）
	 * 		relationShipId:关联关系ID
	 * 		fromRelationAttr:来源字段
	 * 		isMainSelecter:是否主选择字段
	 * 		mergeData:缓存的表单数据
	 * @return Map<String, Object> code&message,message[data->List<Map<String, Object>>，filterFields->列表中得过滤条件字段]
	 */
	public Map<String, Object> getFormRelationDatas(Map<String, Object> params) {
		// Lists candidate rows of the relationship's target form for a dialog, after merging the
		// page's values when sent. Returns 2004 when mergeData has no "content", 2010 when the
		// session is gone, 2013 for a stopped relationship, 2001 on a business error, otherwise
		// the paged list from getManualRelationDatas.
		Map<String, Object> result = new HashMap<String, Object>();
		// The merge target is found from content.contentDataId, which must be a numeric string.
		if(params.get("mergeData") != null){
			Map<String, Object> mergeData = (Map<String, Object>)params.get("mergeData");
			Map<String, Object> content = (Map<String, Object>)mergeData.get("content");
			if(content == null){
				result.put("code", "2004");
				result.put("message", String.format("this param %s is null!", "content"));
				return result;
			}
			// Long.valueOf on that string throws NumberFormatException for a missing or
			// non-numeric id, and nothing here catches it.
			Long formMasterDataId = Long.valueOf((String)content.get("contentDataId"));
			FormDataMasterBean cacheFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(formMasterDataId);
			if(cacheFormDataMasterBean == null){
				result.put("code", "2010");
				result.put("message", "缓存已经失效,请重新打开!");
				return result;
			}
			mergeFormData(cacheFormDataMasterBean, mergeData);
		}
		Long relationShipId = CAPParamUtil.getLong(params, RELATION_SHIP_ID);
		String fromRelationAttr = CAPParamUtil.getString(params, "fromRelationAttr");
		int isMainSelecter = CAPParamUtil.getIntValue(params, "isMainSelecter");
		Integer pageSize = CAPParamUtil.getInteger(params, "pageSize");
		// A missing page size is written back into params as 50 so that getManualRelationDatas
		// reads the same value.
		params.put("pageSize", pageSize == null ? 50 : pageSize.intValue());
		FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationShipId);
        if (formRelationshipBean == null || (formRelationshipBean != null && formRelationshipBean.getState() == 0)) {
			result.put("code", CODE13);
            result.put("message", MESSAGE13);
            return result;
        }
        FormRelationshipMapBean mainSelecterBean = formRelationshipBean.getMainSelector();
        FormRelationshipMapBean formRelationshipMapBean = null;
        // A main-selector request uses the relationship's main selector map; others look up the
        // map by the requested field.
        if (isMainSelecter == 1) {
        	formRelationshipMapBean = mainSelecterBean;
        } else {
        	formRelationshipMapBean = cap4FormRelationActionManager.getFormRelationshipMapBeanBySelectedFieldName(formRelationshipBean, fromRelationAttr);
        }
        // Listing from the dialog always refreshes the relation data cache when it succeeds.
        params.put("cleanCacheRelationData", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
		// Everything past the main branch happens in getManualRelationDatas, and its map replaces
		// result.
		try {
			result = getManualRelationDatas(params, 
										    formRelationshipBean,
										    formRelationshipMapBean , 
										    isMainSelecter, 
										    fromRelationAttr);
		} catch (BusinessException e) {
			// The whole params map is written to the log to show which request failed.
			LOGGER.error("getFormRelationDatas is error . param is " + params.toString(), e);
			result.put("code", "2001");
			result.put("message", e.getMessage());
		}		
		return result;
	}
	
	/**
	 * 手动关联获取列表
	 * @param params
	 * @param formRelationshipBean 关联关系bean
	 * @param formRelationshipMapBean 字段关联关系bean
	 * @param isMainSelecter 
	 * @param fromRelationAttr 来源字段
	 * @return
	 */
	private Map<String, Object> getManualRelationDatas(Map<String, Object> params,
													   FormRelationshipBean formRelationshipBean,
													   FormRelationshipMapBean formRelationshipMapBean,
													   int isMainSelecter,
													   String fromRelationAttr) throws BusinessException{
		// Queries one page of target rows for a field map, either through the magic execute
		// manager or through the relation action manager. On success it can refresh the relation
		// data cache and, on first open, adds filter and column definitions.
		Map<String, Object> result = new HashMap<String, Object>();
		Integer isInit = CAPParamUtil.getInteger(params, "isInit");
		// Only an isInit of 1 adds filter fields and column fields.
		isInit = (isInit == null ? 0 : isInit);
		// Magic relations are handed over entirely; their result map is used as returned,
		// including its code.
		if(cap4FormRelationActionManager.isMagicManualRelation(formRelationshipBean)){
			ICAP4MagicExecuteManager cap4MagicExecuteManager = (ICAP4MagicExecuteManager) AppContext.getBean("cap4MagicExecuteManager");
			result = cap4MagicExecuteManager.getFormRelationDatasByMagic(params, formRelationshipBean, formRelationshipMapBean);
		}else{
			//接收参数
			Integer page = CAPParamUtil.getInteger(params, "page");
			// Defaults are page 1 and 50 rows when not given.
			Integer pageSize = CAPParamUtil.getInteger(params, "pageSize");
			List<Map<String, Object>> conditions = params.get("conditions") == null ? null : 
												   (List<Map<String, Object>>)params.get("conditions");
			page = page == null ? 1 : page.intValue();
			pageSize = pageSize == null ? 50 : pageSize.intValue();
			Long fromDataId = CAPParamUtil.getLong(params, "fromDataId");
			Long fromRecordId = CAPParamUtil.getLong(params, "fromRecordId");
			//翻页信息
			FlipInfo flipInfo = new FlipInfo(page.intValue());
			flipInfo.setSize(pageSize);
			//关联关系目标表单
			FormBean toFormBean = cap4FormCacheManager.getForm(formRelationshipBean.getTargetFormId());
			CAP4RelationQueryParamsBO cap4RelationQueryParamsBO = new CAP4RelationQueryParamsBO();
			// A non-main request may be narrowed to one target master; for a process form the
			// given id is a summary id and is turned into its form record id.
			if (isMainSelecter != 1) {
				Long selectedMasterDataId = CAPParamUtil.getLong(params, "selectedMasterDataId");
				if (selectedMasterDataId != null) {
					// getColSummary's result is used without a null check.
					if (Enums.FormType.processesForm.getKey() == toFormBean.getFormType()) {
						ColSummary colSummary	= collaborationApi.getColSummary(selectedMasterDataId);
						cap4RelationQueryParamsBO.setSelectedToMasterDataId(colSummary.getFormRecordid());
					} else {	 
						cap4RelationQueryParamsBO.setSelectedToMasterDataId(selectedMasterDataId);
					}
				}
			} 
			// The source side lets the query take the filling form and row into account.
			cap4RelationQueryParamsBO.setFromFormId(formRelationshipBean.getSourceFormId());
			cap4RelationQueryParamsBO.setFromDataId(fromDataId);
			cap4RelationQueryParamsBO.setFromRecordId(fromRecordId);
			cap4RelationQueryParamsBO.setFromRelationAttr(fromRelationAttr);
			cap4RelationQueryParamsBO.setFormRelationshipMapBean(formRelationshipMapBean);
			
			// Rows are shaped for the page by getCAPManualRelationDataList, which also fills
			// flipInfo's counts.
			result.put("data", getCAPManualRelationDataList(toFormBean, 
																  formRelationshipMapBean,
																  cap4RelationQueryParamsBO,
																  conditions,
																  flipInfo,
																  fromRelationAttr,
																  isMainSelecter));
			// On first open the search dropdown offers the map's query fields; with none set, at
			// most the first three show fields, e.g. five show fields give the first three.
			if(isInit == 1){
				//过滤搜索下拉框展示过滤项:未设置查询字段时取前三个显示字段
				List<SimpleObjectBean> searchFields = formRelationshipMapBean.getQueryFieldList();
				if(Strings.isEmpty(searchFields)){
					List<SimpleObjectBean> showFields = formRelationshipMapBean.getShowFieldList();
					// subList returns a view of the show field list, not a copy.
					if(showFields.size() > 3){
						searchFields = showFields.subList(0, 3);
					}
					else{
						searchFields = showFields;
					}
				} 
				result.put("filterFields",CAPFormUtil.getFilterFields(toFormBean, searchFields));
			}
			// Adds paging counts, target form id and type, and the view right ids.
			getCAPManualRelationOtherResult(result, 
										  formRelationshipMapBean,
										  flipInfo,
										  toFormBean);
			// Only the non-magic branch sets 2000 itself.
			result.put("code", "2000");
		}
		// Cache refresh runs only on success and when the caller asked for it.
		if("2000".equals(result.get("code")) && CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(params.get(CLEAN_CACHE_RELATION_DATA))){
			// The cache is keyed by the filling form's master id.
			Long masterId = CAPParamUtil.getLong(params, "fromDataId");
			// A PC login clears and replaces the cache with the current page. Other logins merge
			// into what is cached, so rows from earlier pages stay usable.
			boolean isPc = CAPFormUtil.isPcLogin(AppContext.getCurrentUser().getLoginSign());
			//pc打开表单时,刷新清空关联缓存
			if(isPc){
				cap4FormRelationActionManager.removeCacheRelationData(masterId);
			}
			//关联数据缓存
			List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("data");
			// With an empty page nothing is cached; on PC the cache is then left empty.
			if(Strings.isNotEmpty(list)){
				Map<String, Object> relationDataMap = new HashMap<String, Object>();
				// Existing entries come first, so a row with the same "unique" key is replaced by
				// the new page.
				if(!isPc){
					Map<String, Object> exitsMap = cap4FormRelationActionManager.getCacheRelationData(masterId);
					if(exitsMap != null){
						relationDataMap.putAll(exitsMap);
					}
				}
				// Each row's relationData moves into the cache and is removed from the row sent to
				// the page.
				for(Map<String, Object> map : list){
					relationDataMap.put(String.valueOf(map.get("unique")), map.get(RELATION_DATA));
					//不需要存list的relationData
					map.remove(RELATION_DATA);
				}
				// Stored for dealSelectedRelationData, which reads it and then removes it.
				cap4FormRelationActionManager.addCacheRelationData(masterId, relationDataMap);
			}
		}
		// On first open columns come from the show field list: "title" is its value and "field"
		// its name.
		if ("2000".equals(result.get("code")) && isInit == 1) {
		    //收集columnFields
		    List<Map<String, String>> list = new ArrayList<Map<String, String>>(formRelationshipMapBean.getShowFieldList().size());
		    // Iterates the show field list in order, one column definition per show field.
		    for (SimpleObjectBean simpleObjectBean : formRelationshipMapBean.getShowFieldList()) {
		        Map<String, String> dataMap = new HashMap<String, String>(2);
		        dataMap.put("title", simpleObjectBean.getValue());
		        dataMap.put("field", simpleObjectBean.getName());
		        list.add(dataMap);
		    }
		    result.put("columnFields", list);
		}
		return result;
	}

	/**
	 * 构建手动关联wf_flipinfo以外得返回值
	 * @param result 整个返回结果
	 * @param formRelationshipMapBean 关联关系
	 * @param flipInfo 符合条件得flipinfo
	 * @param toFormBean 目标表单
	 */
	private void getCAPManualRelationOtherResult(Map<String, Object> result, FormRelationshipMapBean formRelationshipMapBean, FlipInfo flipInfo,
			FormBean toFormBean) {
		// Adds the paging and target-form details that the page needs besides the rows.
		String pcRightId = "";
		String phoneRightId = "";
		// View right ids are given only when the list may be opened through (listThrough 1) and
		// the view is set; otherwise both are empty strings.
		if (formRelationshipMapBean.getListThrough() == 1) {
			if (!Strings.isBlank(formRelationshipMapBean.getListPcView())) {
				pcRightId = formRelationshipMapBean.getListPcView();
			}
			if (!Strings.isBlank(formRelationshipMapBean.getListPhoneView())) {
				phoneRightId = formRelationshipMapBean.getListPhoneView();
			}
		}
		// Both keys are always present, empty when not allowed.
		result.put("pcRightId", pcRightId);
		result.put("phoneRightId", phoneRightId);
		// Page, size, data count and total are sent as strings.
		result.put("page", String.valueOf(flipInfo.getPage()));
		result.put("pageSize", String.valueOf(flipInfo.getSize()));
		result.put("dataCount", String.valueOf(flipInfo.getDataCount()));
		result.put("total", String.valueOf(flipInfo.getTotal()));
		result.put("toFormId", String.valueOf(toFormBean.getId()));
		// Only unflow and process target forms get a "toFormType"; other form types get no such
		// key.
		if(Enums.FormType.unFlowForm.getKey() == toFormBean.getFormType()){
			result.put("toFormType", ModuleType.cap4UnflowForm.getValue());
		} else if (Enums.FormType.processesForm.getKey() == toFormBean.getFormType()) {
			result.put("toFormType", ModuleType.collaboration.getValue());
		}
		// The target form version is taken from the relationship.
		result.put("toVersion", formRelationshipMapBean.getRelationshipBean().getTargetFormVersion());
		// Also grants list-level through rights for the unflow target as a side effect of building
		// the result.
		cap4FormRelationActionManager.addRelationThroughUnFlowRight(formRelationshipMapBean , "list");
	}
	
	/**
	 * 根据对象获取wf_flipinfo得data
	 * @param toFormBean 关联表
	 * @param formRelationshipMapBean 一条关联关系
	 * @param cap4RelationQueryParamsBO vo对象
	 */
	@SuppressWarnings("static-access")
	private List<Map<String, Object>> getCAPManualRelationDataList(FormBean toFormBean,
												     FormRelationshipMapBean formRelationshipMapBean,
												     CAP4RelationQueryParamsBO cap4RelationQueryParamsBO,
													 List<Map<String, Object>> conditions,
													 FlipInfo flipInfo,
													 String fromRelationAttr,
													 int isMainSelecter)throws BusinessException{
		// Runs the target query and turns each raw row into a content map with display data, the
		// relationData fill values, a fresh "unique" key and the target ids, so the listing and a
		// later selection can be matched.
		List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
		//获取对象
		FormBean fromFormBean = cap4FormCacheManager.getForm(formRelationshipMapBean.getRelationshipBean().getSourceFormId());
		// Keys are this form's fields and values are the target fields they take values from.
		Map<String, String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();
		// The selected field's target decides whether target master rows or detail rows are
		// listed.
		String toRelationAttr = (String)relationFieldMap.get(fromRelationAttr); 
		FormFieldBean toRelationFieldBean = toFormBean.getFieldBeanByName(toRelationAttr);
		// With no target field (for example a flow-name item) the master table is queried.
		boolean isRelMasterTable = toRelationFieldBean == null ? true : toRelationFieldBean.isMasterField();
		//获取查询条件
		conditions = FormSearchUtil.getUserConditions(toFormBean , conditions);
		//通过查询条件查找需要显示的数据
		if(isRelMasterTable){
			// Both calls fill flipInfo's data and counts in place.
			cap4FormRelationActionManager.getFormRelationDataList(flipInfo, cap4RelationQueryParamsBO,  conditions);
		} else {
			cap4FormRelationActionManager.getFormRelationSubDataList(flipInfo, cap4RelationQueryParamsBO, conditions);
		}
		//列表数据
		List relationDatas = flipInfo.getData();
		//选中数据显示的字段，关联关系的表单字段key
		List<String> mergeFieldList = cap4FormRelationActionManager.getRelationQueryFields(formRelationshipMapBean);
		//手动关联更新来源表字段fieldName
		List<String> showFieldList = new ArrayList<String>();
		//值+名称是被处理过的
		Map<String, Object> fieldNameToShowValue = new HashMap<String, Object>();
		// Collects the show field names for "showDataList" and a display label per field.
		for(SimpleObjectBean temp : formRelationshipMapBean.getShowFieldList()){
			showFieldList.add(temp.getName());
			FormFieldBean formFieldBean = toFormBean.getFieldBeanByName(temp.getName());
			// A label containing "(" uses the text between the first "(" and the first ")"; e.g.
			// "Amount(Total)" gives "Total". Without a bracket the field's own display is used.
			if(temp.getValue() != null && temp.getValue().indexOf("(") > -1){
				fieldNameToShowValue.put(temp.getName(), temp.getValue().substring(temp.getValue().indexOf("(") + 1, temp.getValue().indexOf(")")));
			}else{
				fieldNameToShowValue.put(temp.getName(), formFieldBean.getDisplay());
			}
		}
		// Master ids of the listed rows are gathered first so they can be mapped to module ids in
		// one call.
		Set<Long> masterDataIdSets = new HashSet<Long>();
		// Detail rows are grouped under their master through the formmain_id column.
		for(int i =0  ; i < relationDatas.size(); i++){
			Map relationData = (Map) relationDatas.get(i);
			String dataId = isRelMasterTable ? (String.valueOf(relationData.get("id")))
					: (String.valueOf(relationData.get(Enums.SubTableField.formmain_id.getKey())));
			if (Strings.isNotBlank(dataId)) {
				masterDataIdSets.add(Long.valueOf(dataId));
			}
		}
		// Returns master id to module id; the boolean lets the manager add view rights when list
		// or view through is on.
		Map<Long,Long> masterDataId2SummeryId = 
				cap4FormRelationActionManager.getMasterIdToModuleIdAndAddRight(toFormBean.getFormType(),
																			   masterDataIdSets, 
																			   formRelationshipMapBean.getListThrough() == 1 || 
																			   formRelationshipMapBean.getViewThrough() == 1);
		//所有数据map
		for(int i =0  ; i < relationDatas.size(); i++){
			// Same id choice as in the first loop over relationDatas.
			Map relationData = (Map) relationDatas.get(i);
			String dataId = isRelMasterTable ? (String.valueOf(relationData.get("id")))
					: (String.valueOf(relationData.get(Enums.SubTableField.formmain_id.getKey())));
			Map<String, Object> content = new HashMap<String, Object>();
			// A new random long per row per listing; it keys the relation data cache, so keys from
			// an earlier listing are not reused.
			content.put("unique", String.valueOf(UUIDLong.longUUID()));
			Map<String, Object> mergeRecordData = new HashMap<String, Object>();
			// Every query field gets its display value map plus a label and an attachment flag
			// ("1" or "0").
			for(int k = 0 ; k < mergeFieldList.size(); k++){
				String rShowField = mergeFieldList.get(k);
				FormFieldBean toFormFieldBean = toFormBean.getFieldBeanByName(rShowField);
				Map<String, Object> toContentValue = new HashMap<String, Object>();
				// The value map's "value", "showValue" and "showValue2" keys are read below for
				// the fill data.
				toContentValue.putAll(CAPFormUtil.getDisplayValueMap(relationData.get(rShowField), toFormFieldBean, null));
				String display = (String)fieldNameToShowValue.get(toFormFieldBean.getName());
				// The show label from above wins; fields not in the show list use their own
				// display.
				toContentValue.put("display", display != null ? display : toFormFieldBean.getDisplay());
				toContentValue.put("isAttach", toFormFieldBean.isAttachment() ? "1" : "0");
				mergeRecordData.put(rShowField, toContentValue);
			}
			// 生成目标数据后，需要吧对应字段值填充进来,需要的字段数据为显示值的key、value字段
			Map<String, Object> fromKeyDatas = new HashMap<String, Object>();
			// Builds the fill values keyed by this form's field, taken from the mapped target
			// field's display data.
			Iterator it = relationFieldMap.keySet().iterator();
			while(it.hasNext()){
				String key = it.next().toString();
				// Flow-name items carry no target field; dealRelationData fills them from the
				// summary subject instead.
				if (FormRelationEnums.SpecialRelationItem.FLOW_NAME.getKey().equals(relationFieldMap.get(key))) {
					continue;
				}
				// Assumes each mapped target field is among the query fields; a missing one leaves
				// tempData null.
				Map<String, Object> tempData = (HashMap<String, Object>)mergeRecordData.get(
										   (String)relationFieldMap.get(key));
				Map<String, Object> newData = new HashMap<String, Object>();
				FormFieldBean fromFieldBean = fromFormBean.getFieldBeanByName(key);
				// The owner table lets the page tell master fields from detail fields.
				newData.put("tableName",fromFieldBean.getOwnerTableName());
				newData.put("value", tempData.get("value"));
				newData.put("showValue", tempData.get("showValue"));
				newData.put("showValue2", tempData.get("showValue2"));
				fromKeyDatas.put(key, newData);
			}
			//表单显示数据
			content.put("showData", mergeRecordData);
			//表单显示数据的列（key）
			content.put("showDataList", showFieldList);
			//关联回填数据
			content.put("relationData", fromKeyDatas);
			//目标表单主表id,供页面修改时判断使用；
			content.put("masterId", dataId);
			// Echoes the requested selector flag so the selection can be sent back with it.
			content.put("isMainSelecter", String.valueOf(isMainSelecter));
			//关联的目标表单id
			content.put("toFormId", String.valueOf(toFormBean.getId()));
			// Same form-type mapping as in getCAPManualRelationOtherResult.
			if(Enums.FormType.unFlowForm.getKey() == toFormBean.getFormType()){
				content.put("toFormType", ModuleType.cap4UnflowForm.getValue());
			} else if (Enums.FormType.processesForm.getKey() == toFormBean.getFormType()) {
				content.put("toFormType", ModuleType.collaboration.getValue());
			}
			content.put("toVersion", formRelationshipMapBean.getRelationshipBean().getTargetFormVersion());
			content.put("fromRelationAttr", fromRelationAttr);
			// For process forms "dataId" becomes the summary id, while "masterId" above keeps the
			// form master id.
			if(Enums.FormType.processesForm.getKey() == toFormBean.getFormType()){
				//协同表单需要把summeryId加入
				Long summaryId = masterDataId2SummeryId.get(Long.valueOf(dataId)); //直接获取summaryId
				// A master with no summary yields the string "null" here.
				content.put("summaryId", String.valueOf(summaryId));
				content.put("dataId", String.valueOf(summaryId));
			}else{
				//目标表单主表id,供页面修改时判断使用
				content.put("dataId", dataId);
			}
			// Rows keep the query's order.
			contents.add(content);
		}
		return contents;
	}
	
	/**
	 * 注入协同API
	 */
	public void setCollaborationApi(CollaborationApi collaborationApi) {
        // Collaboration API used for flow subjects and for turning summary ids into form record
        // ids.
        this.collaborationApi = collaborationApi;
    }
}
