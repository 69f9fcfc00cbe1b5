package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Batch operations on unflow form data. Rows are staged in a SQLite table named after the form's
 * master table, so failure records can be exported and triggers run afterwards.
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {
    
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);
    private EnumManager enumManagerNew;
    private SerialCalRecordManager serialCalRecordManager;
    private JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");
    /**
     * 批量刷新
     * @param paramsMap
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> updateBatchRefreshData(Map<String, Object> paramsMap) {
        final Map<String, Object> result = new HashMap<>();
        final Map<String, Object> data = new HashMap<>();
        result.put("code", "3000");
        result.put("message", "this option is success!");
        result.put("data", data);
        String formId = (String) paramsMap.get("formId");
        String bindAuthId = (String) paramsMap.get("bindAuthId");
        String size = (String) paramsMap.get("size");
        String isDoTrigger = (String) paramsMap.get("isDoTrigger");
        // Any blank required parameter returns 3001 before the form is looked up.
        if (Strings.isBlank(formId) || Strings.isBlank(bindAuthId) || Strings.isBlank(size)) {
            result.put("code", "3001");
            result.put("message", String.format("this param %s is null!", "formId or moduleId or size"));
            return result;
        }
        // The limit applies to the declared size, not to the number of ids actually found. A
        // non-numeric size throws NumberFormatException here, before the try block.
        if(Long.parseLong(size)>10000L) {
            result.put("code", "3004");
            result.put("message", String.format("more than %s lines!", 10000));
            return result;
        }
        final FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));

        final FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);
        Connection connection = null;
        JMCallingObj jmCallingObj = null;
        try {
            // The monitoring call is opened inside the try block so that finally can end it on
            // every path.
            jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId),CAPBusinessEnum.BatchOperationEnum.BATCH_REFRESH.getExplain(), "CAPBatchOperationService.updateBatchRefreshData", AppContext.currentUserName());
            List<String> masterDbIds = CAPParamUtil.getParamsListByKey(paramsMap, "masterIds");
            final String auth = FormUtil.getUnflowFormAuth(formBean, bindAuthId);
            // Only a missing masterIds triggers the query for all matching rows. An empty list
            // that is supplied falls through to the zero-count return below.
            if (null == masterDbIds) {
                //未传入ids时按查询条件获取全部数据id
                masterDbIds = new ArrayList<String>(10000);
                Map<String, Object> queryParams = new HashMap<String, Object>();
                queryParams.put("formTemplateId", bindAuthId);
                List<Map<String, Object>> userConditions = CAPParamUtil.getParamsListByKey(paramsMap, "userConditions");
                
                //没有用户条件时使用筛选字段的默认条件
                List<Map<String, Object>> newUserConditions;
                if (userConditions == null) {
                    newUserConditions = FormSearchUtil.getFilterFieldsDefaultCondition(formBean, formBindAuthBean);
                }else {
                    newUserConditions = FormSearchUtil.getUserConditions(formBean, userConditions);
                }
                queryParams.put("userConditions", newUserConditions);
                queryParams.put("dataConditions", CAPParamUtil.getParamsListByKey(paramsMap, "dataConditions"));
                FormQueryWhereClause formQueryWhereClause = cap4FormDataManager.getFormQueryResultClauseForExport(formBean, queryParams);
                List<Map> resultIds = cap4FormDataDAO.selectDataBySql(formQueryWhereClause.getAllSqlClause(), formQueryWhereClause.getQueryParams());
                // Ids returned by the query are de-duplicated through a set, so their order is not
                // kept.
                Set<String> ids=new HashSet<String>();
                for (Map<String, Object> map : resultIds) {
                    ids.add(String.valueOf(map.get(Enums.MasterTableField.id.getKey())));
                }
                masterDbIds.addAll(ids);
            }
            //如果刷新的数据数量为0 直接返回
            if (masterDbIds.size() <= 0) {
                data.put("formName", formBean.getFormName());
                data.put("successRefreshCount", "0");
                data.put("failRefreshCount", "0");
                return result;
            }
            //记录触发沙盒的enumItenRef
            List<String> enumFields = new ArrayList<String>();
            //主表字段名称
            List<String> masterFieldNameList = new ArrayList<String>();
            //当前模块显示的主表字段list , 仅用于处理将全部导出字段sqlite暂存
            final List<SimpleObjectBean> showFields = formBindAuthBean.getShowFieldList();
            List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
            for (SimpleObjectBean simpleObjectBean : showFields) {
                FormFieldBean formFieldBean = FormSearchUtil.getFormFieldBean(formBean, simpleObjectBean);
                // Only fields accepted by checkField become SQLite columns and export columns.
                // Enum fields among them are also collected for the enum reference update.
                if (checkField(formFieldBean)) {
                    masterFieldNameList.add(formFieldBean.getName());
                    fieldList.add(formFieldBean);
                    if(formFieldBean.isEnumField()){
                        enumFields.add(formFieldBean.getName());
                    }
                }
            }
            String masterTableName = formBean.getMasterTableBean().getTableName();
            connection = CAPSQLiteUtil.getConnection(this.getDbName(masterTableName));
            //创建主表sqlite
            List<String> createMasterTableFields = new ArrayList<String>();
            // This id is the running SQLite index, not the form data id. ON CONFLICT REPLACE makes
            // a second insert with the same id overwrite the row.
            createMasterTableFields.add("id INTEGER PRIMARY KEY ON CONFLICT REPLACE");
            createMasterTableFields.add("error_flag VARCHAR(2)");
            createMasterTableFields.add("error_type VARCHAR(2)");
            for (String fieldName : masterFieldNameList) {
                createMasterTableFields.add(fieldName + " VARCHAR(4000)");
            }
            // An existing table of the same name is dropped first, so rows left from an earlier
            // run do not mix with this one.
            if (CAPSQLiteUtil.isExistTable(connection, masterTableName)) {
                this.deleteTable(formBean, connection);
            }
            CAPSQLiteUtil.createTable(connection,CAPSQLiteUtil.getCreateTableSql(masterTableName, createMasterTableFields));    
            //主表sqlite字段List
            List<String> insertMasterDataFields = new ArrayList<String>();
            insertMasterDataFields.add("id");
            insertMasterDataFields.add("error_flag");
            insertMasterDataFields.add("error_type");
            // The insert column order (id, error_flag, error_type, then masterFieldNameList) must
            // match the order in which each row's parameter list is built below.
            insertMasterDataFields.addAll(masterFieldNameList);
            //主表插入sql
            final String insertMasterDataSql = CAPSQLiteUtil.getInsertDataSql(masterTableName, insertMasterDataFields);
            //获取重复校验数据
            final Map<String, List<String>> uniqueMarkFields = new HashMap<String, List<String>>();
            // Unique-mark rules and existing data are loaded once, before paging, and the same map
            // is passed to every page.
            final List<Map<String, Object>> allUniqueMark = checkUniqueFieldList("", formBean, uniqueMarkFields);
            Map<String, String> uniqueMarkDataMap = new HashMap<String, String>();
            if(allUniqueMark.size()>0){
                List<Map> masterDataMapList = new ArrayList<Map>();
                Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<String, Map<String, List<Map<String, Object>>>>();
                getUniqueMarkDbDatas(formBean, masterDataMapList, allSubDatas, uniqueMarkFields);
                uniqueMarkDataMap = this.getCheckDbUniqueMark(formBean, allUniqueMark, masterDataMapList, allSubDatas);
            }
            FormAuthViewBean formAuthViewBean = formBean.getNewFormAuthViewBean();
            List<String> dataIds = new ArrayList<String>(masterDbIds.size());
            //所有子表集合
            List<FormTableBean> subTableBeans = formBean.getSubTableBean();
            //成功数据
            int successMasterCount = masterDbIds.size();
            int errorSize = 0;
            //批量处理数据条数，分页加载数据数量
            final int page = successMasterCount % 300 == 0 ? successMasterCount / 300
                                                            : successMasterCount / 300 + 1;
            //记录插入sqlite中成功数据条数
            int insertSqliteSuccessDataIndex = 0;
            //批量处理所有数据id
            List<String> sqliteIds = new ArrayList<String>();
            for (int i = 0; i < page; i++) {
                //从formDataDao重新获取时的开始地址
                int pageStartIndex = i * 300;
                //此次从formDataDao获取所有数据的ids
                final List<Object> dbQueryParam = new ArrayList<Object>(300);
                //表示是最后一页，此页不足300
                int pageSize = (i == page - 1) ? (successMasterCount % 300 == 0 ? 300 : successMasterCount % 300) : 300;
                for (int j = 0; j < pageSize; j++) {
                    dbQueryParam.add(Long.valueOf(masterDbIds.get(pageStartIndex)));
                    pageStartIndex++;
                }
                //需要保存的数据集合
                Map<Integer, FormDataMasterBean> formDataMasterBeanMap = new HashMap<Integer, FormDataMasterBean>(300);
                //保存源数据
                //保存数据临时集合
                Map<String, Map<String, Object>>  masterDataMap= new HashMap<String, Map<String,Object>>();
                Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<String, Map<String, List<Map<String, Object>>>>();
                if (dbQueryParam.size() > 0) {
                    this.getAllUpdateDbDatas(formBean, masterDataMap, allSubDatas, dbQueryParam);
                }
                //构造主表数据
                for (int j = 0; j < dbQueryParam.size(); j++) {
                    String masterDbId = String.valueOf(dbQueryParam.get(j));
                    Map<String, Object> masterDbData = masterDataMap.get(masterDbId);
                    FormDataMasterBean formDataMasterBean = new FormDataMasterBean(masterDbData, formBean.getMasterTableBean(),new boolean[]{true});
                    //构造子表数据
                    for (FormTableBean subFormTableBean : subTableBeans) {
                        String tableName = subFormTableBean.getTableName();
                        // A master row with no sub rows still gets one empty sub bean per sub
                        // table.
                        List<Map<String, Object>> subTables = allSubDatas.get(tableName).get(masterDbId);
                        if (subTables != null) {
                            for (Map<String, Object> subDataMap : subTables) {
                                Long subId = Long.valueOf(String.valueOf(subDataMap.get(Enums.SubTableField.id.getKey())));
                                FormDataSubBean formDataSubBean = new FormDataSubBean(subFormTableBean, formDataMasterBean,new boolean[]{true});
                                formDataSubBean.addFieldValue(subDataMap);
                                formDataSubBean.setId(subId);
                                formDataMasterBean.addSubData(tableName, formDataSubBean);
                            }
                        }else{
                            FormDataSubBean formDataSubBean = new FormDataSubBean(subFormTableBean, formDataMasterBean,new boolean[]{true});
                            formDataMasterBean.addSubData(tableName, formDataSubBean);
                        }
                    }
                    // Beans are keyed by their position within this page. The keys of
                    // errorSqliteDataIds refer back to these positions when error rows are
                    // written.
                    formDataMasterBeanMap.put(j, formDataMasterBean);
                }
                //设置所有字段刷新标识
                Map<String, Map<String, Boolean>> changeTags = new HashMap<String, Map<String, Boolean>>();
                List<FormTableBean> formTableBeans = formBean.getTableList();
                this.setChangeFlag(changeTags, formTableBeans, null);
                //保存所有结果
                Map<Integer, String> errorSqliteDataIds = new HashMap<Integer, String>();
                //执行全部自动编号重号规则沙盒校验，并返回更新后的状态，见返回结果参数
                Map<String, Object> updateResult = this.updateCaclAndCheckUniqueMark(formBean, formAuthViewBean, changeTags, formDataMasterBeanMap, enumFields, errorSqliteDataIds,
                uniqueMarkDataMap, allUniqueMark);
                List<FormDataMasterBean> refreshFormDataMasterBeans = (List<FormDataMasterBean>) updateResult.get("formDataMasterBeans");
                List<String> refreshDataIds = (List<String>)updateResult.get("dataIds");
                Set<Object> refreshEnumItemIds = (Set<Object>)updateResult.get("enumItemIds");
                List<FormSerialCalculateRecord> formSerialCalculateRecords = (List<FormSerialCalculateRecord>) updateResult.get("serialRecordLists");
                List<Long> enumItemLongIds = new ArrayList<Long>();
                for (Object object : refreshEnumItemIds) {
                    // Null, blank and "0" enum item ids are skipped before the reference update.
                    if(object !=null && Strings.isNotBlank(String.valueOf(object)) && !"0".equals(String.valueOf(object))){
                        enumItemLongIds.add(Long.valueOf(Long.parseLong(String.valueOf(object))));
                    }
                }
                //批量更新数据
                this.updateData(formBean, refreshFormDataMasterBeans, new HashMap<>());
                enumManagerNew.updateEnumItemRef(enumItemLongIds);
                serialCalRecordManager.save(formSerialCalculateRecords);
                dataIds.addAll(refreshDataIds);
                //错误条数
                errorSize += errorSqliteDataIds.size();
                //插入主表sqlite中所有数据的更新前后数据值变化.构造插入主表sqlite所有成功更新的数据结果集
                //如果已经选择不触发，则不需要构造成功数据结果集
                if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(isDoTrigger) && refreshDataIds.size() > 0) {
                    List<Map<String, Object>> successDatas = new ArrayList<Map<String, Object>>(refreshDataIds.size());
                    for (String masterId : refreshDataIds) {
                        successDatas.add(masterDataMap.get(masterId));
                    }
                    List<Map<String, Object>> afterDatas = FormUtil.setShowValueList(formBean, auth, successDatas, true, true, false);
                    //插入
                    List<List<Object>> insertMasterSuccessDataParams = new ArrayList<List<Object>>();
                    for (Map<String, Object> oneLineData : afterDatas) {
                        List<Object> oneLineDataList = new ArrayList<Object>();
                        oneLineDataList.add(insertSqliteSuccessDataIndex);
                        oneLineDataList.add("0");
                        oneLineDataList.add("0");
                        for (String fieldName : masterFieldNameList) {
                            Map<String, Object> fieldData = new HashMap<String, Object>();
                            fieldData.put("showValue", oneLineData.get(fieldName) == null ? "" : oneLineData.get(fieldName));
                            fieldData.put("dbValue", "");
                            fieldData.put("state", "0");
                            oneLineDataList.add(JSONUtil.toJSONString(fieldData));
                        }
                        insertMasterSuccessDataParams.add(oneLineDataList);
                        sqliteIds.add(String.valueOf(insertSqliteSuccessDataIndex));
                        insertSqliteSuccessDataIndex++;
                    }
                    CAPSQLiteUtil.updateBatch(connection, insertMasterDataSql, insertMasterSuccessDataParams);
                }
                //插入sqlite中错误的数据
                if (errorSqliteDataIds.size() > 0) {
                    List<List<Object>> insertMasterErrorDataParams = new ArrayList<List<Object>>();
                    for (Map.Entry<Integer, String> entry : errorSqliteDataIds.entrySet()) {
                        Integer index = entry.getKey();
                        String errorType = entry.getValue();
                        List<Map<String, Object>> errorDatas = new ArrayList<Map<String, Object>>(1);
                        errorDatas.add(masterDataMap.get(String.valueOf(formDataMasterBeanMap.get(index).getId())));
                        List<Map<String, Object>> afterDatas = FormUtil.setShowValueList(formBean, auth, errorDatas, true, true, false);
                        Map<String, Object> oneLineData = afterDatas.get(0);
                        List<Object> oneLineDataList = new ArrayList<Object>();
                        oneLineDataList.add(insertSqliteSuccessDataIndex);
                        oneLineDataList.add("1");
                        oneLineDataList.add(errorType);
                        for (String fieldName : masterFieldNameList) {
                            Map<String, Object> fieldData = new HashMap<String, Object>();
                            fieldData.put("showValue", oneLineData.get(fieldName) == null ? "" : oneLineData.get(fieldName));
                            fieldData.put("dbValue", "");
                            fieldData.put("state", "0");
                            oneLineDataList.add(JSONUtil.toJSONString(fieldData));
                        }
                        insertMasterErrorDataParams.add(oneLineDataList);
                        insertSqliteSuccessDataIndex++;
                    }
                    CAPSQLiteUtil.updateBatch(connection, insertMasterDataSql, insertMasterErrorDataParams);
                }
                //触发EventAfterSubmitToDBEvent
                this.fireDatasAfterSubmitEvent(refreshFormDataMasterBeans);
            }
            if (errorSize > 0) {
                //导出Excel
                List<Map<String, Object>> masterDataList = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> tableList = new ArrayList<Map<String, Object>>();
                Map<String, Object> masterTableMap = new HashMap<String, Object>();
                masterTableMap.put("display", formBean.getMasterTableBean().getDisplay());
                masterTableMap.put("isMainTable", true);
                masterTableMap.put("fieldList", fieldList);
                masterTableMap.put("tableName", formBean.getMasterTableBean().getTableName());
                tableList.add(masterTableMap);
                // Failed rows are read back from SQLite to build the failure workbook.
                StringBuilder sqlSb = new StringBuilder("SELECT * FROM ").append(masterTableName).append(" WHERE error_flag = '1'");
                List<Map<String, Object>> masterDatas = CAPSQLiteUtil.select(connection, sqlSb.toString(), null);
                for (Map<String, Object> masterData : masterDatas) {
                    Integer id = (Integer) masterData.get("id");
                    Map<String, Object> oneLineDataResult = getFormDataMap(formBean, masterData, new HashMap<String, Object>(), masterFieldNameList);
                    // The stored error_type is turned into its explanation text for the export's
                    // error column.
                    oneLineDataResult.put("error",CAPBusinessEnum.BatchValidateRulesEnum.getExplainByType(String.valueOf(masterData.get("error_type"))));
                    this.addErrorData(masterDataList, id, oneLineDataResult);
                }
                String titleNamne = formBindAuthBean.getName();
                Map<String, String> fileInfo = this.exportExcelFile("\u5931\u8d25\u8bb0\u5f55", formId, titleNamne, tableList, fieldList.size(), masterDataList, new HashMap<>(), true,null);
                data.put("failRecord", fileInfo);
            }
            data.put("formName", formBean.getFormName());
            data.put("successRefreshCount", String.valueOf(dataIds.size()));
            data.put("failRefreshCount", String.valueOf(errorSize));
            // With no successful rows, or with triggering turned off, the staging table is
            // dropped. Otherwise it stays open for transBatchDoTrigger, which gets the same
            // connection and the staged sqliteIds.
            if (dataIds.size() == 0 || CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(isDoTrigger)) {
                LOGGER.info("\u6279\u91cf\u5237\u65b0\u65f6\u89e6\u53d1\u6807\u8bc6\u4e3a\u4e0d\u89e6\u53d1\u6216\u8005\u5237\u65b0\u6210\u529f\u6570\u91cf\u4e3a0!");
                this.deleteTable(formBean, connection);
            }else{
                LOGGER.info("\u5f00\u59cb\u6267\u884c\u6279\u91cf\u5237\u65b0\u89e6\u53d1");
                String fieldInfos = StringUtils.join(masterFieldNameList, ",");
                Map<String, Object> triggerResult = this.transBatchDoTrigger(formId, bindAuthId,"batchRefresh", sqliteIds, dataIds, fieldInfos, connection);
                data.putAll(triggerResult);
            }
            //添加修改日记
            this.saveBatchOperationLog(formBean, dataIds.size(), errorSize, Enums.CapLogType.BATCHREFRESH);
            this.updateFulltextRetrieval(dataIds);
        } catch (BusinessException e) {
            LOGGER.error("updateBatchRefreshData.BusinessException params=" + paramsMap.toString(), e);
            // Business code "2012" still answers 3000. It attaches a prompt file, reports the
            // requested size as the failure count and zero successes. Any other business error
            // answers 3002.
            if ("2012".equals(e.getCode())) {
                try {
                    String errorInfo = ResourceUtil.getString("form.data.exception.customfunc.error.tips");
                    result.put("code", "3000");
                    result.put("message", errorInfo);
                    Map<String, String> excelFileInfo = this.exportUnFlowPromptFile(formId, bindAuthId, null, errorInfo);
                    data.put("failRecord", excelFileInfo);
                    data.put("successRefreshCount", "0");
                    data.put("failRefreshCount", size);
                    data.put("formName", formBean.getFormName());
                    data.put("failTriggerCount", "0");
                } catch (BusinessException e1) {
                    LOGGER.error("updateBatchRefreshData.exportUnFlowPromptFile.BusinessException", e);
                }catch (UnsupportedEncodingException e1) {
                    LOGGER.error("updateBatchRefreshData.exportUnFlowPromptFile.UnsupportedEncodingException", e);
                }
            }else {
              result.put("code", "3002");
              result.put("message", String.format("%s option exception!", "updateBatchRefreshData.BusinessException"));
            }
            // The staging table is dropped on the failure paths as well, and the partial result is
            // returned.
            this.deleteTable(formBean, connection);
            return result;
        } catch (SQLException e) {
            LOGGER.error("updateBatchRefreshData.SQLException params=" + paramsMap.toString(), e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "updateBatchRefreshData.SQLException"));
            this.deleteTable(formBean, connection);
            return result;
        } finally {
            // Errors while ending the monitor call are logged and swallowed, so the connection
            // below is still closed.
            try {
                if(jmCallingObj != null){
                    jmMonitorService.endJMCall(jmCallingObj);
                }
            } catch (Exception e) {
                LOGGER.error("updateBatchRefreshData.SQLException params=" + paramsMap.toString(), e);
            }
            CAPSQLiteUtil.closeConnection(connection);
        }
        return result;
    }
}
