package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.excel.FileToExcelManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * CAP4数据批量操作 service
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

    private FileManager fileManager;
    private FileToExcelManager fileToExcelManager;
    private EnumManager enumManagerNew;

    /**
     * Reads one sheet of an uploaded Excel file, stages its rows for one sub table in a per-form
     * SQLite table, then returns the staged data. Result codes: 3000 success, 3003 no data, 3004
     * over 1000 data rows, 3005 no importable column, 3002 exception. The default success values
     * are overwritten by getFormExcelDatas further down.
     */
    private Map<String, Object> importSubTableExcelDatas(String formMasterId, String formId, String fileId, String sheetName,
                                                         String rightId, String tableName, String type) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", "3000");
        result.put("message", "this option is success!");

        Connection connection = null;
        FormBean formBean = null;
        try {
            formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
            File file = fileManager.getFile(Long.valueOf(fileId));
            List<List<String>> lists = fileToExcelManager.readExcelBySheets(file, sheetName);

            if (lists == null) {
                result.put("code", "3003");
                result.put("message", "excel data is empty");
                return result;
            }
            // Fewer than three rows counts as empty, so this branch can rely on rows 0 to 2
            // existing.
            if (lists.size() > 2) {

                FormTableBean formSubTableBean = formBean.getTableByTableName(tableName);
                // If no cell of row 1 names a field of the sub table, the sheet is taken as an
                // exported template, whose header is one row lower.
                boolean isExportTemplate = true;
                List<String> secondData = lists.get(1);
                for (String fieldDisplay : secondData) {
                    FormFieldBean formFieldBean = formSubTableBean.getFieldBeanByDisplay(fieldDisplay);
                    if (formFieldBean != null) {
                        isExportTemplate = false;
                        break;
                    }
                }

                StringBuilder auteBackfillField = new StringBuilder(); // 导入后由系统重新计算并赋值的字段列表
                StringBuilder notSupportField = new StringBuilder(); // 不支持导入的控件字段 本次导入时自动忽略的字段列表
                StringBuilder notAuthField = new StringBuilder(); // 当前状态不具备编辑权限 本次导入时自动忽略的字段列表
                StringBuilder relationEnumField = new StringBuilder(); // 多级枚举缺少其他层级时自动忽略的字段列表

                Map<String, String> relationFieldMap = new HashMap<>(); // 关联应用回填的字段map

                List<Long> formRelationshipIdList = formBean.getFormRelationshipIdList();
                for (Long formRelationshipId : formRelationshipIdList) {
                    FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(formRelationshipId);
                    if (formRelationshipBean.getState() == 1 && formRelationshipBean.getRelationType() == 2) {
                        FormRelationshipMapBean formRelationshipMapBean = (FormRelationshipMapBean) formRelationshipBean.getRelationMapList().get(0);
                        relationFieldMap.putAll(formRelationshipMapBean.getFormRelationFieldMap());
                    }
                }

                FormDataMasterBean formDataMasterBean = cap4FormManager.getSessioMasterDataBean(Long.valueOf(formMasterId));
                FormAuthViewBean formAuthViewBean = null;
                if (formDataMasterBean.getExtraMap().containsKey("viewRight")) {
                    formAuthViewBean = (FormAuthViewBean) formDataMasterBean.getExtraAttr("viewRight");
                }
                if (formAuthViewBean == null) {
                    formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightId));
                }

                FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());
                // 根据字段所属表进行过滤，返回所属表相同的字段列表
                Map<String, FormFieldBean> fieldbeans = getTableFieldBeans(formBean, formViewBean, tableName);

                List<Set<String>> enumFieldTeams = getEnumFieldTeams(formBean);

                //存储各个字段的权限
                Map<String, FormAuthViewFieldBean> apartAuthMap = formDataMasterBean.getExtraAttr("apartAuthMap") == null ?
                        new HashMap<>() : (Map<String, FormAuthViewFieldBean>) formDataMasterBean.getExtraAttr("apartAuthMap");

                // Inside this branch the sheet has at least 3 rows, so an exported template always
                // takes its header from row 2.
                List<String> fieldData = isExportTemplate ? (lists.size() >= 3 ? lists.get(2) : lists.get(1)) : lists.get(1);
                Map<String, String> tempFieldDisplay = new HashMap<>();

                List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(tableName);
                Map<String, String> subDataIdMaps = new HashMap<>(subDatas.size());
                for (FormDataSubBean formDataSubBean : subDatas) {
                    String subId = String.valueOf(formDataSubBean.getId());
                    subDataIdMaps.put(subId, subId);
                }

                Map<Integer, FormFieldBean> indexFieldMap = new HashMap<>();
                Map<String, Integer> fieldNameIndexMap = new HashMap<>(); // 字段名与列位置的映射，用于多级枚举关系校验
                for (Integer colIndex = 0, colCount = fieldData.size(); colIndex < colCount; colIndex++) {
                    String fieldDisplay = fieldData.get(colIndex);
                    if (!Strings.isNotBlank(fieldDisplay)) {
                        continue;
                    }
                    FormFieldBean formFieldBean = formBean.getFieldBeanByDisplay(fieldDisplay);

                    // 不支持的字段、重复的列以及不属于当前表的字段不导入
                    if (!checkSubField(formFieldBean) || tempFieldDisplay.get(fieldDisplay) != null || fieldbeans.get(formFieldBean.getName()) == null) {
                        notSupportField.append(fieldDisplay).append("、");
                        continue;
                    }

                    //验证字段 状态 权限
                    boolean isBrowseOrHide = checkFieldAuth(apartAuthMap, formFieldBean, formAuthViewBean, subDataIdMaps);
                    if (isBrowseOrHide) {
                        notAuthField.append(fieldDisplay).append("、");
                        continue;
                    }

                    // Registered before the backfill checks below, so backfilled fields are still
                    // imported and are only reported in the prompt list.
                    indexFieldMap.put(colIndex, formFieldBean);
                    fieldNameIndexMap.put(formFieldBean.getName(), colIndex);
                    tempFieldDisplay.put(fieldDisplay, fieldDisplay);

                    // 关联应用回填的字段，导入后由系统重新计算并赋值
                    if (relationFieldMap.get(formFieldBean.getName()) != null) {
                        auteBackfillField.append(fieldDisplay).append("、");
                        continue;
                    }

                    // 流水号字段，导入后由系统重新计算并赋值
                    if (formFieldBean.isSn() || formFieldBean.isFormulaSn()) {
                        auteBackfillField.append(fieldDisplay).append("、");
                        continue;
                    }

                    // 表单关联的字段，导入后由系统重新计算并赋值
                    if (formFieldBean.getFormRelation() != null) {
                        FormRelation formRelation = formFieldBean.getFormRelation();
                        if (formRelation != null) {
                            FormFieldBean relationFieldBean = formBean.getFieldBeanByName(formRelation.getToRelationAttr());
                            // 关联字段或触发字段为枚举时，不计入回填列表
                            if (FormFieldComEnum.SELECT.getKey().equals(relationFieldBean.getInputType()) || FormFieldComEnum.SELECT.getKey().equals(formFieldBean.getInputType())) {
                            } else {
                                auteBackfillField.append(fieldDisplay).append("、");
                                continue;
                            }
                        }
                    }

                    // 设置了条件的字段，导入后由系统重新计算并赋值
                    if (!Strings.isEmpty(formFieldBean.getFormConditionList())) {
                        auteBackfillField.append(fieldDisplay).append("、");
                        continue;
                    }

                }
                // Every column was skipped for support or permission reasons.
                if (indexFieldMap.isEmpty()) {
                    result.put("code", "3005");
                    result.put("message", "non excel standard template!");
                    return result;
                }

                // 多级枚举字段缺少其他层级时剔除
                deleteErrorEnumField(relationEnumField, enumFieldTeams, indexFieldMap, fieldNameIndexMap);

                // Example: an exported template with 1005 rows has 1002 data rows and is rejected.
                // Blank rows count toward the limit because they are dropped only later.
                int startDataRow = isExportTemplate ? 3 : 2;
                if ((lists.size() - startDataRow) > 1000) {
                    result.put("code", "3004");
                    result.put("message", String.format("more than %s lines!", Integer.valueOf(1000)));
                    return result;
                }

                List<Map<String, String>> allDataList = new ArrayList<>();
                //把excel中的数据字段放入map中key为控件名称，value为控件数据
                for (int lineIndex = startDataRow, rowCount = lists.size(); lineIndex < rowCount; lineIndex++) {
                    List<String> oneLineDatas = lists.get(lineIndex);

                    //检测文件中的一行数据是否全部都没有值，如果是直接不要了
                    Set<Integer> fieldIndexSet = indexFieldMap.keySet();
                    List<Integer> fieldIndexList = new ArrayList<>(fieldIndexSet);

                    boolean isAllNull = true;
                    for (Integer fieldPos = 0; fieldPos < fieldIndexList.size(); fieldPos++) {
                        String value = "";
                        Integer fieldIndex = fieldIndexList.get(fieldPos);
                        // Short rows are padded: a missing cell reads as an empty string.
                        if (fieldIndex < oneLineDatas.size()) {
                            value = trim(oneLineDatas.get(fieldIndex));
                        }
                        if (Strings.isNotBlank(value)) {
                            isAllNull = false;
                            break;
                        }
                    }
                    // Blank rows are dropped here and never get an id, so ids stay consecutive.
                    if (isAllNull) {
                        continue;
                    }

                    Map<String, String> oneLineDataMap = new LinkedHashMap<>(indexFieldMap.size());
                    for (int pos = 0; pos < fieldIndexList.size(); pos++) {
                        String value = "";
                        int fieldIndex = fieldIndexList.get(pos);
                        if (fieldIndex < oneLineDatas.size()) {
                            value = trim(oneLineDatas.get(fieldIndex));
                        }
                        FormFieldBean formFieldBean = indexFieldMap.get(fieldIndex);
                        oneLineDataMap.put(formFieldBean.getName(), value);
                    }
                    allDataList.add(oneLineDataMap);
                }

                // Every data row was blank.
                if (allDataList.isEmpty()) {
                    result.put("code", "3003");
                    result.put("message", "excel data is empty");
                    return result;
                }
                List<String> createTableFields = new ArrayList<>();
                // A duplicate id replaces the earlier row instead of failing the batch insert.
                createTableFields.add("id INTEGER PRIMARY KEY ON CONFLICT REPLACE");
                createTableFields.add("formmain_id INTEGER");
                createTableFields.add("error_flag VARCHAR(2)");

                List<String> insertDataFields = new ArrayList<>();
                insertDataFields.add("id");
                insertDataFields.add("formmain_id");
                insertDataFields.add("error_flag");

                List<String> fieldNameList = new ArrayList<String>();
                for (Map.Entry<Integer, FormFieldBean> entry : indexFieldMap.entrySet()) {
                    FormFieldBean formFieldBean = entry.getValue();
                    createTableFields.add(formFieldBean.getName() + " VARCHAR(4000)");
                    insertDataFields.add(formFieldBean.getName());
                    fieldNameList.add(formFieldBean.getName());
                }

                // One SQLite database per master table name; the staging table inside it is named
                // after the sub table.
                connection = CAPSQLiteUtil.getConnection(getDbName(formBean.getMasterTableBean().getTableName()));

                // 导入前若已存在此表，先删除
                if (CAPSQLiteUtil.isExistTable(connection, tableName)) {
                    deleteTable(formBean, connection);
                }

                CAPSQLiteUtil.createTable(connection, CAPSQLiteUtil.getCreateTableSql(tableName, createTableFields));

                String insertDataSql = CAPSQLiteUtil.getInsertDataSql(tableName, insertDataFields);

                List<List<Object>> insertParams = new ArrayList<>();

                int tableSort = 1;
                for (int lineIndex = 0, lineCount = allDataList.size(); lineIndex < lineCount; lineIndex++) {

                    Map<String, String> oneLineData = allDataList.get(lineIndex);

                    String errorFlag = CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey();
                    List<Object> insertParam = new ArrayList<>();
                    // The 1-based row number is used as both id and formmain_id.
                    insertParam.add(Integer.valueOf(tableSort));
                    insertParam.add(Integer.valueOf(tableSort));

                    Map<String, Map<String, Object>> cacheCurrentLineData = new HashMap<>();

                    for (Map.Entry<String, String> entry : oneLineData.entrySet()) {
                        FormFieldBean formFieldBean = formBean.getFieldBeanByName(entry.getKey());
                        Map<String, Object> fieldMap = getFieldJSON(formFieldBean, entry.getValue());
                        // The cache is shared by all fields of this row, so the enum levels of one
                        // row are checked against each other.
                        checkMultiLevelEnum(formBean, null, oneLineData, formFieldBean, fieldMap, cacheCurrentLineData);
                        insertParam.add(JSONUtil.toJSONString(fieldMap));
                        // Flips to the true key at the first field whose state is not success, and
                        // never flips back.
                        if (CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(errorFlag)
                                && !CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(String.valueOf(fieldMap.get("state")))) {
                            errorFlag = CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey();
                        }
                    }
                    // The flag is known only after every field is checked, so it is inserted at
                    // index 2. This matches the column order id, formmain_id, error_flag.
                    insertParam.add(2, errorFlag);
                    insertParams.add(insertParam);
                    tableSort++;
                }
                CAPSQLiteUtil.updateBatch(connection, insertDataSql, insertParams);

                Map<String, Object> selectParam = new HashMap<>();
                selectParam.put("tableName", tableName);
                selectParam.put("formId", formId);
                selectParam.put("type", type);
                selectParam.put("init", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
                selectParam.put("fieldInfos", StringUtils.join(fieldNameList, ","));
                // Replaces result entirely; on a non-3000 code it is returned without the prompt
                // lists.
                result = getFormExcelDatas(selectParam);
                if (!"3000".equals(result.get("code"))) {
                    return result;
                }

                // Prompts about skipped and backfilled columns are attached only for sub-table
                // import.
                if (CAPBusinessEnum.BatchOperationEnum.BATCH_SUB_IMPORT.getKey().equals(type)) {
                    List<String> importPrompt = new ArrayList<>();
                    List<String> nextPrompt = new ArrayList<>();
                    result.put("importPrompt", importPrompt);
                    result.put("nextPrompt", nextPrompt);

                    if (Strings.isNotBlank(notAuthField.toString())) {
                        // Drops the trailing separator that every append leaves.
                        String str = notAuthField.toString().endsWith("、") ?
                                com.rentedex.ctp.form.util.StringUtils.replaceLast(notAuthField.toString(), "、", "") : notAuthField.toString();
                        importPrompt.add("\u4ee5\u4e0b\u6570\u636e\u5217\u662f\u5f53\u524d\u72b6\u6001\u5c5e\u4e8e\u975e\u7f16\u8f91\u6743\u9650\uff0c\u5c06\u5728\u5bfc\u5165\u65f6\u81ea\u52a8\u5ffd\u7565\uff0c\u4e0d\u505a\u5bfc\u5165\uff1a" + str);
                    }
                    if (Strings.isNotBlank(relationEnumField.toString())) {
                        String str = relationEnumField.toString().endsWith("、") ?
                                com.rentedex.ctp.form.util.StringUtils.replaceLast(relationEnumField.toString(), "、", "") : relationEnumField.toString();
                        importPrompt.add("\u4ee5\u4e0b\u6570\u636e\u5217\u5c5e\u4e8e\u591a\u7ea7\u679a\u4e3e\u5b57\u6bb5\uff0c\u5fc5\u987b\u591a\u5c42\u7ea7\u4e00\u8d77\u5bfc\u5165\u3002\u672a\u627e\u5230\u5176\u4ed6\u5c42\u7ea7\u5b57\u6bb5\u65f6\uff0c\u5c06\u5728\u5bfc\u5165\u65f6\u81ea\u52a8\u5ffd\u7565\uff1a" + str);
                    }
                    if (Strings.isNotBlank(notSupportField.toString())) {
                        String str = notSupportField.toString().endsWith("、") ?
                                com.rentedex.ctp.form.util.StringUtils.replaceLast(notSupportField.toString(), "、", "") : notSupportField.toString();
                        importPrompt.add("\u4ee5\u4e0b\u6570\u636e\u5217\u4e0d\u652f\u6301\u5bfc\u5165\uff0c\u5c06\u5728\u5bfc\u5165\u65f6\u81ea\u52a8\u5ffd\u7565\uff1a" + str);
                    }

                    if (Strings.isNotBlank(auteBackfillField.toString())) {
                        String str = auteBackfillField.toString().endsWith("、") ?
                                com.rentedex.ctp.form.util.StringUtils.replaceLast(auteBackfillField.toString(), "、", "") : auteBackfillField.toString();
                        nextPrompt.add("\u4ee5\u4e0b\u6570\u636e\u5217\u5c06\u5728\u5bfc\u5165\u540e\u7531\u7cfb\u7edf\u91cd\u65b0\u8ba1\u7b97\u5e76\u8d4b\u503c\uff1a" + str);
                    }
                }

            } else {
                result.put("code", "3003");
                result.put("message", "excel data is empty");
            }
        } catch (BusinessException e) {
            LOGGER.error("importSubTableExcelDatas.BusinessException", e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "importSubTableExcelDatas.BusinessException"));
            // The staging table is dropped on any failure. formBean and connection are still null
            // when the failure happens before they are assigned.
            deleteTable(formBean, connection);
        } catch (SQLException e) {
            LOGGER.error("importSubTableExcelDatas.CAPSQLiteUtil.SQLException", e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "CAPSQLiteUtil.SQLException"));
            deleteTable(formBean, connection);
        } catch (Exception e) {
            LOGGER.error("importSubTableExcelDatas.Exception fileId=" + fileId + ",sheetName=" + sheetName, e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "importSubTableExcelDatas.Exception"));
            deleteTable(formBean, connection);
        } finally {
            // Also reached on the early returns; connection is null when no SQLite connection was
            // opened.
            CAPSQLiteUtil.closeConnection(connection);
        }
        return result;
    }

    /**
     * Checks that the child enum value in fieldMap is an item under parentEnumId whose display
     * text matches showValue. A blank child value passes; a blank parent with a non-blank child
     * fails.
     */
    private boolean enumItenHasDesignatedEnumItem(String parentEnumId, Map<String, Object> fieldMap, FormFieldBean formFieldBean, Map<String, Map<String, Object>> cacheCurrentLineData, Boolean checkUpEnum) throws BusinessException {
        boolean result = false;
        // A missing dbValue becomes the text "null", which is not blank and so is checked like a
        // real value.
        String sonEnumId = String.valueOf(fieldMap.get("dbValue"));
        if (Strings.isBlank(sonEnumId)) {
            return true;
        }

        if (Strings.isBlank(parentEnumId) && Strings.isNotBlank(sonEnumId)) {
            return false;
        } else if (Strings.isBlank(parentEnumId) && Strings.isBlank(sonEnumId)) {
            return true;
        }

        // parentEnumId must be numeric here, otherwise Long.valueOf throws NumberFormatException.
        CtpEnumItem ctpEnumItem = enumManagerNew.getCtpEnumItem(Long.valueOf(parentEnumId));
        if (ctpEnumItem != null) {
            // Candidates are the items of the same enum at this field's level.
            List<CtpEnumItem> ctpEnumItems = enumManagerNew.getCtpEnumItem(ctpEnumItem.getRefEnumid(), formFieldBean.getEnumLevel());
            for (CtpEnumItem enumItem : ctpEnumItems) {
                // Matching uses the parent id and display text only; the stored dbValue is not
                // compared at this point.
                if ((enumItem.getParentId().toString().equals(parentEnumId)) && enumItem.getShowvalue().equals(fieldMap.get("showValue"))) {
                    result = true;

                    // 没有当前行缓存时，只修正或校验子级枚举的dbValue
                    if(null == cacheCurrentLineData){
                        if(checkUpEnum){
                            fieldMap.put("dbValue", enumItem.getId().toString());
                        }else{
                            if(!enumItem.getId().toString().equals(sonEnumId)){
                                result = false;
                            }
                        }
                        return result;
                    }

                    // With a row cache, dbValue is always corrected to the matched id. The field
                    // is then recorded in the cache so later levels of the same row can see it.
                    fieldMap.put("dbValue", enumItem.getId().toString());
                    cacheCurrentLineData.put(formFieldBean.getName(), fieldMap);
                    break;
                }
            }
        }
        // False when the parent item does not exist or no child matches both parent and display
        // text.
        return result;
    }

    /**
     * Returns the view's fields that belong to tableName, keyed by field name. A blank tableName
     * gives an empty map.
     */
    private Map<String, FormFieldBean> getTableFieldBeans(FormBean formBean, FormViewBean formViewBean,
                                                          String tableName) {

        Map<String, FormFieldBean> fieldBeanMap = new HashMap<>();
        if (Strings.isBlank(tableName)) {
            return fieldBeanMap;
        }

        List<String> fieldList = formViewBean.getFieldList();
        for (String fieldName : fieldList) {
            if (Strings.isBlank(fieldName)) {
                continue;
            }

            FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
            if (fieldBean == null) {
                // A view field that no longer exists in the form is logged and skipped instead of
                // failing the import.
                LOGGER.error("getTableFieldBeans, fieldBean is null, formId is " + formBean.getId() +
                        ", viewId is " + formViewBean.getId() + ", fieldName is " + fieldName);
                continue;
            }

            if (tableName.equals(fieldBean.getOwnerTableName())) {
                fieldBeanMap.put(fieldName, fieldBean);
            }
        }

        return fieldBeanMap;
    }

}
