package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.util.Strings;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;

/**
 * Handles the Excel batch import, batch update and sub table import of a form. Rows are read from
 * a staged SQLite file and results come back as a map with "code", "message" and "data".
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

    //日志监控Service
    private JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");

    /**
     * 删除SQLite中主表及子表
     */
    private void deleteTable(FormBean formBean, Connection connection) {
        // One try covers all deletions, so an SQLException on the master table skips the sub
        // tables too. The error is logged and not rethrown. A null form or connection makes this a
        // no-op.
        try {
            if (formBean != null && connection != null) {
                if (CAPSQLiteUtil.isExistTable(connection, formBean.getMasterTableBean().getTableName())) {
                    CAPSQLiteUtil.deleteTable(connection, formBean.getMasterTableBean().getTableName());
                }
                List<FormTableBean> subTableBeans = formBean.getSubTableBean();
                for (FormTableBean formTableBean : subTableBeans) {
                    if (CAPSQLiteUtil.isExistTable(connection, formTableBean.getTableName())) {
                        CAPSQLiteUtil.deleteTable(connection, formTableBean.getTableName());
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.error("deleteTable.SQLException", e);
        }
    }

    /**
     * 业务处理类（Excel批量导入，更新，子表导入）
     */
    public Map<String, Object> transFormExcelDatas(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> data = new HashMap<String, Object>();

        // "3000" means success, "3001" a missing parameter, and "3002" a failure while processing.
        result.put("code", "3000");
        result.put("message", "this option is success!");
        result.put("data", data);
        String formId = (String) params.get("formId");
        String type = (String) params.get("type");
        // If type matches none of the three keys, this stays null and no monitor call is started.
        // The default "3000" result is then returned with empty data.
        JMCallingObj jmCallingObj = null;
        try {
            if (Strings.isBlank(formId) || Strings.isBlank(type)) {
                result.put("code", "3001");
                result.put("message", String.format("this param %s is null!", "formId or type"));
                return result;
            } else {
                if (CAPBusinessEnum.BatchOperationEnum.BATCH_IMPORT.getKey().equals(type)) {
                    // A non-numeric formId throws NumberFormatException, which the catch below
                    // does not handle. The finally block still runs.
                    jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId),
                            CAPBusinessEnum.BatchOperationEnum.BATCH_IMPORT.getExplain(),
                            "CAPBatchOperationService.transFormExcelDatas", AppContext.currentUserName());
                    List<Map<String, Object>> uniqueMarks = CAPParamUtil.getParamsListByKey(params, "uniqueMarks");
                    String isDoTrigger = (String) params.get("isDoTrigger");
                    String moduleId = (String) params.get("moduleId");
                    Map<String, Object> tableFileds = CAPParamUtil.getParamsMapByKey(params, "tableFileds");
                    // This early return happens after putJMCall. The finally block still ends the
                    // monitor call.
                    if (Strings.isBlank(moduleId) || tableFileds == null) {
                        result.put("code", "3001");
                        result.put("message", String.format("this param %s is null!", "moduleId or tableFileds"));
                        return result;
                    } else {
                        result = transImportFormExcelDatas(formId, moduleId, isDoTrigger,
                                tableFileds, uniqueMarks, type);
                    }

                } else if (CAPBusinessEnum.BatchOperationEnum.BATCH_UPDATE.getKey().equals(type)) {
                    jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId),
                            CAPBusinessEnum.BatchOperationEnum.BATCH_UPDATE.getExplain(),
                            "CAPBatchOperationService.transFormExcelDatas", AppContext.currentUserName());
                    Map<String, Object> ids = CAPParamUtil.getParamsMapByKey(params, "ids");
                    String isDoTrigger = (String) params.get("isDoTrigger");
                    String moduleId = (String) params.get("moduleId");
                    if (Strings.isBlank(moduleId) || ids == null) {
                        result.put("code", "3001");
                        result.put("message", String.format("this param %s is null!", "moduleId or ids"));
                        return result;
                    } else {
                        result = transUpdateFormExcelDatas(formId, moduleId, isDoTrigger, ids, type);
                    }
                } else if (CAPBusinessEnum.BatchOperationEnum.BATCH_SUB_IMPORT.getKey().equals(type)) {
                    jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId),
                            CAPBusinessEnum.BatchOperationEnum.BATCH_SUB_IMPORT.getExplain(),
                            "CAPBatchOperationService.transFormExcelDatas", AppContext.currentUserName());
                    String tableName = (String) params.get("tableName");
                    String formMasterId = (String) params.get("formMasterId");
                    String rightId = (String) params.get("rightId");
                    Map<String, Object> tableFileds = CAPParamUtil.getParamsMapByKey(params, "tableFileds");
                    if (Strings.isBlank(tableName) || Strings.isBlank(formMasterId)
                            || Strings.isBlank(rightId) || tableFileds == null) {
                        result.put("code", "3001");
                        result.put("message", String.format("this param %s is null!", "tableName or formMasterId or rightId or tableFileds"));
                        return result;
                    } else {
                        String preRecordId = CAPParamUtil.getString(params, "preRecordId");
                        String firstRecordId = CAPParamUtil.getString(params, "firstRecordId");
                        result = transImportSubTableExcelDatas(formId, formMasterId,
                                preRecordId, firstRecordId, rightId, tableName, tableFileds, type);
                    }
                }
            }
        } catch (BusinessException e) {
            LOGGER.error(e.getMessage(), e);
            return result;
        } finally {
            // Runs on every return after a monitor call was started. A failure while ending it is
            // only logged, so it never replaces the result being returned.
            try {
                if (jmCallingObj != null) {
                    jmMonitorService.endJMCall(jmCallingObj);
                }
            } catch (BusinessException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * 子表批量导入处理
     */
    @SuppressWarnings({"Duplicates", "ConstantConditions"})
    private Map<String, Object> transImportSubTableExcelDatas(String formId, String formMasterId,
                                                              String preRecordId,
                                                              String firstRecordId, String rightId,
                                                              String tableName,
                                                              Map<String, Object> tableFileds,
                                                              String type) {

        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> data = new HashMap<String, Object>();
        List<Map<String, String>> datas = new ArrayList<>();
        data.put("datas", datas);
        result.put("code", "3000");
        result.put("message", "this option is success!");
        result.put("data", data);
        Connection connection = null;
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        try {
            List<FormFieldBean> fieldList = new ArrayList<>();
            List<String> fieldNameList = new ArrayList<>();
            FormTableBean formTableBean = formBean.getTableByTableName(tableName);
            FormDataMasterBean cacheFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(Long.valueOf(formMasterId));
            FormAuthViewBean formAuthViewBean = null;
            // A view right stored on the cached master data wins over rightId. rightId is only
            // looked up when none is stored.
            if (cacheFormDataMasterBean.getExtraMap().containsKey("viewRight")) {
                formAuthViewBean = (FormAuthViewBean) cacheFormDataMasterBean.getExtraAttr("viewRight");
            }
            if (formAuthViewBean == null) {
                formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightId));
            }
            FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());
            //获得当前视图的字段
            Map<String, FormFieldBean> viewFieldbeans = getTableFieldBeans(formBean, formViewBean, tableName);
            // tableFileds maps a table name to its field names joined by commas. For example,
            // "field0001,field0002" gives two candidate columns.
            String[] fieldArray = String.valueOf(tableFileds.get(tableName)).split(",");
            //导入字段合法校验
            for (String fieldName : fieldArray) {
                // A field is kept only if checkSubField accepts it and the current view shows it.
                // fieldList and fieldNameList grow together, so their indexes match, and the size
                // of fieldList is the column count of the failure export.
                if (checkSubField(formTableBean.getFieldBeanByName(fieldName)) && viewFieldbeans.get(fieldName) != null) {
                    fieldList.add(formTableBean.getFieldBeanByName(fieldName));
                    fieldNameList.add(fieldName);
                }
            }
            String masterTableName = formBean.getMasterTableBean().getTableName();
            // The SQLite file is named from the master table even for a sub table import. The
            // staged rows are read from the table with the sub table's own name.
            connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
            StringBuilder selectDataSql = new StringBuilder("SELECT * FROM ").append(formTableBean.getTableName());
            // 读取Excel中所有数据
            List<Map<String, Object>> sqliteDatas = CAPSQLiteUtil.select(connection, selectDataSql.toString(), null);
            //记录子表 第一行是否有值
            if (Strings.isNotBlank(firstRecordId)) {
                FormDataSubBean formDataSubBean = cacheFormDataMasterBean.getFormDataSubBeanById(tableName, Long.valueOf(firstRecordId));
                if (formDataSubBean == null || formDataSubBean.isEmpty()) {
                    data.put("firstIsNull", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
                } else {
                    data.put("firstIsNull", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                }
            }
            // A non-numeric preRecordId throws NumberFormatException, which neither catch below
            // handles. When it is null, the first row is added without a position. After that each
            // row is placed after the one added before it, so the Excel order is kept.
            Long preId = (preRecordId == null) ? null : Long.valueOf(preRecordId);
            int successImportCount = 0;
            int failImportCount = 0;
            List<Map<String, Object>> subDataMaps = new ArrayList<Map<String, Object>>();
            Set<FormFieldBean> eachFields = new HashSet<FormFieldBean>();
            eachFields.addAll(formBean.getMasterTableBean().getFields());
            eachFields.addAll(formTableBean.getFields());
            for (FormFieldBean formFieldBean : eachFields) {
                if (formFieldBean == null || formFieldBean.isConstantField() || !formFieldBean.isInInnerRelation()) {
                    continue;
                }
                if (!FormFieldComEnum.SELECT.getKey().equalsIgnoreCase(formFieldBean.getInputType())) {

                }
            }
            List<Long> importSubIds = new ArrayList<Long>();
            for (int i = 0; i < sqliteDatas.size(); i++) {
                Map<String, Object> sqliteOneLineData = sqliteDatas.get(i);
                Map<String, Object> dbData = new HashMap<>(fieldNameList.size());
                Map<String, Object> oneLineDataResult = getFormDataMap(formBean, sqliteOneLineData, dbData, fieldNameList);
                // The row is accepted when the "flag" entry is true. dbData then holds the
                // converted cell values keyed by field name.
                if ((Boolean) oneLineDataResult.get("flag")) {
                    FormDataSubBean formDataSubBean = new FormDataSubBean(formTableBean, cacheFormDataMasterBean,
                            new boolean[]{true});
                    if (preId != null) {
                        cacheFormDataMasterBean.addSubData(tableName, formDataSubBean, preId);
                    } else {
                        cacheFormDataMasterBean.addSubData(tableName, formDataSubBean);
                    }
                    preId = formDataSubBean.getId();
                    //计算默认值
                    for (FormFieldBean formFieldBean : formTableBean.getFields()) {
                        cap4FormDataManager.procFieldDefaultVal(formDataSubBean, formAuthViewBean, false, formFieldBean);
                        if (dbData.get(formFieldBean.getName()) != null) {
                            formDataSubBean.addFieldValue(formFieldBean.getName(), dbData.get(formFieldBean.getName()));
                            cacheFormDataMasterBean.addFieldChanges4Calc(formFieldBean,
                                    dbData.get(formFieldBean.getName()), formDataSubBean);
                        }
                    }
                    importSubIds.add(formDataSubBean.getId());
                    successImportCount++;
                } else {
                    // A failed row is recorded under its zero-based position in the SQLite result.
                    addErrorData(subDataMaps, i, oneLineDataResult);
                    failImportCount++;
                }
            }
            Map<String, Map<String, Object>> tableName2DataMaps = new HashMap<String, Map<String, Object>>();
            //数据库中正常数据进行计算
            if (successImportCount > 0) {
                Map<String, List<Long>> tableName2AddSubIds = new HashMap<>();
                tableName2AddSubIds.put(tableName, importSubIds);
                // The first-row merge runs only when the import is not placed after an existing
                // record.
                if (preRecordId == null) {
                    mergeFirstDelete2Result(cacheFormDataMasterBean, tableName2DataMaps, tableName2AddSubIds, null, null);
                }
                Set<String> fillBackFields = capRuntimeCalcManager
                        .execCalcAll(formBean, cacheFormDataMasterBean, formAuthViewBean, tableName2AddSubIds);
                capRuntimeCalcManager.buildCalcAllResult(formBean, cacheFormDataMasterBean, formAuthViewBean,
                        tableName2AddSubIds, fillBackFields, CAPBusinessEnum.SubBeanNewFrom.IMPORT, tableName2DataMaps);
            }
            data.put("tableData", tableName2DataMaps);
            //导出失败数据
            if (failImportCount != 0) {
                String titleName = formTableBean.getDisplay();
                List<Map<String, Object>> tableList = new ArrayList<>();
                Map<String, Object> tableMap = new HashMap<>();
                tableMap.put("fieldList", fieldList);
                tableList.add(tableMap);

                Map<String, String> fileInfo = exportExcelFile("失败记录", formId, titleName, tableList, fieldList.size(),
                        subDataMaps, new HashMap<>(), true, null);
                data.put("failRecord", fileInfo);
            }
            data.put("successImportCount", "" + successImportCount);
            data.put("formName", formTableBean.getDisplay());
            data.put("failImportCount", "" + failImportCount);
        } catch (SQLException e) {
            LOGGER.error("transImportSubTableExcelDatas.SQLException", e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "transImportSubTableExcelDatas.SQLException"));
            return result;
        } catch (BusinessException e) {
            LOGGER.error("transImportSubTableExcelDatas.BusinessException", e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "transImportSubTableExcelDatas.BusinessException"));
            return result;
        } finally {
            //关闭连接
            CAPSQLiteUtil.closeConnection(connection);
            // 删除SqLite数据文件
            deleteSqliteDbFile(formId);
        }
        return result;
    }

    /**
     * Splits the staged master rows into two id lists. A master row counts as a success only when
     * its own error_flag is '0' and no imported sub table holds a row flagged '1' for it. It
     * counts as an error when its own flag is '1' or any such sub row points to it. A row whose
     * flag is neither '0' nor '1' and has no failed sub rows lands in neither list.
     */
    private Map<String, List<Map<String, Object>>> getSqliteDataIds(String masterTableName,
                                                                   Set<String> inprotTableNames,
                                                                   Connection connection) throws SQLException {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        StringBuilder selectSuccessMasterDataSql = new StringBuilder("SELECT id FROM ").
                append(masterTableName).append(" WHERE ").
                append(masterTableName).append(".error_flag = '0'");
        StringBuilder selectErrorMasterDataSql = new StringBuilder("SELECT id FROM ").
                append(masterTableName).append(" WHERE ").
                append(masterTableName).append(".error_flag = '1'");
        for (String subTableName : inprotTableNames) {
            // 校验表是否存在
            if (CAPSQLiteUtil.isExistTable(connection, subTableName) && Strings.isNotBlank(masterTableName) && !subTableName.startsWith("formmain")) {
                // With master formmain_1 and sub table formson_2, this adds " AND formmain_1.id
                // NOT IN (SELECT DISTINCT formmain_id FROM formson_2 WHERE formson_2.error_flag =
                // '1')". In SQL, one NULL formmain_id among those rows makes NOT IN match no
                // master row at all.
                selectSuccessMasterDataSql.append(" AND ").
                        append(masterTableName).append(".id").
                        append(" NOT IN (SELECT DISTINCT formmain_id FROM ").
                        append(subTableName).append(" WHERE ").
                        append(subTableName).append(".error_flag = '1')");

                // The error query grows only by OR terms, so joining more tables can only widen
                // the error list.
                selectErrorMasterDataSql.append(" OR ").
                        append(masterTableName).append(".id").
                        append(" IN (SELECT DISTINCT formmain_id FROM ").
                        append(subTableName).append(" WHERE ").
                        append(subTableName).append(".error_flag = '1')");
            }
        }
        List<Map<String, Object>> successMasterIds = CAPSQLiteUtil.select(connection, selectSuccessMasterDataSql.toString(), null);
        List<Map<String, Object>> errorMasterIds = CAPSQLiteUtil.select(connection, selectErrorMasterDataSql.toString(), null);
        result.put("successMasterIds", successMasterIds);
        result.put("errorMasterIds", errorMasterIds);
        return result;
    }

}
