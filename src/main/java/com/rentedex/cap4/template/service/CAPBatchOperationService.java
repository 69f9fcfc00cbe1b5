package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManager;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.task.TaskExecuteManager;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.content.mainbody.MainbodyManager;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.excel.FileToExcelManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.base.serialNumber.SerialCalculateRecordDAO;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Batch import and export of form data. Public methods never throw; they return a map whose "code"
 * and "message" report the outcome, and they return early on the first failed check.
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);
    /**
     * Result codes: 3000 is success, 3001 is a missing parameter and 3002 is a caught exception.
     * The other codes pair with the message that follows each one.
     */
    private static final String CODE = "3000";
    private static final String MESSAGE = "this option is success!";
    private static final String CODE1 = "3001";
    private static final String MESSAGE1 = "this param %s is null!";
    private static final String CODE2 = "3002";
    private static final String MESSAGE2 = "%s option exception!";
    private static final String CODE3 = "3003";
    private static final String MESSAGE3 = "excel data is empty";
    private static final String CODE4 = "3004";
    private static final String MESSAGE4 = "more than %s lines!";
    private static final String CODE5 = "3005";
    private static final String MESSAGE5 = "non excel standard template!";
    private static final String CODE6 = "3006";
    private static final String MESSAGE6 = "%s table not exist!";
    private static final String FORM_ID = "formId";
    private static final String FORM_MASTER_ID = "formMasterId";
    private static final String PRE_RECORD_ID = "preRecordId";
    private static final String INIT = "init";
    private static final String MODULE_ID = "moduleId";
    private static final String IS_DO_TRIGGER = "isDoTrigger";
    private static final String FIRST_RECORD_ID = "firstRecordId";
    private static final String TYPE = "type";
    private static final String FILE_ID = "fileId";
    private static final String RIGHT_ID = "rightId";
    private static final String SHEET_NAME = "sheetName";
    private static final String FIELD_NAME = "fieldName";
    private static final String OLD_VALUE = "oldValue";
    private static final String NEW_VALUE = "newValue";
    private static final String TABLE_NAME = "tableName";
    private static final String CHINESE_DELIMITER = "、";
    private static final String ID = "id";
    private static final String DATA = "data";
    private static final String VARCHAR = " VARCHAR(4000)";
    private static final String EXCEL_DATAS = "excelDatas";
    private static final String ERROR_FILE_NAME = "失败记录";
    private static final String ERROR_EXPLAIN = "失败说明";
    private static final String NOT_TRIGGER_FILE_NAME = "未执行触发事件记录";
    private static final String REMARKS_TEMPLATE = "表单名：%s\r操作时间：%s";
    private static final String EXPORT_SUB_DATA_TEMPLATE = "不支持%s数据导出。";
    private static final String RELACE_REGEX = "\\\\s*|\\:|\\\\|\\/|\\?|\\*|\\[|\\]";
    private static final String NOT_AUTH_FIELD_INFO = "以下数据列是当前状态属于非编辑权限，将在导入时自动忽略，不做导入：";
    private static final String RELATION_ENUM_FIELD_INFO = "以下数据列属于多级枚举字段，必须多层级一起导入。未找到其他层级字段时，将在导入时自动忽略：";
    private static final String NOT_SUPPORT_FIELD_INFO = "以下数据列不支持导入，将在导入时自动忽略：";
    private static final String AUTE_BACKFILL_FIELD_INFO = "以下数据列将在导入后由系统重新计算并赋值：";
    /**
     * Excel caps a sheet name at 31 characters.
     */
    private static final int SHEET_NAME_LENGTH = 31;
    private static final int SQLITE_LIMIT = 300;
    private static final String PAGE = "1";
    private static final String SIZE = "20";
    private static final int TOTAL_LINE = 10000;
    private static final int SUB_TOTAL_LINE = 1000;
    private static final Date DATE = DateUtil.toDate("1900-01-01", "yyyy-MM-dd");
    private static final Date DATE_TIME = DateUtil.toDate("1900-01-01 00:00:00", "yyyy-MM-dd HH:mm:ss");
    private static final int SHEET_MAX_ROW = 90000;
    private static final int ROW_ACCESS_WINDOW_SIZE = 100;
    private static final int EXPORT_PAGE_SIZE = 900;

    private FileManager fileManager;
    private FileToExcelManager fileToExcelManager;
    private EnumManager enumManagerNew;
    private MainbodyManager ctpMainbodyManager;
    private CAP4FormTriggerManager cap4FormTriggerManager;
    private TaskExecuteManager taskExecuteManager;
    private SerialCalRecordManager serialCalRecordManager;
    private SerialCalculateRecordDAO serialCalculateRecordDAO;
    private CAPFormDataCacheManager capFormDataCacheManager;
    
    /**
     * Looked up when the instance is built, so the application context must already hold this bean
     * at that point.
     */
    private JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");

    /**
     * Reads the given columns of a form table, or every column if none are given. Table and column
     * names go into the SQL text as is; only the ids are bound as parameters.
     */
    private List<Map> getTableDataList(String table,List<String> fieldNames,List<Object> ids) throws BusinessException{
        StringBuilder sql = new StringBuilder();
        if (fieldNames != null && !fieldNames.isEmpty()) {
            StringBuilder fieldNameSb = new StringBuilder();
            for (int i = 0; i < fieldNames.size(); i++) {
                if (i == fieldNames.size() - 1) {
                    fieldNameSb.append(fieldNames.get(i));
                } else {
                    fieldNameSb.append(fieldNames.get(i)).append(",");
                }
            }
            sql.append("SELECT ").append(fieldNameSb.toString()).append(" FROM ").append(table);
        } else {
            sql.append("SELECT * FROM ").append(table);
        }
        // Without ids there is no WHERE and no ORDER BY, so every row comes back in no set order.
        if (ids != null && !ids.isEmpty()) {
            // A table whose name starts with "formmain" is matched on its own id. Any other table
            // is matched on formmain_id, which returns all of its rows for the given master
            // records.
            if(table.startsWith("formmain")){
                sql.append(" WHERE ").append(Enums.MasterTableField.id.getKey()).append(" IN (");
            }else{
                sql.append(" WHERE ").append(Enums.SubTableField.formmain_id.getKey()).append(" IN (");
            }
            // One placeholder per id, for example 3 ids give "IN (?,?,?)".
            int j = ids.size();
            for (int i = 0; i < j; i++) {
                if (i == j - 1) {
                    sql.append("?");
                } else {
                    sql.append("?,");
                }
            }
            // Rows are ordered by the sort column, so every table queried with ids must have that
            // column.
            sql.append(") ORDER BY sort ASC");
        } else {
            // An empty parameter list matches the SQL above, which has no placeholders.
            ids = new ArrayList<>();
        }
        List<Map> mapList = cap4FormDataDAO.selectDataBySql(sql.toString(), ids);
        return mapList;
    }

    /**
     * Lists the visible sheets of an uploaded workbook. A blank fileId gives code 3001 with an
     * empty data list.
     */
    public Map<String, Object> getExcelSheets(String fileId) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("code", CODE);
        result.put("message", MESSAGE);
        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
        result.put(DATA, datas);
        if(Strings.isBlank(fileId)) {
            result.put("code", CODE1);
            result.put("message", String.format(MESSAGE1, FILE_ID));
            return result;
        }
        InputStream inputStream = null;
        Workbook workbook = null;
        try {
            // A fileId that is not a number throws NumberFormatException. The generic catch
            // handles it and reports it as a workbook creation failure.
            File file = fileManager.getFile(Long.valueOf(fileId));
            inputStream = new FileInputStream(file);
            workbook = WorkbookFactory.create(inputStream);

            Integer num = workbook.getNumberOfSheets();
            for (Integer i = 0; i < num; i++) {
                Map<String, Object> sheet = new HashMap<String, Object>();
                Boolean isSheetHidden = workbook.isSheetHidden(i);

                if (!isSheetHidden) { // 忽略隐藏sheet
                    sheet.put("name", workbook.getSheetName(i));
                    // Index is the position in the whole workbook, so hidden sheets leave gaps.
                    // With sheets 0 and 2 visible and sheet 1 hidden, the indexes are 0 and 2.
                    sheet.put("index", i);
                    datas.add(sheet);
                }
            }
        } catch (BusinessException e) {
            LOGGER.error("getExcelSheets.fileManager.getFile.BusinessException fileId="+fileId, e);
            result.put("code", CODE2);
            result.put("message", String.format(MESSAGE2,"getExcelSheets.fileManager.getFile"));
        } catch (FileNotFoundException e) {
            LOGGER.error("getExcelSheets.new.FileInputStream.FileNotFoundException fileId="+fileId, e);
            result.put("code", CODE2);
            result.put("message", String.format(MESSAGE2,"getExcelSheets.new.FileInputStream"));
        } catch (Exception e) {
            LOGGER.error("getExcelSheets.WorkbookFactory.create.Exception fileId="+fileId, e);
            result.put("code", CODE2);
            result.put("message", String.format(MESSAGE2,"getExcelSheets.WorkbookFactory.create"));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LOGGER.error("getExcelSheets.in.close.IOException", e);
                }
            }
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (IOException e) {
                    LOGGER.error("getExcelSheets.workbook.close.IOException", e);
                }
            }
        }
        return result;
    }

    /**
     * Sends the request to sub-table import or to the unflow form import. formId, fileId and
     * sheetName are always required.
     */
    public Map<String, Object> importFormExcelDatas(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", CODE);
        result.put("message", MESSAGE);

        String formId = (String) params.get(FORM_ID);
        String fileId = (String) params.get(FILE_ID);
        String sheetName = (String) params.get(SHEET_NAME);
        String type = (String) params.get(TYPE);

        if (Strings.isBlank(formId) || Strings.isBlank(fileId) || Strings.isBlank(sheetName)) {
            result.put("code", CODE1);
            result.put("message", String.format(MESSAGE1, FORM_ID + " or " + FILE_ID + " or " + SHEET_NAME));
            return result;
        }

        // Any type other than the sub-table import key, including null, goes to the unflow form
        // import.
        if(CAPBusinessEnum.BatchOperationEnum.BATCH_SUB_IMPORT.getKey().equals(type)){
            String formMasterId = (String) params.get(FORM_MASTER_ID);
            String rightId = (String) params.get(RIGHT_ID);
            String tableName = (String) params.get(TABLE_NAME);

            if(Strings.isBlank(rightId) || Strings.isBlank(tableName) || Strings.isBlank(formMasterId)){
                result.put("code", CODE1);
                result.put("message", String.format(MESSAGE1, RIGHT_ID + " or " + TABLE_NAME+ " or " + FORM_MASTER_ID));
                return result;
            }
            // The callee's map replaces the default success result entirely.
            result = importSubTableExcelDatas(formMasterId,formId, fileId, sheetName, rightId, tableName,type);
        }else{
            result = importUnflowFormDatas(formId, fileId, sheetName);
        }

        return result;
    }

    /**
     * 校验是否有字段权限
     * @param subDataIdMaps 当前用户拥有权限的子表数据
     * @return 返回ture为只读权限
     */
    private boolean checkFieldAuth(Map<String,FormAuthViewFieldBean> apartAuthMap,FormFieldBean formFieldBean,FormAuthViewBean formAuthViewBean,Map<String,String>subDataIdMaps){
        boolean result = false;
        String fieldName = formFieldBean.getName();
        boolean hasFieldNewAuth = false;
        for (Map.Entry<String,FormAuthViewFieldBean> entry:apartAuthMap.entrySet()){

            String tempFieldName = entry.getKey();
            if(!tempFieldName.startsWith(fieldName)){
                continue;
            }
            // Keys look like "<fieldName>_<subId>", for example "field0001_123" gives subId "123".
            // Every key that starts with a field name must contain "_".
            String subId = tempFieldName.split("_")[1];
            // Entries for rows the user has no access to are ignored.
            if(null == subDataIdMaps.get(subId)){
                continue;
            }
            FormAuthViewFieldBean formAuthViewFieldBean = entry.getValue();
            if (Enums.FieldAccessType.browse.getKey().equals(formAuthViewFieldBean.getAccess())||
                    Enums.FieldAccessType.hide.getKey().equals(formAuthViewFieldBean.getAccess())) {
               // One browse or hide entry on any accessible row makes the whole field read-only.
               result = true;
               hasFieldNewAuth = true;
               break;
            }else{
                // An editable entry still counts as a per-row entry, so the view-level check below
                // is skipped.
                hasFieldNewAuth = true;
                continue;
            }
        }

        if(!hasFieldNewAuth){
            //主表字段或者子表字段都没拥有权限的，才可以走老版本权限控制
            FormAuthViewFieldBean authViewFieldBean = formAuthViewBean.getFormAuthorizationField(fieldName);
            if(Enums.FieldAccessType.browse.getKey().equals(authViewFieldBean.getAccess()) ||
                    Enums.FieldAccessType.hide.getKey().equals(authViewFieldBean.getAccess())){
                result = true;
            }
        }
        return  result;
    }

    //[ [F2,F3] , [F1...] ]
    private List<Set<String>> getEnumFieldTeams(FormBean formBean){
        List<Set<String>> enumFieldTeams = new ArrayList<>();
        Map<String,List<String>> enumRelationList = new HashMap<>();

        List<FormFieldBean> allFieldBeans = new ArrayList<>();
        List<FormTableBean> formTableBeans = formBean.getTableList();
        int j = formTableBeans.size();
        for (int i = 0; i < j; i++) {
            FormTableBean formTableBean = formTableBeans.get(i);
            allFieldBeans.addAll(formTableBean.getFields());
        }


        for (FormFieldBean toFieldBean : allFieldBeans){
            // Only select fields take part, both as the child and as the parent named by
            // toRelationAttr.
            if(FormFieldComEnum.SELECT.getKey().equals(toFieldBean.getInputType())){
                FormRelation relation = toFieldBean.getFormRelation();
                if(relation != null){
                    FormFieldBean fromFieldBean = formBean.getFieldBeanByName(relation.getToRelationAttr());
                    if(FormFieldComEnum.SELECT.getKey().equals(fromFieldBean.getInputType())) {
                        // Collects parent name to child names. For example, F1 parent of F2 and F2
                        // parent of F3 gives F1->[F2] and F2->[F3].
                        List<String> toFields = enumRelationList.get(fromFieldBean.getName());
                        if(toFields == null){
                            toFields = new ArrayList<>();
                        }
                        toFields.add(toFieldBean.getName());

                        enumRelationList.put(fromFieldBean.getName(),toFields);
                    }
                }
            }
        }


        for(Map.Entry<String,List<String>> entry:enumRelationList.entrySet()){
            String fromField = entry.getKey();
            List<String> toFields = entry.getValue();
            // The parent joins its own list, giving [F2,F1] and [F3,F2].
            toFields.add(fromField);
            if(enumFieldTeams.size() == 0) {
                Set<String> teamFields = new HashSet<String>();
                teamFields.addAll(toFields);

                enumFieldTeams.add(teamFields);
            }else{
                boolean hasRetainFlag = false;
                int j1 = enumFieldTeams.size();
                for (int i = 0;i < j1;i++){
                    Set<String> teamFields = enumFieldTeams.get(i);
                    // retainAll runs on a copy, so the overlap test does not shrink the stored
                    // team.
                    Set<String> tempFields = new HashSet<String>(teamFields.size());
                    for(String tempField:teamFields){
                        tempFields.add(tempField);
                    }
                    tempFields.retainAll(toFields);
                    // A list that shares a field with a team is merged into the first such team.
                    // In the example, [F3,F2] shares F2, which yields {F1,F2,F3}.
                    if(tempFields.size() > 0){
                        teamFields.addAll(toFields);

                        hasRetainFlag = false;
                        break;
                    }else{
                        hasRetainFlag = true;
                    }
                }
                // Reached as true only when no existing team overlapped, so the list starts a new
                // team.
                if(hasRetainFlag) {
                    Set<String> teamFieldss = new HashSet<String>();
                    teamFieldss.addAll(toFields);

                    enumFieldTeams.add(teamFieldss);
                }
            }
        }


        return enumFieldTeams;
    }

    /**
     * Drops every enum hierarchy that the sheet covers only in part. If any member of a team has
     * no column in fieldNameIndexMap, the present members are removed from both maps. Their
     * display names are added to relationEnumField, joined by "、". Every index in
     * fieldNameIndexMap must have an entry in indexFieldMap.
     */
    private void deleteErrorEnumField(StringBuilder relationEnumField,
                                      List<Set<String>> enumFieldTeams,
                                      Map<Integer,FormFieldBean> indexFieldMap,
                                      Map<String,Integer> fieldNameIndexMap
                                      ){
        for (Set<String> enumFieldTeam : enumFieldTeams){
            List<String> fieldNames = new ArrayList<>();
            boolean hasAllEnumField = true;
            for(String enumField:enumFieldTeam) {
                Integer index = fieldNameIndexMap.get(enumField);
                if (index == null) {
                    hasAllEnumField = false;
                    continue;
                }
                fieldNames.add(enumField);
            }

            // A fully present team is kept. For example, with team {F1,F2,F3} and only F1 and F2
            // in the sheet, both are removed.
            if(!hasAllEnumField) {
                int j = fieldNames.size();
                for (int i = 0; i < j; i++) {
                    String fieldName = fieldNames.get(i);
                    Integer index = fieldNameIndexMap.get(fieldName);
                    FormFieldBean formFieldBean = indexFieldMap.get(index);
                    indexFieldMap.remove(index);
                    fieldNameIndexMap.remove(fieldName);
                    if (i == j - 1) {
                        relationEnumField.append(formFieldBean.getDisplay());
                    } else {
                        relationEnumField.append(formFieldBean.getDisplay()).append(CHINESE_DELIMITER);
                    }
                }
            }

        }
    }

}
