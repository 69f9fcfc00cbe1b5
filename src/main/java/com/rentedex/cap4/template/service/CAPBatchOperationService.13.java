package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.excel.FileToExcelManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;

/**
 * Batch import and delete of form data held in SQLite. Results are maps with a "code" of 3000 for
 * success and 300x for each failure.
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);
    /**
     * Lower bound for date cells. Any date before 1900-01-01 is rejected as a format error.
     */
    private static final Date DATE = DateUtil.toDate("1900-01-01","yyyy-MM-dd");
    /**
     * Lower bound for date-time cells. Any value before 1900-01-01 00:00 is rejected as a format
     * error.
     */
    private static final Date DATE_TIME = DateUtil.toDate("1900-01-01 00:00:00","yyyy-MM-dd HH:mm:ss");
    private FileToExcelManager fileToExcelManager;
    /**
     * Returns the type of the first failed rule, or VALIDATE_SUCCESS. value is the raw cell text.
     * dbValue is the converted value, and for choice and organisation controls a null or blank
     * dbValue means the text matched nothing.
     */
    private String checkFormExcelDatas(FormFieldBean formFieldBean,String value,Object dbValue) throws BusinessException {
        String result = CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_SUCCESS.getType();
        FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
        switch (formFieldComEnum){
            case EXTEND_DATE:{
                String checkDateFormat = FormFieldUtil.checkFormat(formFieldBean.getInputType(), formFieldBean.getFieldType(), value, true);
                if (Strings.isNotBlank(checkDateFormat)) {
                    result = CAPBusinessEnum.BatchValidateRulesEnum.FORMAT_ERROR.getType();
                }else {
                    Date dateTimeVale = DateUtil.toDate(value, "yyyy-MM-dd");
                    if(dateTimeVale.getTime() < DATE.getTime()){
                        result = CAPBusinessEnum.BatchValidateRulesEnum.FORMAT_ERROR.getType();
                    }
                }
                break;
            }
            case EXTEND_DATETIME:{
                String checkDateTimeFormat = FormFieldUtil.checkFormat(formFieldBean.getInputType(), formFieldBean.getFieldType(), value,true);
                if (Strings.isNotBlank(checkDateTimeFormat)) {
                    result = CAPBusinessEnum.BatchValidateRulesEnum.FORMAT_ERROR.getType();
                }else {
                    Date dateTimeVale = DateUtil.toDate(value, "yyyy-MM-dd HH:mm");
                    if(dateTimeVale.getTime() < DATE_TIME.getTime()){
                        result = CAPBusinessEnum.BatchValidateRulesEnum.FORMAT_ERROR.getType();
                    }
                }
                break;
            }
            case TEXT:
            case TEXTAREA:{
                try{
                    if(Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())){
                        String checkFormat = FormFieldUtil.checkFormat(formFieldBean.getInputType(), formFieldBean.getFieldType(), value, true);
                        if (Strings.isNotBlank(checkFormat)) {
                            result = CAPBusinessEnum.BatchValidateRulesEnum.FORMAT_ERROR.getType();
                        }else {
                            // The length check runs only when a converted value exists. A blank
                            // value also passes inside checkDataLength.
                            if (dbValue != null && !checkDataLength(formFieldBean, value)) {
                                result = CAPBusinessEnum.BatchValidateRulesEnum.FIELD_LENGTH_ERROR.getType();
                            } else {
                                if (!FormFieldUtil.checkNumberDigitLength(formFieldBean, dbValue)) {
                                    result = CAPBusinessEnum.BatchValidateRulesEnum.DECIMAL_DIGITS_ERROR.getType();
                                }
                            }
                        }
                    }else {
                        if(dbValue != null){
                            if(!checkDataLength(formFieldBean,value)){
                                result = CAPBusinessEnum.BatchValidateRulesEnum.FIELD_LENGTH_ERROR.getType();
                            }
                        }

                    }
                }catch (Exception e){
                    result = CAPBusinessEnum.BatchValidateRulesEnum.FORMAT_ERROR.getType();
                }
                break;
            }
            case RADIO:
            case SELECT:
            case IMAGE_SELECT:
            case IMAGE_RADIO:{
                if(dbValue == null || Strings.isBlank(String.valueOf(dbValue))){
                    result = CAPBusinessEnum.BatchValidateRulesEnum.VALUE_MISMATCH_ERROR.getType();
                }
                break;
            }
            case EXTEND_MEMBER:
            case EXTEND_MULTI_MEMBER:
            case EXTEND_ACCOUNT:
            case EXTEND_MULTI_ACCOUNT:
            case EXTEND_DEPARTMENT:
            case EXTEND_MULTI_DEPARTMENT:
            case EXTEND_POST:
            case EXTEND_MULTI_POST:
            case EXTEND_LEVEL:
            case EXTEND_MULTI_LEVEL:{
                if(dbValue == null || Strings.isBlank(String.valueOf(dbValue))){
                    result = CAPBusinessEnum.BatchValidateRulesEnum.CONTROL_ERROR.getType();
                }
                break;
            }
            case CHECKBOX:{
                // Only the exact checked or unchecked display text is accepted. Any other text,
                // including surrounding variants, is a mismatch.
                if(!CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay().equals(value) && !CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay().equals(value)){
                    result = CAPBusinessEnum.BatchValidateRulesEnum.VALUE_MISMATCH_ERROR.getType();
                }
                break;
            }
            default:break;
        }
        return result;
    }
    /**
     * Blank data always passes, and field types other than VARCHAR and DECIMAL are not limited.
     * VARCHAR counts UTF-8 bytes, so a two-character Chinese value is 6 bytes and fails a maximum
     * of 5.
     */
    private boolean checkDataLength(FormFieldBean formFieldBean,String data) throws UnsupportedEncodingException {
        String fieldType = formFieldBean.getFieldType();
        if(Strings.isBlank(data) || Strings.isBlank(data)){
            return true;
        }
        int dataLength = 0;
        if(Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(fieldType)){
            dataLength = data.getBytes("UTF-8").length;
            if(formFieldBean.getMaxLength(false) < dataLength){
                return false;
            }
        }else if(Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(fieldType)){
            // For DECIMAL only the integer part is limited, to maxLength minus the digit count.
            // With maxLength 10 and 2 digits, "123456789.5" has a 9-digit integer part and fails
            // the limit of 8.
            int maxLength = formFieldBean.getMaxLength();
            int digitNum = 0;
            if(Strings.isNotBlank(formFieldBean.getDigitNum())){
                digitNum = Integer.parseInt(formFieldBean.getDigitNum());
                maxLength = maxLength - digitNum;
            }
            // Without a decimal point the whole string is counted, including any sign.
            dataLength = data.length();
            if(data.contains(".")){
                String integerData = data.split("[.]")[0];
                dataLength = integerData.getBytes("UTF-8").length;
            }
            if(maxLength < dataLength){
                return false;
            }
        }
        return true;
    }
    /**
     * Parses one sheet into data.formName, data.tableFields (table name to mapped fields) and
     * data.excelDatas. Each excelDatas record maps a master table name to a field-name/value map,
     * and each sub-table name to a list of such maps.
     */
    private Map<String,Object> readFormExcelDatas(File file,FormBean formBean,String sheetName){
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code","3000");
        result.put("message","this option is success!");
        Map<String, Object> data = new HashMap<String, Object>();
        result.put("data",data);
        List<List<String>> lists = null;
        try {
            long s = System.currentTimeMillis();
            lists = fileToExcelManager.readExcelBySheets(file, sheetName);
            long e = System.currentTimeMillis();
            LOGGER.info("无流程列表导入解析excel时间:"+(e-s)+"ms");
        } catch (Exception e) {
            LOGGER.error(e);
        }
        if(lists == null){
            result.put("code","3003");
            result.put("message","excel data is empty");
            return result;
        }
        List<FormTableBean> formTableBeans = formBean.getSubTableBean();
        Map<String,FormTableBean> subTableBeanMap = new HashMap<String, FormTableBean>();
        for(FormTableBean formTableBean : formTableBeans){
            subTableBeanMap.put(formTableBean.getDisplay(),formTableBean);
        }
        // With fewer than two rows, the result is still success (3000), with no formName or field
        // data.
        if(lists.size() < 2){
            return result;
        }
        //获取表单名称
        List<String> firstData = lists.get(0);
        for(String formName : firstData){
            if(Strings.isNotBlank(formName)){
                data.put("formName",formName);
                break;
            }
        }
        
        boolean isHasSubTable = false;
        //判断是否导出excel
        boolean isExportTemplate = true;
        List<String> secondData = lists.get(1);
        for(int secondRow = 0;secondRow < secondData.size();secondRow++){
            String fieldDisplay = secondData.get(secondRow);
            FormFieldBean formFieldBean = formBean.getFieldBeanByDisplay(fieldDisplay);
            if(formFieldBean != null){
                isExportTemplate = false;
                break;
            }
        }

        List<String> fieldData = null;
        if(isExportTemplate && lists.size() >= 3){
            fieldData = lists.get(2);
        }else {
            fieldData = lists.get(1);
        }
        //String表示字段显示名称 字段显示名称去重
        Map<String,String> tempFieldDisplay = new HashMap<String, String>();
        Map<Integer, FormFieldBean> indexFieldMap = new HashMap<Integer, FormFieldBean>();
        Map<String,Integer> fieldNameIndexMap = new HashMap<String, Integer>();
        //String代表主子表name
        Map<String,List<FormFieldBean>> tableFields = new HashMap<String,List<FormFieldBean>>();
        for(Integer fieldRow = 0; fieldRow < fieldData.size();fieldRow++){
            String fieldDisplay = fieldData.get(fieldRow);
            if(Strings.isNotBlank(fieldDisplay)){
                //判断是否有子表
                if(subTableBeanMap.get(fieldDisplay) != null && !isHasSubTable){
                    isHasSubTable = true;
                }
                FormFieldBean formFieldBean = formBean.getFieldBeanByDisplay(fieldDisplay);
                // Only master fields pass on this row. The first column showing a given display
                // name wins, and later duplicates are ignored.
                if(checkField(formFieldBean) && tempFieldDisplay.get(fieldDisplay) == null && formFieldBean.isMasterField()){
                    String tableName = formFieldBean.getOwnerTableName();
                    List<FormFieldBean> fieldBeanList = tableFields.get(tableName);
                    if(fieldBeanList == null){
                        fieldBeanList = new ArrayList<FormFieldBean>();
                        fieldBeanList.add(formFieldBean);
                        tableFields.put(tableName,fieldBeanList);
                    }else{
                        fieldBeanList.add(formFieldBean);
                        tableFields.put(tableName,fieldBeanList);
                    }
                    indexFieldMap.put(fieldRow,formFieldBean);
                    fieldNameIndexMap.put(formFieldBean.getName(),fieldRow);
                    tempFieldDisplay.put(fieldDisplay,fieldDisplay);
                }
            }
        }
        // The sub-table header row directly follows the master header row. Sub fields share the
        // same column-index key space as master fields, so a sub field in a column already used by
        // a master field replaces that column's entry.
        if(isHasSubTable){
            List<String> subFieldData = null;
            if(isExportTemplate && lists.size() >= 4){
                subFieldData = lists.get(3);
            }else {
                subFieldData = lists.get(2);
            }
            for(Integer subFieldRow = 0; subFieldRow < subFieldData.size();subFieldRow++){
                String fieldDisplay = subFieldData.get(subFieldRow);
                if(Strings.isNotBlank(fieldDisplay)){
                    FormFieldBean formFieldBean = formBean.getFieldBeanByDisplay(fieldDisplay);
                    if(checkField(formFieldBean) && tempFieldDisplay.get(fieldDisplay) == null){
                        String tableName = formFieldBean.getOwnerTableName();
                        List<FormFieldBean> fieldBeanList = tableFields.get(tableName);
                        if(fieldBeanList == null){
                            fieldBeanList = new ArrayList<FormFieldBean>();
                            fieldBeanList.add(formFieldBean);
                            tableFields.put(tableName,fieldBeanList);
                        }else{
                            fieldBeanList.add(formFieldBean);
                            tableFields.put(tableName,fieldBeanList);
                        }
                        indexFieldMap.put(subFieldRow,formFieldBean);
                        fieldNameIndexMap.put(formFieldBean.getName(),subFieldRow);
                        tempFieldDisplay.put(fieldDisplay,fieldDisplay);
                    }
                }
            }
            
        }
        List<Set<String>> enumFieldTeams = this.getEnumFieldTeams(formBean);
        //删除关联组字段不完整时组内字段
        deleteErrorEnumField(new StringBuilder(),enumFieldTeams,indexFieldMap,fieldNameIndexMap);
        //从tableFields中移除已不在fieldNameIndexMap中的字段
        Iterator<Map.Entry<String,List<FormFieldBean>>> fieldNameIndexIter = tableFields.entrySet().iterator();
        while(fieldNameIndexIter.hasNext()){
            Map.Entry<String,List<FormFieldBean>> entry = fieldNameIndexIter.next();
            List<FormFieldBean> fieldBeans = entry.getValue();
            Iterator<FormFieldBean> iter = fieldBeans.iterator();
            while(iter.hasNext()){
                FormFieldBean formFieldBean = iter.next();
                if(fieldNameIndexMap.get(formFieldBean.getName()) == null){
                    iter.remove();
                }
            }
        }
        data.put("tableFields",tableFields);
        // The data start row is 2, plus one for a template title row, plus one for a sub-table
        // header row. Both give 4, either alone gives 3, and neither gives 2.
        Integer start = 2;
        if(isHasSubTable && isExportTemplate){
            start = 4;
        }else if((isHasSubTable && !isExportTemplate) || (!isHasSubTable && isExportTemplate)){
            start = 3;
        }
        // Only data rows count toward the limit. With start 3 and 10004 rows read, 10001 data rows
        // give code 3004 and excelDatas is never filled.
        if(lists.size()-start > 10000){
            result.put("code","3004");
            result.put("message",String.format("more than %s lines!",10000));
            return result;
        }
        //每一行数据 LinkedHashMap2 表名与LinkedHashMap1对应  LinkedHashMap1  字段Name与每一行数据对应 
        List<Map<String,Object>> excelDatas = new ArrayList<Map<String,Object>>();
        data.put("excelDatas",excelDatas);
        Map<Integer,Map<String, Object>> indexMasterDataMap = new HashMap<Integer,Map<String, Object>>();
        Map<String,Object> excelData = null;
        for(Integer dataRow = start.intValue();dataRow < lists.size();dataRow++){
            List<String> list = lists.get(dataRow);
            // This first pass only decides whether the row's master and sub cells are all blank.
            // That result controls record grouping below.
            boolean isAllMasterDataBlank = true;
            boolean isAllSubDataBlank = true;
            Set<Integer> fieldIndexSet = indexFieldMap.keySet();
            List<Integer> fieldIndexList = new ArrayList<Integer>(fieldIndexSet);
            for(Integer fieldIndexPos = 0;fieldIndexPos < fieldIndexList.size();fieldIndexPos++){
                String value = "";
                Integer fieldIndex = fieldIndexList.get(fieldIndexPos);
                // Cells beyond the end of a short row are read as empty strings.
                if(fieldIndex < list.size()){
                    value = trim(list.get(fieldIndex));
                }
                FormFieldBean formFieldBean = indexFieldMap.get(fieldIndex);
                if(formFieldBean == null){
                    continue;
                }
                if(formFieldBean.isMasterField() && Strings.isNotBlank(value)){
                    isAllMasterDataBlank = false;
                }else if(formFieldBean.isSubField() && Strings.isNotBlank(value)){
                    isAllSubDataBlank = false;
                }
            }
            // A row whose master cells are all blank, other than the first data row, continues the
            // previous record. Its sub-table values are added as another sub row of that record,
            // and no new record is created.
            if(isAllMasterDataBlank && !dataRow.equals(start)){
                excelData = indexMasterDataMap.get(dataRow - 1);
            }else{
                excelData = new LinkedHashMap<String, Object>();
                excelDatas.add(excelData);
            }
            LinkedHashMap<String,String> subData = null;
            String frontFormSonTableName = "";
            // Every row, continuation or not, is recorded here. A run of blank-master rows
            // therefore chains back to the same record.
            indexMasterDataMap.put(dataRow,excelData);
            for(Integer fieldPos = 0;fieldPos < fieldIndexList.size();fieldPos++){
                String value = "";
                Integer fieldIndex = fieldIndexList.get(fieldPos);
                if(fieldIndex < list.size()){
                    value = trim(list.get(fieldIndex));
                }
                FormFieldBean formFieldBean = indexFieldMap.get(fieldIndex);
                if(formFieldBean == null){
                    continue;
                }
                LinkedHashMap<String,String> oneLineMasterData = null;
                List<LinkedHashMap<String,String>> subDatas = null;
                // Master values are written only when the row has some master value. Continuation
                // rows never overwrite the previous record's master data.
                if(formFieldBean.isMasterField() && !isAllMasterDataBlank){
                    oneLineMasterData = (LinkedHashMap<String, String>) excelData.get(formFieldBean.getOwnerTableName());
                    if(oneLineMasterData == null){
                        oneLineMasterData = new LinkedHashMap<String, String>();
                        excelData.put(formFieldBean.getOwnerTableName(),oneLineMasterData);
                    }
                    oneLineMasterData.put(formFieldBean.getName(),value);
                }else if(formFieldBean.isSubField() && !isAllSubDataBlank){
                    subDatas= (List<LinkedHashMap<String,String>>) excelData.get(formFieldBean.getOwnerTableName());
                    if(subDatas == null){
                        subDatas = new ArrayList<LinkedHashMap<String,String>>();
                        excelData.put(formFieldBean.getOwnerTableName(),subDatas);
                    }
                    // A new sub row map is opened each time the owning sub-table differs from the
                    // previous sub field's. With no intervening table change, one sheet row gives
                    // one sub row per sub-table.
                    if(!frontFormSonTableName.equals(formFieldBean.getOwnerTableName())){
                        subData= new LinkedHashMap<String,String>();
                        subDatas.add(subData);
                        frontFormSonTableName = formFieldBean.getOwnerTableName();
                    }
                    if(null != subData){
                        subData.put(formFieldBean.getName(),value);
                    }
                    
                }
            }
        }
        return result;
    }
    /**
     * tableName is required (3001). Each id becomes its own one-element parameter list, so the
     * statement runs once per id. With no ids, every row of the target table is deleted.
     */
    public Map<String, Object> deleteBatchOperationData(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String tableName = (String)params.get("tableName");
        if(Strings.isBlank(tableName)){
            result.put("code","3001");
            result.put("message",String.format("this param %s is null!","tableName"));
            return result;
        }
        List<Object> ids = CAPParamUtil.getParamsListByKey(params, "ids");
        List<List<Object>> conditions = new ArrayList<List<Object>>();
        if(ids != null && !ids.isEmpty()){
            List<Object> oneLineId = null;
            for(Object id : ids){
                oneLineId = new ArrayList<Object>();
                oneLineId.add(id);
                conditions.add(oneLineId);
            }
        }
        
        // The database is chosen by the master table name even when a sub-table name is given.
        FormBean formBean = cap4FormCacheManager.getFormByFormTableName(tableName);
        String masterTableName = formBean.getMasterTableBean().getTableName();
        List<FormTableBean> formSubTableBeans = formBean.getSubTableBean();
        Connection connection = null;
        
        try {
            connection = CAPSQLiteUtil.getConnection(this.getDbName(masterTableName));
            // Deleting from the master table also deletes the matching sub-table rows, by
            // formmain_id for the same ids, or all of them when no ids are given.
            if(masterTableName.equals(tableName)){
                StringBuilder masterSb = new StringBuilder();
                //删除整个表数据
                if(conditions.isEmpty()){
                    //删除主表数据
                    masterSb.append("DELETE FROM ").append(masterTableName);
                    CAPSQLiteUtil.updateBatch(connection, masterSb.toString(), conditions);
                    //删除子表数据
                    for(FormTableBean formSubTableBean :formSubTableBeans){
                        String subTableName = formSubTableBean.getTableName();
                        // Sub-tables that do not exist in this database are skipped.
                        if(CAPSQLiteUtil.isExistTable(connection,subTableName)){
                            StringBuilder subSb = new StringBuilder();
                            subSb.append("DELETE FROM ").append(subTableName);
                            CAPSQLiteUtil.updateBatch(connection, subSb.toString(),conditions);
                        }
                    }
                }else {
                    //删除主表数据
                    masterSb.append("DELETE FROM ").append(masterTableName).append(" WHERE id = ?");
                    CAPSQLiteUtil.updateBatch(connection, masterSb.toString(), conditions);
                    //删除子表数据
                    
                    for(FormTableBean formSubTableBean :formSubTableBeans){
                        String subTableName = formSubTableBean.getTableName();
                        if(CAPSQLiteUtil.isExistTable(connection,subTableName)){
                            StringBuilder subSb = new StringBuilder();
                            subSb.append("DELETE FROM ").append(subTableName).append(" WHERE formmain_id = ?");
                            CAPSQLiteUtil.updateBatch(connection, subSb.toString(), conditions);
                        }
                    }
                }
            }else{
                StringBuilder subSb = new StringBuilder();
                if(conditions.isEmpty()){
                    subSb.append("DELETE FROM ").append(tableName);
                }else {
                    subSb.append("DELETE FROM ").append(tableName).append(" WHERE id = ?");
                }
                CAPSQLiteUtil.updateBatch(connection, subSb.toString(), conditions);
            }
            result.put("code","3000");
            result.put("message","this option is success!");
        } catch (SQLException e) {
            LOGGER.error("deleteBatchOperationData.CAPSQLiteUtil.getConnection.param masterTableName="+masterTableName+".error is",e);
            result.put("code","3002");
            result.put("message",String.format("%s option exception!","CAPSQLiteUtil.getConnection"));
            return result;
        }finally{
            CAPSQLiteUtil.closeConnection(connection);
        }
        return result;
    }
}
