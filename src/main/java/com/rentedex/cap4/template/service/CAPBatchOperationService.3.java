package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.BatchValidateRulesEnum;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.TrueOrFalseEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * Stages Excel rows for batch import of forms in SQLite tables named after the form tables, so
 * they can be validated and read back page by page.
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {
    private final static Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);
    private FileManager fileManager;

    /**
     * 读取Excel中的无流程表单数据，写入SQLite临时表后返回校验结果
     *
     * @param formId
     * @param fileId
     * @param sheetName
     * @return
     */
    private Map<String, Object> importUnflowFormDatas(String formId, String fileId, String sheetName) {
        // Result codes used here are 3000 success, 3002 exception, 3003 empty data and 3005
        // non-standard template; any other code from the helpers is passed through.
        Map<String, Object> map = new HashMap<>();
        map.put("code", "3000");
        map.put("message", "this option is success!");// 成功
        Connection connection = null;
        FormBean formBean = null;
        try {
            formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
            String masterTableName = formBean.getMasterTableBean().getTableName();
            File file = fileManager.getFile(Long.valueOf(fileId));
            Map<String, Object> tempMap = readFormExcelDatas(file, formBean, sheetName);
            // A read failure is returned as is, before any SQLite connection is opened.
            if (false == "3000".equals(tempMap.get("code"))) return tempMap;
            Map<String, Object> fieldMap = (Map<String, Object>) tempMap.get("data");
            List<Map<String, Object>> excelDatas = (List<Map<String, Object>>) fieldMap.get("excelDatas");
            // A single row with no master data counts as empty.
            if (excelDatas == null || excelDatas.isEmpty() || (excelDatas.size() == 1 && excelDatas.get(0).get(masterTableName) == null)) {
                map.put("code", "3003");
                map.put("message", "excel data is empty");
                return map;
            } else if (excelDatas.size() == 1 && excelDatas.get(0).size() == 0) {
                map.put("code", "3005");
                map.put("message", "non excel standard template!");
                return map;
            }
            Map<String, Map<String, Object>> formInfos = new HashMap();
            Map<String, Object> masterFormInfo = new HashMap<>();
            formInfos.put(masterTableName, masterFormInfo);
            masterFormInfo.put("tableDisplay", "主表");
            masterFormInfo.put("tableName", masterTableName);
            masterFormInfo.put("isDoTrigger", formBean.getFormTriggerIdList().isEmpty() ? TrueOrFalseEnum.FALSE.getKey() : TrueOrFalseEnum.TRUE.getKey());

            connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
            List<String> createTableFields = new ArrayList();
            // The master id is the Excel row number, so ON CONFLICT REPLACE makes a second row
            // with the same id overwrite the first instead of failing the batch.
            createTableFields.add("id INTEGER PRIMARY KEY ON CONFLICT REPLACE");
            createTableFields.add("error_flag VARCHAR(2)");
            List<String> insertDataFields = new ArrayList();
            insertDataFields.add("id");
            insertDataFields.add("error_flag");
            List<String> allFieldNameList = new ArrayList();
            List<String> masterFieldNameList = new ArrayList();
            Map<String, List<FormFieldBean>> tableFields = (Map<String, List<FormFieldBean>>) fieldMap.get("tableFields");
            List<FormFieldBean> implantFieldBeans = tableFields.get(masterTableName);
            // No imported master columns is reported as empty data; the connection opened above is
            // still closed in finally.
            if (implantFieldBeans == null) {
                map.put("code", "3003");
                map.put("message", "excel data is empty");
                return map;
            }
            for (int i = 0; i < implantFieldBeans.size(); i++) {
                FormFieldBean formFieldBean = implantFieldBeans.get(i);
                createTableFields.add(formFieldBean.getName() + " VARCHAR(4000)");
                insertDataFields.add(formFieldBean.getName());
                masterFieldNameList.add(formFieldBean.getName());
            }
            masterFormInfo.put("fieldInfos", StringUtils.join(masterFieldNameList, ","));
            allFieldNameList.addAll(masterFieldNameList);
            // The master table is recreated on every import so rows from an earlier import of this
            // form are not mixed in.
            if (CAPSQLiteUtil.isExistTable(connection, masterTableName)) {
                deleteTable(formBean, connection);
            }
            CAPSQLiteUtil.createTable(connection, CAPSQLiteUtil.getCreateTableSql(masterTableName, createTableFields));

            String insertSql = CAPSQLiteUtil.getInsertDataSql(masterTableName, insertDataFields);
            List<FormTableBean> formTableBeans = formBean.getSubTableBean();
            Map<String, String> insertSubSqlMap = new HashMap<>();
            Map<String, List<List<Object>>> insertSubGroup = new HashMap<>();
            Map<String, Map<String, Object>> allSubFormInfos = new HashMap<>();
            StringBuilder subTableNames = new StringBuilder();
            for (FormTableBean formTableBean : formTableBeans) {
                List<FormFieldBean> subFieldBeans = tableFields.get(formTableBean.getTableName());
                if (null != subFieldBeans) {
                    subTableNames.append(formTableBean.getTableName()).append(",");
                    List<String> subFieldNameList = new ArrayList<>();
                    createTableFields = new ArrayList();
                    // Detail ids come from autoincrement and are not in the insert list;
                    // formmain_id takes the master rownum, which is how each detail row links back
                    // to its master row.
                    createTableFields.add("id integer PRIMARY KEY ON CONFLICT REPLACE autoincrement");
                    createTableFields.add("formmain_id INTEGER");
                    createTableFields.add("error_flag VARCHAR(2)");
                    insertDataFields = new ArrayList();
                    insertDataFields.add("formmain_id");
                    insertDataFields.add("error_flag");
                    for (int i = 0; i < subFieldBeans.size(); i++) {
                        FormFieldBean formFieldBean = subFieldBeans.get(i);
                        createTableFields.add(formFieldBean.getName() + " VARCHAR(4000)");
                        insertDataFields.add(formFieldBean.getName());
                        subFieldNameList.add(formFieldBean.getName());
                    }
                    insertSubSqlMap.put(formTableBean.getTableName(), CAPSQLiteUtil.getInsertDataSql(formTableBean.getTableName(), insertDataFields));
                    insertSubGroup.put(formTableBean.getTableName(), new ArrayList());
                    CAPSQLiteUtil.createTable(connection, CAPSQLiteUtil.getCreateTableSql(formTableBean.getTableName(), createTableFields));

                    Map<String, Object> subFormInfo = new HashMap<>();
                    formInfos.put(formTableBean.getTableName(), subFormInfo);
                    subFormInfo.put("tableDisplay", formTableBean.getDisplay());
                    subFormInfo.put("tableName", formTableBean.getTableName());
                    subFormInfo.put("fieldInfos", StringUtils.join(subFieldNameList, ","));
                    allSubFormInfos.put(formTableBean.getTableName(), subFormInfo);
                    allFieldNameList.addAll(subFieldNameList);
                }
            }

            List<List<Object>> masterInsertDataList = new ArrayList();
            List<List<Object>> subInsertDataList = null;
            int rownum = 1;
            boolean jumpFirstRow = excelDatas.get(0).get(masterTableName) == null;//首行无主表数据时跳过首行
            for (int i = jumpFirstRow ? 1 : 0, len = excelDatas.size(); i < len; i++) {
                Iterator<Map.Entry<String, Object>> it = excelDatas.get(i).entrySet().iterator();
                // Detail entries take their parent select values from currentMasterMap, so they
                // only see the master values of this row if the master entry is iterated earlier
                // in the row; otherwise the map stays empty.
                LinkedHashMap<String, String> currentMasterMap = new LinkedHashMap<>();
                while (it.hasNext()) {
                    String tableName = it.next().getKey();
                    //缓存当前数据行所有的下拉菜单id和value, 用于判断多层级字段枚举选项不匹配
                    Map<String, Map<String, Object>> cacheCurrentLineData = new HashMap<>();
                    if (masterTableName.equals(tableName)) {
                        String errorFlag = TrueOrFalseEnum.FALSE.getKey();
                        LinkedHashMap<String, String> masterData = (LinkedHashMap<String, String>) excelDatas.get(i).get(masterTableName);
                        currentMasterMap = masterData;
                        List<Object> masterTableDatas = new ArrayList();
                        masterInsertDataList.add(masterTableDatas);
                        masterTableDatas.add(rownum);
                        for (FormFieldBean formFieldBean : implantFieldBeans) {
                            Map<String, Object> fieldValue = getFieldJSON(formFieldBean, masterData.get(formFieldBean.getName()));
                            checkMultiLevelEnum(formBean, null, masterData, formFieldBean, fieldValue, cacheCurrentLineData);
                            masterTableDatas.add(JSONUtil.toJSONString(fieldValue));
                            // The first field that is not VALIDATE_SUCCESS marks the whole row as
                            // an error, and the flag never turns back.
                            if (TrueOrFalseEnum.FALSE.getKey().equals(errorFlag) && !BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(String.valueOf(fieldValue.get("state")))) {
                                errorFlag = TrueOrFalseEnum.TRUE.getKey();
                            }
                        }
                        // The error flag is only known after every field is checked, so it is
                        // inserted at index 1 afterwards, giving the column order id, error_flag,
                        // fields that the insert statement expects.
                        masterTableDatas.add(1, errorFlag);
                    } else {
                        List<LinkedHashMap<String, String>> subDatas = (List<LinkedHashMap<String, String>>) excelDatas.get(i).get(tableName);
                        Map<String, Object> subFormInfo = allSubFormInfos.get(tableName);
                        // Detail tables with no imported columns have no staging table, so their
                        // rows are dropped.
                        if (subFormInfo != null) {
                            for (Integer j = 0, l = subDatas.size(); j < l; j++) {
                                Map<String, String> subData = subDatas.get(j);
                                //明细表全数据为空时，则不导入数据库
                                boolean isAllNull = true;
                                for (String value : subData.values()) {
                                    if (Strings.isNotBlank(value)) {
                                        isAllNull = false;
                                        break;
                                    }
                                }
                                if (!isAllNull) {
                                    String errorFlag = TrueOrFalseEnum.FALSE.getKey();
                                    List<Object> subTableDatas = new ArrayList();
                                    subTableDatas.add(rownum);
                                    // The list is never null here, because insertSubGroup gets a
                                    // key for every table that has a subFormInfo.
                                    subInsertDataList = insertSubGroup.get(tableName);
                                    subInsertDataList.add(subTableDatas);
                                    List<FormFieldBean> subImplantFieldBeans = tableFields.get(tableName);
                                    for (FormFieldBean formFieldBean : subImplantFieldBeans) {
                                        Map<String, Object> fieldValue = getFieldJSON(formFieldBean, subData.get(formFieldBean.getName()));
                                        checkMultiLevelEnum(formBean, currentMasterMap, subData, formFieldBean, fieldValue, cacheCurrentLineData);
                                        subTableDatas.add(JSONUtil.toJSONString(fieldValue));
                                        if (TrueOrFalseEnum.FALSE.getKey().equals(errorFlag) && !BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(String.valueOf(fieldValue.get("state")))) {
                                            errorFlag = TrueOrFalseEnum.TRUE.getKey();
                                        }
                                    }
                                    subTableDatas.add(1, errorFlag);
                                }
                            }
                        }
                    }
                }
                // rownum advances once per processed Excel row, whether or not the row has a
                // master entry, so master ids and formmain_id stay aligned with row position. For
                // example, with the header skipped, the first data row gets id 1.
                rownum++;
            }
            // Master rows are written first; detail batches run only for tables that collected at
            // least one non-blank row.
            CAPSQLiteUtil.updateBatch(connection, insertSql, masterInsertDataList);
            for (Map.Entry<String, String> entry : insertSubSqlMap.entrySet()) {
                String key = entry.getKey();
                if (insertSubGroup.get(key) != null && insertSubGroup.get(key).size() > 0) {
                    CAPSQLiteUtil.updateBatch(connection, entry.getValue(), insertSubGroup.get(key));
                }
            }
            // Cleared to free memory before the staged data is read back.
            masterInsertDataList.clear();
            insertSubGroup.clear();
            excelDatas.clear();

            Map<String, Object> param = new HashMap<>();
            param.put("tableName", masterTableName);
            param.put("formId", formId);
            param.put("init", TrueOrFalseEnum.TRUE.getKey());
            param.put("fieldInfos", StringUtils.join(masterFieldNameList, ","));
            // The result map is replaced by the query result, so the success message set at the
            // start does not survive.
            map = getFormExcelDatas(param);
            if ("3000".equals(map.get("code"))) {
                List<Map<String, Object>> resultFormInfos = (List<Map<String, Object>>) map.get("formInfos");
                Map<String, Object> tempMap2 = null;
                for (Map<String, Object> formInfo : resultFormInfos) {
                    // Adds the local table info (display name, field list, trigger flag) to each
                    // returned table, matched by table name.
                    tempMap2 = formInfos.get(String.valueOf(formInfo.get("tableName")));
                    if (tempMap2 != null) formInfo.putAll(tempMap2);
                }

                Map<String, List<String>> uniqueMarkFields = new HashMap<>();
                List<Map<String, Object>> uniqueMarks = checkUniqueFieldList(StringUtils.join(allFieldNameList, ","), formBean, uniqueMarkFields);
                for (Map<String, Object> uniqueMark : uniqueMarks) {
                    // Rules made only of master fields get every imported detail table name, comma
                    // joined with a trailing comma, as their subTableName.
                    if (TrueOrFalseEnum.TRUE.getKey().equals(String.valueOf(uniqueMark.get("hasMasterField"))) && TrueOrFalseEnum.FALSE.getKey().equals(String.valueOf(uniqueMark.get("hasSubField")))) {
                        uniqueMark.put("subTableName", subTableNames);
                    }
                }
                map.put("uniqueMarks", uniqueMarks);
            } else {
                return map;//查询异常时直接返回查询结果
            }
        } catch (BusinessException e) {
            LOGGER.error("importFormExcelDatas.BusinessException fileId=" + fileId + ",sheetName=" + sheetName, e);
            map.put("code", "3002");
            map.put("message", String.format("%s option exception!", "importFormExcelDatas.BusinessException"));
            // On failure the staged tables are removed so a half-written import is not read back.
            deleteTable(formBean, connection);
        } catch (SQLException e) {
            LOGGER.error("importFormExcelDatas.CAPSQLiteUtil.SQLException fileId=" + fileId + ",sheetName=" + sheetName, e);
            map.put("code", "3002");
            map.put("message", String.format("%s option exception!", "CAPSQLiteUtil.SQLException"));
            deleteTable(formBean, connection);
        } finally {
            // Runs on every path, including the early returns.
            CAPSQLiteUtil.closeConnection(connection);
        }
        return map;
    }

    /**
     * 校验多层级下拉框是否选择了正确的选项
     *
     * @param formBean
     * @param masterDataMap
     * @param currentMap
     * @param formFieldBean
     * @param fieldMap
     * @param cacheCurrentLineData
     * @throws BusinessException
     */
    private void checkMultiLevelEnum(FormBean formBean, Map<String, String> masterDataMap, Map<String, String> currentMap,
                                     FormFieldBean formFieldBean, Map<String, Object> fieldMap, Map<String, Map<String, Object>> cacheCurrentLineData) throws BusinessException {
        /*
         * 多层级下拉菜单：当前数据和父层级数据都校验成功才进行多层级枚举选项校验
         */
        FormRelation formRelation = formFieldBean.getFormRelation();
        // The parent check runs only for a select field that passed its own validation and has a
        // form relation.
        if (BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(String.valueOf(fieldMap.get("state"))) &&//当前下拉菜单选项校验成功
                FormFieldComEnum.SELECT.getKey().equals(formFieldBean.getInputType()) && formRelation != null) {//存在表单关系
            FormFieldBean fromFieldBean = formBean.getFieldBeanByName(formRelation.getToRelationAttr());
            if (FormFieldComEnum.SELECT.getKey().equals(fromFieldBean.getInputType())) {//父层级下拉选项
                String value = null;
                // For a detail row whose parent select is a master field, the parent value comes
                // from the same Excel row's master data. For a master row masterDataMap is null,
                // so the parent is read from the current row.
                if (masterDataMap != null && fromFieldBean.isMasterField()) {
                    value = masterDataMap.get(fromFieldBean.getName());
                } else {
                    value = currentMap.get(fromFieldBean.getName());
                }
                Map<String, Object> fieldResult = cacheCurrentLineData.get(fromFieldBean.getName());
                // The parent is validated again only when it is not already in the per-line cache.
                if (fieldResult == null) {
                    fieldResult = getFieldJSON(fromFieldBean, value);
                }
                if (BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(String.valueOf(fieldResult.get("state")))) {//父层级选项校验成功
                    String enumItemId = String.valueOf(fieldResult.get("dbValue"));
                    // The parent's dbValue is the enum item id that the child option must belong
                    // to.
                    boolean checkResult = enumItenHasDesignatedEnumItem(enumItemId, fieldMap, formFieldBean, cacheCurrentLineData, false);//校验是否有父层级选项
                    if (!checkResult) {//校验不通过
                        fieldMap.put("state", BatchValidateRulesEnum.VALUE_MISMATCH_ERROR.getType());//改成值不匹配异常
                    } else {
                        fieldMap.put("state", BatchValidateRulesEnum.VALIDATE_SUCCESS.getType());
                    }
                } else if (Strings.isNotBlank(String.valueOf(fieldMap.get("showValue")))) {//父层级校验失败且当前层级有值
                    fieldMap.put("state", BatchValidateRulesEnum.VALUE_MISMATCH_ERROR.getType());//改成值不匹配异常
                }
            }
        }
    }

    /**
     * 获取唯一性规则列表
     *
     * @param fieldInfos       当前表单字段拼接的字符串
     * @param formBean         表单JAVA模型
     * @param uniqueMarkFields 按表名存储唯一性规则的字段名称
     * @return
     */
    private List<Map<String, Object>> checkUniqueFieldList(String fieldInfos, FormBean formBean, Map<String, List<String>> uniqueMarkFields) {
        List<Map<String, Object>> uniqueFields = new ArrayList<>();
        List<List<String>> uniqueFieldLists = formBean.getUniqueFieldList();
        for (List<String> uniqueFieldList : uniqueFieldLists) {
            Map<String, Object> uniqueField = new HashMap<>();
            StringBuilder stringBuilder = new StringBuilder();
            boolean hasUniqueField = true;
            String hasMasterField = TrueOrFalseEnum.FALSE.getKey();
            String hasSubField = TrueOrFalseEnum.FALSE.getKey();
            String subTableName = "";
            for (int i = 0; i < uniqueFieldList.size(); i++) {
                String fieldName = uniqueFieldList.get(i);
                FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
                if (formFieldBean.isMasterField()) {
                    hasMasterField = TrueOrFalseEnum.TRUE.getKey();
                    // Builds the rule label, such as "[主表]A,[明细1]B" for one master field and one
                    // detail field.
                    stringBuilder.append("[").append("主表").append("]").append(formFieldBean.getDisplay());
                } else {
                    // Only the first detail table met in the rule is recorded.
                    if (Strings.isBlank(subTableName)) {
                        subTableName = formFieldBean.getOwnerTableName();
                    }
                    hasSubField = TrueOrFalseEnum.TRUE.getKey();
                    stringBuilder.append("[").append(formFieldBean.getOwnerTableDisplay()).append("]").append(formFieldBean.getDisplay());
                }
                if (i < uniqueFieldList.size() - 1) {
                    stringBuilder.append(",");
                }
                String tableName = formFieldBean.getOwnerTableName();
                // Field names build up per owner table across all rules, so a field used by two
                // rules appears twice.
                List<String> fieldNames = uniqueMarkFields.get(tableName);
                if (fieldNames == null) {
                    fieldNames = new ArrayList<>();
                }
                fieldNames.add(fieldName);
                uniqueMarkFields.put(tableName, fieldNames);
                if (!fieldInfos.contains(fieldName) && hasUniqueField) {
                    hasUniqueField = false;//表示未导入唯一性字段，无法显示唯一性规则
                }
            }
            uniqueField.put("hasMasterField", hasMasterField);
            uniqueField.put("hasSubField", hasSubField);
            uniqueField.put("display", stringBuilder.toString());
            uniqueField.put("fieldInfos", uniqueFieldList);
            uniqueField.put("subTableName", subTableName);
            // With no imported field list every rule is returned. Otherwise only rules whose
            // fields were all imported are kept, since the others cannot be shown.
            if (Strings.isBlank(fieldInfos)) {
                uniqueFields.add(uniqueField);
            } else {
                if (hasUniqueField) {
                    uniqueFields.add(uniqueField);
                }
            }
        }
        return uniqueFields;
    }

    /**
     * 聚合所有多层级下拉菜单
     *
     * @param formBean
     * @param formFieldBeans
     * @return
     */
    private Map<String, List<String>> getEnumRelationMap(FormBean formBean, List<FormFieldBean> formFieldBeans) {
        Map<String, List<String>> enumRelationMap = new HashMap<>();
        for (FormFieldBean toFieldBean : formFieldBeans) {
            if (FormFieldComEnum.SELECT.getKey().equals(toFieldBean.getInputType())) {
                FormRelation relation = toFieldBean.getFormRelation();
                if (relation != null) {
                    FormFieldBean fromFieldBean = formBean.getFieldBeanByName(relation.getToRelationAttr());
                    if (FormFieldComEnum.SELECT.getKey().equals(fromFieldBean.getInputType())) {
                        String fromFieldName = fromFieldBean.getName();
                        List<String> toEnumFields = enumRelationMap.get(fromFieldName);
                        if (toEnumFields == null) {
                            toEnumFields = new ArrayList<>();
                        }
                        toEnumFields.add(toFieldBean.getName());
                        enumRelationMap.put(fromFieldName, toEnumFields);
                    }
                }
            }
        }
        return enumRelationMap;
    }
}
