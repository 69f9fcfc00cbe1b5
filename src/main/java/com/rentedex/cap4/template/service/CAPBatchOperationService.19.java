package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Stages the rows chosen for batch update into SQLite tables, one for the master table and one per
 * sub table. Each field and each row is marked with its validation result.
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

    private JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");

    /**
     * 批量验证数据
     */
    public Map<String, Object> updateBatchOperationData(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();

        String formId = (String)params.get("formId");
        String bindAuthId = (String)params.get("bindAuthId");
        String size = (String)params.get("size");

        if (Strings.isBlank(formId) || Strings.isBlank(bindAuthId) || Strings.isBlank(size)) {
            result.put("code", "3001");
            result.put("message", String.format("this param %s is null!", "formId or bindAuthId or size"));
            return result;
        }

        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        Connection connection = null;

        JMCallingObj jmCallingObj = null;
        try {
            /**
             * 监控接口
             */
            jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId), CAPBusinessEnum.BatchOperationEnum.BATCH_UPDATE.getExplain(), "CAPBatchOperationService.updateBatchOperationData", AppContext.currentUserName());

            List<FormFieldBean> updateFields = cap4FormDataManager.getBatchUpdateFieldBeans(formBean, bindAuthId);
            if (updateFields == null || updateFields.isEmpty()) {
                result.put("code", "3005");
                result.put("message", "non excel standard template!");
                return result;
            }

            List<Set<String>> enumFieldTeams = getEnumFieldTeams(formBean);
            Map<Integer, FormFieldBean> indexFieldMap = new HashMap<>();
            Map<String, Integer> fieldNameIndexMap = new HashMap<>();
            for (int i = 0; i < updateFields.size(); i++) {
                indexFieldMap.put(i, updateFields.get(i));
                fieldNameIndexMap.put(updateFields.get(i).getName(), i);
            }

            deleteErrorEnumField(new StringBuilder(), enumFieldTeams, indexFieldMap, fieldNameIndexMap);

            // deleteErrorEnumField can take names out of fieldNameIndexMap. Any field whose name
            // is no longer there is dropped here, so it is neither queried nor staged.
            Iterator<FormFieldBean> fieldBeanIterator = updateFields.iterator();
            while(fieldBeanIterator.hasNext()) {
                FormFieldBean formFieldBean = fieldBeanIterator.next();
                if (fieldNameIndexMap.get(formFieldBean.getName()) == null) {
                    fieldBeanIterator.remove();
                }
            }

            Map<String, Map<String, FormFieldBean>> subTableUpdateFields = new HashMap<>();
            // A LinkedHashMap keeps field order the same for the CREATE column list, the INSERT
            // column list and each row's values, since all three are built by iterating this map.
            Map<String, FormFieldBean> masterUpdateFields = new LinkedHashMap<>();

            StringBuilder masterShowFields = new StringBuilder();

            for (FormFieldBean formFieldBean : updateFields) {
                if(formFieldBean.isMasterField() && checkField(formFieldBean)) {
                    masterShowFields.append(formFieldBean.getName()).append(",");
                    masterUpdateFields.put(formFieldBean.getName(), formFieldBean);
                } else if (formFieldBean.isSubField() && checkField(formFieldBean)) {
                    String subTableName = formFieldBean.getOwnerTableName();
                    Map<String, FormFieldBean> subFields = subTableUpdateFields.get(subTableName);
                    if (subFields == null) {
                        subFields = new HashMap<>();
                    }
                    subFields.put(formFieldBean.getName(), formFieldBean);
                    subTableUpdateFields.put(subTableName, subFields);
                }
            }

            String masterTableName = formBean.getMasterTableBean().getTableName();
            FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);
            StringBuilder sorSql = new StringBuilder();
            List<Map<String, Object>> userOrderBy = CAPParamUtil.getParamsListByKey(params, "userOrderBy");
            if (userOrderBy != null && Strings.isNotEmpty(userOrderBy)) {
                FormQueryWhereClause allWhereClause = new FormQueryWhereClause();
                cap4FormDataManager.getCustomOrderByString(userOrderBy, allWhereClause, false, masterTableName);
                sorSql.append(" ORDER BY ").append(allWhereClause.getOrderByClause());
            } else {
                String sortFields = formBindAuthBean.getSortStr(masterTableName, false);
                // Worked example: with sort string T.f1 DESC and no start_date, the result is
                // ORDER BY T.f1 DESC, T.start_date ASC, T.id ASC (spacing aside). If the clause
                // already contains start_date as plain text, only its trailing comma is removed.
                // id is always the last key, so rows with equal sort values keep a fixed order.
                sortFields = " ORDER BY " + (Strings.isBlank(sortFields) ? "" : sortFields + ",");
                String collation = " ASC ";
                if (!sortFields.contains("start_date")) {
                    sortFields = sortFields + masterTableName + ".start_date " + collation + " ";
                } else {
                    sortFields = sortFields.substring(0, sortFields.lastIndexOf(","));
                }

                sorSql.append(" ").append(sortFields).append(",").append(masterTableName).append(".id ").append(collation).append(" ");
            }

            String auth = FormUtil.getUnflowFormAuth(formBean, bindAuthId);

            List<Map<String, Object>> masterTableDatas;
            Map<String, List<Map<String, Object>>> subTableDatas = new HashMap<>();
            List<String> masterIds = CAPParamUtil.getParamsListByKey(params, "masterIds");
            // When masterIds are given, exactly those records are loaded. Otherwise the binding's
            // filter and data conditions decide which records are loaded.
            if (masterIds != null && !masterIds.isEmpty()) {
                Map<String, Object> masterQueryParams = new HashMap<>();
                List<Long> masterIdValues = new ArrayList<>(masterIds.size());
                for (Object masterId : masterIds) {
                    // Parsing each id to Long means only numeric text is joined into masterSql. A
                    // non-numeric id throws NumberFormatException, which is not caught in this
                    // method.
                    masterIdValues.add(Long.parseLong(String.valueOf(masterId).trim()));
                }
                String stringMasterIds = StringUtils.join(masterIdValues, ",");
                masterQueryParams.put("masterSql", stringMasterIds);
                // masterShowFields already ends with a comma after each field, so id and state
                // follow directly. With no master fields the list is just id,state.
                masterShowFields.append(Enums.MasterTableField.id.getKey()).append(",").append(Enums.MasterTableField.state.getKey());
                masterTableDatas = cap4FormDataDAO.getTableDataListForExport(masterTableName, masterQueryParams, masterShowFields.toString(), sorSql.toString());

                for (Map.Entry<String, Map<String, FormFieldBean>> entry : subTableUpdateFields.entrySet()) {
                    String subTableName = entry.getKey();
                    Map<String, FormFieldBean> subFields = entry.getValue();

                    StringBuilder subFieldsSb = new StringBuilder();
                    // id and formmain_id always lead the sub column list. formmain_id links each
                    // sub row to its master, and id is stored as formson_id in SQLite.
                    subFieldsSb.append(Enums.SubTableField.id.getKey()).append(",").append(Enums.SubTableField.formmain_id.getKey()).append(",");
                    Iterator<Map.Entry<String, FormFieldBean>> fieldNameIterator = subFields.entrySet().iterator();

                    while (fieldNameIterator.hasNext()) {
                        String fieldName = fieldNameIterator.next().getKey();

                        if (fieldNameIterator.hasNext()) {
                            subFieldsSb.append(fieldName).append(",");
                        } else {
                            subFieldsSb.append(fieldName);
                        }
                    }

                    Map<String, Object> subQueryParams = new HashMap<>();
                    subQueryParams.put("masterSql", stringMasterIds);
                    List<Map<String, Object>> subDatas = cap4FormDataDAO.getTableDataListForExport(subTableName, subQueryParams, subFieldsSb.toString(), "");
                    subTableDatas.put(subTableName, FormUtil.setShowValueList(formBean, auth, subDatas, true, true, false));
                }
            } else {
                Map<String, Object> queryParams = new HashMap<>();
                queryParams.put("formTemplateId", bindAuthId);

                List<Map<String, Object>> userConditions = CAPParamUtil.getParamsListByKey(params, "userConditions");
                List<Map<String, Object>> newUserConditions;
                // Only a missing userConditions falls back to the binding's default filter
                // conditions; an empty list is passed on as given.
                if (userConditions == null) {
                    newUserConditions = FormSearchUtil.getFilterFieldsDefaultCondition(formBean, formBindAuthBean);
                } else {
                    newUserConditions = FormSearchUtil.getUserConditions(formBean, userConditions);
                }

                queryParams.put("userConditions", newUserConditions);

                Set<String> customShowFields = new HashSet<>();
                // This set is built before id and state are appended to masterShowFields, so it
                // holds only the update fields.
                for (String fieldName :  StringUtil.split(masterShowFields.toString(), ",")) {
                    customShowFields.add(fieldName);
                }

                queryParams.put("customShowFields", customShowFields);

                queryParams.put("dataConditions", CAPParamUtil.getParamsListByKey(params, "dataConditions"));

                Map<String, Object> subQueryParams = new HashMap<>();
                FormQueryWhereClause querySql = cap4FormDataManager.getFormQueryResultClauseForExport(formBean, queryParams);
                // Sub tables are read with the same master clause and parameters, so their rows
                // belong to the same set of master records.
                subQueryParams.put("masterSql", querySql.getAllSqlClause());
                subQueryParams.put("masterParams", querySql.getQueryParams());
                masterShowFields.append(Enums.MasterTableField.id.getKey()).append(",").append(Enums.MasterTableField.state.getKey());
                masterTableDatas = cap4FormDataDAO.getTableDataListForExport(masterTableName, subQueryParams, masterShowFields.toString(), sorSql.toString());

                for (Map.Entry<String, Map<String, FormFieldBean>> entry : subTableUpdateFields.entrySet()) {
                    String subTableName = entry.getKey();
                    Map<String, FormFieldBean> subFields = entry.getValue();

                    StringBuilder subFieldsSb = new StringBuilder();
                    subFieldsSb.append(Enums.SubTableField.id.getKey()).append(",").append(Enums.SubTableField.formmain_id.getKey()).append(",");
                    Iterator<Map.Entry<String, FormFieldBean>> fieldNameIterator = subFields.entrySet().iterator();

                    while (fieldNameIterator.hasNext()) {
                        String fieldName = fieldNameIterator.next().getKey();

                        if (fieldNameIterator.hasNext()) {
                            subFieldsSb.append(fieldName).append(",");
                        } else {
                            subFieldsSb.append(fieldName);
                        }
                    }

                    List<Map<String, Object>> subDatas = cap4FormDataDAO.getTableDataListForExport(subTableName, subQueryParams, subFieldsSb.toString(), "");
                    subTableDatas.put(subTableName, FormUtil.setShowValueList(formBean, auth, subDatas, true, true, false));
                }
            }

            // A master row is kept only if its state is present, is not UNFLOW_LOCKED, and
            // checkDataLockForEdit returns blank for its id. Rows with no state are removed as
            // well.
            Iterator<Map<String, Object>> iterator = masterTableDatas.iterator();
            while(iterator.hasNext()) {
                Map<String, Object> beforeData = iterator.next();
                if (beforeData.get(Enums.MasterTableField.state.getKey()) != null && Integer.parseInt(String.valueOf(beforeData.get(Enums.MasterTableField.state.getKey()))) != Enums.FormDataStateEnum.UNFLOW_LOCKED.getKey()) {
                    String checkDataLockForEdit = cap4FormManager.checkDataLockForEdit(String.valueOf(beforeData.get(Enums.MasterTableField.id.getKey())));
                    if (Strings.isNotBlank(checkDataLockForEdit)) {
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            }

            List<Map<String, Object>> afterDatas = FormUtil.setShowValueList(formBean, auth, masterTableDatas, true, true, false);

            connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));

            List<String> createMasterTableFields = new ArrayList<>();
            // With ON CONFLICT REPLACE, a second insert with the same id overwrites the earlier
            // row instead of failing. Here id is the sort number, and the real record id is kept
            // in formmain_id.
            createMasterTableFields.add("id INTEGER PRIMARY KEY ON CONFLICT REPLACE");
            createMasterTableFields.add(Enums.SubTableField.formmain_id.getKey() + " INTEGER");

            List<String> insertMasterDataFields = new ArrayList<>();
            insertMasterDataFields.add("id");
            insertMasterDataFields.add(Enums.SubTableField.formmain_id.getKey());

            List<String> masterFieldInfos = new ArrayList<>();
            Iterator<Map.Entry<String, FormFieldBean>> formFieldBeanIterator = masterUpdateFields.entrySet().iterator();
            while(formFieldBeanIterator.hasNext()) {
                String fieldName = formFieldBeanIterator.next().getKey();

                // Each field is stored as the JSON text from getFieldJSON, not as the raw value.
                createMasterTableFields.add(fieldName + " VARCHAR(4000)");
                insertMasterDataFields.add(fieldName);
                masterFieldInfos.add(fieldName);
            }

            // Column order is sort number, database id, the update fields in masterUpdateFields
            // order, then error_flag. Every row built below must add its values in exactly this
            // order.
            createMasterTableFields.add("error_flag VARCHAR(2)");
            insertMasterDataFields.add("error_flag");

            // 删除旧表与创建新表
            if (CAPSQLiteUtil.isExistTable(connection, masterTableName)) {
                deleteTable(formBean, connection);
            }

            CAPSQLiteUtil.createTable(connection, CAPSQLiteUtil.getCreateTableSql(masterTableName, createMasterTableFields));
            String insertMasterDataSql = CAPSQLiteUtil.getInsertDataSql(masterTableName, insertMasterDataFields);

            List<List<Object>> masterDatas = new ArrayList<>(afterDatas.size());
            Map<String, Integer> dbIdAndSort = new HashMap<>(afterDatas.size());

            // Sort numbers start at 1 and become the SQLite id of each staged master row.
            // dbIdAndSort maps String.valueOf(database id) to that number so that sub rows can
            // find their parent, and the sub-row lookup must turn formmain_id into text the same
            // way.
            int masterSort = 1;
            for (Map<String, Object> oneLineData : afterDatas) {
                String errorFlag = CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey();
                List<Object> oneLineDataList = new ArrayList<>();
                oneLineDataList.add(masterSort);
                oneLineDataList.add(oneLineData.get(Enums.MasterTableField.id.getKey()));
                dbIdAndSort.put(String.valueOf(oneLineData.get(Enums.MasterTableField.id.getKey())), masterSort);

                for (FormFieldBean masterField : masterUpdateFields.values()) {
                    // A missing value reaches getFieldJSON as the text "null", because
                    // String.valueOf on a null object yields that.
                    Map<String, Object> fieldMap = getFieldJSON(masterField, String.valueOf(oneLineData.get(masterField.getName())));
                    oneLineDataList.add(JSONUtil.toJSONString(fieldMap));

                    // Once one field fails validation the row is flagged TRUE, and later fields
                    // cannot reset the flag.
                    if (CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(errorFlag) && !CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(String.valueOf(fieldMap.get("state")))) {
                        errorFlag = CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey();
                    }
                }

                oneLineDataList.add(errorFlag);
                masterDatas.add(oneLineDataList);
                masterSort++;
            }

            // The table is still created when no rows remain; only the insert is skipped.
            if (masterDatas.size() > 0) {
                CAPSQLiteUtil.updateBatch(connection, insertMasterDataSql, masterDatas);
            }

            Map<String, Map<String, String>> subTableInfos = new HashMap<>();
            for (Map.Entry<String, Map<String, FormFieldBean>> entry : subTableUpdateFields.entrySet()) {
                Map<String, String> subTableInfo = new HashMap<>();

                String tableName = entry.getKey();
                subTableInfo.put("tableDisplay", formBean.getTableByTableName(tableName).getDisplay());

                StringBuilder fieldInfosSb = new StringBuilder();

                Map<String, FormFieldBean> formFieldBeans = entry.getValue();

                List<String> createSubTableFields = new ArrayList<>();
                createSubTableFields.add("id INTEGER PRIMARY KEY ON CONFLICT REPLACE");
                createSubTableFields.add(Enums.SubTableField.formmain_id.getKey() + " INTEGER");
                createSubTableFields.add("formson_id INTEGER");

                List<String> insertSubDataFields = new ArrayList<>();
                insertSubDataFields.add("id");
                insertSubDataFields.add(Enums.SubTableField.formmain_id.getKey());
                insertSubDataFields.add("formson_id");

                Iterator<Map.Entry<String, FormFieldBean>> iterator1 = formFieldBeans.entrySet().iterator();

                while (iterator1.hasNext()) {
                    String fieldName = iterator1.next().getKey();
                    createSubTableFields.add(fieldName + " VARCHAR(4000)");
                    insertSubDataFields.add(fieldName);

                    if (iterator1.hasNext()) {
                        fieldInfosSb.append(fieldName).append(",");
                    } else {
                        fieldInfosSb.append(fieldName);
                    }
                }

                subTableInfo.put("fieldInfos", fieldInfosSb.toString());
                subTableInfos.put(tableName, subTableInfo);

                createSubTableFields.add("error_flag VARCHAR(2)");
                insertSubDataFields.add("error_flag");

                CAPSQLiteUtil.createTable(connection, CAPSQLiteUtil.getCreateTableSql(tableName, createSubTableFields));
                String insertSubDataSql = CAPSQLiteUtil.getInsertDataSql(tableName, insertSubDataFields);
                List<Map<String, Object>> subDatas = subTableDatas.get(tableName);

                // The sub table is created before this check, so every sub table exists in SQLite
                // even when it has no rows.
                if (subDatas == null || subDatas.isEmpty()) {
                    continue;
                }
                List<List<Object>> insertSubDataParams = new ArrayList<>(subDatas.size());

                // subSort counts across the whole sub table, not per master row. For example,
                // master 1 with two rows and master 2 with one row give sub ids 1, 2 and 3.
                int subSort = 1;
                for (Map<String, Object> subData : subDatas) {
                    String masterId = String.valueOf(subData.get(Enums.SubTableField.formmain_id.getKey()));

                    // A sub row whose master was removed above (null state, UNFLOW_LOCKED, or held
                    // by an edit lock) has no entry here. It is skipped and does not use up a sort
                    // number.
                    Integer masterDataSort = dbIdAndSort.get(masterId);
                    if (masterDataSort == null) {
                        continue;
                    }

                    String errorFlag = CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey();
                    List<Object> oneLineDataList = new ArrayList<>();
                    oneLineDataList.add(subSort);
                    // The SQLite formmain_id column of a sub row holds the master row's sort
                    // number, which is that master row's SQLite id, not its database id. The sub
                    // row's own database id goes into formson_id.
                    oneLineDataList.add(masterDataSort);
                    oneLineDataList.add(subData.get(Enums.SubTableField.id.getKey()));

                    for (FormFieldBean formFieldBean : formFieldBeans.values()) {
                        Map<String, Object> fieldMap = getFieldJSON(formFieldBean, String.valueOf(subData.get(formFieldBean.getName())));
                        oneLineDataList.add(JSONUtil.toJSONString(fieldMap));

                        if (CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(errorFlag) && !CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(String.valueOf(fieldMap.get("state")))) {
                            errorFlag = CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey();
                        }
                    }

                    oneLineDataList.add(errorFlag);
                    insertSubDataParams.add(oneLineDataList);
                    subSort++;
                }

                CAPSQLiteUtil.updateBatch(connection, insertSubDataSql, insertSubDataParams);
            }

            Map<String, Object> selectParam = new HashMap<>();
            selectParam.put("tableName", masterTableName);
            selectParam.put("formId", formId);
            selectParam.put("init", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
            selectParam.put("fieldInfos", StringUtils.join(masterFieldInfos, ","));

            result = getFormExcelDatas(selectParam);
            // A result from reading the staged data with any code other than 3000 is returned
            // unchanged, without the table info added below.
            if (!"3000".equals(result.get("code"))) {
                return result;
            }

            List<Map<String, Object>> formInfos = (List<Map<String, Object>>)result.get("formInfos");
            for (int i = 0; i < formInfos.size(); i++) {
                Map<String, Object> tableInfo = formInfos.get(i);
                // Only the first entry receives isDoTrigger, which is TRUE when the form has any
                // trigger.
                if (i == 0) {
                    tableInfo.put("isDoTrigger", formBean.getFormTriggerIdList().isEmpty() ? CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey() : CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
                }
                String tableName = String.valueOf(tableInfo.get("tableName"));
                // Only tables present in subTableInfos get tableDisplay and fieldInfos merged in;
                // any other table gets an empty map.
                tableInfo.putAll(subTableInfos.get(tableName) == null ? new HashMap<String, String>() : subTableInfos.get(tableName));
            }

            result.put("code", "3000");
            result.put("message", "this option is success!");
        } catch (BusinessException e) {
            LOGGER.error("updateBatchOperationData.BusinessException params=" + params.toString(), e);

            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "updateBatchOperationData.BusinessException"));
            deleteTable(formBean, connection);
            return result;
        } catch (SQLException e) {
            LOGGER.error("updateBatchOperationData.CAPSQLiteUtil.SQLException params=" + params.toString(), e);

            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "CAPSQLiteUtil.SQLException"));
            deleteTable(formBean, connection);
            return result;
        } finally {
            // jmCallingObj stays null if putJMCall failed, so endJMCall runs only for a call that
            // was started. A failure while ending the call is only logged.
            if (jmCallingObj != null) {
                try {
                    jmMonitorService.endJMCall(jmCallingObj);
                } catch (BusinessException e) {
                    LOGGER.error("updateBatchOperationData.CAPSQLiteUtil.SQLException params=" + params.toString(), e);
                }
            }
            CAPSQLiteUtil.closeConnection(connection);
        }

        return result;
    }
}
