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
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.content.mainbody.MainbodyManager;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.Strings;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;

/**
 * <p>Title       : 表单数据批量操作,批量导入删除等</p>
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

	private EnumManager enumManagerNew;
	private MainbodyManager ctpMainbodyManager;
	private SerialCalRecordManager serialCalRecordManager;

    /**
     * Imports the rows staged in the SQLite database named after the master table into the form
     * data. Rows are read 300 masters at a time, and each row is either inserted as new form data
     * or merged into an existing record matched by a unique mark. Rejected rows are exported to a
     * failure file. Afterwards either the batch trigger runs or the staging tables are dropped.
     * The result code is "3000" on success and on a custom-function error ("2012"), and "3002" on
     * any other SQLException or BusinessException.
     */
    private Map<String, Object> transImportFormExcelDatas(String formId, String moduleId, String isDoTrigger, Map<String, Object> tableFileds, List<Map<String, Object>> uniqueMarks, String type) {

        Map<String, Object> result = new HashMap<>();
        Map<String, Object> data = new HashMap<>();
        result.put("code", "3000");
        result.put("message", "this option is success!");
		result.put("data", data);

        Map contentParams = new HashMap<>();
        contentParams.put("moduleType", ModuleType.cap4UnflowForm.getKey());
        contentParams.put("moduleId", Long.valueOf(moduleId));
        List<CtpContentAll> contentPoList = ctpMainbodyManager.getContentList(contentParams);

        // Without a content record for the module, nothing is imported, no connection is opened,
        // and the success result comes back with empty data.
        if (contentPoList == null || contentPoList.size() <= 0) {
            return result;
        }
        CtpContentAll contentAll = contentPoList.get(0);

        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));

        FormAuthViewBean formAuthViewBean = formBean.getNewFormAuthViewBean();
        int totalSize = 0;
        Connection connection = null;
        try {
            List<String> enumFields = new ArrayList<>();
            Map<String, String> allChangedFields = new HashMap<>();
            List<FormFieldBean> serialFields = new ArrayList<>();
            Map<String, List<String>> allFieldsMap = new LinkedHashMap<>();
            Map<String, List<FormFieldBean>> allFieldBeansMap = new LinkedHashMap<>();
            for (Map.Entry<String, Object> tableField : tableFileds.entrySet()) {
                String[] fieldArray = String.valueOf(tableField.getValue()).split(",");
                List<String> fieldNames = new ArrayList<>(fieldArray.length);
                List<FormFieldBean> fieldBeanss = new ArrayList<>(fieldArray.length);
                for (String fieldName : fieldArray) {
                    FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
                    // Fields that fail checkField are skipped without any error.
                    if (checkField(formFieldBean)) {
                        fieldNames.add(fieldName);
                        fieldBeanss.add(formFieldBean);
                        // Every accepted field name from all tables feeds the change flags built
                        // for each page.
                        allChangedFields.put(fieldName, fieldName);
                        if (formFieldBean.isEnumField()) {
                            enumFields.add(fieldName);
                        }
                        if (formFieldBean.isSn() || formFieldBean.isFormulaSn()) {
                            serialFields.add(formFieldBean);
                        }
                    }
                }
                // LinkedHashMap keeps the table order given in tableFileds, which also sets the
                // column order of the failure export.
                allFieldsMap.put(tableField.getKey(), fieldNames);
                allFieldBeansMap.put(tableField.getKey(), fieldBeanss);
            }

            String masterTableName = formBean.getMasterTableBean().getTableName();

            connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));

            Map<Integer, String> allErrorSqliteDataIds = new HashMap<>();//导入失败的SQLite数据ID及错误类型
            Map<String, List<Map<String, Object>>> successAndErrorSqliteIds = getSqliteDataIds(masterTableName, allFieldsMap.keySet(), connection);
            List<Map<String, Object>> successMasterIds = successAndErrorSqliteIds.get("successMasterIds");
            List<Map<String, Object>> errorMasterIds = successAndErrorSqliteIds.get("errorMasterIds");
            int successMasterCount = successMasterIds.size();
            // Kept outside the try so the custom-function error branch can report every staged row
            // as failed.
            totalSize = successMasterCount + errorMasterIds.size();
            List<String> dataIds = new ArrayList<>();
            List<String> sqliteIds = new ArrayList<>();

            if (successMasterCount > 0) {
                //校验唯一性标识，所有唯一性标识
                Map<String, List<String>> uniqueMarkFields = new HashMap<>();
                List<Map<String, Object>> allUniqueMarkList = checkUniqueFieldList("", formBean, uniqueMarkFields);
                //数据库中的唯一性标识数据
                Map<String, String> uniqueMarkDataMap = new HashMap<>();

                List<Map<String, Object>> hasSubFiledUniqueMarks = new ArrayList<>();
                List<Map<String, Object>> deleteUniqueMarks = new ArrayList<>();
                List<Map<String, Object>> updateUniqueMarks = new ArrayList<>();
                //如果有唯一性标识字段
                if (!allUniqueMarkList.isEmpty()) {
                    //表单数据的主表数据，里面存着dbMasterIds
                    List<Map> masterDataMapList = new ArrayList<>();
                    //表单数据的子表数据，里面存着dbSubIds
                    Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<>();
                    //获取数据库需要判断的主、子表所有数据
                    getUniqueMarkDbDatas(formBean, masterDataMapList, allSubDatas, uniqueMarkFields);
                    //获取数据库可用的唯一性标识数据
                    uniqueMarkDataMap = getCheckDbUniqueMark(formBean, allUniqueMarkList, masterDataMapList, allSubDatas);
                    //获取可以更新的唯一性标识字段和需要删除的唯一性标识字段
                    getDeleteAndUpdateUniqueMark(hasSubFiledUniqueMarks, updateUniqueMarks, deleteUniqueMarks, uniqueMarks, allUniqueMarkList);
                }

                //唯一性标识验证，防止导入的Excle数据之间唯一性自己冲突
                Map<String, Integer> excelDataUniqueMark = new HashMap<>();
                List<FormTableBean> subTableBeans = formBean.getSubTableBean();
                // Number of 300-row pages, rounded up. 650 rows give 3 pages, and 600 give 2.
                int page = successMasterCount % 300 == 0 ? successMasterCount / 300 : (successMasterCount / 300) + 1;
                for (int i = 0; i < page; i++) {
                    long s1 = System.currentTimeMillis();
                    int pageStartIndex = i * 300;
                    StringBuilder inSqlSb = new StringBuilder();
                    List<Object> param = new ArrayList<>();
                    // Only the last page may be short. 650 rows give 300, 300 and 50, and 600 rows
                    // give 300 and 300.
                    int size = (i == page - 1) ? (successMasterCount % 300 == 0 ? 300 : (successMasterCount % 300)) : 300;
                    for (int j = 0; j < size; j++) {
                        if (j == size - 1) {
                            inSqlSb.append("?");
                        } else {
                            inSqlSb.append("?,");
                        }
                        // Relies on successMasterIds staying in the same order across pages,
                        // because pageStartIndex walks through it in steps of 300.
                        param.add(successMasterIds.get(pageStartIndex).get("id"));
                        pageStartIndex++;
                    }
                    Map<Integer, FormDataMasterBean> formDataMasterBeanMap = new HashMap<>(300);
                    Map<Integer, FormDataMasterBean> updateMasterDataBeanMap = new HashMap<>(300);

                    StringBuilder selectMasterDataSql = new StringBuilder("SELECT * FROM ").append(masterTableName).append(" WHERE id IN(").append(inSqlSb.toString()).append(")");
                    List<Map<String, Object>> masterDatas = CAPSQLiteUtil.select(connection, selectMasterDataSql.toString(), param);
                    for (int j = 0; j < masterDatas.size(); j++) {
                        Map<String, Object> masterData = masterDatas.get(j);
                        Map<String, Object> masterDbData = new HashMap<>();
                        // Map keys throughout the page are SQLite row ids, not database ids.
                        Integer id = (Integer) masterData.get("id");
                        getFormDataMap(formBean, masterData, masterDbData, allFieldsMap.get(masterTableName));
                        FormDataMasterBean formDataMasterBean = new FormDataMasterBean(masterDbData, formBean.getMasterTableBean(), new boolean[]{true});
                        formDataMasterBeanMap.put(id, formDataMasterBean);
                    }

                    for (FormTableBean subTableBean : subTableBeans) {
                        String subTableName = subTableBean.getTableName();
                        if (allFieldsMap.get(subTableName) != null) {
                            // The same id list is reused, so only sub rows belonging to masters on
                            // this page are read. Sub tables with no imported columns are skipped.
                            StringBuilder selectSubDataSql = new StringBuilder("SELECT * FROM ").append(subTableName).append(" WHERE formmain_id IN(").append(inSqlSb.toString()).append(")");
                            List<Map<String, Object>> subDatas = CAPSQLiteUtil.select(connection, selectSubDataSql.toString(), param);
                            for (int j = 0; j < subDatas.size(); j++) {
                                Map<String, Object> subData = subDatas.get(j);
                                Map<String, Object> subDbData = new HashMap<>();
                                Integer sqliteFormmainId = (Integer) subData.get(Enums.SubTableField.formmain_id.getKey());
                                getFormDataMap(formBean, subData, subDbData, allFieldsMap.get(subTableName));
                                FormDataMasterBean dataMasterBean = formDataMasterBeanMap.get(sqliteFormmainId);
                                if (dataMasterBean != null) {
                                    // formmain_id is switched from the SQLite id to the new master
                                    // bean's id. Sub rows whose master was not loaded are dropped.
                                    subDbData.put(Enums.SubTableField.formmain_id.getKey(), dataMasterBean.getId());
                                    FormDataSubBean formDataSubBean = new FormDataSubBean(subDbData, subTableBean, dataMasterBean, new boolean[]{true});
                                    dataMasterBean.addSubData(subTableName, formDataSubBean);
                                }
                            }
                        }
                    }

                    Map<String, Map<Long, Long>> updatAddSubIds = new HashMap<>();
                    Set<Integer> errorIds = new HashSet<>();

                    if (!allUniqueMarkList.isEmpty()) {
                        //检验本人填写（单行）
                        Map<String, Object> checkExcelResult = checkOneselfUniqueMark(excelDataUniqueMark, formBean, allUniqueMarkList, formDataMasterBeanMap);
                        // excelDataUniqueMark lives outside the page loop, so duplicates between
                        // rows on different pages are caught as well as duplicates within one
                        // page.
                        Set<Integer> checkErrorIds = (Set<Integer>) checkExcelResult.get("errorIds");
                        for (Integer id : checkErrorIds) {
                            allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.UNIQUE_IDENTIFIER_ERROR.getType());
                            // A rejected row is removed so it is neither inserted nor updated. It
                            // is reported only in the failure file.
                            formDataMasterBeanMap.remove(id);
                        }

                        //需要更新的唯一性标识数据
                        Map<String, Object> updateResult = getCheckDbUniqueData(errorIds, uniqueMarkDataMap, formBean, updateUniqueMarks, formDataMasterBeanMap, false, false);
                        Set<Long> updateDbMasterIds = new HashSet<>();
                        Map<Integer, List<String>> updataIds = (Map<Integer, List<String>>) updateResult.get("updataIds");
                        for (Map.Entry<Integer, List<String>> entry : updataIds.entrySet()) {
                            /**
                             * 需要更新的唯一性数据数据不需要执行唯一性错误，因为数据会整行更新
                             */
                            Integer id = entry.getKey();
                            // The imported bean is moved, not copied, so a matched row exists in
                            // only one of the two maps.
                            updateMasterDataBeanMap.put(id, formDataMasterBeanMap.get(id));
                            formDataMasterBeanMap.remove(id);

                            List<String> values = entry.getValue();
                            for (String masterAndSubId : values) {
                                // Only the master part is needed to load the existing record. For
                                // example, "123,456" gives 123.
                                if (masterAndSubId.contains(",")) {
                                    updateDbMasterIds.add(Long.valueOf(masterAndSubId.split(",")[0]));
                                } else {
                                    updateDbMasterIds.add(Long.valueOf(masterAndSubId));
                                }
                            }
                        }

                        // The remaining insert rows are checked against the delete marks. Every id
                        // gathered in errorIds is then marked as a unique-identifier error and
                        // dropped from the insert map.
                        getCheckDbUniqueData(errorIds, uniqueMarkDataMap, formBean, deleteUniqueMarks, formDataMasterBeanMap, false, false);
                        for (Integer id : errorIds) {
                            allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.UNIQUE_IDENTIFIER_ERROR.getType());
                            formDataMasterBeanMap.remove(id);
                        }

                        //检验是否选择更新和清除数据
                        Map<String, Object> hasSubFiledResult = getCheckDbUniqueData(errorIds, uniqueMarkDataMap, formBean, hasSubFiledUniqueMarks, updateMasterDataBeanMap, false, true);
                        Map<Integer, Map<String, Map<Long, Long>>> subDataBeanIdsMap = (Map<Integer, Map<String, Map<Long, Long>>>) hasSubFiledResult.get("subDataBeanIdsMap");

                        //String: 数据库主表ID
                        Map<String, Map<String, Object>> updateMasterDatas = new HashMap<>();
                        //表名 -> 数据库主表ID -> 子表数据
                        Map<String, Map<String, List<Map<String, Object>>>> allUpdateSubDatas = new HashMap<>();

                        // Existing records are loaded only when at least one row matched an update
                        // mark.
                        if (updateDbMasterIds.size() > 0) {
                            getAllUpdateDbDatas(formBean, updateMasterDatas, allUpdateSubDatas, new ArrayList<>(updateDbMasterIds));
                        }

                        for (Map.Entry<Integer, List<String>> entry : updataIds.entrySet()) {
                            Integer sqliteSort = entry.getKey();
                            List<String> needUpdataDataIds = entry.getValue();
                            // Only the first entry of updateUniqueMarks decides the update mode,
                            // and that mode applies to every matched row on the page.
                            Map<String, Object> updateUniqueMark = updateUniqueMarks.get(0);
                            if (updateUniqueMark != null) {

                                String hasMasterField = String.valueOf(updateUniqueMark.get("hasMasterField"));
                                String hasSubField = String.valueOf(updateUniqueMark.get("hasSubField"));
                                Map<String, Map<Long, Long>> subDataIdsMap = subDataBeanIdsMap.get(sqliteSort);

                                // Mode 1, where the mark has master fields only. The existing
                                // master row is overwritten with the imported master columns,
                                // existing sub rows are kept, and imported sub rows are appended.
                                if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasSubField)) {
                                    // 1、更新主表，表单数据单独添加子表数据，主表不增加
                                    // 从分页循环的主表数据中获取左侧的表单填写数据
                                    FormDataMasterBean formDataMasterBeanLeft = updateMasterDataBeanMap.get(sqliteSort);
                                    FormDataMasterBean formDataMasterBeanRight = new FormDataMasterBean(formBean.getMasterTableBean(), new boolean[]{true});

                                    //主表
                                    String dbMasterId = needUpdataDataIds.get(0);
                                    // In this mode each entry is a plain master id.
                                    Map<String, Object> masterData = updateMasterDatas.get(dbMasterId);
                                    List<String> fieldNames = allFieldsMap.get(formBean.getMasterTableBean().getTableName());
                                    // Only the imported columns are overwritten. Every other
                                    // column keeps its database value.
                                    for (String fieldName : fieldNames) {
                                        masterData.put(fieldName, formDataMasterBeanLeft.getFieldValue(fieldName));
                                    }
                                    formDataMasterBeanRight.addFieldValue(masterData);
                                    formDataMasterBeanRight.setId(Long.valueOf(dbMasterId));

                                    List<FormTableBean> formTableBeanList = formBean.getSubTableBean();
                                    for (FormTableBean formTableBean : formTableBeanList) {
                                        String tableName = formTableBean.getTableName();
                                        Map<Long, Long> subDataIdMap = null;
                                        if (subDataIdsMap != null) {
                                            subDataIdMap = subDataIdsMap.get(tableName);
                                        }

                                        boolean firstNull = false;
                                        // This lookup requires getAllUpdateDbDatas to have put an
                                        // entry for every sub table.
                                        List<Map<String, Object>> subTables = allUpdateSubDatas.get(tableName).get(dbMasterId);
                                        if (subTables != null) {
                                            FormDataSubBean firstFormDataSubBean = null;
                                            for (Map<String, Object> subDataMap : subTables) {
                                                Long subId = Long.valueOf(String.valueOf(subDataMap.get(Enums.SubTableField.id.getKey())));
                                                FormDataSubBean formDataSubBean = new FormDataSubBean(formTableBean, formDataMasterBeanRight, new boolean[]{true});
                                                formDataSubBean.addFieldValue(subDataMap);
                                                formDataSubBean.setId(subId);
                                                formDataMasterBeanRight.addSubData(tableName, formDataSubBean);
                                                firstFormDataSubBean = formDataSubBean;
                                            }
                                            // A single existing sub row that is empty is treated
                                            // as a placeholder. The first imported row is written
                                            // into it instead of being added as a second row.
                                            if (subTables.size() == 1 && firstFormDataSubBean != null && firstFormDataSubBean.isEmpty()) {
                                                firstNull = true;
                                            }
                                        }

                                        List<FormDataSubBean> formDataSubBeans = formDataMasterBeanLeft.getSubData(tableName);
                                        if (formDataSubBeans != null) {
                                            Map<Long, Long> leftAddSubIds = new HashMap<>();
                                            for (int j = 0; j < formDataSubBeans.size(); j++) {
                                                FormDataSubBean formDataSubBean = formDataSubBeans.get(j);
                                                // With no matched-sub map for this row, every
                                                // imported sub row is added. Otherwise only rows
                                                // whose id is not already in the map are added.
                                                if (subDataIdMap == null) {
                                                    if (firstNull) {
                                                        FormDataSubBean firstSubDataBean = formDataMasterBeanRight.getSubData(tableName).get(0);
                                                        Long id = firstSubDataBean.getId();
                                                        int sort = firstSubDataBean.getSort();
                                                        // Id and sort are read before the copy and set back
                                                        // after it, so the copied row data cannot replace
                                                        // the placeholder's own identity.
                                                        firstSubDataBean.addFieldValue(formDataSubBean.getRowData());
                                                        firstSubDataBean.setId(id);
                                                        firstSubDataBean.setSort(sort);
                                                        firstSubDataBean.setFormmainId(Long.parseLong(dbMasterId));
                                                        firstNull = false;
                                                        continue;
                                                    }
                                                    formDataSubBean.setFormmainId(Long.parseLong(dbMasterId));
                                                    formDataMasterBeanRight.addSubData(tableName, formDataSubBean);
                                                    // Appended rows are recorded by id, with key equal
                                                    // to value. Through updatAddSubIds this lets
                                                    // updateData tell new sub rows from existing ones.
                                                    leftAddSubIds.put(formDataSubBean.getId(), formDataSubBean.getId());
                                                } else {
                                                    if (subDataIdMap.get(formDataSubBean.getId()) == null) {
                                                        if (firstNull) {
                                                            FormDataSubBean firstSubDataBean = formDataMasterBeanRight.getSubData(tableName).get(0);
                                                            Long id = firstSubDataBean.getId();
                                                            int sort = firstSubDataBean.getSort();
                                                            firstSubDataBean.addFieldValue(formDataSubBean.getRowData());
                                                            firstSubDataBean.setId(id);
                                                            firstSubDataBean.setSort(sort);
                                                            firstSubDataBean.setFormmainId(Long.parseLong(dbMasterId));
                                                            firstNull = false;
                                                            continue;
                                                        }
                                                        formDataSubBean.setFormmainId(Long.parseLong(dbMasterId));
                                                        formDataMasterBeanRight.addSubData(tableName, formDataSubBean);
                                                        leftAddSubIds.put(formDataSubBean.getId(), formDataSubBean.getId());
                                                    }
                                                }
                                            }

                                            // Collected per sub table for all rows of the current
                                            // page. The map is created anew for each page.
                                            Map<Long, Long> addddSubIds = updatAddSubIds.get(tableName);
                                            if (addddSubIds == null) {
                                                addddSubIds = new HashMap<>();
                                                addddSubIds.putAll(leftAddSubIds);
                                                updatAddSubIds.put(tableName, addddSubIds);
                                            } else {
                                                addddSubIds.putAll(leftAddSubIds);
                                                updatAddSubIds.put(tableName, addddSubIds);
                                            }
                                        }
                                    }
                                    // The imported bean is replaced by the merged bean, which
                                    // carries the database id.
                                    updateMasterDataBeanMap.put(sqliteSort, formDataMasterBeanRight);
                                }

                                // Mode 2, where the mark has master and sub fields. Each entry in
                                // needUpdataDataIds is "dbMasterId,dbSubId". For example,
                                // "123,456" selects master 123 and sub row 456.
                                if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
                                    // 2、更新主表和子表数据
                                    //"数据库主表ID,子表ID"：leftSubId
                                    Map<String, String> subDataId = (Map<String, String>) updateResult.get("subDataId");
                                    // 从分页循环表数据中获取左侧的表单填写数据
                                    FormDataMasterBean formDataMasterBeanLeft = updateMasterDataBeanMap.get(sqliteSort);

                                    //主表
									String dbMasterId = needUpdataDataIds.get(0).split(",")[0];
                                    Map<String, Object> masterData = updateMasterDatas.get(dbMasterId);
                                    List<String> fieldNames = allFieldsMap.get(formBean.getMasterTableBean().getTableName());
                                    for (String fieldName : fieldNames) {
                                        masterData.put(fieldName, formDataMasterBeanLeft.getFieldValue(fieldName));
                                    }
                                    // Unlike mode 1, the imported bean itself receives the merged
                                    // master values and takes the database id.
                                    formDataMasterBeanLeft.addFieldValue(masterData);
                                    formDataMasterBeanLeft.setId(Long.valueOf(dbMasterId));

                                    Map<String, String> leftAndRightSubId = new HashMap<>();
                                    for (String masterSubId : needUpdataDataIds) {
                                        // subDataId maps "dbMasterId,dbSubId" to the id of the
                                        // imported sub row. Here that is inverted so each database
                                        // sub id points to its imported row.
                                        String leftSubId = subDataId.get(masterSubId);
                                        String dbSubId = masterSubId.split(",").length > 1 ? masterSubId.split(",")[1] : "";
                                        leftAndRightSubId.put(dbSubId, leftSubId);
                                    }

                                    List<FormTableBean> formTableBeanList = formBean.getSubTableBean();
                                    for (FormTableBean formTableBean : formTableBeanList) {
                                        String tableName = formTableBean.getTableName();

                                        Map<String, FormDataSubBean> leftFormDataSubBean = new HashMap<>();
                                        if (formDataMasterBeanLeft.getSubData(tableName) != null) {
                                            for (FormDataSubBean formDataSubBean : formDataMasterBeanLeft.getSubData(tableName)) {
                                                leftFormDataSubBean.put(String.valueOf(formDataSubBean.getId()), formDataSubBean);
                                            }
                                        }
                                        // The sub list is rebuilt. First come the existing
                                        // database rows in their stored order, each merged with
                                        // its matching imported row. Unmatched imported rows are
                                        // appended after them.
                                        formDataMasterBeanLeft.setSubData(tableName, new ArrayList<>());

                                        Map<Long, Long> subDataIdMap = null;
                                        if (subDataIdsMap != null) {
                                            subDataIdMap = subDataIdsMap.get(tableName);
                                        }

                                        List<Map<String, Object>> subDatas = allUpdateSubDatas.get(tableName).get(dbMasterId);
                                        if (subDatas != null) {
                                            for (Map<String, Object> subDataMap : subDatas) {
                                                String dbSubId = String.valueOf(subDataMap.get(Enums.SubTableField.id.getKey()));
                                                String leftSubId = leftAndRightSubId.get(dbSubId);
                                                FormDataSubBean formDataSubBean = null;
                                                if (leftSubId != null) {
                                                    // The matched imported row takes the database row's
                                                    // id and master id. It is then removed from the
                                                    // pending map so it is not appended a second time.
                                                    formDataSubBean = leftFormDataSubBean.get(leftSubId);
                                                    List<String> subFieldNames = allFieldsMap.get(tableName);
                                                    for (String subFieldName : subFieldNames) {
                                                        subDataMap.put(subFieldName, formDataSubBean.getFieldValue(subFieldName));
                                                    }
                                                    leftFormDataSubBean.remove(leftSubId);
                                                }
                                                if (formDataSubBean != null) {
                                                    formDataSubBean.addFieldValue(subDataMap);
                                                    formDataSubBean.setId(Long.valueOf(dbSubId));
                                                    formDataSubBean.setFormmainId(Long.parseLong(dbMasterId));
                                                } else {
                                                    // A database sub row with no imported match is kept
                                                    // with its stored values.
                                                    formDataSubBean = new FormDataSubBean(formTableBean, formDataMasterBeanLeft, new boolean[]{true});
                                                    formDataSubBean.addFieldValue(subDataMap);
                                                }
                                                formDataMasterBeanLeft.addSubData(tableName, formDataSubBean);

                                            }
                                        }

                                        if (leftFormDataSubBean.size() > 0) {
                                            Map<Long, Long> leftAddSubIds = new HashMap<>();
                                            for (FormDataSubBean formDataSubBean : leftFormDataSubBean.values()) {
                                                // When a matched-sub map exists, pending rows whose
                                                // id is in it are dropped here, because the list was
                                                // cleared above. Only rows that are absent from the
                                                // map are appended.
                                                if (subDataIdMap != null) {
                                                    if (subDataIdMap.get(formDataSubBean.getId()) == null) {
                                                        formDataSubBean.setFormmainId(Long.parseLong(dbMasterId));
                                                        formDataMasterBeanLeft.addSubData(tableName, formDataSubBean);
                                                        leftAddSubIds.put(formDataSubBean.getId(), formDataSubBean.getId());
                                                    }
                                                    continue;
                                                }
                                                formDataSubBean.setFormmainId(Long.parseLong(dbMasterId));
                                                formDataMasterBeanLeft.addSubData(tableName, formDataSubBean);
                                                leftAddSubIds.put(formDataSubBean.getId(), formDataSubBean.getId());
                                            }

                                            Map<Long, Long> addddSubIds = updatAddSubIds.get(tableName);
                                            if (addddSubIds == null) {
                                                addddSubIds = new HashMap<>();
                                                addddSubIds.putAll(leftAddSubIds);
                                                updatAddSubIds.put(tableName, addddSubIds);
                                            } else {
                                                addddSubIds.putAll(leftAddSubIds);
                                                updatAddSubIds.put(tableName, addddSubIds);
                                            }
                                        }
                                    }

                                    updateMasterDataBeanMap.put(sqliteSort, formDataMasterBeanLeft);
                                }
                            }
                        }
                    }

                    // Change flags are rebuilt for each page from the same set of imported fields.
                    Map<String, Map<String, Boolean>> changeTags = new HashMap<>();
                    List<FormTableBean> formTableBeans = formBean.getTableList();
                    setChangeFlag(changeTags, formTableBeans, allChangedFields);

                    Map<String, Object> importResult = importCaclAndCheckUniqueMart(formBean, formAuthViewBean, changeTags, formDataMasterBeanMap, enumFields,
                            allErrorSqliteDataIds, contentAll, uniqueMarkDataMap, allUniqueMarkList, serialFields);
                    List<FormDataMasterBean> formDataMasterBeans = (List<FormDataMasterBean>) importResult.get("formDataMasterBeans");
                    List<CtpContentAll> ctpContentAlls = (List<CtpContentAll>) importResult.get("ctpContentAlls");
                    List<FormSerialCalculateRecord> serialRecordLists = (List<FormSerialCalculateRecord>) importResult.get("serialRecordLists");
                    List<String> addDataIds = (List<String>) importResult.get("dataIds");
                    List<String> addSqliteIds = (List<String>) importResult.get("sqliteIds");
                    Set<Object> enumItemIds = (Set<Object>) importResult.get("enumItemIds");

                    dataIds.addAll(addDataIds);
                    sqliteIds.addAll(addSqliteIds);

                    Map<String, Object> updateResult = updateCaclAndCheckUniqueMark(formBean, formAuthViewBean, changeTags, updateMasterDataBeanMap, enumFields,
                            allErrorSqliteDataIds, uniqueMarkDataMap, allUniqueMarkList);

                    List<FormDataMasterBean> updateFormDataMasterBeans = (List<FormDataMasterBean>) updateResult.get("formDataMasterBeans");
                    List<String> updateDataIds = (List<String>) updateResult.get("dataIds");
                    List<String> updateSqliteIds = (List<String>) updateResult.get("sqliteIds");
                    Set<Object> updateEnumItemIds = (Set<Object>) updateResult.get("enumItemIds");
                    List<FormSerialCalculateRecord> updateSerialRecordLists = (List<FormSerialCalculateRecord>) updateResult.get("serialRecordLists");

                    dataIds.addAll(updateDataIds);
                    sqliteIds.addAll(updateSqliteIds);
                    enumItemIds.addAll(updateEnumItemIds);
                    serialRecordLists.addAll(updateSerialRecordLists);

                    List<Long> enumItemLongIds = new ArrayList<>();
                    for (Object object : enumItemIds) {
                        // Null, blank and "0" enum values are skipped. Any other value must parse
                        // as a long.
                        if (object != null && Strings.isNotBlank(String.valueOf(object)) && !"0".equals(String.valueOf(object))) {
                            enumItemLongIds.add(Long.valueOf(Long.parseLong(String.valueOf(object))));
                        }
                    }

                    int masterDataBeanSize = formDataMasterBeans.size();
                    int contentallSize = ctpContentAlls.size();
                    // Makes sure every inserted master has a content record. Missing ones are
                    // built and linked to the module's content. When the counts are equal, no
                    // per-row check is made.
                    if (masterDataBeanSize != contentallSize) {
                        Map<String, String> contents = new HashMap<>(contentallSize);
                        for (int j = 0; j < contentallSize; j++) {
                            CtpContentAll ctpContentAll = ctpContentAlls.get(j);
                            contents.put(String.valueOf(ctpContentAll.getContentDataId()), CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
                        }
                        for (int j = 0; j < masterDataBeanSize; j++) {
                            FormDataMasterBean formDataMasterBean = formDataMasterBeans.get(j);
                            Long masterDataId = formDataMasterBean.getId();
                            if (contents.get(String.valueOf(masterDataId)) == null) {
                                ctpContentAlls.add(buildCtpContentAll(masterDataId, formBean.getId(), contentAll.getId()));
                            }
                        }
                    }

                    // Each page is fully written before the next page is read. The order is
                    // inserts, then their content records, then updates, then enum references and
                    // serial records.
                    insertData(formBean, formDataMasterBeans);
                    DBAgent.saveAll(ctpContentAlls);

                    updateData(formBean, updateFormDataMasterBeans, updatAddSubIds);

                    enumManagerNew.updateEnumItemRef(enumItemLongIds);
                    serialCalRecordManager.save(serialRecordLists);

					LOGGER.info("单次循环导入时间:" + (System.currentTimeMillis() - s1) + "ms");

                    // Submit events fire only after all writes of the page, for inserted and
                    // updated rows alike.
                    fireDatasAfterSubmitEvent(formDataMasterBeans);
                    fireDatasAfterSubmitEvent(updateFormDataMasterBeans);
                }
            }

			//导出失败记录
            if (errorMasterIds.size() > 0 || allErrorSqliteDataIds.size() > 0) {
                List<Map<String, Object>> masterDataList = new ArrayList<>();
                Map<String, Map<String, Object>> subDataMaps = new HashMap<>();

                //失败数据的SQLite ID
                List<Object> param = new ArrayList<>();
                for (Map<String, Object> errorDataMap : errorMasterIds) {
                    // Ids are turned into Integer to match the key type of allErrorSqliteDataIds.
                    param.add(Integer.valueOf(String.valueOf(errorDataMap.get("id"))));
                }
                param.addAll(allErrorSqliteDataIds.keySet());
				List<Map<String, Object>> tableList = getTableListInfo(formBean, allFieldBeansMap);

				// Ids are queried in chunks of 1000. For example, 2350 ids give chunks 0–999 and
				// 1000–1999, plus 350 from end = 2000. With exactly 2000 ids, end equals size and
				// no remainder call is made.
				if (param.size() > 1000) {
                    int size = param.size();
					int end = 0;
					for (int i = 0; i < (size / 1000); i++) {
                        List<Object> mIDs = new ArrayList<>(1000);
						end = (i + 1) * 1000;
						for (int j = i * 1000; j < end; j++) {
                            mIDs.add(param.get(j));
                        }
						//主表和子表数据
                        getSqliteMasterAndSubData(formBean, connection, allFieldsMap, allErrorSqliteDataIds, masterDataList, subDataMaps, mIDs);
                    }

					if (end < size) {
						List<Object> mIDs = new ArrayList<>(size - end);
						for (int j = end; j < size; j++) {
                            mIDs.add(param.get(j));
                        }
						//主表和子表数据
						getSqliteMasterAndSubData(formBean, connection, allFieldsMap, allErrorSqliteDataIds, masterDataList, subDataMaps, mIDs);
					}
                } else {
                    getSqliteMasterAndSubData(formBean, connection, allFieldsMap, allErrorSqliteDataIds, masterDataList, subDataMaps, param);
                }

                // The total column count across all tables sizes the failure sheet.
                int totalFieldSize = 0;
                for (List<String> fieldName : allFieldsMap.values()) {
                    totalFieldSize = totalFieldSize + fieldName.size();
                }

                String titleName = formBean.getBind().getFormBindAuthBean(moduleId).getName();
                Map<String, String> fileInfo = exportExcelFile("失败记录", formId, titleName, tableList, totalFieldSize, masterDataList, subDataMaps, true, null);
                data.put("failRecord", fileInfo);
            }

			// 2、批量导入触发
            if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(isDoTrigger) && !formBean.getFormTriggerIdList().isEmpty() && sqliteIds.size() > 0) {
				LOGGER.info("开始执行批量导入触发");
                Map<String, Object> triggerResult = transBatchDoTrigger(formId, moduleId, type, sqliteIds, dataIds, String.valueOf(tableFileds.get(masterTableName)), connection);
                data.putAll(triggerResult);
            } else {
                //3、删除表
                deleteTable(formBean, connection);
            }

            // For example, 500 staged rows minus 20 rejected gives 480 successes. The 20 rejected
            // plus 5 flagged at staging gives 25 failures.
            int successNum = successMasterCount - allErrorSqliteDataIds.values().size();
            int errorNum = allErrorSqliteDataIds.size() + errorMasterIds.size();
            data.put("successImportCount", String.valueOf(successNum));
            data.put("formName", formBean.getFormName());
            data.put("failImportCount", String.valueOf(errorNum));
            saveBatchOperationLog(formBean, successNum, errorNum, Enums.CapLogType.IMPORTEXCEL);

            // Both inserted and updated data ids are passed on for full-text retrieval.
            updateFulltextRetrieval(dataIds);
        } catch (SQLException e) {
            LOGGER.error("transFormExcelDatas.SQLException formId=" + formId, e);
            result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "transFormExcelDatas.SQLException"));
        } catch (BusinessException e) {
            LOGGER.error("transFormExcelDatas.BusinessException formId=" + formId, e);
            //自定义函数执行出错时导出提示文件
            if ("2012".equals(e.getCode())) {
                String errorInfo = ResourceUtil.getString("form.data.exception.customfunc.error.tips");
                result.put("code", "3000");
				result.put("message", errorInfo);
                try {
                    Map<String, String> excelFileInfo = exportUnFlowPromptFile(formId, moduleId, null, errorInfo);
                    data.put("failRecord", excelFileInfo);
                    data.put("successImportCount", "0");
                    data.put("failImportCount", String.valueOf(totalSize));
                    data.put("formName", formBean.getFormName());
                    data.put("failTriggerCount", "0");
                } catch (BusinessException businessException) {
                    LOGGER.error("transImportFormExcelDatas.exportUnFlowPromptFile.BusinessException", businessException);
                } catch (UnsupportedEncodingException unsupportedEncodingException) {
                    LOGGER.error("transImportFormExcelDatas.exportUnFlowPromptFile.UnsupportedEncodingException", unsupportedEncodingException);
                }
            } else {
                result.put("code", "3002");
				result.put("message", String.format("%s option exception!", "transFormExcelDatas.BusinessException"));
            }
        } finally {
            // The SQLite connection is closed on every exit path, including the error branches.
            CAPSQLiteUtil.closeConnection(connection);
        }
        return result;
    }
}
