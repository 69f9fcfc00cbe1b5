package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialCalculateRecordDAO;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;

@SuppressWarnings({"unchecked"})
public class CAPBatchOperationService extends AbstractCAPFormDataService{

    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);
    private SerialCalculateRecordDAO serialCalculateRecordDAO;

    /**
     * 批量导入数据计算 数据查重 和流水号处理
     */
    private Map<String,Object> importCaclAndCheckUniqueMart(FormBean formBean, FormAuthViewBean formAuthViewBean, Map<String, Map<String, Boolean>> changeTags , Map<Integer, FormDataMasterBean> formDataMasterBeanMap, List<String> enumFields,
                                                            Map<Integer,String> allErrorSqliteDataIds , CtpContentAll contentAll,
                                                            Map<String,String> uniqueMarkMap,List<Map<String, Object>> allUniqueMark,
                                                            List<FormFieldBean> serialFields) throws BusinessException{
        // Import pass. Each entry maps a source row key to its master bean. Failures are written
        // to allErrorSqliteDataIds, and uniqueMarkMap grows as records are accepted.
        Map<String,Object> result = new HashMap<>();
        Set<Integer> errorIds = new HashSet<>();
        List<FormDataMasterBean> formDataMasterBeans = new ArrayList<>();
        List<String> dataIds = new ArrayList<>();
        List<String> sqliteIds = new ArrayList<>();
        List<CtpContentAll> ctpContentAlls = new ArrayList<>();
        List<FormSerialCalculateRecord> serialRecordLists = new ArrayList<>();
        Set<Object> enumItemIds = new HashSet<>();
        List<FormTableBean> subTableBeans = formBean.getSubTableBean();
        // First pass, before any calculation: every serial field is set to null on each master and
        // on each existing sub row. processSerial4Formula then fills in fresh numbers. Empty sub
        // rows added in the second pass do not go through this loop.
        for (Map.Entry<Integer, FormDataMasterBean> entry : formDataMasterBeanMap.entrySet()) {
            FormDataMasterBean formDataMasterBean = entry.getValue();
            //流水号处理
            for(FormFieldBean formFieldBean:serialFields){
                //主表流水号：新增
                if (formFieldBean.isMasterField()) {
                    formDataMasterBean.addFieldValue(formFieldBean.getName(), null);
                } else if (formFieldBean.isSubField()) {
                    //子表流水号：新增
                    String subTableName = formFieldBean.getOwnerTableName();
                    List<FormDataSubBean> formDataSubBeans = formDataMasterBean.getSubData(subTableName);
                    if (formDataSubBeans != null) {
                        for (FormDataSubBean formDataSubBean : formDataSubBeans) {
                            formDataSubBean.addFieldValue(formFieldBean.getName(), null);
                        }
                    }
                }
            }
        }
        for (Map.Entry<Integer, FormDataMasterBean> entry : formDataMasterBeanMap.entrySet()) {
            Integer id = entry.getKey();
            FormDataMasterBean formDataMasterBean = entry.getValue();
            //没有数据的子表都补一条空的
            for (FormTableBean subTableBean : subTableBeans) {
                String subTableName = subTableBean.getTableName();
                List<FormDataSubBean> formDataSubBeans = formDataMasterBean.getSubData(subTableName);
                //新增
                if (formDataSubBeans == null) {
                    FormDataSubBean formDataSubBean = new FormDataSubBean(subTableBean, formDataMasterBean,new boolean[]{true});
                    formDataSubBean.setFormmainId(formDataMasterBean.getId());
                    formDataMasterBean.addSubData(subTableName, formDataSubBean);
                }
            }
            // The change tags are put into the thread context before each calcAll, so every
            // record's calculation sees them.
            AppContext.putThreadContext("fieldChangeTag", changeTags);
            // The session bean is registered for calculation and validation and removed at the end
            // of the iteration.
            cap4FormManager.putSessioMasterDataBean(formBean, formDataMasterBean, false, false);
            //计算公式
            cap4FormDataManager.calcAll(formBean, formDataMasterBean, formAuthViewBean, false, true, true, true);
            //执行校验
            String validateResult =  cap4FormManager.validate(formBean.getId(), formDataMasterBean);
            if (Strings.isNotBlank(validateResult)) {
                Map<String,Object> validateMap = (Map<String, Object>)JSONUtil.parseJSONString(validateResult,Map.class);
                String forceCheck = String.valueOf(validateMap.get("forceCheck"));
                // Only a forceCheck of exactly "2" lets a record with validation messages through.
                // Any other value rejects the record, including a missing key, which
                // String.valueOf turns into "null".
                if(!"2".equals(forceCheck)){
                    allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_RULES_ERROR.getType());
                    errorIds.add(id);
                    continue;
                }
            }
            //临时存储当前数据用于数据查重
            Map<Integer, FormDataMasterBean> currentFormDataMasterBean = new HashMap<>();
            currentFormDataMasterBean.put(id, formDataMasterBean);
            //数据查重
            Map<String, Object> checkResoult = getCheckDbUniqueData(errorIds, uniqueMarkMap, formBean, allUniqueMark, currentFormDataMasterBean, false, false);
            Set<Integer> currentErrorIds = (Set<Integer>) checkResoult.get("currentErrorIds");
            Map<Integer, List<String>> updataIds = (Map<Integer, List<String>>) checkResoult.get("updataIds");
            // Import rejects a record on any conflict, and also when any updataIds entry is
            // returned.
            if (currentErrorIds.size() > 0 || updataIds.size() > 0) {
                //查重失败！跳过
                allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.UNIQUE_IDENTIFIER_ERROR.getType());
                errorIds.add(id);
            } else {
                // Content rows are built only for accepted records. Each links the data id, the
                // form id and contentAll's id.
                ctpContentAlls.add(buildCtpContentAll(formDataMasterBean.getId(),formBean.getId(),contentAll.getId())); //构造流程所需要的数据

                // Dates are stamped only on records that are kept.
                formDataMasterBean.setModifyDate(new Date());
                formDataMasterBean.setStartDate(new Date());
                //流水号公式处理
                CAPFormUtil.processSerial4Formula(formDataMasterBean, formBean, formAuthViewBean);
                //存储流水号
                List<FormSerialCalculateRecord> serialRecordList = (List<FormSerialCalculateRecord>) formDataMasterBean.getExtraAttr("serialCalRecords");
                if (serialRecordList != null) {
                    serialRecordLists.addAll(serialRecordList);
                }
                for (String enumField : enumFields) {
                    // Values of every enum field on accepted records are gathered for the caller.
                    // An empty list adds nothing.
                    List<Object> attValues = formDataMasterBean.getDataList(enumField);
                    if (attValues.size() > 0) {
                        enumItemIds.addAll(attValues);
                    }
                }
                formDataMasterBeans.add(formDataMasterBean);
                dataIds.add(String.valueOf(formDataMasterBean.getId()));
                sqliteIds.add(String.valueOf(id));
                //为下次查询添加数据
                Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<>();
                Map<String, List<FormDataSubBean>> formDataSubBeans = formDataMasterBean.getSubTables();
                for (Map.Entry<String, List<FormDataSubBean>> listEntry : formDataSubBeans.entrySet()) {
                    String subTableName = listEntry.getKey();
                    //子表名=》子表formDataId=>子表的所有字段
                    Map<String, List<Map<String, Object>>> subTableDatas = allSubDatas.get(subTableName);
                    List<FormDataSubBean> formDataSubBeanList = listEntry.getValue();
                    // Sub tables whose list is null are left out of the mark data.
                    if (formDataSubBeanList != null) {
                        List<Map<String, Object>> currentList = new ArrayList<>();
                        for (FormDataSubBean formDataSubBean : formDataSubBeanList) {
                            currentList.add(formDataSubBean.getRowData());
                        }
                        if (subTableDatas == null) {
                            subTableDatas = new HashMap<>();
                            subTableDatas.put(String.valueOf(formDataMasterBean.getId()), currentList);
                            allSubDatas.put(subTableName, subTableDatas);
                        } else {
                            subTableDatas.put(String.valueOf(formDataMasterBean.getId()), currentList);
                            allSubDatas.put(subTableName, subTableDatas);
                        }
                    }
                }
                List<Map> curentMasterData = new ArrayList<>();
                curentMasterData.add(formDataMasterBean.getRowData());
                // Registers this accepted record's unique marks so later records in the batch are
                // checked against it. With putAll, an equal key replaces the earlier value.
                uniqueMarkMap.putAll(getCheckDbUniqueMark(formBean, allUniqueMark, curentMasterData, allSubDatas));
            }
            cap4FormManager.removeSessionMasterDataBean(formDataMasterBean.getId());
        }
        // errorIds holds the keys rejected by validation or by the duplicate check. The other
        // lists stay index-aligned: formDataMasterBeans, dataIds and sqliteIds get one entry per
        // accepted record.
        result.put("formDataMasterBeans",formDataMasterBeans);
        result.put("dataIds",dataIds);
        result.put("sqliteIds",sqliteIds);
        result.put("serialRecordLists",serialRecordLists);
        result.put("enumItemIds",enumItemIds);
        result.put("ctpContentAlls",ctpContentAlls);
        result.put("errorIds",errorIds);
        return result;
    }


    /**
     * 批量修改数据计算 数据查重 和流水号处理
     */
    private Map<String,Object> updateCaclAndCheckUniqueMark(FormBean formBean, FormAuthViewBean formAuthViewBean, Map<String, Map<String, Boolean>> changeTags , Map<Integer, FormDataMasterBean> formDataMasterBeanMap, List<String> enumFields,
                                                            Map<Integer,String> allErrorSqliteDataIds ,
                                                            Map<String,String> uniqueMarkMap,List<Map<String, Object>> allUniqueMark)throws BusinessException{
        // Update pass. Rejections appear only in allErrorSqliteDataIds, since the result carries
        // no errorIds.
        Map<String,Object> result = new HashMap<>();
        List<FormSerialCalculateRecord> rserialRecordLists = new ArrayList<>();
        // All serial records of the form are loaded once, before the loop, and grouped by data id.
        // Records with no entry keep their current extra attribute.
        Map<Long, List<FormSerialCalculateRecord>> formSerialCalculateRecordMaps = getAllSerialNumberByFormId(formBean.getId(),null);
        Set<Integer> errorIds = new HashSet<>();
        List<FormDataMasterBean> formDataMasterBeans = new ArrayList(formDataMasterBeanMap.size());
        List<String> dataIds = new ArrayList(formDataMasterBeanMap.size());
        List<String> sqliteIds = new ArrayList(formDataMasterBeanMap.size());
        Set<Object> enumItemIds = new HashSet<>();
        List<FormTableBean> subTableBeans = formBean.getSubTableBean();
        // The map is shared across iterations. The put here and the remove after the check keep it
        // holding exactly the current record during getCheckDbUniqueData.
        Map<Integer, FormDataMasterBean> currentFormDataMasterBean = new HashMap<>();
        long startTime = System.currentTimeMillis();
        for (Map.Entry<Integer, FormDataMasterBean> entry : formDataMasterBeanMap.entrySet()) {
            Integer id = entry.getKey();
            FormDataMasterBean formDataMasterBean = entry.getValue();
            //没有数据的子表都补一条空的
            for (FormTableBean subTableBean : subTableBeans) {
                String subTableName = subTableBean.getTableName();
                List<FormDataSubBean> formDataSubBeans = formDataMasterBean.getSubData(subTableName);
                //新增
                if (formDataSubBeans == null) {
                    FormDataSubBean formDataSubBean = new FormDataSubBean(subTableBean, formDataMasterBean,new boolean[]{true});
                    formDataSubBean.setFormmainId(formDataMasterBean.getId());
                    formDataMasterBean.addSubData(subTableName, formDataSubBean);
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put("formBean", formBean);
            params.put("formDataMasterBean", formDataMasterBean);
            params.put("moduleId", formDataMasterBean.getId());

            // Locked data is reported only through allErrorSqliteDataIds. It is not added to
            // errorIds and gets no calculation or session bean.
            if (formDataMasterBean.getState() == Enums.FormDataStateEnum.UNFLOW_LOCKED.getKey()) {
                //已锁定
                allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.DATA_LOCK_ERROR.getType());
                continue;
            }
            // Second lock check, using the edit lock; a non-blank message skips the record the
            // same way.
            String checkDataLockForEdit =  cap4FormManager.checkDataLockForEdit(String.valueOf(formDataMasterBean.getId()));
            if (Strings.isNotBlank(checkDataLockForEdit)) {
                //数据已锁定
                allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.DATA_LOCK_ERROR.getType());
                continue;
            }
            //重新产生流水号
            List<FormSerialCalculateRecord> serialRecordList = formSerialCalculateRecordMaps.get(formDataMasterBean.getId());
            if(serialRecordList!=null){
                formDataMasterBean.putExtraAttr("serialCalRecords", serialRecordList);
            }
            formDataMasterBean.setModifyDate(new Date());
            AppContext.putThreadContext("fieldChangeTag", changeTags);
            cap4FormManager.putSessioMasterDataBean(formBean, formDataMasterBean, false, false);
            // This marker exists only while calcAll runs. The finally block removes it even if
            // calcAll throws, so it never leaks into later steps on the same bean.
            formDataMasterBean.putExtraAttr("calcAttachSaveDb","dataFromBatchOperation");  //批量操作时的标记
            try {
                cap4FormDataManager.calcAll(formBean, formDataMasterBean, formAuthViewBean, false, true, true, true);
            } finally {
                formDataMasterBean.removeExtraMap("calcAttachSaveDb");
            }
            // In an update, serial numbers are regenerated before validation and the duplicate
            // check. Records rejected further down have still added their serial records to
            // rserialRecordLists. Import orders these steps the other way.
            CAPFormUtil.processSerial4Formula(formDataMasterBean, formBean, formAuthViewBean);
            List<FormSerialCalculateRecord> refreshSerialRecordList = (List<FormSerialCalculateRecord>) formDataMasterBean.getExtraAttr("serialCalRecords");
            if (refreshSerialRecordList != null) {
                rserialRecordLists.addAll(refreshSerialRecordList);
            }
            //执行校验
            String validateResult =  cap4FormManager.validate(formBean.getId(), formDataMasterBean);
            if (Strings.isNotBlank(validateResult)) {
                Map<String,Object> validateMap = (Map<String, Object>)JSONUtil.parseJSONString(validateResult,Map.class);
                String forceCheck = String.valueOf(validateMap.get("forceCheck"));
                if(!"2".equals(forceCheck)){
                    allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.VALIDATE_RULES_ERROR.getType());
                    errorIds.add(id);
                    continue;
                }
            }
            //临时存储当前数据用于数据查重
            currentFormDataMasterBean.put(id, formDataMasterBean);
            //数据查重
            Map<String, Object> checkResoult = getCheckDbUniqueData(errorIds, uniqueMarkMap, formBean, allUniqueMark, currentFormDataMasterBean, true, false);
            currentFormDataMasterBean.remove(id);
            Set<Integer> currentErrorIds = (Set<Integer>) checkResoult.get("currentErrorIds");
            // A uniqueness hit is tolerated when every conflicting id has this record's own id
            // before its first comma. For record 1001, ["1001,5"] is accepted, ["1002,5"] is
            // rejected, and an empty errorDbIds list is accepted. The record may only collide with
            // its own stored copy.
            if (currentErrorIds.size() > 0) {
                List<String> errorDbIds = (List<String>) checkResoult.get("errorDbIds");
                boolean hasUpdate = false;
                for (String ids : errorDbIds) {
                    String masterId = ids.split(",")[0];
                    if (!String.valueOf(formDataMasterBean.getId()).equals(masterId)) {
                        hasUpdate = true;
                        break;
                    }
                }
                if (hasUpdate) {
                    allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.UNIQUE_IDENTIFIER_ERROR.getType());
                    errorIds.add(id);
                } else {
                    formDataMasterBean.setModifyDate(new Date());
                    for (String fieldName : enumFields) {
                        List<Object> attValues = formDataMasterBean.getDataList(fieldName);
                        if (attValues.size() > 0) {
                            enumItemIds.addAll(attValues);
                        }
                    }
                    // Custom controls are refreshed only for records that are kept.
                    cap4FormDataManager.refreshCustomControls(params);
                    formDataMasterBeans.add(formDataMasterBean);
                    dataIds.add(String.valueOf(formDataMasterBean.getId()));
                    sqliteIds.add(String.valueOf(id));
                    //为下次查询添加数据
                    Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<>();
                    //子表字段
                    Map<String, List<FormDataSubBean>> formDataSubBeans = formDataMasterBean.getSubTables();
                    for (Map.Entry<String, List<FormDataSubBean>> listEntry : formDataSubBeans.entrySet()) {
                        String subTableName = listEntry.getKey();
                        Map<String, List<Map<String, Object>>> subTableDatas = allSubDatas.get(subTableName);
                        List<FormDataSubBean> formDataSubBeanList = listEntry.getValue();
                        if (formDataSubBeanList != null) {
                            List<Map<String, Object>> currentList = new ArrayList<>();
                            for (FormDataSubBean formDataSubBean : formDataSubBeanList) {
                                currentList.add(formDataSubBean.getRowData());
                            }
                            if (subTableDatas == null) {
                                subTableDatas = new HashMap<>();
                                subTableDatas.put(String.valueOf(formDataMasterBean.getId()), currentList);
                                allSubDatas.put(subTableName, subTableDatas);
                            } else {
                                subTableDatas.put(String.valueOf(formDataMasterBean.getId()), currentList);
                                allSubDatas.put(subTableName, subTableDatas);
                            }
                        }
                    }
                    List<Map> curentMasterData = new ArrayList<>();
                    curentMasterData.add(formDataMasterBean.getRowData());
                    uniqueMarkMap.putAll(getCheckDbUniqueMark(formBean, allUniqueMark, curentMasterData, allSubDatas));
                }
            } else {
                formDataMasterBean.setModifyDate(new Date());
                for (String enumField : enumFields) {
                    List<Object> attValues = formDataMasterBean.getDataList(enumField);
                    if (attValues.size() > 0) {
                        enumItemIds.addAll(attValues);
                    }
                }
                cap4FormDataManager.refreshCustomControls(params);
                formDataMasterBeans.add(formDataMasterBean);
                dataIds.add(String.valueOf(formDataMasterBean.getId()));
                sqliteIds.add(String.valueOf(id));
                //为下次查询添加数据
                Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<>();
                //子表字段
                Map<String, List<FormDataSubBean>> formDataSubBeans = formDataMasterBean.getSubTables();
                for (Map.Entry<String, List<FormDataSubBean>> listEntry : formDataSubBeans.entrySet()) {
                    String subTableName = listEntry.getKey();
                    Map<String, List<Map<String, Object>>> subTableDatas = allSubDatas.get(subTableName);
                    List<FormDataSubBean> formDataSubBeanList = listEntry.getValue();
                    if (formDataSubBeanList != null) {
                        List<Map<String, Object>> currentList = new ArrayList<>();
                        for (FormDataSubBean formDataSubBean : formDataSubBeanList) {
                            currentList.add(formDataSubBean.getRowData());
                        }
                        if (subTableDatas == null) {
                            subTableDatas = new HashMap<>();
                            subTableDatas.put(String.valueOf(formDataMasterBean.getId()), currentList);
                            allSubDatas.put(subTableName, subTableDatas);
                        } else {
                            subTableDatas.put(String.valueOf(formDataMasterBean.getId()), currentList);
                            allSubDatas.put(subTableName, subTableDatas);
                        }
                    }
                }
                List<Map> curentMasterData = new ArrayList<>();
                curentMasterData.add(formDataMasterBean.getRowData());
                uniqueMarkMap.putAll(getCheckDbUniqueMark(formBean, allUniqueMark, curentMasterData, allSubDatas));
            }
            cap4FormManager.removeSessionMasterDataBean(formDataMasterBean.getId());
        }
        // Logs the elapsed time together with the number of records kept.
        LOGGER.info("批量修改，批量刷新，批量导入的修改时间："+(System.currentTimeMillis()-startTime)+"ms,数据条数="+dataIds.size());
        result.put("dataIds",dataIds);
        result.put("sqliteIds",sqliteIds);
        result.put("enumItemIds",enumItemIds);
        result.put("serialRecordLists",rserialRecordLists);
        result.put("formDataMasterBeans",formDataMasterBeans);
        return result;
    }



    /**
     * 处理sheetName
     */
    private  String getSheetName(String sheetName, String  sheetNameExpansionNum){
        // A blank name yields "_" followed by a long UUID, and the suffix is ignored.
        String result = "_"+UUIDLong.longUUID();
        if(Strings.isBlank(sheetName)) {
            return  result;
        }
        // A blank suffix is treated as empty, so only the cleaned and trimmed name is returned.
        if(Strings.isBlank(sheetNameExpansionNum)) {
            sheetNameExpansionNum = "";
        }
        // Removes colon, backslash, slash, question mark, asterisk and square brackets from the
        // name.
        Pattern pattern = Pattern.compile("\\\\s*|\\:|\\\\|\\/|\\?|\\*|\\[|\\]");
        Matcher matcher = pattern.matcher(sheetName);
        sheetName = matcher.replaceAll("");  // 将不能作为sheetName的字符过滤掉
        // Space is reserved for the suffix within the 31-character limit. With suffix "(2)", the
        // name is cut to 28 characters, giving 31 in total. The suffix must be at most 31
        // characters, or the end index becomes negative and substring throws.
        if(sheetName.length() > 31-sheetNameExpansionNum.length()) {  //sheetName最大长度限制为31
            sheetName = sheetName.substring(0, 31-sheetNameExpansionNum.length());
        }
        sheetName = sheetName+sheetNameExpansionNum;
        result = sheetName;
        return result;
    }


    // Groups the DAO's rows by form data id, keeping the DAO's order within each list. No rows
    // gives an empty map.
    private Map<Long, List<FormSerialCalculateRecord>> getAllSerialNumberByFormId(Long formId,List<Long> formDataIds)throws BusinessException{
        Map<Long, List<FormSerialCalculateRecord>> formSerialCalculateRecordMaps = new HashMap<>();
        List<FormSerialCalculateRecord> formSerialCalculateRecordList = serialCalculateRecordDAO.selectAllSerialNumberByFormData(formId,formDataIds);
        for(FormSerialCalculateRecord formSerialCalculateRecord:formSerialCalculateRecordList) {
            Long dataId = formSerialCalculateRecord.getFormDataId();
            List<FormSerialCalculateRecord> oneDataFormSerialCalculateRecords = formSerialCalculateRecordMaps.get(dataId);
            if(oneDataFormSerialCalculateRecords==null){
                oneDataFormSerialCalculateRecords = new ArrayList<>();
                oneDataFormSerialCalculateRecords.add(formSerialCalculateRecord);
                formSerialCalculateRecordMaps.put(dataId,oneDataFormSerialCalculateRecords);
            }else{
                oneDataFormSerialCalculateRecords.add(formSerialCalculateRecord);
                formSerialCalculateRecordMaps.put(dataId,oneDataFormSerialCalculateRecords);
            }
        }
        return formSerialCalculateRecordMaps;
    }

}
