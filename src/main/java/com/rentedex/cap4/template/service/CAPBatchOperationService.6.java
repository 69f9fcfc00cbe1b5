package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.util.Strings;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;

public class CAPBatchOperationService extends AbstractCAPFormDataService {

	private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);
	
	private EnumManager enumManagerNew;
	
	private SerialCalRecordManager serialCalRecordManager;
	
	/**
	 * Applies the staged batch-update rows for a form and returns a map with "code", "message" and
	 * "data". Code "3000" is preset and kept on success; "3002" replaces it on SQL or business
	 * errors.
	 */
	private Map<String, Object> transUpdateFormExcelDatas(String formId, String bindAuthId, String isDoTrigger, Map<String, Object> ids, String type) {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", "3000");
		result.put("message", "this option is success!");
		result.put("data", data);
		FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
		Connection connection = null;
		try {
			//1、取出所有待更新字段
			String masterTableName = formBean.getMasterTableBean().getTableName();
			// No master ids means nothing to update. This returns zero counts before any SQLite
			// connection is opened.
			if(ids.get(masterTableName) == null || ((List)ids.get(masterTableName)).isEmpty()) {
				data.put("successImportCount", "0");
				data.put("formName", formBean.getFormName());
				data.put("failImportCount", "0");
				return result;
			}
			List<FormFieldBean> updateFields = cap4FormDataManager.getBatchUpdateFieldBeans(formBean, bindAuthId);;
			List<Set<String>> enumFieldTeams = getEnumFieldTeams(formBean);
			Map<Integer, FormFieldBean> indexFieldMap = new HashMap<Integer, FormFieldBean>();
			Map<String, Integer> fieldNameIndexMap = new HashMap<String, Integer>();
			for(int i=0; i < updateFields.size(); i++) {
				indexFieldMap.put(i, updateFields.get(i));
				fieldNameIndexMap.put(updateFields.get(i).getName(), i);
			}
			// Must run before fields are grouped below, because grouping iterates indexFieldMap as
			// this call leaves it.
			deleteErrorEnumField(new StringBuilder(), enumFieldTeams, indexFieldMap, fieldNameIndexMap);
			Map<String, String> changedFields = new HashMap<String, String>(updateFields.size());
			// Linked maps keep tables in first-seen order, which the failure export and field
			// counting then follow.
			Map<String, List<String>> tableFieldNames = new LinkedHashMap<String, List<String>>();
			Map<String, List<FormFieldBean>> tableFieldBeans = new LinkedHashMap<String, List<FormFieldBean>>();
			List<String> enumFields = new ArrayList<String>();
			for(FormFieldBean formFieldBean : indexFieldMap.values()) {
				String tableName = formFieldBean.getOwnerTableName();
				List<String> fieldNames = tableFieldNames.get(tableName);
				if(fieldNames == null) {
					fieldNames = new ArrayList<String>();
				}
				fieldNames.add(formFieldBean.getName());
				tableFieldNames.put(tableName, fieldNames);
				List<FormFieldBean> fieldBeans = tableFieldBeans.get(tableName);
				if(fieldBeans == null) {
					fieldBeans = new ArrayList<FormFieldBean>();
				}
				fieldBeans.add(formFieldBean);
				tableFieldBeans.put(tableName, fieldBeans);
				changedFields.put(formFieldBean.getName(), formFieldBean.getName());
				if(formFieldBean.isEnumField()) {
					enumFields.add(formFieldBean.getName());
				}
			}
			Map<Integer, String> allErrorSqliteDataIds = new HashMap<Integer, String>();
			FormAuthViewBean formAuthViewBean = formBean.getNewFormAuthViewBean();
			connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
			//2、取出待更新的数据所在sqlite的id与数据库main_id的对应关系。并生成具体更新数据
			Map<String, String> updateSqliteIdAndDbId = getSqliteUpdateDatas(ids, connection, masterTableName, tableFieldNames, CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
			List<String> updateDataIds = new ArrayList<String>();
			List<String> updateSqliteIds = new ArrayList<String>();
			List<String> allSqliteMasterIdList = new ArrayList<String>(updateSqliteIdAndDbId.keySet());
			int successMasterCount = allSqliteMasterIdList.size();
			if(successMasterCount > 0) {
				Map<String, String> uniqueMarkDataMap = new HashMap<String, String> ();
				Map<String, List<String>> uniqueMarkFields = new HashMap<String, List<String>>();
				List<Map<String, Object>> allUniqueMarkList = checkUniqueFieldList("", formBean, uniqueMarkFields);
				if(allUniqueMarkList.size() > 0) {
					List<Map> masterDataMapList = new ArrayList<Map>();
					Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<String, Map<String, List<Map<String, Object>>>>();
					getUniqueMarkDbDatas(formBean, masterDataMapList, allSubDatas, uniqueMarkFields);
					uniqueMarkDataMap = getCheckDbUniqueMark(formBean, allUniqueMarkList, masterDataMapList, allSubDatas);				
				}
				Map<String, Integer> excelDataUniqueMark = new HashMap<String, Integer>();
				// Master ids are handled in pages of 300. For example, 650 ids give 3 pages of
				// 300, 300 and 50, and 600 ids give 2 full pages.
				int page = successMasterCount % 300 == 0 ? successMasterCount / 300 : successMasterCount / 300 + 1;
				for(int i = 0; i < page; i++) {
					int pageStartIndex = (i * 300) ;
					StringBuilder inSqlSb = new StringBuilder();
					List<Object> sqliteQueryParam = new ArrayList<Object>(300);
					List<Object> dbQueryParam = new ArrayList<Object>(300);
					// Only the last page can be short, and it is full when the count divides
					// evenly by 300.
					int size = i == page - 1 ? (successMasterCount % 300 == 0 ? 300 : successMasterCount % 300) : 300;
					for(int j = 0; j < size; j++) {
						// The placeholder list has exactly one "?" per id and no trailing comma.
						// It is reused for the SQLite master query and the sub-table query.
						if(j == size - 1) {
							inSqlSb.append("?");
						} else {
							inSqlSb.append("?,");
						}
						sqliteQueryParam.add(allSqliteMasterIdList.get(pageStartIndex));
						// Index i in dbQueryParam is the database main id paired with SQLite id i
						// in sqliteQueryParam.
						dbQueryParam.add(Long.valueOf(updateSqliteIdAndDbId.get(allSqliteMasterIdList.get(pageStartIndex))));
						pageStartIndex++;
					}
					//查出本页sqlite中的待更新数据与数据库中的数据
					Map<Integer, FormDataMasterBean> formDataMasterBeanMap = new HashMap<Integer, FormDataMasterBean>(300);
					StringBuilder selectSqliteMasterSql = new StringBuilder("SELECT * FROM ").append(masterTableName).append(" WHERE id IN(").append(inSqlSb.toString()).append(")");
					List<Map<String, Object>> masterSqliteDatas = CAPSQLiteUtil.select(connection, selectSqliteMasterSql.toString(), sqliteQueryParam);
					Map<String, Map<String, Map<String, Object>>> updateSubDatas = new HashMap<String, Map<String, Map<String, Object>>>();
					for(Map.Entry<String, Object> entry : ids.entrySet()) {
						String tableName = entry.getKey();
						if(masterTableName.equals(tableName)) {
							continue;
						}
						List<String> subFields = tableFieldNames.get(tableName);
						if(subFields == null || subFields.isEmpty()) {
							//该子表没有要更新的字段，跳过
							continue;
						}
						Map<String, Map<String, Object>> subTableDatas = new HashMap<String, Map<String, Object>>();
						updateSubDatas.put(tableName, subTableDatas);
						List<String> updateSubIds = (List<String>) entry.getValue();
						StringBuilder selectSubDataSql = new StringBuilder("SELECT * FROM ").append(tableName);
						List<Object> subParam = new ArrayList<Object>();
						getWhereSqlAndParam(updateSubIds, selectSubDataSql, subParam, "id");
						// Sub rows are limited to this page's masters and to rows not flagged as
						// errors. subParam must list the id values first and the page ids second,
						// matching the placeholder order.
						selectSubDataSql.append(" AND formmain_id IN (").append(inSqlSb.toString()).append(")").append(" AND error_flag = '0'");
						subParam.addAll(sqliteQueryParam);
						List<Map<String, Object>> subDatas = CAPSQLiteUtil.select(connection, selectSubDataSql.toString(), subParam);
						for(Map<String, Object> subData : subDatas) {
							String formsonId = String.valueOf(subData.get("formson_id"));
							Map<String, Object> dbDataMap = new HashMap<String, Object>();
							getFormDataMap(formBean, subData, dbDataMap, subFields);
							subTableDatas.put(formsonId, dbDataMap);
						}
					}
					Map<String, Map<String, Object>> updateMasterDatas = new HashMap<String, Map<String, Object>>();
					Map<String, Map<String, List<Map<String, Object>>>> allUpdateSubDatas = new HashMap<String, Map<String, List<Map<String, Object>>>>();
					if(dbQueryParam.size() > 0) {
						getAllUpdateDbDatas(formBean, updateMasterDatas, allUpdateSubDatas, dbQueryParam);
					}
					List<FormTableBean> subFormTableBeans = formBean.getSubTableBean();
					int k = masterSqliteDatas.size();
					for(int j = 0; j < k; j++) {
						Map<String, Object> masterData = masterSqliteDatas.get(j);
						Integer sqliteId = Integer.valueOf(String.valueOf(masterData.get("id")));
						Map<String, Object> dbDataMap = new HashMap<String, Object>();
						// The master map starts from the database row. Only the fields being
						// updated are overwritten with the imported values, so all other fields
						// keep their stored values.
						getFormDataMap(formBean, masterData, dbDataMap, tableFieldNames.get(masterTableName));
						String masterId = String.valueOf(masterData.get("formmain_id"));
						Map<String, Object> masterDbData = updateMasterDatas.get(masterId);
						for(String masterFieldName : tableFieldNames.get(masterTableName)) {
							masterDbData.put(masterFieldName, dbDataMap.get(masterFieldName));
						}
						FormDataMasterBean formDataMasterBean = new FormDataMasterBean(masterDbData, formBean.getMasterTableBean(), new boolean[] {true});
						for(FormTableBean subFormTableBean : subFormTableBeans) {
							String tableName = subFormTableBean.getTableName();
							Map<String, Map<String, Object>> updataSubDatas = updateSubDatas.get(tableName);
							List<Map<String, Object>> subTables = allUpdateSubDatas.get(tableName).get(masterId);
							if(subTables != null) {
								for(Map<String, Object> subDataMap : subTables) {
									String subId = String.valueOf(subDataMap.get(Enums.SubTableField.id.getKey()));
									//子表需要在数据库的值上加上excel的值，因为更改子表数据要更新到数据库
									if(updataSubDatas != null) {
										Map<String, Object> updataSubData = updataSubDatas.get(subId);
										if(updataSubData != null) {
											subDataMap.putAll(updataSubData);
										}
									}
									FormDataSubBean formDataSubBean = new FormDataSubBean(subFormTableBean, formDataMasterBean, new boolean[]{});
									formDataSubBean.addFieldValue(subDataMap);
									formDataSubBean.setId(Long.valueOf(subId));
									formDataMasterBean.addSubData(tableName, formDataSubBean);
								}
							} else {
								//数据库中没有该子表数据时，添加一条空的子表记录
								FormDataSubBean formDataSubBean = new FormDataSubBean(subFormTableBean, formDataMasterBean, new boolean[] {true});
								formDataMasterBean.addSubData(tableName, formDataSubBean);
							}
						}
						formDataMasterBeanMap.put(sqliteId, formDataMasterBean);
					}
					// excelDataUniqueMark is declared outside the page loop, so a duplicate is
					// caught even when its first occurrence was on an earlier page. Duplicates are
					// dropped from this page before the update.
					if(!allUniqueMarkList.isEmpty()) {
						//校验本次导入数据自身的唯一标识，重复的记为错误
						Map<String, Object> checkExcelResult = checkOneselfUniqueMark(excelDataUniqueMark, formBean, allUniqueMarkList, formDataMasterBeanMap);
						Set<Integer> checkErrorIds = (Set<Integer>) checkExcelResult.get("errorIds");
						for(Integer id : checkErrorIds) {
							allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.UNIQUE_IDENTIFIER_ERROR.getType());
							formDataMasterBeanMap.remove(id);
						}
					}
					Map<String, Map<String, Boolean>> changeTags = new HashMap<String, Map<String,Boolean>>();
					List<FormTableBean> formTableBeans = formBean.getTableList();
					setChangeFlag(changeTags, formTableBeans, changedFields);
					Map<String, Object> updateResult = updateCaclAndCheckUniqueMark(formBean, formAuthViewBean, changeTags, formDataMasterBeanMap, enumFields, allErrorSqliteDataIds, uniqueMarkDataMap, allUniqueMarkList);
					List<FormDataMasterBean> updateFormDataMasterBeans = (List<FormDataMasterBean>) updateResult.get("formDataMasterBeans");
					updateDataIds.addAll((List<String>) updateResult.get("dataIds"));
					updateSqliteIds.addAll((List<String>) updateResult.get("sqliteIds"));
					Set<Object> updateEnumItemIds = (Set<Object>) updateResult.get("enumItemIds");
					List<FormSerialCalculateRecord> updateFormSerialCalculateRecords = (List<FormSerialCalculateRecord>) updateResult.get("serialRecordLists");
					List<Long> enumItemLongIds = new ArrayList<Long>();
					// Null, blank and "0" item ids are skipped. Any other value must parse as a
					// long.
					for(Object object : updateEnumItemIds) {
						if(object == null) {
							continue;
						}
						if(Strings.isNotBlank(String.valueOf(object)) && !"0".equals(String.valueOf(object))) {
							enumItemLongIds.add(Long.valueOf(Long.parseLong(String.valueOf(object))));
						}
					}
					// Data is written before enum references, serial records and after-submit
					// events, so those later steps act on saved rows.
					updateData(formBean, updateFormDataMasterBeans, new HashMap<String, Map<Long, Long>>());
					enumManagerNew.updateEnumItemRef(enumItemLongIds);
					serialCalRecordManager.save(updateFormSerialCalculateRecords);
					fireDatasAfterSubmitEvent(updateFormDataMasterBeans);
				}
			}
			//3、导出更新失败的数据
			Map<String, String> errorUpdateSqliteIdAndDbId = getSqliteUpdateDatas(ids, connection, masterTableName, tableFieldNames, CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
			if(errorUpdateSqliteIdAndDbId.size() > 0 || allErrorSqliteDataIds.size() > 0) {
				List<Map<String, Object>> tableList = getTableListInfo(formBean, tableFieldBeans);
				List<Map<String, Object>> masterDataList = new ArrayList<Map<String, Object>>();
				Map<String, Map<String, Object>> subDataMaps = new HashMap<String, Map<String,Object>>();
				List<Object> param = new ArrayList<Object>();
				for(String id : errorUpdateSqliteIdAndDbId.keySet()) {
					//sqlite中标记为错误的数据
					param.add(Integer.valueOf(id));
				}
				//加上更新校验失败的数据
				param.addAll(allErrorSqliteDataIds.keySet());
				// Error ids are read in chunks of 1000. For example, 2500 ids give two full chunks
				// plus a remainder of 500. With 2000 ids, end equals size, so no remainder call is
				// made. Exactly 1000 ids take the single-call branch.
				if(param.size() > 1000) {
					int size = param.size();
					int end = 0;
					for(int i=0; i < size / 1000; i++) {
						List<Object> mIDs = new ArrayList<Object>(1000);
						end = (i + 1) * 1000;
						for(int j=(i * 1000); j < end; j++) {
							mIDs.add(param.get(j));
						}
						// All chunks append into the same masterDataList and subDataMaps, so one
						// export file covers every chunk.
						getSqliteMasterAndSubData(formBean,connection, tableFieldNames, allErrorSqliteDataIds, masterDataList, subDataMaps, mIDs);
					}
					if(end < size) {
						List<Object> mIDs = new ArrayList<Object>(size-end);
						for(int j=end; j < size; j++) {
							mIDs.add(param.get(j));
						}
						getSqliteMasterAndSubData(formBean,connection, tableFieldNames, allErrorSqliteDataIds, masterDataList, subDataMaps, mIDs);
					}
				} else {
					getSqliteMasterAndSubData(formBean,connection, tableFieldNames, allErrorSqliteDataIds, masterDataList, subDataMaps, param);
				}
				int totalFieldSize = 0;
				for(List<String> fieldName : tableFieldNames.values()) {
					totalFieldSize += fieldName.size();
				}
				String titleName = formBean.getBind().getFormBindAuthBean(bindAuthId).getName();
				Map<String, String> fileInfo = exportExcelFile("失败记录", formId, titleName, tableList, totalFieldSize, masterDataList,subDataMaps, true, null);
				data.put("failRecord", fileInfo);
			}
			//5、执行触发器
			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(isDoTrigger) && !formBean.getFormTriggerIdList().isEmpty()) {
				List<String> masterFieldNames = tableFieldNames.get(masterTableName);
				StringBuilder fieldInfos = new StringBuilder();
				int j = masterFieldNames.size();
				for(int i=0; i< j; i++) {
					if(i == j -1) {
						fieldInfos.append(masterFieldNames.get(i));
					} else {
						fieldInfos.append(masterFieldNames.get(i)).append(",");
					}
				}
				LOGGER.info("开始执行批量修改触发");
				Map<String, Object> triggerResult = transBatchDoTrigger(formId, bindAuthId, type, updateSqliteIds, updateDataIds, fieldInfos.toString(), connection);
				data.putAll(triggerResult);
			} else {
				deleteTable(formBean, connection);
			}
			
			//6、补充导入的总条数
			int successImportCount = successMasterCount - allErrorSqliteDataIds.values().size();
			int errorImportCount = allErrorSqliteDataIds.size() + errorUpdateSqliteIdAndDbId.size();
			data.put("successImportCount", String.valueOf(successImportCount));
			data.put("formName", formBean.getFormName());
			data.put("failImportCount", String.valueOf(errorImportCount));
			//6.日志
			saveBatchOperationLog(formBean, successImportCount, errorImportCount, Enums.CapLogType.BATCHUPDATE);
			updateFulltextRetrieval(updateDataIds);
		} catch(SQLException e) {
			LOGGER.error("transFormExcelDatas.SQLException formId="+formId, e);
			result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "transFormExcelDatas.SQLException"));
			return result;
		} catch(BusinessException e) {
			LOGGER.error("transFormExcelDatas.BusinessException formId="+formId, e);
			// Code "2012" is reported as code "3000" with a tip message and a prompt file instead
			// of an error code. If writing that file fails, the failure is only logged and the
			// result is still returned.
			if("2012".equals(e.getCode())) {
				try {
					String errorInfo = ResourceUtil.getString("form.data.exception.customfunc.error.tips");
					result.put("code", "3000");
					result.put("message", errorInfo);
					//生成错误文件
					Map<String, String> excelFileInfo = this.exportUnFlowPromptFile(formId, bindAuthId, null, errorInfo);
					data.put("failRecord", excelFileInfo);
					data.put("successImportCount", "0");
					data.put("failImportCount", String.valueOf(ids.size()));
					data.put("formName", formBean.getFormName());
					data.put("failTriggerCount", "0");
				} catch (BusinessException e1) {
					LOGGER.error("transUpdateFormExcelDatas.exportUnFlowPromptFile.BusinessException", e1);
				} catch (UnsupportedEncodingException e1) {
					LOGGER.error("transUpdateFormExcelDatas.exportUnFlowPromptFile.UnsupportedEncodingException", e1);
				}
				return result;
			}
			result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "transFormExcelDatas.BusinessException"));
			return result;
		}finally {
			// Runs on every exit, including the early return taken while connection is still null.
			CAPSQLiteUtil.closeConnection(connection);
		}
		return result;
	}

}
