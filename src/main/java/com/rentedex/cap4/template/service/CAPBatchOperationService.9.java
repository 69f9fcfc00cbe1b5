package com.rentedex.cap4.template.service;

import com.rentedex.cap4.cache.TrackTableListener_CAP4Dynamic;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManager;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.event.FormDataAfterSubmitEvent;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.task.TaskExecuteManager;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.event.EventDispatcher;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMSQLOperation;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.logging.Log;

/**
 * Reruns triggers for batch update or batch refresh, or records the rows that could not be
 * triggered, then writes the changed form rows with sub-table inserts and updates split apart.
 * Staged rows are read from SQLite.
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {
    private static final Log LOGGER      = CtpLogFactory.getLog(CAPBatchOperationService.class);
    private CAP4FormTriggerManager cap4FormTriggerManager;
    private TaskExecuteManager taskExecuteManager;
    private CAPFormDataCacheManager capFormDataCacheManager;

    /**
     * 事务提交后触发表单数据提交后事件
     */
    private void fireDatasAfterSubmitEvent(List<FormDataMasterBean> formDataMasterBeans) {
        FormDataAfterSubmitEvent formDataAfterSubmitEvent = new FormDataAfterSubmitEvent(formDataMasterBeans);
        EventDispatcher.fireEventAfterCommit(formDataAfterSubmitEvent);
    }

    /**
     * 批量操作：重新触发和批量更新
     */
    private Map<String, Object> transBatchDoTrigger(String formId, String moduleId, String type, List<String> ids, List<String> dataIds, String fieldInfos, Connection connection) throws SQLException, BusinessException{
        Map<String, Object> dataMap = new HashMap<String, Object>();
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        FormAuthViewBean formAuthViewBean = formBean.getNewFormAuthViewBean();

        // Capacity is checked against the number of dataIds for this form, before any trigger is
        // started.
        if(!this.taskExecuteManager.isCapacityFull(dataIds.size(),Long.parseLong(formId))){
            LOGGER.info("批量操作执行触发的数据：条数="+dataIds.size());
            // Only the exact string "batchUpdate" selects the batchUpdate source. Any other type,
            // including null, is handled as a refresh.
            String triggerType = "batchUpdate".equals(type) ? FormTriggerBean.TriggerEventSourceEnum.batchUpdate.getKey():FormTriggerBean.TriggerEventSourceEnum.batchRefresh.getKey();
            for(String dataId : dataIds){
                cap4FormTriggerManager.doTrigger(ModuleType.cap4UnflowForm.getKey(), Long.parseLong(dataId), Long.parseLong(formId), String.valueOf(formAuthViewBean.getId()), null, triggerType);
            }
            // The count is returned as a string, matching the failure branch.
            dataMap.put("failTriggerCount","0");
        }else{
            LOGGER.info("批量操作的触发容量满了：条数="+dataIds.size());
            // 执行触发失败的情况
            List<String> fieldNameList   = Arrays.asList(fieldInfos.split(","));
            if(fieldNameList != null){
                // 表格对象
                List<Map<String, Object>> tableList              = new ArrayList<Map<String, Object>>();
                // 每个表格对应的字段集合
                Map<String, Object> masterTableMap = new HashMap<String, Object>();

                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
                for(String fieldName : fieldNameList){
                    FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
                    if(checkField(formFieldBean)){
                        fieldList.add(formFieldBean);
                    }


                }
                Integer totalFieldSize = fieldList.size();
                String masterTableName = formBean.getMasterTableBean().getTableName();
                masterTableMap.put("display", formBean.getMasterTableBean().getDisplay());
                masterTableMap.put("isMainTable", true);
                masterTableMap.put("fieldList", fieldList);
                masterTableMap.put("tableName", masterTableName);
                tableList.add(masterTableMap);

                List<Map<String, Object>> masterDataList = new ArrayList<Map<String, Object>>();
                // When trigger capacity is full, the connection passed in is replaced by one to
                // the SQLite database of the master table, because the failure export reads the
                // staged rows from there.
                connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
                StringBuilder selectMasterDataSql = new StringBuilder("SELECT id");
                // Only names that resolve to a field bean become columns. "id" always comes first
                // so each row can be keyed.
                for(String fieldName : fieldNameList){
                    if(formBean.getFieldBeanByName(fieldName, true) != null){
                        selectMasterDataSql.append(",").append(fieldName);
                    }
                }
                selectMasterDataSql.append(" FROM ").append(masterTableName);
                List<Object> param = new ArrayList<Object>();
                // The export filters staged rows by ids, while the triggers above run over
                // dataIds.
                getWhereSqlAndParam(ids,selectMasterDataSql, param, "id");
                List<Map<String, Object>> masterDatas = CAPSQLiteUtil.select(connection, selectMasterDataSql.toString(), param);
                for(Map<String, Object> data : masterDatas){
                    Map<String, Object> masterData = new HashMap<String, Object>();
                    Integer id = (Integer) data.get("id");
                    Map<String, Object> oneLineDataResult = getFormDataMap(formBean, data, masterData, fieldNameList);
                    // Every exported row gets the same capacity-full message, which replaces any
                    // validation error text.
                    oneLineDataResult.put("error", CAPBusinessEnum.BatchValidateRulesEnum.TRIGGER_CAPACITY_FULL_ERROR.getExplain());
                    addErrorData(masterDataList,id,oneLineDataResult);
                }
                FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(moduleId);
                Map<String, String> fileInfo = exportExcelFile("未执行触发事件记录", formId, formBindAuthBean.getName(), tableList, totalFieldSize, masterDataList,new HashMap<String,Map<String, Object>>(), true, null);
                // The failure count is the number of rows added to masterDataList, not
                // dataIds.size().
                dataMap.put("failTriggerCount",String.valueOf(masterDataList.size()));
                dataMap.put("failTriggerRecord",fileInfo);
            }

        }
        // A connection is opened here only if neither the caller nor the failure branch supplied
        // one. deleteTable runs on both branches, whether the triggers ran or were recorded as
        // failed.
        if(connection==null){
            connection = CAPSQLiteUtil.getConnection(getDbName(formBean.getMasterTableBean().getTableName()));
        }
        deleteTable(formBean,connection);
        return dataMap;

    }

    /**
     * 获取表信息
     */
    private List<Map<String, Object>> getTableListInfo(FormBean formBean, Map<String, List<FormFieldBean>> allFieldBeansMap){
        List<Map<String, Object>> result              = new ArrayList<Map<String, Object>>();
        for(Map.Entry<String,List<FormFieldBean>> entry : allFieldBeansMap.entrySet()){
            String tableName = entry.getKey();
            // Table names starting with "formmain" are treated as the master table. Every other
            // key is looked up as a sub table.
            if(tableName.startsWith("formmain")){
                Map<String, Object> masterTableMap = new HashMap<String, Object>();
                masterTableMap.put("display",formBean.getMasterTableBean().getDisplay());
                masterTableMap.put("isMainTable",true);
                masterTableMap.put("fieldList",entry.getValue());
                masterTableMap.put("tableName",tableName);
                result.add(masterTableMap);
            }else{
                Map<String, Object> subTableMap = new HashMap<String, Object>();
                FormTableBean subTableBean = formBean.getTableByTableName(tableName);
                // Sub tables take their name from the table bean, while the master entry uses the
                // map key.
                subTableMap.put("tableName",subTableBean.getTableName());
                subTableMap.put("display",subTableBean.getDisplay());
                subTableMap.put("isMainTable",false);
                subTableMap.put("fieldList",entry.getValue());
                result.add(subTableMap);
            }

        }
        return result;
    }

    /**
     * 从SQLite中读取主表与从表数据
     */
    private void getSqliteMasterAndSubData(FormBean formBean, Connection connection, Map<String,List<String>> allFieldsMap,Map<Integer,String> dataErrorType, List<Map<String, Object>> masterDataList, Map<String,Map<String, Object>> subDataMaps, List<Object> param) throws SQLException {
        StringBuilder masterSql = new StringBuilder();
        masterSql.append("SELECT * FROM ").append(formBean.getMasterTableBean().getTableName()).append(" WHERE id IN(");
        StringBuilder variableSql = new StringBuilder();
        // One placeholder is written per parameter, so 3 ids give "?,?,?". The same text is reused
        // for every sub-table query below.
        for(int i=0; i<param.size(); i++){
            if(i==param.size()-1){
                variableSql.append("?");
            }else{
                variableSql.append("?,");
            }
        }
        masterSql.append(variableSql.toString());
        masterSql.append(")");
        List<Map<String, Object>> masterDatas = CAPSQLiteUtil.select(connection, masterSql.toString(), param);
        // tempData receives the dbValues of every row in turn and is not read afterwards. Only the
        // returned maps are kept.
        Map<String, Object> tempData = new HashMap<String, Object>();
        for(Map<String, Object> masterData : masterDatas){
            Integer id = (Integer) masterData.get("id");
            Map<String, Object> oneLineDataResult = getFormDataMap(formBean, masterData, tempData, allFieldsMap.get(formBean.getMasterTableBean().getTableName()));
            // The error text is set only for ids that have an entry in dataErrorType.
            if(dataErrorType.get(id) != null){
                oneLineDataResult.put("error", CAPBusinessEnum.BatchValidateRulesEnum.getExplainByType(dataErrorType.get(id)));
            }
            addErrorData(masterDataList, id, oneLineDataResult);
        }

        // 从父数据中获取子数据
        for(Map.Entry<String,List<String>> entry : allFieldsMap.entrySet()){
            String tableName = entry.getKey();
            if(tableName.startsWith("formson")){
                Map<String, Object> oneSubTableDatas = new HashMap<String, Object>();
                Map<String, Integer> dataSize = new HashMap<String, Integer>();
                List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();

                StringBuilder subSql = new StringBuilder();
                subSql.append("SELECT * FROM ").append(tableName).append(" WHERE formmain_id IN(");
                subSql.append(variableSql.toString());
                subSql.append(")");

                // Sub rows are matched by formmain_id against the same master ids, so they share
                // the same parameter list.
                List<Map<String, Object>> subDatas = CAPSQLiteUtil.select(connection, subSql.toString(), param);
                for(Map<String,Object> subDataMap : subDatas){
                    Integer formmainId = (Integer) subDataMap.get(Enums.SubTableField.formmain_id.getKey());
                    Map<String, Object> oneLineDataResult = getFormDataMap(formBean,subDataMap,tempData,entry.getValue());
                    // Counts sub rows per master id. For example, three rows with formmain_id 5
                    // leave dataSize "5" -> 3.
                    dataSize.put(formmainId.toString(),dataSize.get(formmainId.toString()) == null ? 1 : dataSize.get(formmainId.toString())+1);
                    addErrorData(dataList,formmainId,oneLineDataResult);
                }
                oneSubTableDatas.put("dataSize",dataSize);
                oneSubTableDatas.put("dataList",dataList);
                subDataMaps.put(tableName, oneSubTableDatas);
            }
        }

    }

    /**
     * 把excel获取的表单数据转换成数据库数据
     */
    private Map<String, Object> getFormDataMap(FormBean formBean, Map<String, Object> excelFormData, Map<String, Object> formData, List<String> fieldList){
        Map<String, Object> result = new HashMap<String, Object>();
        boolean flag = true;
        StringBuilder errorSb = new StringBuilder();
        List<Object> dataList = new ArrayList<Object>();
        for(String fieldName : fieldList){
            FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName,true);
            if(checkField(formFieldBean)){
                Object valueObject = excelFormData.get(fieldName);
                // Null cells are skipped and add nothing to dataList, so its positions follow only
                // the cells that are present.
                if(valueObject == null){
                    continue;
                }
                // Each stored cell is a JSON object with showValue, state and dbValue.
                Map field = (Map) JSONUtil.parseJSONString(String.valueOf(valueObject), Map.class);
                // showValue is kept for every field whatever its state, so the export shows what
                // was entered.
                dataList.add(field.get("showValue"));
                // dbValue is copied into formData only for cells whose state is VALIDATE_SUCCESS.
                if(CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType().equals(field.get("state"))){
                    FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
                    switch (formFieldComEnum) {
                        case EXTEND_DATE:{
                            String data = String.valueOf(field.get("dbValue"));
                            if(Strings.isNotBlank(data)){
                                // Dates are parsed as yyyy-MM-dd and date-times as yyyy-MM-dd
                                // HH:mm:ss. Blank text is stored as it is.
                                formData.put(fieldName,DateUtil.toDate(data,"yyyy-MM-dd"));
                            }else{
                                formData.put(fieldName,data);
                            }
                            break;
                        }
                        case EXTEND_DATETIME:{
                            String dataTime = String.valueOf(field.get("dbValue"));
                            if(Strings.isNotBlank(dataTime)){
                                formData.put(fieldName,DateUtil.toDate(dataTime,"yyyy-MM-dd HH:mm:ss"));
                            }else{
                                formData.put(fieldName,dataTime);
                            }
                            break;
                        }
                        default:
                            formData.put(fieldName, field.get("dbValue"));
                            break;
                    }
                } else {
                    // flag turns false at the first failing field. Every failing field adds its
                    // display name and explanation, so the error text can list several fields.
                    if(flag){
                        flag = false;
                    }
                    errorSb.append("【"+formFieldBean.getDisplay()+"】").append(CAPBusinessEnum.BatchValidateRulesEnum.getExplainByType((String) field.get("state")));
                }
            }
        }
        result.put("flag",flag);
        result.put("error",errorSb.toString());
        result.put("dataList",dataList);
        return result;
    }



    /**
     * 插入数据
     */
    private void insertData(FormBean formBean, List<FormDataMasterBean> formDataMasterBeans) throws SQLException, BusinessException{
        // An empty list returns before any timing, logging or insert.
        if(formDataMasterBeans.size()==0){
            return;
        }
        long s1 = System.currentTimeMillis();
        Map<String,List<FormDataSubBean>> formSubDataMaps = new HashMap<String, List<FormDataSubBean>>();
        //为每个从表准备数据集合
        List<FormTableBean> formTableBeanList = formBean.getSubTableBean();
        for(FormTableBean formTableBean : formTableBeanList){
            formSubDataMaps.put(formTableBean.getTableName(), new ArrayList<FormDataSubBean>());
        }
        //组织从表数据
        for(FormDataMasterBean formDataMasterBean : formDataMasterBeans){
            Map<String, List<FormDataSubBean>> subDatas = formDataMasterBean.getSubTables();
            for(Map.Entry<String, List<FormDataSubBean>> entry : subDatas.entrySet()){
                String tableName = entry.getKey();
                List<FormDataSubBean> formDataSubBeans = formSubDataMaps.get(tableName);
                // Each sub-table name on a row must be a sub table of formBean. The lists are
                // created only for those names.
                formDataSubBeans.addAll(entry.getValue());
                formSubDataMaps.put(tableName,formDataSubBeans);
            }
        }
        // This logs the time spent grouping sub rows by table.
        LOGGER.info("导入处理数据时间:" + (System.currentTimeMillis()-s1) +"ms");

        //入库
        for(Map.Entry<String, List<FormDataSubBean>> entry : formSubDataMaps.entrySet()){
            //插入从表
            cap4FormDataManager.insertData(entry.getValue(),false);
        }
        //插入主表数据
        cap4FormDataManager.insertData(formDataMasterBeans,false);
        // Elapsed time is measured from s1, so it includes the grouping time logged above.
        LOGGER.info("导入数据入库时间:" + (System.currentTimeMillis()-s1) +"ms");
    }

    /**
     * 更新数据
     */
    private void updateData(FormBean formBean, List<FormDataMasterBean> formDataMasterBeans,Map<String, Map<Long, Long>> updatAddSubIds) throws SQLException, BusinessException{
        if(formDataMasterBeans.size()==0){
            return;
        }
        Map<String,List<FormDataSubBean>> updateFormSubDataBeans = new HashMap<String, List<FormDataSubBean>>();
        List<FormTableBean> formTableBeanList = formBean.getSubTableBean();
        for(FormTableBean formTableBean : formTableBeanList){
            updateFormSubDataBeans.put(formTableBean.getTableName(), new ArrayList<FormDataSubBean>());
        }
        Map<String,List<FormDataSubBean>> addFormDataSubBean = new HashMap<String, List<FormDataSubBean>>();
        //组织从表数据
        for(FormDataMasterBean formDataMasterBean : formDataMasterBeans){
            Map<String, List<FormDataSubBean>> subDatas = formDataMasterBean.getSubTables();
            for(Map.Entry<String, List<FormDataSubBean>> entry : subDatas.entrySet()){
                String tableName = entry.getKey();
                Map<Long,Long> addSubList = updatAddSubIds.get(tableName);
                List<FormDataSubBean> formDataSubBeans = entry.getValue();
                List<FormDataSubBean> updateList = new ArrayList<FormDataSubBean>();
                for(FormDataSubBean formDataSubBean : formDataSubBeans){
                    // A sub row whose id has a non-null entry in updatAddSubIds for its table is
                    // inserted. All other sub rows are updated.
                    if(addSubList != null && addSubList.get(formDataSubBean.getId()) != null){
                        List<FormDataSubBean> formDataSubBeanList = addFormDataSubBean.get(tableName);
                        if(formDataSubBeanList == null){
                            formDataSubBeanList = new ArrayList<FormDataSubBean>();
                        }
                        formDataSubBeanList.add(formDataSubBean);
                        addFormDataSubBean.put(tableName, formDataSubBeanList);
                    }else{
                        updateList.add(formDataSubBean);
                    }
                }
                // A list exists here for every sub table of the form, because lists were created
                // up front.
                List<FormDataSubBean> formDataSubBeanLists = updateFormSubDataBeans.get(tableName);
                formDataSubBeanLists.addAll(updateList);
                updateFormSubDataBeans.put(tableName,formDataSubBeanLists);
            }
        }

        //更新主表数据
        TrackTableListener_CAP4Dynamic.putTrackTableInfo(JMSQLOperation.Update, formBean.getMasterTableBean().getTableName());
        // The master rows are updated before any sub-table update or insert.
        cap4FormDataDAO.updateDataBatch(formDataMasterBeans, formBean.getMasterTableBean(), false);

        //更新从表数据
        if(!updateFormSubDataBeans.isEmpty()){
            List<String> updateTables = new ArrayList<String>();
            for(Map.Entry<String,List<FormDataSubBean>> entry : updateFormSubDataBeans.entrySet()){
                updateTables.add(entry.getKey());
            }
            TrackTableListener_CAP4Dynamic.putTrackTableInfo(JMSQLOperation.Update,updateTables.toArray(new String[updateTables.size()]));
            for(Map.Entry<String,List<FormDataSubBean>> entry : updateFormSubDataBeans.entrySet()){
                cap4FormDataDAO.updateDataBatch(entry.getValue(), formBean.getTableByTableName(entry.getKey()), false);
            }
        }
        //更新新增从表数据
        if(!addFormDataSubBean.isEmpty()){
            List<String> addTables = new ArrayList<String>();
            for(Map.Entry<String,List<FormDataSubBean>> entry : addFormDataSubBean.entrySet()){
                addTables.add(entry.getKey());
            }
            TrackTableListener_CAP4Dynamic.putTrackTableInfo(JMSQLOperation.Insert,addTables.toArray(new String[addTables.size()]));
            for(Map.Entry<String,List<FormDataSubBean>> entry : addFormDataSubBean.entrySet()){
                //插入从表
                cap4FormDataManager.insertData(entry.getValue(),true);
            }
        }
        int masterIdSize = formDataMasterBeans.size();
        String[] masterIds = new String[masterIdSize];
        for (int i=0; i<masterIdSize; i++) {
            FormDataMasterBean formDataMasterBean = formDataMasterBeans.get(i);
            masterIds[i] = String.valueOf(formDataMasterBean.getId());
        }
        // Cached rows are evicted only after all writes, keyed by each master id as a string.
        capFormDataCacheManager.remove(masterIds);
    }

}
