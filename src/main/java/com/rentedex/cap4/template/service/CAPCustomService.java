/*
 * Serves as the single entry point for form calculation and mapping backfill. calculate registers
 * the fields changed on the front end with the master data bean, then has the runtime calc manager
 * run every calculation and build a result map keyed by table name. putMappingDataToCache stores
 * backfill data in an in-memory map under a generated key. The four-argument fillMappingData
 * replays that data into a master bean, grouping field pairs by destination table, and
 * removeMappingDataCache discards the entry. Other methods wrap attachment values with their
 * session attachments, merge submitted data through the calc manager and register right ids with
 * the form manager. Both managers come in through setters and must be set before the methods that
 * use them are called.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.template.manager.CAPRuntimeCalcManager;
import com.rentedex.cap4.template.util.CAPAttachmentUtil;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * 计算统一入口
 */
public class CAPCustomService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPCustomService.class);

    /**
     * Used by calculate and mergeFormData.
     */
    private CAPRuntimeCalcManager capRuntimeCalcManager;     //计算类
    /**
     * Used only by addShowRecordRight.
     */
    private CAPFormManager capFormManager;

    private static final String CONTENT = "content";
    private static final String RIGHT_ID = "rightId";

    private static final String MAPPING_DATA = "mappingData";
    private static final String MAPPING_FIELD = "mappingField";
    private static final String VALUE = "value";
    private static final String ATTACHMENTS = "attachments";

    public static final String SRC = "src";
    public static final String DST = "dst";

    /**
     * Shared by every caller of this instance; ConcurrentHashMap lets concurrent requests add and
     * remove entries. An entry stays until removeMappingDataCache is called with its key, and
     * holds the MAPPING_DATA list and the MAPPING_FIELD list.
     */
    private Map<String, Object>  mappingDataCache = new ConcurrentHashMap<>();

    /**
     * 对所有的控件进行计算和校验
     * @param formBean 表单模板
     * @param formDataMasterBean 表单数据主类
     * @param rightId 权限ID
     * @param changeFields 从前端传过来变动的字段
     * @param tableName2AddSubIds 新增的行标识 前端用于新增时Id标识的字段
     * @return 按表名组织的计算结果
     */
    public Map<String, Map<String, Object>> calculate(FormBean formBean, FormDataMasterBean formDataMasterBean,
                                                Long rightId, Set<String> changeFields, Map<String, List<Long>> tableName2AddSubIds) {
        Map<String, Map<String, Object>> tableName2DataMaps = new HashMap<String, Map<String, Object>>();

        try {
            // The auth view resolved from rightId is passed to both the execute and the build
            // steps below.
            FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(rightId);

            if (Strings.isNotEmpty(changeFields)) {
                for (String changeField : changeFields) {
                    String fieldName = changeField;
                    Long recordId = null;
                    // indexOf > 0 means a leading underscore does not trigger the split. For
                    // example, "field0003_456" becomes field "field0003" on sub row 456. A suffix
                    // that is not a number throws NumberFormatException, which the
                    // BusinessException handler does not catch.
                    if (changeField.indexOf("_") > 0) {
                        //BUG 字段存在下划线
                        fieldName = changeField.split("_")[0];
                        recordId = Long.valueOf(changeField.split("_")[1]);
                    }

                    FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
                    if (fieldBean == null) {
                        continue;
                    }

                    // Master fields take their current value from the master bean, with no row.
                    // Sub fields need the record id to find their row, so a sub field sent without
                    // an id is skipped.
                    if (fieldBean.isMasterField()) {
                        formDataMasterBean.addFieldChanges4Calc(fieldBean,
                                formDataMasterBean.getFieldValue(fieldName), null);
                    } else if (fieldBean.isSubField() && recordId != null) {

                        FormDataSubBean formDataSubBean = formDataMasterBean.getFormDataSubBeanById(
                                fieldBean.getOwnerTableName(), recordId);

                        formDataMasterBean.addFieldChanges4Calc(fieldBean,
                                formDataSubBean.getFieldValue(fieldName), formDataSubBean);
                    }
                }
            }

            // Runs every calculation, driven by the changes registered above, and returns the
            // names of the fields it changed; buildCalcAllResult uses them to fill
            // tableName2DataMaps.
            Set<String> calcChangeFields = capRuntimeCalcManager.execCalcAll(formBean, formDataMasterBean, formAuthViewBean, tableName2AddSubIds);

            capRuntimeCalcManager.buildCalcAllResult(formBean,
                    formDataMasterBean, formAuthViewBean, tableName2AddSubIds,
                    calcChangeFields, null, tableName2DataMaps);

        } catch (BusinessException e) {
            // The error is only logged, so the caller receives whatever the map held at that
            // point, possibly empty.
            LOGGER.error(e);
        }

        return tableName2DataMaps;
    }

    public FormDataMasterBean fillMappingData(FormBean fromFormBean, FormDataMasterBean formDataMasterBean,
                                              Long fromModuleId, Long formRecordId, Map<String, Object> mappingData, Map<String, String> mappingField) throws BusinessException {
        // Fills the bean from one explicit data map and field mapping; no cache is involved.
        return CAPFormUtil.fillMappingData(fromFormBean, formDataMasterBean, fromModuleId, formRecordId, mappingData, mappingField);
    }

    public FormDataMasterBean fillMappingData(FormBean fromFormBean, FormDataMasterBean formDataMasterBean,
                                              Long fromModuleId, String mappingKey) throws BusinessException {

        // A key that is missing or already removed skips all backfill and returns the bean
        // unchanged.
        Map<String, Object> mappingCache = (Map<String, Object>) mappingDataCache.get(mappingKey);
        if (mappingCache != null) {
            List<Map<String, Object>> mappingDataList = (List<Map<String,Object>>) mappingCache.get(MAPPING_DATA);
            List<Map<String, String>> mappingFields = (List<Map<String, String>>) mappingCache.get(MAPPING_FIELD);

            Map<String, List<Map<String, String>>> tableNameMappingFields = new HashMap<>();
            // Each src/dst pair is grouped under the table that owns the dst field of
            // fromFormBean. For example, {src:"a", dst:"field0005"}, with field0005 in sub table
            // "formson_0001", becomes formson_0001 → [{a: field0005}]. Each pair is its own
            // one-entry map, so fillMappingData runs once per field.
            for(Map<String, String> map : mappingFields) {
                String key = map.get(SRC);
                String value = map.get(DST);
                FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(value);
                String tableName = formFieldBean.getOwnerTableName();

                List<Map<String, String>> tableNameMappingFieldList = tableNameMappingFields.get(tableName);
                if(tableNameMappingFieldList == null) {
                    tableNameMappingFieldList = new ArrayList<>();
                }

                Map<String, String> mappingField = new HashMap<>(1);
                mappingField.put(key, value);

                tableNameMappingFieldList.add(mappingField);
                tableNameMappingFields.put(tableName, tableNameMappingFieldList);
            }


            Set<String> clearedTable = new HashSet<>();
            Set<String> subReferences = new HashSet<>();

            // Resets this thread's "fieldChangeTag" map before any backfill writes.
            AppContext.putThreadContext("fieldChangeTag", new HashMap<>());
            // Every data entry visits every mapped table. Main-table fields are overwritten on
            // each pass, so the last entry's values remain, while each sub table gains one new row
            // per entry.
            for (Map<String, Object> mappingData : mappingDataList) {
                Iterator<String> tableNameIt = tableNameMappingFields.keySet().iterator();
                while (tableNameIt.hasNext()) {
                    String key = tableNameIt.next();
                    // 找到对应的表
                    FormTableBean tableBean = fromFormBean.getTableByTableName(key);
                    if (tableBean.isMainTable()) {
                        List<Map<String, String>> mappingFieldList = tableNameMappingFields.get(key);
                        for (Map<String, String> mappingField : mappingFieldList) {
                            formDataMasterBean = CAPFormUtil.fillMappingData(fromFormBean, formDataMasterBean, fromModuleId, null, mappingData, mappingField);
                        }
                    } else {
                        boolean execClear = false;
                        //第一次需要记录旧资源ID，回填后删除孤儿资源
                        if (!clearedTable.contains(tableBean.getTableName())) {
                            List<FormDataSubBean> oldSubBeans = formDataMasterBean.getSubData(tableBean.getTableName());
                            for (FormDataSubBean formDataSubBean : oldSubBeans) {
                                for (FormFieldBean fieldBean : tableBean.getFields()) {
                                    if (fieldBean.isAttachment() && formDataSubBean.getFieldValue(fieldBean.getName()) != null) {
                                        subReferences.add(String.valueOf((Object) formDataSubBean.getFieldValue(fieldBean.getName())));
                                    }
                                }
                            }

                            execClear = true;

                            clearedTable.add(tableBean.getTableName());
                        }

                        // Passing the new row's id to fillMappingData below directs the mapped
                        // values into that row rather than into the master table.
                        FormDataSubBean dataSubBean = new FormDataSubBean(tableBean, formDataMasterBean, new boolean[]{true});
                        dataSubBean.setFormmainId(formDataMasterBean.getId());

                        if (execClear) {
                            List<FormDataSubBean> subBeans = new ArrayList<>();
                            subBeans.add(dataSubBean);
                            formDataMasterBean.setSubData(tableBean.getTableName(), subBeans);
                        } else {
                            formDataMasterBean.addSubData(tableBean.getTableName(), dataSubBean);
                        }
                        List<Map<String, String>> mappingFieldList = tableNameMappingFields.get(key);
                        for (Map<String, String> mappingField : mappingFieldList) {
                            formDataMasterBean = CAPFormUtil.fillMappingData(fromFormBean, formDataMasterBean, fromModuleId, dataSubBean.getId(), mappingData, mappingField);
                        }
                    }
                }
            }

            // Runs after all tables are filled, so session attachments referenced only by the
            // discarded old rows can be dropped using subReferences.
            CAPAttachmentUtil.removeSessionAttachmentsBySubReferences(formDataMasterBean, subReferences);
        }
        return formDataMasterBean;
    }

    public String putMappingDataToCache(Map<String, Object> mappingData, List<Map<String, String>> mappingFields) throws BusinessException {
        List<Map<String, Object>> mappingDatas = new ArrayList<>();
        // Wraps a single record in a list so that both overloads store the same cache shape.
        mappingDatas.add(mappingData);
        return putMappingDataToCache(mappingDatas, mappingFields);
    }

     public String putMappingDataToCache(List<Map<String, Object>> mappingDatas, List<Map<String, String>> mappingFields) throws BusinessException {
         // The returned key is what callers pass to fillMappingData and removeMappingDataCache.
         String key = String.valueOf(UUIDLong.longUUID());
         Map<String, Object> mappingCache = new HashMap<>();
         mappingCache.put(MAPPING_FIELD, mappingFields);
         mappingCache.put(MAPPING_DATA, mappingDatas);
         mappingDataCache.put(key, mappingCache);
         return key;
    }

    public void removeMappingDataCache(String key) {
        // Logs the current user id with the key.
        LOGGER.info(AppContext.currentUserId() + " remove mapping data "  + key);
        mappingDataCache.remove(key);
    }

    public Object getFieldMappingData(FormDataMasterBean formDataMasterBean, FormFieldBean formFieldBean, Object fieldValue) {
        if (fieldValue == null) {
            return fieldValue;
        }
        // For attachment fields, the value as a string is used to look up the session attachments
        // before the value is wrapped.
        if (formFieldBean.isAttachment()) {
            List<Attachment> attachments = formDataMasterBean.getSessionAttachments(String.valueOf(fieldValue));
            return getFieldMappingData(formFieldBean, fieldValue, attachments);
        }
        return fieldValue;
    }

    // 获取字段映射信息
    public Object getFieldMappingData(FormFieldBean formFieldBean, Object fieldValue, List<Attachment> attachments) {
        if (fieldValue == null) {
            return fieldValue;
        }
        // Attachment values become {value, attachments}, and the attachments key is left out when
        // the list is null or empty. Other field types pass through unchanged.
        if (formFieldBean.isAttachment()) {
            Map<String, Object> valueMap = new HashMap<String, Object>();
            valueMap.put(VALUE, fieldValue);
            if(Strings.isNotEmpty(attachments)) {
                valueMap.put(ATTACHMENTS, attachments);
            }
            return valueMap;
        }
        return fieldValue;
    }

    /**
     * 将传入数据合并到表单数据主类
     */
    public void mergeFormData(FormBean formBean,
                              FormDataMasterBean formDataMasterBean, Map<String,Object> mergeData){
        // A null or empty mergeData leaves the bean untouched.
        if(mergeData==null||mergeData.isEmpty())return;
        // Expects mergeData.content.rightId as a numeric string; the auth view derived from it
        // controls how the calc manager merges the data.
        Map<String,Object> content = (Map<String,Object>)mergeData.get(CONTENT);
        Long rightId = Long.valueOf((String)content.get(RIGHT_ID));
        FormAuthViewBean formAuthViewBean = CAPFormUtil.getFormAuthViewBean(formBean,formDataMasterBean,rightId);
        capRuntimeCalcManager.mergeFormData(formBean,formDataMasterBean,formAuthViewBean,mergeData);
    }

    public void addShowRecordRight(String rightId) {
        if (Strings.isNotBlank(rightId)) {
            // Parts split on "_" may each have the form "x.id", and only the text after the first
            // dot is used. For example, "1.100_2.200" adds 100 and 200, "5.600" adds 600 and "300"
            // adds 300. Blank parts from doubled underscores are skipped.
            if (rightId.indexOf("_") > -1 || rightId.indexOf(".") > -1) {
                String[] viewStrs = rightId.split("_");
                for (int i = 0; i < viewStrs.length; i++) {
                    if (Strings.isBlank(viewStrs[i])) {
                        continue;
                    }
                    String rightIdStr;
                    if (viewStrs[i].indexOf(".") > -1) {
                        rightIdStr = viewStrs[i].split("\\.")[1];
                    } else {
                        rightIdStr = viewStrs[i];
                    }
                    capFormManager.addRightId(Long.valueOf(rightIdStr));
                }
            } else {
                capFormManager.addRightId(Long.valueOf(rightId));
            }
        }
    }

    public void setCapRuntimeCalcManager(CAPRuntimeCalcManager capRuntimeCalcManager) {
        this.capRuntimeCalcManager = capRuntimeCalcManager;
    }

    public void setCapFormManager(CAPFormManager capFormManager) {
        this.capFormManager = capFormManager;
    }
}
