package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.SQLWildcardUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Applies one validated new value to a field of a form's staging data kept in SQLite, either to a
 * single row or to every row holding the same old value. It also keeps cascading select fields and
 * the per-row error_flag consistent with the new value.
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

    /***
    * @Description：批量修改页面Excel方式提交
    * @Param：tableName, formId, id, fieldName, updateIdenticalValue, oldValue, newValue,
    * onlyDisplayError:是否只显示错误数据, batchConditions
    */
    public Map<String, Object> updateFormExcelDatas(Map<String, Object> params) {
        // The code stays "3000" unless parameters are missing or invalid ("3001") or an exception
        // occurs ("3002"). A value rejected by validation or by a cascade check also returns
        // "3000", with data.updateState set to FALSE and a message.
        Map<String, Object> result = new HashMap<String, Object>();

        //返回成功信息
        result.put("code", "3000");
        result.put("message", "this option is success!");

        Object onlyDisplayError = params.get("onlyDisplayError");
        String updateIdenticalValue = (String) params.get("updateIdenticalValue");
        List<Map<String, String>> userConditions = CAPParamUtil.getParamsListByKey(params, "batchConditions");

        String tableName = (String) params.get("tableName");

        String formId = (String) params.get("formId");
        String id = (String) params.get("id");
        String fieldName = (String) params.get("fieldName");
        String oldValue = (String) params.get("oldValue");
        String newValue = (String) params.get("newValue");

        // The id is required even in "update identical values" mode, because the edited row is
        // read to find its cascade parent value.
        if (Strings.isBlank(tableName) || Strings.isBlank(formId) || Strings.isBlank(fieldName) || Strings.isBlank(id) || Strings.isBlank(updateIdenticalValue)) {
            result.put("code", "3001");
            result.put("message", String.format("this param %s is null!", "tableName or formId or fieldName or id or updateIdenticalValue"));

            return result;
        }

        Connection connection = null;

        try {
            Map<String, Object> data = new HashMap<String, Object>();
            result.put("data", data);

            FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
            // tableName and fieldName are spliced into SQL text below, so they must be a table and
            // a field that this form defines.
            if (!isFormTable(formBean, tableName) || formBean.getFieldBeanByName(fieldName) == null) {
                result.put("code", "3001");
                result.put("message", String.format("this param %s is invalid!", "tableName or fieldName"));

                return result;
            }
            String masterTableName = formBean.getMasterTableBean().getTableName();
            // Each form's staging data lives in a database named after its master table. The
            // finally block closes this connection on every path, including the early returns.
            connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
            FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);

            // fieldMap is the cell JSON to write, with state, dbValue and showValue. Nothing is
            // written unless its state is VALIDATE_SUCCESS.
            Map fieldMap = getFieldJSON(formFieldBean, newValue);

            String state = String.valueOf(fieldMap.get("state"));

            List<String> ids = new ArrayList<String>();

            if (CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(state)) {

                List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
                CAPSQLiteUtil.updateBatch(connection, "PRAGMA case_sensitive_like = 1", null);

                data.put("updateState", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
                StringBuilder selectIdsSql = new StringBuilder("SELECT * FROM ").append(tableName).append(" WHERE id = ?");
                List<Object> selectParam = new ArrayList<Object>();
                selectParam.add(id);
                // The row being edited. get(0) is read below for the cascade parent, so this row
                // must exist.
                List<Map<String, Object>> currentData = CAPSQLiteUtil.select(connection, selectIdsSql.toString(), selectParam);
                if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(updateIdenticalValue)) {
                    selectIdsSql.setLength(0);
                    selectParam.clear();

                    // Cells are stored as JSON text, so rows are found by matching the serialized
                    // showValue fragment rather than a plain column value.
                    selectIdsSql.append("SELECT * FROM ").append(tableName).append(" WHERE ").append(fieldName);

                    StringBuilder valueSb = new StringBuilder();
                    if (oldValue != null && !"".equals(String.valueOf(oldValue))) {
                        selectIdsSql.append(" LIKE ? ESCAPE '/'");
                        Map<String, Object> valueMap = new HashMap<String, Object>();
                        valueMap.put("showValue", oldValue);
                        String jsonStr = JSONUtil.toJSONString(valueMap);
                        // Removing the braces leaves a fragment. For oldValue abc,
                        // {"showValue":"abc"} becomes "showValue":"abc" and the pattern becomes
                        // %"showValue":"abc"%. Wildcards inside the value are escaped with '/',
                        // which matches the ESCAPE clause.
                        jsonStr = jsonStr.substring(1, jsonStr.length() - 1);
                        valueSb.append("%").append(SQLWildcardUtil.escape("SQLite", jsonStr)).append("%");
                    } else {
                        selectIdsSql.append(" = ?");
                        // An empty oldValue matches only cells that are textually identical to
                        // this empty-cell JSON, including its key order.
                        valueSb.append("{\"dbValue\":\"\",\"showValue\":\"\",\"state\":\"0\"}");
                    }
                    selectParam.add(valueSb.toString());

                    // This flag can arrive as a Boolean or as a string. Either form restricts the
                    // selection to rows already flagged as errors.
                    if (onlyDisplayError != null) {
                        if (onlyDisplayError instanceof Boolean) {
                            Boolean hasOnlyDisplayError = (Boolean) onlyDisplayError;
                            if (hasOnlyDisplayError) selectIdsSql.append(" AND error_flag = '1' ");
                        } else if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(String.valueOf(onlyDisplayError))) {
                            selectIdsSql.append(" AND error_flag = '1' ");
                        }

                    }

                    if (userConditions != null && !userConditions.isEmpty() && userConditions.get(0) != null) {
                        getUserConditions(selectIdsSql, selectParam, userConditions);
                    }
                } else {
                    dataList = currentData;
                    // In single-row mode, conditions appended to selectIdsSql below are never
                    // executed; only the "update identical values" branch runs that query.
                    ids.add(id);
                }

                boolean hasRelationEnum = false;
                String upFieldName = "";
                List<String> downFieldNames = null;
                Map<String, Map<String, Object>> masterDataMap = new HashMap<String, Map<String, Object>>(dataList.size());
                Map<String, List<String>> tableIds = new HashMap<String, List<String>>();
                //对当前字段做校验,判断下联 是否上联
                if (FormFieldComEnum.SELECT.getKey().equals(formFieldBean.getInputType())) {
                    // 上联:formFieldBean uprelation 为空跳过校验、不空向上查询 判断 替换值是否 正确  下联:判断下属 是否包含 此枚举中
                    List<FormFieldBean> formFieldBeans = new ArrayList<FormFieldBean>();
                    for (FormTableBean formTableBean : formBean.getTableList()) {
                        formFieldBeans.addAll(formTableBean.getFields());
                    }
                    Map<String, List<String>> enumRelationMap = getEnumRelationMap(formBean, formFieldBeans);

                    FormRelation formRelation = formFieldBean.getFormRelation();
                    if (formRelation != null) {
                        //存在上联
                        //查询上联是否为枚举
                        FormFieldBean upFormFieldBean = formBean.getFieldBeanByName(formRelation.getToRelationAttr());
                        // A cascade parent that is not a select field is ignored.
                        if (FormFieldComEnum.SELECT.getKey().equals(upFormFieldBean.getInputType())) {
                            upFieldName = upFormFieldBean.getName();
                            Object upFieldDateString = currentData.get(0).get(upFieldName);
                            // When a sub-table field has its parent on the master table, the
                            // parent value is read from the owning master row through formmain_id.
                            if (formFieldBean.isSubField() && upFormFieldBean.isMasterField()) {
                                //当前需要修改字段为从表字段 上联是主表的   查询主表中对应数据  （从表主表一一对应）
                                StringBuilder selectUpFormFieldSql = new StringBuilder();
                                List<Object> selectUpFormFieldParam = new ArrayList<Object>();
                                selectUpFormFieldSql.append("SELECT ").append(upFieldName).append(" FROM ").append(masterTableName).append(" WHERE id = ?");
                                selectUpFormFieldParam.add(currentData.get(0).get("formmain_id"));
                                List<Map<String, Object>> upFormField = CAPSQLiteUtil.select(connection, selectUpFormFieldSql.toString(), selectUpFormFieldParam);
                                upFieldDateString = upFormField.get(0).get(upFieldName);
                            } else {
                                // When the parent is in the same table, bulk matching is limited
                                // to rows whose parent cell JSON equals the edited row's. Rows
                                // under another parent are left untouched.
                                selectIdsSql.append(" AND ").append(upFieldName).append(" = ?");
                                selectParam.add(upFieldDateString);
                            }
                            Map<String, String> upFieldDateMap = (Map<String, String>) JSONUtil.parseJSONString(String.valueOf(upFieldDateString), Map.class);
                            // A non-blank new value needs a validated, non-blank parent. Clearing
                            // the field to blank is always allowed past this check.
                            if ((!CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(upFieldDateMap.get("state")) || Strings.isBlank(upFieldDateMap.get("showValue"))) && Strings.isNotBlank(newValue)) {
                                data.put("updateState", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                                data.put("message", CAPBusinessEnum.BatchValidateRulesEnum.VALUE_MISMATCH_ERROR.getExplain());

                                return result;
                            }
                            if (formFieldBean.isSubField() && upFormFieldBean.isMasterField()) {
                                //当前需要修改字段为从表字段 上联是主表的
                                StringBuilder selectMasterDataSql = new StringBuilder("SELECT * FROM ").append(masterTableName).append(" WHERE ").append(upFieldName).append(" = ?");
                                List<Object> param = new ArrayList<Object>();
                                param.add(upFieldDateString);
                                List<Map<String, Object>> masterDatas = CAPSQLiteUtil.select(connection, selectMasterDataSql.toString(), param);
                                Set<String> masterIds = new HashSet<String>(masterDatas.size());
                                for (int i = 0, j = masterDatas.size(); i < j; ++i) {
                                    Map<String, Object> masterData = masterDatas.get(i);
                                    masterDataMap.put(String.valueOf(masterData.get("id")), masterData);
                                    masterIds.add(String.valueOf(masterData.get("id")));
                                }
                                selectIdsSql.append(" AND formmain_id IN(");
                                // One placeholder per master id. For 3 ids this gives "IN(?,?,?)".
                                for (int i = 0, j = masterIds.size(); i < j; ++i) {
                                    if (i == j - 1) {
                                        selectIdsSql.append("?");
                                    } else {
                                        selectIdsSql.append("?,");
                                    }
                                }
                                selectIdsSql.append(")");
                                selectParam.addAll(masterIds);
                            }
                            hasRelationEnum = true;
                        }
                        if (enumRelationMap.get(fieldName) != null) {
                            downFieldNames = enumRelationMap.get(fieldName);
                            hasRelationEnum = true;
                        }
                    }
                    if (enumRelationMap.get(fieldName) != null) {
                        downFieldNames = enumRelationMap.get(fieldName);
                        hasRelationEnum = true;
                    }
                }

                // The bulk query runs only now, after every cascade condition has been appended.
                if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(updateIdenticalValue))
                    dataList = CAPSQLiteUtil.select(connection, selectIdsSql.toString(), selectParam);
                // When no row matches, the method returns before any write. In bulk mode ids is
                // empty.
                if (dataList.size() == 0) {
                    data.put("ids", ids);
                    data.put("tableName", tableName);

                    return result;
                }

                if (hasRelationEnum) {
                    boolean checkFlag = false;
                    if (Strings.isNotBlank(upFieldName)) {
                        for (Map<String, Object> oneLineData : dataList) {
                            Map<String, Object> dataMap;
                            if (formFieldBean.isSubField() && formBean.getFieldBeanByName(upFieldName).isMasterField()) {
                                dataMap = masterDataMap.get(String.valueOf(oneLineData.get("formmain_id")));
                            } else {
                                dataMap = oneLineData;
                            }
                            Map<String, String> upFieldDataMap = (Map<String, String>) JSONUtil.parseJSONString(String.valueOf(dataMap.get(upFieldName)), Map.class);

                            // Every selected row's parent must contain the new enum item. The
                            // first row that fails aborts the whole batch, and no data UPDATE has
                            // run at that point.
                            boolean checkResult = enumItenHasDesignatedEnumItem(upFieldDataMap.get("dbValue"), fieldMap, formFieldBean, null, true);
                            if (!checkResult) {
                                checkFlag = true;
                                break;
                            } else {
                                fieldMap.put("state", CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType());
                            }
                        }
                        if (checkFlag) {
                            //上联字段没有当前枚举项
                            data.put("updateState", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                            data.put("message", CAPBusinessEnum.BatchValidateRulesEnum.VALUE_MISMATCH_ERROR.getExplain());
                            return result;
                        }
                        // This stores a reference to ids, not a copy. The ids added further down
                        // are therefore also visible through tableIds.
                        tableIds.put(tableName, ids);
                    }
                    //存在本级联动存在下级(本区域是否在其中) 循环修改值
                    //按表对下属字段进行分类
                    if (downFieldNames != null) {
                        // Child fields are grouped by owner table, so each table gets one UPDATE
                        // covering its own child fields.
                        Map<String, List<String>> tableFieldsMap = new HashMap<String, List<String>>();
                        Set<String> tableNames = new HashSet<String>(downFieldNames.size());
                        for (String downFieldName : downFieldNames) {
                            FormFieldBean fieldBean = formBean.getFieldBeanByName(downFieldName);
                            String tempTableName = fieldBean.getOwnerTableName();
                            List<String> fields = tableFieldsMap.get(tempTableName);
                            if (fields == null) fields = new ArrayList<String>();
                            fields.add(downFieldName);

                            tableFieldsMap.put(tempTableName, fields);
                            tableNames.add(tempTableName);
                        }
                        //只有一张表存在级联(直接在tableName表修改值)
                        if (tableNames.size() == 1 && tableName.equals(tableNames.iterator().next())) {
                            List<List<Object>> updateStates = new ArrayList<List<Object>>();
                            for (Map<String, Object> oneLineData : dataList) {
                                // Parameters are the child cell JSON values in field order
                                // followed by the row id. This matches the "SET f1 = ?, f2 = ?
                                // WHERE id = ?" built below.
                                List<Object> updateState = new ArrayList<Object>(downFieldNames.size() + 1);
                                for (int i = 0, j = downFieldNames.size(); i < j; ++i) {
                                    //校验下级数据中是否包含 fieldMap中值
                                    String downFieldName = downFieldNames.get(i);
                                    Map<String, Object> downFieldDataMap = (Map<String, Object>) JSONUtil.parseJSONString(String.valueOf(oneLineData.get(downFieldName)), Map.class);
                                    String value = String.valueOf(downFieldDataMap.get("showValue"));
                                    // Blank child cells are skipped. A non-blank child that does
                                    // not fit the new value keeps its value but gets the
                                    // VALUE_MISMATCH_ERROR state.
                                    if (Strings.isNotBlank(value) && Strings.isNotBlank(String.valueOf(downFieldDataMap.get("dbValue")))) {
                                        boolean checkResult = enumItenHasDesignatedEnumItem(String.valueOf(fieldMap.get("dbValue")), downFieldDataMap, formBean.getFieldBeanByName(downFieldName), null, false);
                                        if (checkResult) {
                                            //下属字段包含当前值
                                            downFieldDataMap.put("state", CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType());
                                            updateState.add(JSONUtil.toJSONString(downFieldDataMap));
                                            updateStates.add(updateState);
                                        } else {
                                            downFieldDataMap.put("state", CAPBusinessEnum.BatchValidateRulesEnum.VALUE_MISMATCH_ERROR.getType());
                                            updateState.add(JSONUtil.toJSONString(downFieldDataMap));
                                            updateStates.add(updateState);
                                        }
                                    }
                                }
                                updateState.add(String.valueOf(oneLineData.get("id")));
                                if (updateState.size() >= 2) {
                                    updateStates.add(updateState);
                                }
                            }
                            if (updateStates.size() > 0) {
                                StringBuilder sqlSb = new StringBuilder();
                                sqlSb.append("UPDATE ").append(tableName).append(" SET ");
                                for (int i = 0, j = downFieldNames.size(); i < j; ++i) {
                                    String downFieldName = downFieldNames.get(i);
                                    if (i == j - 1) {
                                        sqlSb.append(downFieldName).append(" = ? ");
                                    } else {
                                        sqlSb.append(downFieldName).append(" = ?, ");
                                    }
                                }
                                sqlSb.append(" WHERE id = ?");
                                CAPSQLiteUtil.updateBatch(connection, sqlSb.toString(), updateStates);
                            }

                            tableIds.put(tableName, ids);
                        } else {
                            //存在多张表需要修改  循环
                            Set<String> sqliteMasterId = new HashSet<String>(dataList.size());
                            for (Map<String, Object> oneLineData : dataList) {
                                sqliteMasterId.add(String.valueOf(oneLineData.get("id")));
                            }
                            Iterator<String> tableNameIt = tableNames.iterator();
                            while (tableNameIt.hasNext()) {
                                List<List<Object>> curentUpdateStates = new ArrayList<List<Object>>();
                                //循环表
                                String currentTableName = tableNameIt.next();
                                StringBuilder selectMasterDataSql = new StringBuilder("SELECT * FROM ").append(currentTableName);
                                List<Object> param = new ArrayList<Object>();
                                List<Map<String, Object>> subDatas;
                                if (currentTableName.startsWith("formmain")) {
                                    subDatas = dataList;
                                } else {
                                    //查询从表当前数据
                                    getWhereSqlAndParam(new ArrayList<String>(sqliteMasterId), selectMasterDataSql, param, "formmain_id");
                                    subDatas = CAPSQLiteUtil.select(connection, selectMasterDataSql.toString(), param);
                                }
                                List<String> currentDownFieldNames = tableFieldsMap.get(currentTableName);
                                List<String> currentUpdateIds = new ArrayList<String>(subDatas.size());
                                for (Map<String, Object> oneLineData : subDatas) {
                                    List<Object> updateState = new ArrayList<Object>(downFieldNames.size() + 1);
                                    for (int i = 0, j = currentDownFieldNames.size(); i < j; ++i) {
                                        //校验下级数据中是否包含 fieldMap中值
                                        String downFieldName = currentDownFieldNames.get(i);
                                        Map<String, Object> downFieldDataMap = (Map<String, Object>) JSONUtil.parseJSONString(String.valueOf(oneLineData.get(downFieldName)), Map.class);
                                        String value = String.valueOf(downFieldDataMap.get("showValue"));
                                        if (Strings.isNotBlank(value) && Strings.isNotBlank(String.valueOf(downFieldDataMap.get("dbValue")))) {
                                            boolean checkResult = enumItenHasDesignatedEnumItem(String.valueOf(fieldMap.get("dbValue")), downFieldDataMap, formBean.getFieldBeanByName(downFieldName), null, false);
                                            if (checkResult) {
                                                //下属字段包含当前值
                                                downFieldDataMap.put("state", CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType());
                                                updateState.add(JSONUtil.toJSONString(downFieldDataMap));
                                                curentUpdateStates.add(updateState);
                                            } else {
                                                downFieldDataMap.put("state", CAPBusinessEnum.BatchValidateRulesEnum.VALUE_MISMATCH_ERROR.getType());
                                                updateState.add(JSONUtil.toJSONString(downFieldDataMap));
                                                curentUpdateStates.add(updateState);
                                            }
                                        }
                                    }
                                    updateState.add(String.valueOf(oneLineData.get("id")));
                                    if (updateState.size() >= 2) {
                                        currentUpdateIds.add(String.valueOf(oneLineData.get("id")));
                                        curentUpdateStates.add(updateState);
                                    }
                                }
                                if (curentUpdateStates.size() > 0) {
                                    StringBuilder sqlSb = new StringBuilder();
                                    sqlSb.append("UPDATE ").append(currentTableName).append(" SET ");
                                    for (int i = 0, j = currentDownFieldNames.size(); i < j; ++i) {
                                        String downFieldName = currentDownFieldNames.get(i);
                                        if (i == j - 1) {
                                            sqlSb.append(downFieldName).append(" = ? ");
                                        } else {
                                            sqlSb.append(downFieldName).append(" = ?, ");
                                        }
                                    }
                                    sqlSb.append(" WHERE id = ?");
                                    CAPSQLiteUtil.updateBatch(connection, sqlSb.toString(), curentUpdateStates);
                                }
                                // Ids touched in each table are accumulated so that their
                                // error_flag is recomputed after all writes.
                                List<String> oldIds = tableIds.get(currentTableName);
                                if (oldIds == null) {
                                    oldIds = currentUpdateIds;
                                } else {
                                    oldIds.addAll(currentUpdateIds);
                                }
                                tableIds.put(currentTableName, oldIds);
                            }
                        }
                    }
                } else {
                    tableIds.put(tableName, ids);
                }

                // ids is filled here from dataList, so the entries stored earlier in tableIds
                // under the same list reference now hold these ids too.
                for (Map<String, Object> idMap : dataList) {
                    ids.add(String.valueOf(idMap.get("id")));
                }
                data.put("ids", ids);
                data.put("tableName", tableName);

                if (Strings.isNotBlank(id) || Strings.isNotEmpty(ids)) {
                    StringBuilder updateDataSql = new StringBuilder();
                    // A single UPDATE writes the same fieldMap JSON to every selected row. For 3
                    // ids the SQL is "id IN (?,?,?)" with params [json, id1, id2, id3].
                    updateDataSql.append("UPDATE ").append(tableName).append(" SET ").append(fieldName).append(" = ? WHERE ");

                    List<List<Object>> updateParams = new ArrayList<List<Object>>();
                    List<Object> updateParam = new ArrayList<Object>();
                    updateParams.add(updateParam);
                    updateParam.add(JSONUtil.toJSONString(fieldMap));

                    updateDataSql.append("id IN (").append(placeholders(ids.size())).append(")");
                    updateParam.addAll(ids);

                    CAPSQLiteUtil.updateBatch(connection, updateDataSql.toString(), updateParams);
                }
                //按校验状态更新 error_flag：全部成功为 '0'，存在错误为 '1'
                for (Map.Entry<String, List<String>> entry : tableIds.entrySet()) {
                    String currentTableName = entry.getKey();
                    List<String> currentIds = entry.getValue();
                    List<String> successIds = new ArrayList<>();
                    List<String> errorIds = new ArrayList<>();
                    StringBuilder selectFlagSql = new StringBuilder();
                    // Rows are re-read after all writes, so the flag reflects both the new value
                    // and any child states changed by the cascade.
                    selectFlagSql.append(" SELECT * FROM ").append(currentTableName).append(" WHERE id IN (").append(placeholders(currentIds.size())).append(")");
                    List<Map<String, Object>> resultList = CAPSQLiteUtil.select(connection, selectFlagSql.toString(), new ArrayList<Object>(currentIds));
                    for (Map<String, Object> map : resultList) {
                        boolean isAllSuccess = true;
                        for (Map.Entry<String, Object> entry1 : map.entrySet()) {
                            String key = entry1.getKey();
                            // Only columns prefixed "field" hold cell JSON. id, formmain_id and
                            // error_flag are skipped.
                            if (!key.startsWith("field")) {
                                continue;
                            }
                            String jsonValue = String.valueOf(entry1.getValue());
                            Map<String, String> mapValue = (Map<String, String>) JSONUtil.parseJSONString(jsonValue, Map.class);
                            if (!CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(mapValue.get("state"))) {
                                errorIds.add(String.valueOf(map.get("id")));
                                isAllSuccess = false;
                                break;
                            }
                        }
                        if (isAllSuccess) {
                            successIds.add(String.valueOf(map.get("id")));
                        }
                    }
                    if (!successIds.isEmpty()) {
                        StringBuilder updateFlagSql = new StringBuilder();
                        updateFlagSql.append("UPDATE ").append(currentTableName).append(" SET error_flag = ? WHERE id IN (").append(placeholders(successIds.size())).append(")");
                        List<List<Object>> updateParams = new ArrayList<List<Object>>();
                        List<Object> updateParam = new ArrayList<Object>();
                        updateParam.add("0");
                        updateParam.addAll(successIds);
                        updateParams.add(updateParam);
                        CAPSQLiteUtil.updateBatch(connection, updateFlagSql.toString(), updateParams);
                    }
                    if (!errorIds.isEmpty()) {
                        StringBuilder updateFlagSql = new StringBuilder();
                        updateFlagSql.append("UPDATE ").append(currentTableName).append(" SET error_flag = ? WHERE id IN (").append(placeholders(errorIds.size())).append(")");
                        List<List<Object>> updateParams = new ArrayList<List<Object>>();
                        List<Object> updateParam = new ArrayList<Object>();
                        updateParam.add("1");
                        updateParam.addAll(errorIds);
                        updateParams.add(updateParam);
                        CAPSQLiteUtil.updateBatch(connection, updateFlagSql.toString(), updateParams);
                    }
                }
            } else {
                // Validation failed, so nothing is written. The message is looked up from the
                // validation state.
                String message = CAPBusinessEnum.BatchValidateRulesEnum.getExplainByType(state);
                data.put("updateState", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                data.put("message", message);

            }
        } catch (SQLException e) {
            // The full request parameters are logged so that the failing batch can be reproduced.
            LOGGER.error("updateFormExcelDatas." + "CAPSQLiteUtil.SQLException params=" + params.toString(), e);

            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "CAPSQLiteUtil.SQLException"));

            return result;
        } catch (BusinessException e) {
            LOGGER.error("updateFormExcelDatas." + "getFieldJSON.BusinessException params=" + params.toString(), e);

            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "updateFormExcelDatas." + "getFieldJSON"));

            return result;
        } finally {
            CAPSQLiteUtil.closeConnection(connection);
        }

        return result;
    }

    /**
     * Exact, case-sensitive match against the table names the form defines.
     */
    private static boolean isFormTable(FormBean formBean, String tableName) {
        for (FormTableBean formTableBean : formBean.getTableList()) {
            if (tableName.equals(formTableBean.getTableName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a comma-separated list of "?" for an IN clause. A count of 3 gives "?,?,?" and a
     * count of 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

}
