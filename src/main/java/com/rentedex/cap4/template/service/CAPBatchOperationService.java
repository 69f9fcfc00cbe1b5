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
import com.rentedex.apps.index.api.IndexApi;
import com.rentedex.cap4.cache.TrackTableListener_CAP4Dynamic;
import com.rentedex.cap4.form.bean.FormAuthorizationTableBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.ImpResultBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.event.FormDataAfterSubmitEvent;
import com.rentedex.cap4.form.util.FormLogUtil;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.cap4.monitor.uniqueIndex.unit.FormUniqueIndexForCap4;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.BatchValidateRulesEnum;
import com.rentedex.cap4.template.constant.CAPBusinessEnum.TrueOrFalseEnum;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.util.SQLWildcardUtil;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.event.EventDispatcher;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMSQLOperation;
import com.rentedex.ctp.monitor.util.UniqueIndexUtil;
import com.rentedex.ctp.report.engine.api.ReportUtil;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFDataValidation;
import org.apache.poi.xssf.usermodel.XSSFDataValidationConstraint;
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper;
import org.apache.poi.xssf.usermodel.XSSFName;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import www.seeyon.com.utils.UUIDUtil;

/**
 * Batch import and export of form data. Public methods never throw; they return a map whose "code"
 * and "message" report the outcome, and they return early on the first failed check.
 *
 * CAP4数据批量操作 service
 * Stages Excel rows for batch import of forms in SQLite tables named after the form tables, so
 * they can be validated and read back page by page.
 * Applies one validated new value to a field of a form's staging data kept in SQLite, either to a
 * single row or to every row holding the same old value. It also keeps cascading select fields and
 * the per-row error_flag consistent with the new value.
 * Handles the Excel batch import, batch update and sub table import of a form. Rows are read from
 * a staged SQLite file and results come back as a map with "code", "message" and "data".
 * <p>Title       : 表单数据批量操作,批量导入删除等</p>
 * Reruns triggers for batch update or batch refresh, or records the rows that could not be
 * triggered, then writes the changed form rows with sub-table inserts and updates split apart.
 * Staged rows are read from SQLite.
 * Batch import and delete of form data held in SQLite. Results are maps with a "code" of 3000 for
 * success and 300x for each failure.
 * Serves the batch export requests of unflowed form data. Result codes are "3000" for success,
 * "3001" for a missing parameter and "3002" for an export that threw a BusinessException.
 * Description : 批量操作服务
 * Stages the rows chosen for batch update into SQLite tables, one for the master table and one per
 * sub table. Each field and each row is marked with its validation result.
 * Batch operations on unflow form data. Rows are staged in a SQLite table named after the form's
 * master table, so failure records can be exported and triggers run afterwards.
 * 数据管理 批量操作服务类
 */
@SuppressWarnings({"unchecked"})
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
    /**
     * Lower bound for date cells. Any date before 1900-01-01 is rejected as a format error.
     */
    private static final Date DATE = DateUtil.toDate("1900-01-01", "yyyy-MM-dd");
    /**
     * Lower bound for date-time cells. Any value before 1900-01-01 00:00 is rejected as a format
     * error.
     */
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
     * The monitor service is looked up from the application context once, when the instance is
     * built.
     */
    //日志监控Service
    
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
                if ((lists.size() - startDataRow) > SUB_TOTAL_LINE) {
                    result.put("code", "3004");
                    result.put("message", String.format("more than %s lines!", Integer.valueOf(SUB_TOTAL_LINE)));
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

    /**
     * 删除SQLite中主表及子表
     */
    private void deleteTable(FormBean formBean, Connection connection) {
        // One try covers all deletions, so an SQLException on the master table skips the sub
        // tables too. The error is logged and not rethrown. A null form or connection makes this a
        // no-op.
        try {
            if (formBean != null && connection != null) {
                if (CAPSQLiteUtil.isExistTable(connection, formBean.getMasterTableBean().getTableName())) {
                    CAPSQLiteUtil.deleteTable(connection, formBean.getMasterTableBean().getTableName());
                }
                List<FormTableBean> subTableBeans = formBean.getSubTableBean();
                for (FormTableBean formTableBean : subTableBeans) {
                    if (CAPSQLiteUtil.isExistTable(connection, formTableBean.getTableName())) {
                        CAPSQLiteUtil.deleteTable(connection, formTableBean.getTableName());
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.error("deleteTable.SQLException", e);
        }
    }

    /**
     * 业务处理类（Excel批量导入，更新，子表导入）
     */
    public Map<String, Object> transFormExcelDatas(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> data = new HashMap<String, Object>();

        // "3000" means success, "3001" a missing parameter, and "3002" a failure while processing.
        result.put("code", "3000");
        result.put("message", "this option is success!");
        result.put("data", data);
        String formId = (String) params.get("formId");
        String type = (String) params.get("type");
        // If type matches none of the three keys, this stays null and no monitor call is started.
        // The default "3000" result is then returned with empty data.
        JMCallingObj jmCallingObj = null;
        try {
            if (Strings.isBlank(formId) || Strings.isBlank(type)) {
                result.put("code", "3001");
                result.put("message", String.format("this param %s is null!", "formId or type"));
                return result;
            } else {
                if (CAPBusinessEnum.BatchOperationEnum.BATCH_IMPORT.getKey().equals(type)) {
                    // A non-numeric formId throws NumberFormatException, which the catch below
                    // does not handle. The finally block still runs.
                    jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId),
                            CAPBusinessEnum.BatchOperationEnum.BATCH_IMPORT.getExplain(),
                            "CAPBatchOperationService.transFormExcelDatas", AppContext.currentUserName());
                    List<Map<String, Object>> uniqueMarks = CAPParamUtil.getParamsListByKey(params, "uniqueMarks");
                    String isDoTrigger = (String) params.get("isDoTrigger");
                    String moduleId = (String) params.get("moduleId");
                    Map<String, Object> tableFileds = CAPParamUtil.getParamsMapByKey(params, "tableFileds");
                    // This early return happens after putJMCall. The finally block still ends the
                    // monitor call.
                    if (Strings.isBlank(moduleId) || tableFileds == null) {
                        result.put("code", "3001");
                        result.put("message", String.format("this param %s is null!", "moduleId or tableFileds"));
                        return result;
                    } else {
                        result = transImportFormExcelDatas(formId, moduleId, isDoTrigger,
                                tableFileds, uniqueMarks, type);
                    }

                } else if (CAPBusinessEnum.BatchOperationEnum.BATCH_UPDATE.getKey().equals(type)) {
                    jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId),
                            CAPBusinessEnum.BatchOperationEnum.BATCH_UPDATE.getExplain(),
                            "CAPBatchOperationService.transFormExcelDatas", AppContext.currentUserName());
                    Map<String, Object> ids = CAPParamUtil.getParamsMapByKey(params, "ids");
                    String isDoTrigger = (String) params.get("isDoTrigger");
                    String moduleId = (String) params.get("moduleId");
                    if (Strings.isBlank(moduleId) || ids == null) {
                        result.put("code", "3001");
                        result.put("message", String.format("this param %s is null!", "moduleId or ids"));
                        return result;
                    } else {
                        result = transUpdateFormExcelDatas(formId, moduleId, isDoTrigger, ids, type);
                    }
                } else if (CAPBusinessEnum.BatchOperationEnum.BATCH_SUB_IMPORT.getKey().equals(type)) {
                    jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId),
                            CAPBusinessEnum.BatchOperationEnum.BATCH_SUB_IMPORT.getExplain(),
                            "CAPBatchOperationService.transFormExcelDatas", AppContext.currentUserName());
                    String tableName = (String) params.get("tableName");
                    String formMasterId = (String) params.get("formMasterId");
                    String rightId = (String) params.get("rightId");
                    Map<String, Object> tableFileds = CAPParamUtil.getParamsMapByKey(params, "tableFileds");
                    if (Strings.isBlank(tableName) || Strings.isBlank(formMasterId)
                            || Strings.isBlank(rightId) || tableFileds == null) {
                        result.put("code", "3001");
                        result.put("message", String.format("this param %s is null!", "tableName or formMasterId or rightId or tableFileds"));
                        return result;
                    } else {
                        String preRecordId = CAPParamUtil.getString(params, "preRecordId");
                        String firstRecordId = CAPParamUtil.getString(params, "firstRecordId");
                        result = transImportSubTableExcelDatas(formId, formMasterId,
                                preRecordId, firstRecordId, rightId, tableName, tableFileds, type);
                    }
                }
            }
        } catch (BusinessException e) {
            LOGGER.error(e.getMessage(), e);
            return result;
        } finally {
            // Runs on every return after a monitor call was started. A failure while ending it is
            // only logged, so it never replaces the result being returned.
            try {
                if (jmCallingObj != null) {
                    jmMonitorService.endJMCall(jmCallingObj);
                }
            } catch (BusinessException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    /**
     * 子表批量导入处理
     */
    @SuppressWarnings({"Duplicates", "ConstantConditions"})
    private Map<String, Object> transImportSubTableExcelDatas(String formId, String formMasterId,
                                                              String preRecordId,
                                                              String firstRecordId, String rightId,
                                                              String tableName,
                                                              Map<String, Object> tableFileds,
                                                              String type) {

        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> data = new HashMap<String, Object>();
        List<Map<String, String>> datas = new ArrayList<>();
        data.put("datas", datas);
        result.put("code", "3000");
        result.put("message", "this option is success!");
        result.put("data", data);
        Connection connection = null;
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        try {
            List<FormFieldBean> fieldList = new ArrayList<>();
            List<String> fieldNameList = new ArrayList<>();
            FormTableBean formTableBean = formBean.getTableByTableName(tableName);
            FormDataMasterBean cacheFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(Long.valueOf(formMasterId));
            FormAuthViewBean formAuthViewBean = null;
            // A view right stored on the cached master data wins over rightId. rightId is only
            // looked up when none is stored.
            if (cacheFormDataMasterBean.getExtraMap().containsKey("viewRight")) {
                formAuthViewBean = (FormAuthViewBean) cacheFormDataMasterBean.getExtraAttr("viewRight");
            }
            if (formAuthViewBean == null) {
                formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightId));
            }
            FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());
            //获得当前视图的字段
            Map<String, FormFieldBean> viewFieldbeans = getTableFieldBeans(formBean, formViewBean, tableName);
            // tableFileds maps a table name to its field names joined by commas. For example,
            // "field0001,field0002" gives two candidate columns.
            String[] fieldArray = String.valueOf(tableFileds.get(tableName)).split(",");
            //导入字段合法校验
            for (String fieldName : fieldArray) {
                // A field is kept only if checkSubField accepts it and the current view shows it.
                // fieldList and fieldNameList grow together, so their indexes match, and the size
                // of fieldList is the column count of the failure export.
                if (checkSubField(formTableBean.getFieldBeanByName(fieldName)) && viewFieldbeans.get(fieldName) != null) {
                    fieldList.add(formTableBean.getFieldBeanByName(fieldName));
                    fieldNameList.add(fieldName);
                }
            }
            String masterTableName = formBean.getMasterTableBean().getTableName();
            // The SQLite file is named from the master table even for a sub table import. The
            // staged rows are read from the table with the sub table's own name.
            connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
            StringBuilder selectDataSql = new StringBuilder("SELECT * FROM ").append(formTableBean.getTableName());
            // 读取Excel中所有数据
            List<Map<String, Object>> sqliteDatas = CAPSQLiteUtil.select(connection, selectDataSql.toString(), null);
            //记录子表 第一行是否有值
            if (Strings.isNotBlank(firstRecordId)) {
                FormDataSubBean formDataSubBean = cacheFormDataMasterBean.getFormDataSubBeanById(tableName, Long.valueOf(firstRecordId));
                if (formDataSubBean == null || formDataSubBean.isEmpty()) {
                    data.put("firstIsNull", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
                } else {
                    data.put("firstIsNull", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
                }
            }
            // A non-numeric preRecordId throws NumberFormatException, which neither catch below
            // handles. When it is null, the first row is added without a position. After that each
            // row is placed after the one added before it, so the Excel order is kept.
            Long preId = (preRecordId == null) ? null : Long.valueOf(preRecordId);
            int successImportCount = 0;
            int failImportCount = 0;
            List<Map<String, Object>> subDataMaps = new ArrayList<Map<String, Object>>();
            Set<FormFieldBean> eachFields = new HashSet<FormFieldBean>();
            eachFields.addAll(formBean.getMasterTableBean().getFields());
            eachFields.addAll(formTableBean.getFields());
            for (FormFieldBean formFieldBean : eachFields) {
                if (formFieldBean == null || formFieldBean.isConstantField() || !formFieldBean.isInInnerRelation()) {
                    continue;
                }
                if (!FormFieldComEnum.SELECT.getKey().equalsIgnoreCase(formFieldBean.getInputType())) {

                }
            }
            List<Long> importSubIds = new ArrayList<Long>();
            for (int i = 0; i < sqliteDatas.size(); i++) {
                Map<String, Object> sqliteOneLineData = sqliteDatas.get(i);
                Map<String, Object> dbData = new HashMap<>(fieldNameList.size());
                Map<String, Object> oneLineDataResult = getFormDataMap(formBean, sqliteOneLineData, dbData, fieldNameList);
                // The row is accepted when the "flag" entry is true. dbData then holds the
                // converted cell values keyed by field name.
                if ((Boolean) oneLineDataResult.get("flag")) {
                    FormDataSubBean formDataSubBean = new FormDataSubBean(formTableBean, cacheFormDataMasterBean,
                            new boolean[]{true});
                    if (preId != null) {
                        cacheFormDataMasterBean.addSubData(tableName, formDataSubBean, preId);
                    } else {
                        cacheFormDataMasterBean.addSubData(tableName, formDataSubBean);
                    }
                    preId = formDataSubBean.getId();
                    //计算默认值
                    for (FormFieldBean formFieldBean : formTableBean.getFields()) {
                        cap4FormDataManager.procFieldDefaultVal(formDataSubBean, formAuthViewBean, false, formFieldBean);
                        if (dbData.get(formFieldBean.getName()) != null) {
                            formDataSubBean.addFieldValue(formFieldBean.getName(), dbData.get(formFieldBean.getName()));
                            cacheFormDataMasterBean.addFieldChanges4Calc(formFieldBean,
                                    dbData.get(formFieldBean.getName()), formDataSubBean);
                        }
                    }
                    importSubIds.add(formDataSubBean.getId());
                    successImportCount++;
                } else {
                    // A failed row is recorded under its zero-based position in the SQLite result.
                    addErrorData(subDataMaps, i, oneLineDataResult);
                    failImportCount++;
                }
            }
            Map<String, Map<String, Object>> tableName2DataMaps = new HashMap<String, Map<String, Object>>();
            //数据库中正常数据进行计算
            if (successImportCount > 0) {
                Map<String, List<Long>> tableName2AddSubIds = new HashMap<>();
                tableName2AddSubIds.put(tableName, importSubIds);
                // The first-row merge runs only when the import is not placed after an existing
                // record.
                if (preRecordId == null) {
                    mergeFirstDelete2Result(cacheFormDataMasterBean, tableName2DataMaps, tableName2AddSubIds, null, null);
                }
                Set<String> fillBackFields = capRuntimeCalcManager
                        .execCalcAll(formBean, cacheFormDataMasterBean, formAuthViewBean, tableName2AddSubIds);
                capRuntimeCalcManager.buildCalcAllResult(formBean, cacheFormDataMasterBean, formAuthViewBean,
                        tableName2AddSubIds, fillBackFields, CAPBusinessEnum.SubBeanNewFrom.IMPORT, tableName2DataMaps);
            }
            data.put("tableData", tableName2DataMaps);
            //导出失败数据
            if (failImportCount != 0) {
                String titleName = formTableBean.getDisplay();
                List<Map<String, Object>> tableList = new ArrayList<>();
                Map<String, Object> tableMap = new HashMap<>();
                tableMap.put("fieldList", fieldList);
                tableList.add(tableMap);

                Map<String, String> fileInfo = exportExcelFile("失败记录", formId, titleName, tableList, fieldList.size(),
                        subDataMaps, new HashMap<>(), true, null);
                data.put("failRecord", fileInfo);
            }
            data.put("successImportCount", "" + successImportCount);
            data.put("formName", formTableBean.getDisplay());
            data.put("failImportCount", "" + failImportCount);
        } catch (SQLException e) {
            LOGGER.error("transImportSubTableExcelDatas.SQLException", e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "transImportSubTableExcelDatas.SQLException"));
            return result;
        } catch (BusinessException e) {
            LOGGER.error("transImportSubTableExcelDatas.BusinessException", e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "transImportSubTableExcelDatas.BusinessException"));
            return result;
        } finally {
            //关闭连接
            CAPSQLiteUtil.closeConnection(connection);
            // 删除SqLite数据文件
            deleteSqliteDbFile(formId);
        }
        return result;
    }

    /**
     * Splits the staged master rows into two id lists. A master row counts as a success only when
     * its own error_flag is '0' and no imported sub table holds a row flagged '1' for it. It
     * counts as an error when its own flag is '1' or any such sub row points to it. A row whose
     * flag is neither '0' nor '1' and has no failed sub rows lands in neither list.
     */
    private Map<String, List<Map<String, Object>>> getSqliteDataIds(String masterTableName,
                                                                   Set<String> inprotTableNames,
                                                                   Connection connection) throws SQLException {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        StringBuilder selectSuccessMasterDataSql = new StringBuilder("SELECT id FROM ").
                append(masterTableName).append(" WHERE ").
                append(masterTableName).append(".error_flag = '0'");
        StringBuilder selectErrorMasterDataSql = new StringBuilder("SELECT id FROM ").
                append(masterTableName).append(" WHERE ").
                append(masterTableName).append(".error_flag = '1'");
        for (String subTableName : inprotTableNames) {
            // 校验表是否存在
            if (CAPSQLiteUtil.isExistTable(connection, subTableName) && Strings.isNotBlank(masterTableName) && !subTableName.startsWith("formmain")) {
                // With master formmain_1 and sub table formson_2, this adds " AND formmain_1.id
                // NOT IN (SELECT DISTINCT formmain_id FROM formson_2 WHERE formson_2.error_flag =
                // '1')". In SQL, one NULL formmain_id among those rows makes NOT IN match no
                // master row at all.
                selectSuccessMasterDataSql.append(" AND ").
                        append(masterTableName).append(".id").
                        append(" NOT IN (SELECT DISTINCT formmain_id FROM ").
                        append(subTableName).append(" WHERE ").
                        append(subTableName).append(".error_flag = '1')");

                // The error query grows only by OR terms, so joining more tables can only widen
                // the error list.
                selectErrorMasterDataSql.append(" OR ").
                        append(masterTableName).append(".id").
                        append(" IN (SELECT DISTINCT formmain_id FROM ").
                        append(subTableName).append(" WHERE ").
                        append(subTableName).append(".error_flag = '1')");
            }
        }
        List<Map<String, Object>> successMasterIds = CAPSQLiteUtil.select(connection, selectSuccessMasterDataSql.toString(), null);
        List<Map<String, Object>> errorMasterIds = CAPSQLiteUtil.select(connection, selectErrorMasterDataSql.toString(), null);
        result.put("successMasterIds", successMasterIds);
        result.put("errorMasterIds", errorMasterIds);
        return result;
    }
	
	/**
	 * Applies the staged batch-update rows for a form and returns a map with "code", "message" and
	 * "data". Code "3000" is preset and kept on success; "3002" replaces it on SQL or business
	 * errors.
	 */
	private Map<String, Object> transUpdateFormExcelDatas(String formId, String bindAuthId, String isDoTrigger, Map<String, Object> ids, String type) {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> data = new HashMap<String, Object>();
		result.put("code", "3000");
		result.put("message", "this option is success!");
		result.put("data", data);
		FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
		Connection connection = null;
		try {
			//1、取出所有待更新字段
			String masterTableName = formBean.getMasterTableBean().getTableName();
			// No master ids means nothing to update. This returns zero counts before any SQLite
			// connection is opened.
			if(ids.get(masterTableName) == null || ((List)ids.get(masterTableName)).isEmpty()) {
				data.put("successImportCount", "0");
				data.put("formName", formBean.getFormName());
				data.put("failImportCount", "0");
				return result;
			}
			List<FormFieldBean> updateFields = cap4FormDataManager.getBatchUpdateFieldBeans(formBean, bindAuthId);;
			List<Set<String>> enumFieldTeams = getEnumFieldTeams(formBean);
			Map<Integer, FormFieldBean> indexFieldMap = new HashMap<Integer, FormFieldBean>();
			Map<String, Integer> fieldNameIndexMap = new HashMap<String, Integer>();
			for(int i=0; i < updateFields.size(); i++) {
				indexFieldMap.put(i, updateFields.get(i));
				fieldNameIndexMap.put(updateFields.get(i).getName(), i);
			}
			// Must run before fields are grouped below, because grouping iterates indexFieldMap as
			// this call leaves it.
			deleteErrorEnumField(new StringBuilder(), enumFieldTeams, indexFieldMap, fieldNameIndexMap);
			Map<String, String> changedFields = new HashMap<String, String>(updateFields.size());
			// Linked maps keep tables in first-seen order, which the failure export and field
			// counting then follow.
			Map<String, List<String>> tableFieldNames = new LinkedHashMap<String, List<String>>();
			Map<String, List<FormFieldBean>> tableFieldBeans = new LinkedHashMap<String, List<FormFieldBean>>();
			List<String> enumFields = new ArrayList<String>();
			for(FormFieldBean formFieldBean : indexFieldMap.values()) {
				String tableName = formFieldBean.getOwnerTableName();
				List<String> fieldNames = tableFieldNames.get(tableName);
				if(fieldNames == null) {
					fieldNames = new ArrayList<String>();
				}
				fieldNames.add(formFieldBean.getName());
				tableFieldNames.put(tableName, fieldNames);
				List<FormFieldBean> fieldBeans = tableFieldBeans.get(tableName);
				if(fieldBeans == null) {
					fieldBeans = new ArrayList<FormFieldBean>();
				}
				fieldBeans.add(formFieldBean);
				tableFieldBeans.put(tableName, fieldBeans);
				changedFields.put(formFieldBean.getName(), formFieldBean.getName());
				if(formFieldBean.isEnumField()) {
					enumFields.add(formFieldBean.getName());
				}
			}
			Map<Integer, String> allErrorSqliteDataIds = new HashMap<Integer, String>();
			FormAuthViewBean formAuthViewBean = formBean.getNewFormAuthViewBean();
			connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
			//2、取出待更新的数据所在sqlite的id与数据库main_id的对应关系。并生成具体更新数据
			Map<String, String> updateSqliteIdAndDbId = getSqliteUpdateDatas(ids, connection, masterTableName, tableFieldNames, CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
			List<String> updateDataIds = new ArrayList<String>();
			List<String> updateSqliteIds = new ArrayList<String>();
			List<String> allSqliteMasterIdList = new ArrayList<String>(updateSqliteIdAndDbId.keySet());
			int successMasterCount = allSqliteMasterIdList.size();
			if(successMasterCount > 0) {
				Map<String, String> uniqueMarkDataMap = new HashMap<String, String> ();
				Map<String, List<String>> uniqueMarkFields = new HashMap<String, List<String>>();
				List<Map<String, Object>> allUniqueMarkList = checkUniqueFieldList("", formBean, uniqueMarkFields);
				if(allUniqueMarkList.size() > 0) {
					List<Map> masterDataMapList = new ArrayList<Map>();
					Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<String, Map<String, List<Map<String, Object>>>>();
					getUniqueMarkDbDatas(formBean, masterDataMapList, allSubDatas, uniqueMarkFields);
					uniqueMarkDataMap = getCheckDbUniqueMark(formBean, allUniqueMarkList, masterDataMapList, allSubDatas);				
				}
				Map<String, Integer> excelDataUniqueMark = new HashMap<String, Integer>();
				// Master ids are handled in pages of 300. For example, 650 ids give 3 pages of
				// 300, 300 and 50, and 600 ids give 2 full pages.
				int page = successMasterCount % SQLITE_LIMIT == 0 ? successMasterCount / SQLITE_LIMIT : successMasterCount / SQLITE_LIMIT + 1;
				for(int i = 0; i < page; i++) {
					int pageStartIndex = (i * SQLITE_LIMIT) ;
					StringBuilder inSqlSb = new StringBuilder();
					List<Object> sqliteQueryParam = new ArrayList<Object>(SQLITE_LIMIT);
					List<Object> dbQueryParam = new ArrayList<Object>(SQLITE_LIMIT);
					// Only the last page can be short, and it is full when the count divides
					// evenly by 300.
					int size = i == page - 1 ? (successMasterCount % SQLITE_LIMIT == 0 ? SQLITE_LIMIT : successMasterCount % SQLITE_LIMIT) : SQLITE_LIMIT;
					for(int j = 0; j < size; j++) {
						// The placeholder list has exactly one "?" per id and no trailing comma.
						// It is reused for the SQLite master query and the sub-table query.
						if(j == size - 1) {
							inSqlSb.append("?");
						} else {
							inSqlSb.append("?,");
						}
						sqliteQueryParam.add(allSqliteMasterIdList.get(pageStartIndex));
						// Index i in dbQueryParam is the database main id paired with SQLite id i
						// in sqliteQueryParam.
						dbQueryParam.add(Long.valueOf(updateSqliteIdAndDbId.get(allSqliteMasterIdList.get(pageStartIndex))));
						pageStartIndex++;
					}
					//查出本页sqlite中的待更新数据与数据库中的数据
					Map<Integer, FormDataMasterBean> formDataMasterBeanMap = new HashMap<Integer, FormDataMasterBean>(SQLITE_LIMIT);
					StringBuilder selectSqliteMasterSql = new StringBuilder("SELECT * FROM ").append(masterTableName).append(" WHERE id IN(").append(inSqlSb.toString()).append(")");
					List<Map<String, Object>> masterSqliteDatas = CAPSQLiteUtil.select(connection, selectSqliteMasterSql.toString(), sqliteQueryParam);
					Map<String, Map<String, Map<String, Object>>> updateSubDatas = new HashMap<String, Map<String, Map<String, Object>>>();
					for(Map.Entry<String, Object> entry : ids.entrySet()) {
						String tableName = entry.getKey();
						if(masterTableName.equals(tableName)) {
							continue;
						}
						List<String> subFields = tableFieldNames.get(tableName);
						if(subFields == null || subFields.isEmpty()) {
							//该子表没有要更新的字段，跳过
							continue;
						}
						Map<String, Map<String, Object>> subTableDatas = new HashMap<String, Map<String, Object>>();
						updateSubDatas.put(tableName, subTableDatas);
						List<String> updateSubIds = (List<String>) entry.getValue();
						StringBuilder selectSubDataSql = new StringBuilder("SELECT * FROM ").append(tableName);
						List<Object> subParam = new ArrayList<Object>();
						getWhereSqlAndParam(updateSubIds, selectSubDataSql, subParam, "id");
						// Sub rows are limited to this page's masters and to rows not flagged as
						// errors. subParam must list the id values first and the page ids second,
						// matching the placeholder order.
						selectSubDataSql.append(subParam.isEmpty() ? " WHERE " : " AND ").append("formmain_id IN (").append(inSqlSb.toString()).append(")").append(" AND error_flag = '0'");
						subParam.addAll(sqliteQueryParam);
						List<Map<String, Object>> subDatas = CAPSQLiteUtil.select(connection, selectSubDataSql.toString(), subParam);
						for(Map<String, Object> subData : subDatas) {
							String formsonId = String.valueOf(subData.get("formson_id"));
							Map<String, Object> dbDataMap = new HashMap<String, Object>();
							getFormDataMap(formBean, subData, dbDataMap, subFields);
							subTableDatas.put(formsonId, dbDataMap);
						}
					}
					Map<String, Map<String, Object>> updateMasterDatas = new HashMap<String, Map<String, Object>>();
					Map<String, Map<String, List<Map<String, Object>>>> allUpdateSubDatas = new HashMap<String, Map<String, List<Map<String, Object>>>>();
					if(dbQueryParam.size() > 0) {
						getAllUpdateDbDatas(formBean, updateMasterDatas, allUpdateSubDatas, dbQueryParam);
					}
					List<FormTableBean> subFormTableBeans = formBean.getSubTableBean();
					int k = masterSqliteDatas.size();
					for(int j = 0; j < k; j++) {
						Map<String, Object> masterData = masterSqliteDatas.get(j);
						Integer sqliteId = Integer.valueOf(String.valueOf(masterData.get("id")));
						Map<String, Object> dbDataMap = new HashMap<String, Object>();
						// The master map starts from the database row. Only the fields being
						// updated are overwritten with the imported values, so all other fields
						// keep their stored values.
						getFormDataMap(formBean, masterData, dbDataMap, tableFieldNames.get(masterTableName));
						String masterId = String.valueOf(masterData.get("formmain_id"));
						Map<String, Object> masterDbData = updateMasterDatas.get(masterId);
						for(String masterFieldName : tableFieldNames.get(masterTableName)) {
							masterDbData.put(masterFieldName, dbDataMap.get(masterFieldName));
						}
						FormDataMasterBean formDataMasterBean = new FormDataMasterBean(masterDbData, formBean.getMasterTableBean(), new boolean[] {true});
						for(FormTableBean subFormTableBean : subFormTableBeans) {
							String tableName = subFormTableBean.getTableName();
							Map<String, Map<String, Object>> updataSubDatas = updateSubDatas.get(tableName);
							List<Map<String, Object>> subTables = allUpdateSubDatas.get(tableName).get(masterId);
							if(subTables != null) {
								for(Map<String, Object> subDataMap : subTables) {
									String subId = String.valueOf(subDataMap.get(Enums.SubTableField.id.getKey()));
									//子表需要在数据库的值上加上excel的值，因为更改子表数据要更新到数据库
									if(updataSubDatas != null) {
										Map<String, Object> updataSubData = updataSubDatas.get(subId);
										if(updataSubData != null) {
											subDataMap.putAll(updataSubData);
										}
									}
									FormDataSubBean formDataSubBean = new FormDataSubBean(subFormTableBean, formDataMasterBean, new boolean[]{});
									formDataSubBean.addFieldValue(subDataMap);
									formDataSubBean.setId(Long.valueOf(subId));
									formDataMasterBean.addSubData(tableName, formDataSubBean);
								}
							} else {
								//数据库中没有该子表数据时，添加一条空的子表记录
								FormDataSubBean formDataSubBean = new FormDataSubBean(subFormTableBean, formDataMasterBean, new boolean[] {true});
								formDataMasterBean.addSubData(tableName, formDataSubBean);
							}
						}
						formDataMasterBeanMap.put(sqliteId, formDataMasterBean);
					}
					// excelDataUniqueMark is declared outside the page loop, so a duplicate is
					// caught even when its first occurrence was on an earlier page. Duplicates are
					// dropped from this page before the update.
					if(!allUniqueMarkList.isEmpty()) {
						//校验本次导入数据自身的唯一标识，重复的记为错误
						Map<String, Object> checkExcelResult = checkOneselfUniqueMark(excelDataUniqueMark, formBean, allUniqueMarkList, formDataMasterBeanMap);
						Set<Integer> checkErrorIds = (Set<Integer>) checkExcelResult.get("errorIds");
						for(Integer id : checkErrorIds) {
							allErrorSqliteDataIds.put(id, CAPBusinessEnum.BatchValidateRulesEnum.UNIQUE_IDENTIFIER_ERROR.getType());
							formDataMasterBeanMap.remove(id);
						}
					}
					Map<String, Map<String, Boolean>> changeTags = new HashMap<String, Map<String,Boolean>>();
					List<FormTableBean> formTableBeans = formBean.getTableList();
					setChangeFlag(changeTags, formTableBeans, changedFields);
					Map<String, Object> updateResult = updateCaclAndCheckUniqueMark(formBean, formAuthViewBean, changeTags, formDataMasterBeanMap, enumFields, allErrorSqliteDataIds, uniqueMarkDataMap, allUniqueMarkList);
					List<FormDataMasterBean> updateFormDataMasterBeans = (List<FormDataMasterBean>) updateResult.get("formDataMasterBeans");
					updateDataIds.addAll((List<String>) updateResult.get("dataIds"));
					updateSqliteIds.addAll((List<String>) updateResult.get("sqliteIds"));
					Set<Object> updateEnumItemIds = (Set<Object>) updateResult.get("enumItemIds");
					List<FormSerialCalculateRecord> updateFormSerialCalculateRecords = (List<FormSerialCalculateRecord>) updateResult.get("serialRecordLists");
					List<Long> enumItemLongIds = new ArrayList<Long>();
					// Null, blank and "0" item ids are skipped. Any other value must parse as a
					// long.
					for(Object object : updateEnumItemIds) {
						if(object == null) {
							continue;
						}
						if(Strings.isNotBlank(String.valueOf(object)) && !"0".equals(String.valueOf(object))) {
							enumItemLongIds.add(Long.valueOf(Long.parseLong(String.valueOf(object))));
						}
					}
					// Data is written before enum references, serial records and after-submit
					// events, so those later steps act on saved rows.
					updateData(formBean, updateFormDataMasterBeans, new HashMap<String, Map<Long, Long>>());
					enumManagerNew.updateEnumItemRef(enumItemLongIds);
					serialCalRecordManager.save(updateFormSerialCalculateRecords);
					fireDatasAfterSubmitEvent(updateFormDataMasterBeans);
				}
			}
			//3、导出更新失败的数据
			Map<String, String> errorUpdateSqliteIdAndDbId = getSqliteUpdateDatas(ids, connection, masterTableName, tableFieldNames, CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
			if(errorUpdateSqliteIdAndDbId.size() > 0 || allErrorSqliteDataIds.size() > 0) {
				List<Map<String, Object>> tableList = getTableListInfo(formBean, tableFieldBeans);
				List<Map<String, Object>> masterDataList = new ArrayList<Map<String, Object>>();
				Map<String, Map<String, Object>> subDataMaps = new HashMap<String, Map<String,Object>>();
				List<Object> param = new ArrayList<Object>();
				for(String id : errorUpdateSqliteIdAndDbId.keySet()) {
					//sqlite中标记为错误的数据
					param.add(Integer.valueOf(id));
				}
				//加上更新校验失败的数据
				param.addAll(allErrorSqliteDataIds.keySet());
				// Error ids are read in chunks of 1000. For example, 2500 ids give two full chunks
				// plus a remainder of 500. With 2000 ids, end equals size, so no remainder call is
				// made. Exactly 1000 ids take the single-call branch.
				if(param.size() > 1000) {
					int size = param.size();
					int end = 0;
					for(int i=0; i < size / 1000; i++) {
						List<Object> mIDs = new ArrayList<Object>(1000);
						end = (i + 1) * 1000;
						for(int j=(i * 1000); j < end; j++) {
							mIDs.add(param.get(j));
						}
						// All chunks append into the same masterDataList and subDataMaps, so one
						// export file covers every chunk.
						getSqliteMasterAndSubData(formBean,connection, tableFieldNames, allErrorSqliteDataIds, masterDataList, subDataMaps, mIDs);
					}
					if(end < size) {
						List<Object> mIDs = new ArrayList<Object>(size-end);
						for(int j=end; j < size; j++) {
							mIDs.add(param.get(j));
						}
						getSqliteMasterAndSubData(formBean,connection, tableFieldNames, allErrorSqliteDataIds, masterDataList, subDataMaps, mIDs);
					}
				} else {
					getSqliteMasterAndSubData(formBean,connection, tableFieldNames, allErrorSqliteDataIds, masterDataList, subDataMaps, param);
				}
				int totalFieldSize = 0;
				for(List<String> fieldName : tableFieldNames.values()) {
					totalFieldSize += fieldName.size();
				}
				String titleName = formBean.getBind().getFormBindAuthBean(bindAuthId).getName();
				Map<String, String> fileInfo = exportExcelFile("失败记录", formId, titleName, tableList, totalFieldSize, masterDataList,subDataMaps, true, null);
				data.put("failRecord", fileInfo);
			}
			//5、执行触发器
			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(isDoTrigger) && !formBean.getFormTriggerIdList().isEmpty()) {
				List<String> masterFieldNames = tableFieldNames.get(masterTableName);
				StringBuilder fieldInfos = new StringBuilder();
				int j = masterFieldNames.size();
				for(int i=0; i< j; i++) {
					if(i == j -1) {
						fieldInfos.append(masterFieldNames.get(i));
					} else {
						fieldInfos.append(masterFieldNames.get(i)).append(",");
					}
				}
				LOGGER.info("开始执行批量修改触发");
				Map<String, Object> triggerResult = transBatchDoTrigger(formId, bindAuthId, type, updateSqliteIds, updateDataIds, fieldInfos.toString(), connection);
				data.putAll(triggerResult);
			} else {
				deleteTable(formBean, connection);
			}
			
			//6、补充导入的总条数
			int successImportCount = successMasterCount - allErrorSqliteDataIds.values().size();
			int errorImportCount = allErrorSqliteDataIds.size() + errorUpdateSqliteIdAndDbId.size();
			data.put("successImportCount", String.valueOf(successImportCount));
			data.put("formName", formBean.getFormName());
			data.put("failImportCount", String.valueOf(errorImportCount));
			//6.日志
			saveBatchOperationLog(formBean, successImportCount, errorImportCount, Enums.CapLogType.BATCHUPDATE);
			updateFulltextRetrieval(updateDataIds);
		} catch(SQLException e) {
			LOGGER.error("transFormExcelDatas.SQLException formId="+formId, e);
			result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "transFormExcelDatas.SQLException"));
			return result;
		} catch(BusinessException e) {
			LOGGER.error("transFormExcelDatas.BusinessException formId="+formId, e);
			// Code "2012" is reported as code "3000" with a tip message and a prompt file instead
			// of an error code. If writing that file fails, the failure is only logged and the
			// result is still returned.
			if("2012".equals(e.getCode())) {
				try {
					String errorInfo = ResourceUtil.getString("form.data.exception.customfunc.error.tips");
					result.put("code", "3000");
					result.put("message", errorInfo);
					//生成错误文件
					Map<String, String> excelFileInfo = this.exportUnFlowPromptFile(formId, bindAuthId, null, errorInfo);
					data.put("failRecord", excelFileInfo);
					data.put("successImportCount", "0");
					data.put("failImportCount", String.valueOf(ids.size()));
					data.put("formName", formBean.getFormName());
					data.put("failTriggerCount", "0");
				} catch (BusinessException e1) {
					LOGGER.error("transUpdateFormExcelDatas.exportUnFlowPromptFile.BusinessException", e1);
				} catch (UnsupportedEncodingException e1) {
					LOGGER.error("transUpdateFormExcelDatas.exportUnFlowPromptFile.UnsupportedEncodingException", e1);
				}
				return result;
			}
			result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "transFormExcelDatas.BusinessException"));
			return result;
		}finally {
			// Runs on every exit, including the early return taken while connection is still null.
			CAPSQLiteUtil.closeConnection(connection);
		}
		return result;
	}
    /**
     * @param ids 处理的sqlite ids
     * @param tableFieldNames 更新的字段
     * @param errorFlag 筛选后的errorFlag
     * @return key:id value:form_main_id
     */
    private Map<String, String> getSqliteUpdateDatas(Map<String, Object> ids, Connection connection, String masterTableName, Map<String, List<String>> tableFieldNames, String errorFlag) throws SQLException {
        Map<String, String> updateSqliteIdAndDbId = new HashMap<String, String>();
        StringBuilder selectMasterDataSql = new StringBuilder();
        selectMasterDataSql.append("SELECT id, formmain_id FROM ").append(masterTableName);
        List<Object> param = new ArrayList<Object>();
        List<String> masterIds = (List<String>) ids.get(masterTableName);
        getWhereSqlAndParam(masterIds, selectMasterDataSql, param, "id");
        selectMasterDataSql.append(" AND error_flag = ?");
        param.add(errorFlag);
        List<Map<String, Object>> formmainIds = CAPSQLiteUtil.select(connection, selectMasterDataSql.toString(), param);
        for (Map<String, Object> formmainId : formmainIds) {
            // Keys are master ids, so a master found again through a sub table overwrites its own
            // entry and appears once.
            updateSqliteIdAndDbId.put(String.valueOf(formmainId.get("id")), String.valueOf(formmainId.get("formmain_id")));
        }

        //查询子表
        if (tableFieldNames.size() > 1) {
            for (Map.Entry<String, List<String>> entry : tableFieldNames.entrySet()) {
                String tableName = entry.getKey();
                // Tables whose name starts with "formmain" count as the master and were already
                // queried above.
                if (tableName.startsWith("formmain")) {
                    continue; //主表不验证
                }
                // A sub table missing from the sqlite file is skipped rather than failing the
                // query.
                if (!CAPSQLiteUtil.isExistTable(connection, tableName)) {
                    continue;
                }
                StringBuilder selectSubDataSql = new StringBuilder();
                selectSubDataSql.append("SELECT id, formmain_id FROM ").append(masterTableName)
                        .append(" WHERE ").append(masterTableName).append(".id IN (SELECT DISTINCT formmain_id FROM ").append(tableName);
                List<Object> params = new ArrayList<Object>();
                List<String> subIds = (List<String>) ids.get(tableName);
                getWhereSqlAndParam(subIds, selectSubDataSql, params, "id");
                selectSubDataSql.append(params.isEmpty() ? " WHERE " : " AND ").append(tableName).append(".error_flag = ?)");
                params.add(errorFlag);
                formmainIds = CAPSQLiteUtil.select(connection, selectSubDataSql.toString(), params);
                for (Map<String, Object> formmainId : formmainIds) {
                    updateSqliteIdAndDbId.put(String.valueOf(formmainId.get("id")), String.valueOf(formmainId.get("formmain_id")));
                }
            }
        }
        return updateSqliteIdAndDbId;
    }

    /**
     * 获取主表及子表中关联主表的数据
     */
    private void getAllUpdateDbDatas(FormBean formBean, Map<String, Map<String, Object>> masterDataMap, Map<String, Map<String, List<Map<String, Object>>>> allSubDatas, List<Object> masterIds) throws BusinessException {
        List<Map> masterDataMapList = getTableDataList(formBean.getMasterTableBean().getTableName(), null, masterIds);
        for (Map<String, Object> masterData : masterDataMapList) {
            masterDataMap.put(String.valueOf(masterData.get(Enums.MasterTableField.id.getKey())), masterData);
        }
        List<FormTableBean> formSubTableBeanList = formBean.getSubTableBean();
        for (FormTableBean formSubTableBean : formSubTableBeanList) {
            String subTableName = formSubTableBean.getTableName();
            // An existing per-table map is extended, so rows already grouped for this table are
            // kept.
            Map<String, List<Map<String, Object>>> subDatas = allSubDatas.get(subTableName);
            if (subDatas == null) {
                subDatas = new HashMap<String, List<Map<String, Object>>>();
            }
            List<Map> subDataMapList = getTableDataList(subTableName, null, masterIds);
            for (Map<String, Object> subDataMap : subDataMapList) {
                // Sub rows are grouped by their formmain_id, which is converted to a string to
                // match masterDataMap keys.
                String masterId = String.valueOf(subDataMap.get(Enums.SubTableField.formmain_id.getKey()));
                List<Map<String, Object>> subData = subDatas.get(masterId);
                if (subData == null) {
                    subData = new ArrayList<Map<String, Object>>();
                    subData.add(subDataMap);
                    subDatas.put(masterId, subData);
                } else {
                    subData.add(subDataMap);
                    subDatas.put(masterId, subData);
                }
            }
            allSubDatas.put(subTableName, subDatas);
        }
    }

    /**
     * 获取需要验证唯一性的相关数据
     */
    private void getUniqueMarkDbDatas(FormBean formBean, List<Map> masterDataMapList, Map<String, Map<String, List<Map<String, Object>>>> allSubDatas, Map<String, List<String>> uniqueMarkFields) throws BusinessException {
        // The caller's field lists are changed in place: id columns are appended, so a second call
        // adds them again.
        for (Map.Entry<String, List<String>> entry : uniqueMarkFields.entrySet()) {
            String tableName = entry.getKey();
            List<String> fieldNames = entry.getValue();
            if (tableName.startsWith("formmain")) {
                // The id is added so each loaded row can be matched back to its record.
                fieldNames.add(Enums.MasterTableField.id.getKey());
                // No id list is passed here, unlike getAllUpdateDbDatas, and the master table name
                // comes from the form bean, not the map key.
                masterDataMapList.addAll(getTableDataList(formBean.getMasterTableBean().getTableName(), fieldNames, null));
            } else {
                // Sub rows also need formmain_id to be grouped under their master.
                fieldNames.add(Enums.SubTableField.id.getKey());
                fieldNames.add(Enums.SubTableField.formmain_id.getKey());
                Map<String, List<Map<String, Object>>> subDatas = allSubDatas.get(tableName);
                if (subDatas == null) {
                    subDatas = new HashMap<String, List<Map<String, Object>>>();
                }
                List<Map> subDataMapList = getTableDataList(tableName, fieldNames, null);
                for (Map<String, Object> subDataMap : subDataMapList) {
                    String masterId = String.valueOf(subDataMap.get(Enums.SubTableField.formmain_id.getKey()));
                    List<Map<String, Object>> subData = subDatas.get(masterId);
                    if (subData == null) {
                        subData = new ArrayList<Map<String, Object>>();
                    }
                    subData.add(subDataMap);
                    subDatas.put(masterId, subData);
                }
                allSubDatas.put(tableName, subDatas);
            }
        }
    }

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
                int page = successMasterCount % SQLITE_LIMIT == 0 ? successMasterCount / SQLITE_LIMIT : (successMasterCount / SQLITE_LIMIT) + 1;
                for (int i = 0; i < page; i++) {
                    long s1 = System.currentTimeMillis();
                    int pageStartIndex = i * SQLITE_LIMIT;
                    StringBuilder inSqlSb = new StringBuilder();
                    List<Object> param = new ArrayList<>();
                    // Only the last page may be short. 650 rows give 300, 300 and 50, and 600 rows
                    // give 300 and 300.
                    int size = (i == page - 1) ? (successMasterCount % SQLITE_LIMIT == 0 ? SQLITE_LIMIT : (successMasterCount % SQLITE_LIMIT)) : SQLITE_LIMIT;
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
                    Map<Integer, FormDataMasterBean> formDataMasterBeanMap = new HashMap<>(SQLITE_LIMIT);
                    Map<Integer, FormDataMasterBean> updateMasterDataBeanMap = new HashMap<>(SQLITE_LIMIT);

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
        if(sheetName.length() > SHEET_NAME_LENGTH-sheetNameExpansionNum.length()) {  //sheetName最大长度限制为31
            sheetName = sheetName.substring(0, SHEET_NAME_LENGTH-sheetNameExpansionNum.length());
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
	/**
	 * Only text-input decimal fields get a format. The pattern is "0", plus a dot and digitNum
	 * zeros when digitNum is set and not "0". For example, "2" gives "0.00", so 3.456 formats as
	 * "3.46". A blank or "0" gives "0", which rounds to a whole number; DecimalFormat rounds
	 * half-even by default. digitNum must parse as an int.
	 */
	private Map<String, DecimalFormat> getFieldDecimalFormat(List<String> fieldInfos, FormBean formBean) {
		Map<String, DecimalFormat> fieldDecimalFormat = new HashMap<String, DecimalFormat>();
		int j = fieldInfos.size();
		for(int i = 0; i < j; i++) {
			String fieldName = fieldInfos.get(i);
			FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
			// 表单保留位数设置
			if(FormFieldComEnum.TEXT.getKey().equals(formFieldBean.getInputType()) 
					&& Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())) {
				String digitNum = formFieldBean.getDigitNum();
				StringBuilder formatTypeSb = new StringBuilder("0");
				if(Strings.isNotBlank(digitNum) && !"0".equals(digitNum)) {
					formatTypeSb.append(".");
					int digitNumInt = Integer.parseInt(digitNum);
					for(int l=0; l < digitNumInt; l++) {
						formatTypeSb.append("0");
					}
				}
				DecimalFormat	decimalFormat=new DecimalFormat(formatTypeSb.toString());
				fieldDecimalFormat.put(fieldName, decimalFormat);
			}
			
		}
		return fieldDecimalFormat;
		
	}
	
	
	
	/**
	 * 校验excel文件数据是否有重复校验
	 */
	private Map<String, Object> checkOneselfUniqueMark(Map<String, Integer> excelDataUniqueMark, FormBean formBean, 
			List<Map<String, Object>> uniqueMarks, Map<Integer, FormDataMasterBean> formDataMasterBeansMap) {
		// Only "errorIds" is returned. excelDataUniqueMark is filled in place, mapping each key to
		// the id of the first row that held it.
		Map<String, Object> result = new HashMap<String, Object>();
		// 重复ID
		Set<Integer> errorIds = new HashSet<Integer>();
		// Which row counts as first follows the iteration order of formDataMasterBeansMap.
		for(Map.Entry<Integer, FormDataMasterBean> entry : formDataMasterBeansMap.entrySet()) {
			// sqlite中的统计ID
			Integer sqliteId = entry.getKey();
			// excel中当前的数据
			FormDataMasterBean formDataMasterBean = entry.getValue();
			for(Map<String, Object> uniqueMark : uniqueMarks) {
				String hasMasterField = String.valueOf(uniqueMark.get("hasMasterField"));
				String hasSubField = String.valueOf(uniqueMark.get("hasSubField"));
				List<String> fieldInfos = (List<String>) uniqueMark.get("fieldInfos");
				// 加载表单字段保留位数设定
				Map<String, DecimalFormat> fieldDecimalFormat = getFieldDecimalFormat(fieldInfos, formBean);
				// 校验主表是否重复
				if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
						CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasSubField)) {
					 String masterDataString = getOneselfTableFieldData(formDataMasterBean, formBean, fieldInfos, fieldDecimalFormat);
					 if(Strings.isNotBlank(masterDataString)) {
						 // The first row with a key keeps it, and every later row with the same
						 // key is flagged. The break leaves the mark loop, so this row's remaining
						 // marks are neither checked nor registered.
						 if(excelDataUniqueMark.get(masterDataString) != null) {
							 errorIds.add(sqliteId);
							 break;
						 } else {
							 excelDataUniqueMark.put(masterDataString, sqliteId);
						 }
					 }
				}
				// 校验主从表是否有重复
				if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
						CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
					StringBuilder masterSb = new StringBuilder();
					for(String fieldName : fieldInfos) {
						FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
						if(!formFieldBean.isMasterField()) {
							continue;
						}
						Object value = formDataMasterBean.getFieldValue(fieldName);
						if(value == null) {
							// A null in any participating field clears the key, so the row takes
							// no part in this mark's check.
							masterSb.setLength(0);
							break;
						}
						masterSb.append(fieldName).append("_").append(getFormatData(formFieldBean, value, fieldDecimalFormat)).append("_");
					}
					if(masterSb.length() != 0) {
						// 从表名称
						String subTableName = String.valueOf(uniqueMark.get("subTableName"));
						// 循环从表迭带数据
						List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(subTableName);
						if(subDatas != null) {
							for(FormDataSubBean formDataSubBean : subDatas) {
								StringBuilder subSb = new StringBuilder();
								for(String fieldName : fieldInfos) {
									FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
									if(!formFieldBean.isSubField()) {
										continue;
									}
				                    Object value = formDataSubBean.getFieldValue(fieldName);
				                    if(value == null) {
				                       subSb.setLength(0);
				                       break;
				                    }
				                    subSb.append(fieldName).append("_").append(getFormatData(formFieldBean, value, fieldDecimalFormat)).append("_");
								}
								if(Strings.isNotBlank(subSb.toString())) {
									// The key is the sub-field part followed by the master part.
									// For example, sub field f2="x" and master field f1=10.5 at
									// two digits give "f2_x_f1_10.50_". It is lowercased because
									// the keys built from stored records are lowercased too.
									subSb.append(masterSb.toString());
									if(excelDataUniqueMark.get(subSb.toString().toLowerCase()) == null) {
										excelDataUniqueMark.put(subSb.toString().toLowerCase(), sqliteId);
									} else {
										errorIds.add(sqliteId);
										// This break ends only this row's sub rows for the current
										// mark; the other marks still run.
										break;
									}
								}
							}
						}
					}
				}
				
				// 校验从表是否有重复
				if(CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasMasterField) && 
						CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
					// 从表名称
					String subTableName = String.valueOf(uniqueMark.get("subTableName"));
					// 循环从表迭带数据
					List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(subTableName);
					if(subDatas != null) {
						for(FormDataSubBean formDataSubBean : subDatas) {
							String subFieldData = getOneselfTableFieldData(formDataSubBean, formBean, fieldInfos, fieldDecimalFormat);
							if(Strings.isNotBlank(subFieldData)) {
								if(excelDataUniqueMark.get(subFieldData) == null) {
									excelDataUniqueMark.put(subFieldData, sqliteId);
								} else {
									errorIds.add(sqliteId);
									break;
								}
							}
						}
					}
				}
			}
		}
		result.put("errorIds", errorIds);
		
		return result;
	}
	
	
	/**
	 * 获取数据库中数据的唯一标识，用于校验数据是否重复
	 */
	private Map<String, String> getCheckDbUniqueMark(FormBean formBean, List<Map<String, Object>> uniqueMarks, 
			List<Map> masterDataMapList, Map<String, Map<String, List<Map<String, Object>>>> allSubDatas) {
		// Maps each key to stored ids: the master id for master-only marks, otherwise
		// "masterId,subId". When several stored records share a key, the last one read wins.
		Map<String, String> uniqueMarkMap = new HashMap<String, String>();
		for(Map<String, Object> uniqueMark : uniqueMarks) {
			String hasMasterField = String.valueOf(uniqueMark.get("hasMasterField"));
			String hasSubField = String.valueOf(uniqueMark.get("hasSubField"));
			List<String> fieldInfos = (List<String>) uniqueMark.get("fieldInfos");
			// 加载表单字段保留位数设定
			Map<String, DecimalFormat> fieldDecimalFormat = getFieldDecimalFormat(fieldInfos, formBean);
			// 校验主表是否重复
			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
					CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasSubField)) {
				for(Map<String, Object> masterDataMap : masterDataMapList) {
					StringBuilder masterSb = new StringBuilder();
					getDbTableFieldData(masterSb, masterDataMap, formBean, fieldInfos, true, fieldDecimalFormat);
					if(Strings.isNotBlank(masterSb.toString())) {
						uniqueMarkMap.put(masterSb.toString().toLowerCase(), String.valueOf(masterDataMap.get(Enums.MasterTableField.id.getKey())));
					}
				}
	       }
		   // 校验主从表是否有重复
		   if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
				   CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
			   // 获取主表重复判断的组合字段,字段名称和字段数据封装到一个StringBuilder中，主表的重复判断
			   String subTableName = String.valueOf(uniqueMark.get("subTableName"));
			   Map<String, List<Map<String, Object>>> subDataLists = allSubDatas.get(subTableName);
			   for(Map<String, Object> masterDataMap : masterDataMapList) {
				   String masterId = String.valueOf(masterDataMap.get(Enums.MasterTableField.id.getKey()));
				   StringBuilder masterSb = new StringBuilder();
				   getDbTableFieldData(masterSb, masterDataMap, formBean, fieldInfos, true, fieldDecimalFormat);
				   if(Strings.isNotBlank(masterSb.toString())) {
					   // Sub rows are grouped by the master id string.
					   List<Map<String, Object>> subDataList = subDataLists.get(masterId);
					   if(subDataList != null) {
						   for(Map<String, Object> subData : subDataList) {
							   StringBuilder subSb = new StringBuilder();
							   getDbTableFieldData(subSb, subData, formBean, fieldInfos, false, fieldDecimalFormat);
							   if(Strings.isNotBlank(subSb.toString())) {
								   subSb.append(masterSb);
								   uniqueMarkMap.put(subSb.toString().toLowerCase(), masterId+","+subData.get(Enums.SubTableField.id.getKey()));
							   }
							}
						}
				   }
				}
			}
			// 校验从表是否有重复
			if(CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasMasterField) && 
						CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
				String subTableName = String.valueOf(uniqueMark.get("subTableName"));
				Map<String, List<Map<String, Object>>> subDatas = allSubDatas.get(subTableName);
				List<Map<String, Object>> currentSubDataMaps = new ArrayList<Map<String, Object>>();
				// Sub-only keys are gathered across every master's rows, so uniqueness holds
				// across the whole sub table, not within one record.
				for(Map.Entry<String, List<Map<String, Object>>> entry : subDatas.entrySet()) {
					currentSubDataMaps.addAll(entry.getValue());
				}
				for(Map<String, Object> subDataMap : currentSubDataMaps) {
					StringBuilder subSb = new StringBuilder();
					getDbTableFieldData(subSb, subDataMap, formBean, fieldInfos, false, fieldDecimalFormat);
					if(Strings.isNotBlank(subSb.toString()) ) {
						uniqueMarkMap.put(subSb.toString().toLowerCase(), subDataMap.get(Enums.SubTableField.formmain_id.getKey())+","+subDataMap.get(Enums.SubTableField.id.getKey()));
					}
				}
			}
		}
		
		return uniqueMarkMap;
	}
	
	/**
	 * Splits allUniqueMarkList by the updateMark of the entry with the same display in
	 * uniqueMarks. On TRUE the mark goes to updateUniqueMark, and its own updateMark is set.
	 * Everything else goes to deleteUniqueMark and, when it has sub fields, also to
	 * hasSubFiledUniqueMarks. This includes marks absent from uniqueMarks and every mark when
	 * uniqueMarks is null.
	 */
	private void getDeleteAndUpdateUniqueMark(List<Map<String, Object>> hasSubFiledUniqueMarks, List<Map<String, Object>> updateUniqueMark, 
			List<Map<String, Object>> deleteUniqueMark, List<Map<String, Object>> uniqueMarks, List<Map<String, Object>> allUniqueMarkList) {
		Map<String, String> uniqueMarksMap = new HashMap<String, String>();
		if(uniqueMarks != null) {
		 	for(Map<String, Object> uniqueMark : uniqueMarks) {
		 		uniqueMarksMap.put(String.valueOf(uniqueMark.get("display")), String.valueOf(uniqueMark.get("updateMark")));
		 	}
		}

		for(Map<String, Object> uniqueMark: allUniqueMarkList) {
			String display = String.valueOf(uniqueMark.get("display"));
			String isUpdateFlag = uniqueMarksMap.get(display);
			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(isUpdateFlag)) {
				uniqueMark.put("updateMark",CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
				updateUniqueMark.add(uniqueMark);
			} else {
				if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(String.valueOf(uniqueMark.get("hasSubField")))) {
					hasSubFiledUniqueMarks.add(uniqueMark);
				}
				deleteUniqueMark.add(uniqueMark);
			}
		}
		
	}
	
	/**
	 * 过滤排除重复的重复项数据，保留之前的
	 */
	private Map<String, Object> getCheckDbUniqueData(Set<Integer> errorIds, Map<String, String> uniqueMarkMap, FormBean formBean, List<Map<String, Object>> uniqueMarks, 
			Map<Integer, FormDataMasterBean> formDataMasterBeansLeft, boolean isCaclCheckUniqueMark, boolean isCheckSubdata) {
		// 返回结果
		Map<String, Object> result = new HashMap<String, Object>();
		// 重复的从表数据id,key:sqlite中的统计id，value：从表名称->[从表id,从表id。。。。]
		Map<Integer, Map<String, Map<Long, Long>>> subDataBeanIdsMap = new HashMap<Integer, Map<String, Map<Long, Long>>>();
		// sqlite中的统计ID，value：List<string>数据库的标题单据ID
	    Map<Integer, List<String>> updataIds = new HashMap<Integer, List<String>>();
	    // key:数据库中主从表的主表ID和从表ID,value：当前从表数据ID
	    Map<String, String> subDataId = new HashMap<String, String>();
    	// 数据库中的重复的ID集合
    	List<String> errorDbIds = new ArrayList<String>();
    	// 当前的从表插入告警信息的重复ID集合
    	Set<Integer> currentErrorIds = new HashSet<Integer>();
    	// All five entries are put before the empty check, so callers always find them.
    	result.put("currentErrorIds", currentErrorIds);
    	result.put("updataIds", updataIds);
    	result.put("subDataId", subDataId);
    	result.put("errorDbIds", errorDbIds);
    	result.put("subDataBeanIdsMap", subDataBeanIdsMap);
		// 如果表单的唯一索引为空，则直接返回
    	if(uniqueMarks.size() == 0) {
    		// Returning here also skips the unique-index cache merge at the end.
    		return result;
    	}
		for(Map.Entry<Integer, FormDataMasterBean> entry : formDataMasterBeansLeft.entrySet()) {
			// excel中当前的数据
			FormDataMasterBean formDataMasterBean = entry.getValue();
			// sqlite中的统计ID
			Integer sqliteSort = entry.getKey();
			// 已经被置为重复，则直接跳过，不在处理
			if(errorIds.contains(sqliteSort)) {
				continue;
			}
			// 重复的从表数据id,value:从表名称->[从表id,从表id。。。。]
			Map<String, Map<Long, Long>> subDataIdsMap = new HashMap<String, Map<Long, Long>>();
			// 获取当前数据所有需要校验数据库的唯一索引，然后校验单据是否重复
			for(Map<String, Object> uniqueMark : uniqueMarks) {
				// Timed per unique mark for the monitor entry written after each mark.
				long beginTime = System.currentTimeMillis();
				String hasMasterField = String.valueOf(uniqueMark.get("hasMasterField"));
    			String hasSubField = String.valueOf(uniqueMark.get("hasSubField"));
    			List<String> fieldInfos = (List<String>) uniqueMark.get("fieldInfos");
    			// 从表名称
    			String subTableName = String.valueOf(uniqueMark.get("subTableName"));
    			// 唯一索引中是否要更新，true or false
    			Object updateMark= uniqueMark.get("updateMark");
    			// 加载表单字段保留位数设定
    			Map<String, DecimalFormat> fieldDecimalFormat = getFieldDecimalFormat(fieldInfos, formBean);
    			// 仅启用主表字段校验数据是否重复
    			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
    						CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasSubField)) {
    					// 拼接组合唯一索引组合字段的值称为唯一的字符串
    					 String masterDataString = getOneselfTableFieldData(formDataMasterBean, formBean, fieldInfos, fieldDecimalFormat);
    					 if(Strings.isNotBlank(masterDataString)) {
    						// 获取数据库中符合条件的主表ID
    						 String masterId = uniqueMarkMap.get(masterDataString);
    					     if(masterId != null) {
    					    	// 如果该唯一索引要进行覆盖，则讲主表单据数据的id存起来
    					    	 if(updateMark != null && !CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(String.valueOf(updateMark))) {
    					    		 List<String> masterIds = new ArrayList<String>();
        							 masterIds.add(masterId);
        							 updataIds.put(sqliteSort, masterIds);
        							 // An overwrite on a master-only match ends checking for this
        							 // row. Later marks are skipped, and no monitor entry is
        							 // written for this mark. The rejecting branch below keeps
        							 // checking the remaining marks.
        							 break;
        						 }
        						 
							     // 不覆盖时不执行插入操作
							     errorIds.add(sqliteSort);
							     // currentErrorIds holds only rows flagged in this call, while
							     // errorIds also carries rows flagged earlier.
							     currentErrorIds.add(sqliteSort);
							     // The same stored id can be added more than once when several
							     // rows match it.
							     if(isCaclCheckUniqueMark) { // 是否计算数据库中的重复ID
							    	errorDbIds.add(masterId);
							     }
						 }
    					}
    			 }
    			 
    			 // 主从表同时启用数据是否重复的校验
    		     if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasMasterField) && 
    						CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)) {
    		    	 // 获取主表重复判断的组合字段,字段名称和字段数据封装到一个StringBuilder中
    		    	 StringBuilder masterSb = new StringBuilder();
    		    	 for(String fieldName : fieldInfos) {
    		    		 FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
    		    		 if(!formFieldBean.isMasterField()) {
    		    			continue;
    		    		 }
    		    		 Object value = formDataMasterBean.getFieldValue(fieldName);
    		    		 if(value == null) {
    		    			masterSb.setLength(0);
    		    			break;
    		    		 }
    		    		 // 此处需要根据保留位数格式化数据
    		    		 masterSb.append(fieldName).append("_").append(getFormatData(formFieldBean, value, fieldDecimalFormat)).append("_");
    		    	 }
    		    	 if(Strings.isNotBlank(masterSb.toString())) {
    		    		  // 循环从表迭带数据
    		    		  List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(subTableName);
    		    		  if(subDatas != null) {
    		    			 // 如果为更新，则从表的多条数据都要更新
    						 List<String> masterSubIds = new ArrayList<String>();
    		    			 for(FormDataSubBean formDataSubBean : subDatas) {
    		    				 StringBuilder subSb = new StringBuilder();
    		    				 for(String fieldName : fieldInfos) {
    		    					 FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName, true);
    		    					 if(!formFieldBean.isSubField()) {
    		    						continue;
    		    					 }
    		    					 Object value = formDataSubBean.getFieldValue(fieldName);
    		    					 if(value == null) {
    		    						subSb.setLength(0);
    		    					    break;
    		    					 }
    		    					 subSb.append(fieldName).append("_").append(getFormatData(formFieldBean, value, fieldDecimalFormat)).append("_");
    		    				 }
    		    				 if(Strings.isNotBlank(subSb.toString())) {
    		    					subSb.append(masterSb.toString());
    			    				// 获取数据库中符合条件的主从表主表ID和从表ID
    			    				String masterAndSubId = uniqueMarkMap.get(subSb.toString().toLowerCase());
    			    				 if(masterAndSubId != null) {
    			    					// 如果该唯一索引要进行覆盖，则讲主表单据数据的id存起来
    			    					 if(updateMark != null && !CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(String.valueOf(updateMark))) { 
    			    						 // One list per row and mark collects every matched
    			    						 // "masterId,subId". The same list is re-put, so
    			    						 // updataIds ends up with all of this mark's matches.
    			    						 // A later overwriting mark replaces the row's entry.
    			    						 masterSubIds.add(masterAndSubId);
    			    						 // Links the stored pair to the Excel sub row id that
    			    						 // will overwrite it.
    			    						 subDataId.put(masterAndSubId, String.valueOf(formDataSubBean.getId()));
    			    						 updataIds.put(sqliteSort, masterSubIds);
    			    					 } else {
    			    						 // 不覆盖时不执行插入操作
        				    				 errorIds.add(sqliteSort);
        				    				 currentErrorIds.add(sqliteSort);
        				    				 if(isCheckSubdata) {
      	    		    	    			    // subDataIdsMap belongs to this row and is shared by
      	    		    	    			    // all its marks, so hits on the same sub table merge
      	    		    	    			    // into one set. Each id maps to itself.
      	    		    	    			    Map<Long, Long> subDataIdMap = subDataIdsMap.get(subTableName);
			    		    	    			if(subDataIdMap == null) {
			    		    	    			   subDataIdMap = new HashMap<Long, Long>();
			    		    	    			}
			    		    	    			subDataIdMap.put(formDataSubBean.getId(), formDataSubBean.getId());
			    		    	    			subDataIdsMap.put(subTableName, subDataIdMap);
			    		    	    			subDataBeanIdsMap.put(sqliteSort, subDataIdsMap);
        				    				 }
        				    				 if(isCaclCheckUniqueMark) { // 是否计算数据库中的重复ID
        				    				   errorDbIds.add(masterAndSubId);
        								    }
        			    				} 
    			    				 }
    			    			 }
    		    			  }
    		    			}
    		    	    }
    		         }
    		     
    		     // 单从表数据是否重复的校验
    		     if(CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(hasMasterField) && 
    		    		  CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(hasSubField)){
    		    	 List<FormDataSubBean> subDatas = formDataMasterBean.getSubData(subTableName);
    		    	 if(subDatas != null) {
    		    		 for(FormDataSubBean formDataSubBean : subDatas){
    		    			 String subDataString = getOneselfTableFieldData(formDataSubBean, formBean, fieldInfos, fieldDecimalFormat);
    		    			 if(Strings.isNotBlank(subDataString)) {
    		    				String masterAndSubId = uniqueMarkMap.get(subDataString);
    		    			    if(masterAndSubId != null) {
    		    			    	// With isCheckSubdata, a sub-only match records just the sub
    		    			    	// row id and moves on; the row itself is not flagged. Without
    		    			    	// it, the first match flags the whole row and stops its sub
    		    			    	// rows. updateMark is not consulted for sub-only marks.
    		    			    	if(isCheckSubdata) {
  		    		    	    	Map<Long, Long> subDataIdMap = subDataIdsMap.get(subTableName);
		    		    	    	if(subDataIdMap == null) {
		    		    	    	   subDataIdMap = new HashMap<Long, Long>();
		    		    	    	}
		    		    	    	subDataIdMap.put(formDataSubBean.getId(), formDataSubBean.getId());
		    		    	    	subDataIdsMap.put(subTableName, subDataIdMap);
		    		    	    	subDataBeanIdsMap.put(sqliteSort, subDataIdsMap);
		    		    			continue;
    		    			    	}
    		    			    errorIds.add(sqliteSort);
    		    			    currentErrorIds.add(sqliteSort);
    		    			    break;
    		    			}
    		    		   }
    		    		}
    		    	 }
    		     }
    		       // 用于监控
				 putMonitorParam(formBean, fieldInfos, "no DB query,just memory query ", 0, beginTime);
            }
			
		}
		
		// 数据已经全部处理完成，则更新唯一所引的缓存
		UniqueIndexUtil.mergeUniqueCache(formBean.getId(), formBean.getUniqueFieldList());
		
		return result;
	}
	
	/**
	 * Records the elapsed time, label and count for the form's unique index. It does nothing
	 * without a form or with no fields.
	 */
	private void putMonitorParam(FormBean fb, List<String> fieldList, String sql, int count, long beginTime) {
		if (fb == null || fieldList == null || fieldList.isEmpty()){
            return;
        }
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("MONITOR_INDEX_SQL", sql);
		map.put("MONITOR_INDEX_DATA_COUNT", count);
		FormUniqueIndexForCap4.putUniqueRunInfo(fb, fieldList, System.currentTimeMillis() - beginTime, map);
	}

	/**
	 * Builds a "field_value_" key for the given fields, lowercased. For example, field0001="A" and
	 * field0002=5 give "field0001_a_field0002_5_". If any field is null the result is "", which
	 * means no key.
	 */
	private String getOneselfTableFieldData(FormDataBean formDataBean, FormBean formBean, List<String> fieldInfos, Map<String, DecimalFormat> fieldDecimalFormat) {
		StringBuilder stringBuilder = new StringBuilder();
		for (String fieldName : fieldInfos) {
			Object value = formDataBean.getFieldValue(fieldName);
			if(value == null) {
				stringBuilder.setLength(0);
				break;
			} else {
				FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName,true);
				stringBuilder.append(fieldName).append("_").append(this.getFormatData(formFieldBean,value,fieldDecimalFormat)).append("_");
			}
		}
		return stringBuilder.toString().toLowerCase();
	}

	/**
	 * Appends to the caller's builder, using only master fields when isMasterTable and only sub
	 * fields otherwise. A null value empties the whole builder, including text the caller added
	 * before, and stops the loop.
	 */
	private void getDbTableFieldData(StringBuilder stringBuilder, Map<String, Object> dataMap, FormBean formBean, List<String> fieldInfos,boolean isMasterTable, Map<String, DecimalFormat> fieldDecimalFormat) {
		for (String fieldName : fieldInfos) {
			FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName,true);
			if(isMasterTable && formFieldBean.isMasterField()) {
				Object value = dataMap.get(fieldName);
				if(value != null) {
					stringBuilder.append(fieldName).append("_").append(this.getFormatData(formFieldBean,value,fieldDecimalFormat)).append("_");
				} else {
					stringBuilder.setLength(0);
					break;
				}
			} else if(!isMasterTable && formFieldBean.isSubField()) {
				Object value = dataMap.get(fieldName);
				if(value != null) {
					stringBuilder.append(fieldName).append("_").append(this.getFormatData(formFieldBean,value,fieldDecimalFormat)).append("_");
				} else {
					stringBuilder.setLength(0);
					break;
				}
			}
		}
	}

	/**
	 * Date values must be java.util.Date and are always written with seconds. Decimal text fields
	 * use the DecimalFormat stored under the field name, so that map needs an entry for each such
	 * field.
	 */
	private String getFormatData(FormFieldBean formFieldBean,Object value, Map<String, DecimalFormat> fieldDecimalFormat) {
		String result;
		FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
		switch (formFieldComEnum) {
			case EXTEND_DATE:
			case EXTEND_DATETIME:
				result = DateUtil.format((Date) value,"yyyy-MM-dd HH:mm:ss");
				break;
			case TEXT:
				if (Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())) {
					DecimalFormat decimalFormat = fieldDecimalFormat.get(formFieldBean.getName());
					result = decimalFormat.format(value);
				} else {
					result = String.valueOf(value);
				}
				break;
			default:
				result = String.valueOf(value);
				break;
		}
		return result;
	}

	/**
	 * id must not be null because it is converted with toString().
	 */
	private void addErrorData(List<Map<String, Object>> datas, Integer id, Map<String, Object> oneLineDataResult) {
		Map<String, Object> oneLineMasterData = new HashMap<>();
		oneLineMasterData.put("masterId",id.toString());
		oneLineMasterData.put("dataList",oneLineDataResult.get("dataList"));
		oneLineMasterData.put("error",oneLineDataResult.get("error"));
		datas.add(oneLineMasterData);
	}
	
	/**
	 * 获取根据执行条件
	 *
	 * @param ids
	 * @param selectDataSql 查询语句
	 * @param param         执行条件
	 * @param fieldName     字段名
	 */
	private void getWhereSqlAndParam(List<String> ids, StringBuilder selectDataSql, List<Object> param, String fieldName) {
		// With null or empty ids nothing is appended, so the query stays unfiltered. For example,
		// ids ["3","7"] give " WHERE <field> IN (?,?)" with params [3,7]. Non-numeric ids throw
		// NumberFormatException.
		if (ids != null && ids.size() > 1) {
			selectDataSql.append(" WHERE ").append(fieldName).append(" IN (");
			for (int i = 0; i < ids.size(); i++) {
				if (i == ids.size() - 1) {
					selectDataSql.append("?");
				} else {
					selectDataSql.append("?,");
				}
				param.add(Integer.valueOf(ids.get(i)));
			}
			selectDataSql.append(")");
		} else if (ids != null && ids.size() == 1) {
			selectDataSql.append(" WHERE ").append(fieldName).append(" = ?");
			param.add(Integer.valueOf(ids.get(0)));
		}
	}

	/**
	 *  封装CtpContentAll对象
	 * @param formMasterId  数据id
	 * @param contentTemplateId 模板id
	 * @param id  表单id
	 * @return  封装好的CtpContentAll对象
	 */
	private CtpContentAll buildCtpContentAll(Long formMasterId,Long contentTemplateId,Long id) {
		CtpContentAll ctpContentAll =  new CtpContentAll();
		// The module id and the content data id are both the form data id. Creator and modifier
		// are the current user.
		ctpContentAll.setIdIfNew();
		ctpContentAll.setModuleType(ModuleType.cap4UnflowForm.getKey());
		ctpContentAll.setModuleId(formMasterId);
		ctpContentAll.setContentType(20);
		ctpContentAll.setContentTemplateId(contentTemplateId);
		ctpContentAll.setContentDataId(formMasterId);
		ctpContentAll.setModuleTemplateId(id);
		ctpContentAll.setModifyId(AppContext.currentUserId());
		ctpContentAll.setModifyDate(new Date());
		ctpContentAll.setCreateId(AppContext.currentUserId());
		ctpContentAll.setCreateDate(new Date());
		ctpContentAll.setSort(0);
		return ctpContentAll;
	}

	/**
	 * Result codes are 3000 for success, 3001 for missing or invalid parameters, 3006 when the
	 * import table is absent and 3002 on SQLException. The finally block closes the connection on
	 * every path, including the early returns.
	 */
	public Map<String, Object> getFormExcelDatas(Map<String, Object> params) {
		Map<String,Object> result = new HashMap<>();
		result.put("code", "3000");
		result.put("message", "this option is success!");
		String tableName = (String) params.get("tableName");
		String type = (String) params.get("type");
		String page = (String) params.get("page");
		String size = (String) params.get("size");
		String init = (String) params.get("init");
		String formId = (String) params.get("formId");
		String fieldInfos = (String) params.get("fieldInfos");
		String onlyDisplayError = (String) params.get("onlyDisplayError");
		if (Strings.isBlank(tableName)
				|| Strings.isBlank(init)
				|| Strings.isBlank(formId)
				|| Strings.isBlank(fieldInfos)) {
			result.put("code", "3001");
			result.put("message", String.format("this param %s is null!", "tableName or init or formId or fieldInfos"));
			return result;
		}
		List<Map<String,String>> userConditions = CAPParamUtil.getParamsListByKey(params, "batchConditions");
		Connection connection = null;
		try {
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
			String masterTableName = formBean.getMasterTableBean().getTableName();
			// column names are written into the SQL text, so only columns of this form are accepted
			for (String fieldName : fieldInfos.split(",")) {
				if (formBean.getFieldBeanByName(fieldName) == null) {
					result.put("code", "3001");
					result.put("message", String.format("this param %s is invalid!", "fieldInfos"));
					return result;
				}
			}
			if (userConditions != null) {
				for (Map<String, String> userCondition : userConditions) {
					if (userCondition == null) {
						continue;
					}
					String conditionFieldName = userCondition.get("fieldName");
					// id and formmain_id are accepted as well as form field names. Any other name
					// goes into the SQL text only if it is a field of this form.
					if (!"formmain_id".equals(conditionFieldName) && !"id".equals(conditionFieldName)
							&& (conditionFieldName == null || formBean.getFieldBeanByName(conditionFieldName) == null)) {
						result.put("code", "3001");
						result.put("message", String.format("this param %s is invalid!", "batchConditions"));
						return result;
					}
				}
			}
			connection = CAPSQLiteUtil.getConnection(getDbName(masterTableName));
			if(!CAPSQLiteUtil.isExistTable(connection,tableName)) {
				result.put("code", "3006");
				result.put("message", String.format("%s table not exist!",tableName));
				return result;
			}
			// The count query reuses whereSql and whereParam, and it runs before the LIMIT
			// parameters are added to whereParam, so its placeholders and parameters line up.
			StringBuilder currentCountSql = new StringBuilder("SELECT COUNT(0) count FROM ");
			currentCountSql.append(tableName);
			StringBuilder selectTableDataSql = new StringBuilder("SELECT id, ");
			if(!masterTableName.equals(tableName)) {
				selectTableDataSql.append("formmain_id, ");
			}
			selectTableDataSql.append(fieldInfos).append(" FROM ").append(tableName);
			// "1 = 1" lets every later condition start with " AND ".
			StringBuilder whereSql = new StringBuilder(" WHERE 1 = 1 ");
			List<Object> whereParam = new ArrayList<>();
			if(userConditions != null && !userConditions.isEmpty() && userConditions.get(0) != null) {
				getUserConditions(whereSql, whereParam, userConditions);
			}
			if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(onlyDisplayError)) {
				whereSql.append(" AND error_flag = '1' ");
			}
			selectTableDataSql.append(whereSql.toString());
			currentCountSql.append(whereSql.toString());
			List<Map<String,Object>> currentCountDatas = CAPSQLiteUtil.select(connection, currentCountSql.toString(), whereParam);
			// SQLite "LIMIT offset,count". For example, page 3 with size 20 gives offset (3-1)*20
			// = 40 and returns rows 41 to 60.
			selectTableDataSql.append(" LIMIT ?,?");
			if(Strings.isBlank(page)) {
				page = "1";
			}
			if(Strings.isBlank(size)) {
				size = "20";
			}
			Integer page1 = Integer.valueOf(page);
			Integer size1 = Integer.valueOf(size);
			Integer start = (page1 - 1) * size1;
			whereParam.add(start);
			whereParam.add(size);
			List<Map<String,Object>> datas = CAPSQLiteUtil.select(connection, selectTableDataSql.toString(), whereParam);
			result.put("data", datas);
			if("1".equals(init)) {
				List<Map<String,String>> fieldInfoList = new ArrayList<>();
				result.put("fieldInfos", fieldInfoList);
				Map<String, String> fieldInfo = new HashMap<>();
				// The first column is the row id for the master table or a sub-table import.
				// Otherwise it is the owning master row id.
				if(tableName.equals(masterTableName) || CAPBusinessEnum.BatchOperationEnum.BATCH_SUB_IMPORT.getKey().equals(type)) {
					fieldInfo.put("fieldName", "id");
					fieldInfo.put("display", "编号");
					fieldInfoList.add(fieldInfo);
				} else {
					fieldInfo.put("fieldName", Enums.SubTableField.formmain_id.getKey());
					fieldInfo.put("display", "主表编号");
					fieldInfoList.add(fieldInfo);
				}
				String[] fieldNames = fieldInfos.split(",");
				for (String fieldName : fieldNames) {
					FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
					Map<String, String> fieldInfo1 = new HashMap<>();
					fieldInfo1.put("fieldName", fieldName);
					fieldInfo1.put("display", formFieldBean.getDisplay());
					fieldInfo1.put("inputType", formFieldBean.getInputType());
					fieldInfo1.put("fieldType", formFieldBean.getFieldType());
					fieldInfoList.add(fieldInfo1);
				}
			}
			// Total and success counts ignore the user filters and onlyDisplayError. Only
			// currentCount reflects them.
			StringBuilder selectCountSql = new StringBuilder("SELECT COUNT(0) count FROM ").append(tableName);
			List<Map<String,Object>> countDatas = CAPSQLiteUtil.select(connection,selectCountSql.toString(),null);
			StringBuilder selectSuccessCountSql = new StringBuilder("SELECT COUNT(0) count FROM ").append(tableName).append(" WHERE error_flag = '0'");
			List<Map<String,Object>> successCountDatas = CAPSQLiteUtil.select(connection,selectSuccessCountSql.toString(),null);
			List<Map<String, Object>> formInfos = new ArrayList<>();
			Map<String,Object> tableFormInfo = new HashMap<>();
			tableFormInfo.put("tableDisplay", formBean.getTableByTableName(tableName).getDisplay());
			tableFormInfo.put("tableName", tableName);
			tableFormInfo.put("count", String.valueOf(countDatas.get(0).get("count")));
			tableFormInfo.put("currentCount",String.valueOf(currentCountDatas.get(0).get("count")));
			tableFormInfo.put("successCount",String.valueOf(successCountDatas.get(0).get("count")));
			tableFormInfo.put("fieldInfos",fieldInfos);
			// formInfos lists the master table first, then sub tables in form order. The requested
			// table gets the full entry, and other tables are added only if their SQLite table
			// exists.
			if(masterTableName.equals(tableName)) {
				formInfos.add(tableFormInfo);
			} else {
				this.setFormInfos(masterTableName, connection, formInfos);
			}
			List<FormTableBean> formTableBeans = formBean.getSubTableBean();
			for (FormTableBean formTableBean : formTableBeans) {
				String subTableName = formTableBean.getTableName();
				if(subTableName.equals(tableName)) {
					formInfos.add(tableFormInfo);
				} else {
					this.setFormInfos(subTableName, connection, formInfos);
				}
			}
			result.put("formInfos",formInfos);
		} catch (SQLException e) {
			LOGGER.error("getFormExcelDatas.SQLException params=" + params.toString(), e);
			result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "getFormExcelDatas.SQLException"));
			return result;
		} finally {
			CAPSQLiteUtil.closeConnection(connection);
		}
		return result;
	}

	/**
	 * Each condition is ANDed onto whereSql and pushes its parameters in placeholder order. A
	 * blank value matches only the exact empty-cell JSON. Otherwise the value is escaped with '/'
	 * as the escape character and matched against showValue under each state from 0 to 5. These
	 * patterns assume the stored cell JSON ends with "showValue" then "state", the key order
	 * getFieldJSON fixes with a LinkedHashMap.
	 */
	private void getUserConditions(StringBuilder whereSql, List<Object> whereParam, List<Map<String, String>> userConditions) {
		for (Map<String, String> userCondition : userConditions) {
			whereSql.append(" AND ");
			StringBuilder valueSb = new StringBuilder();
			if(Strings.isBlank(userCondition.get("fieldValue"))) {
				whereSql.append(userCondition.get("fieldName")).append(" = ?");
				valueSb.append("{\"dbValue\":\"\",\"showValue\":\"\",\"state\":\"0\"}");
				whereParam.add(valueSb.toString());
			} else if ("formmain_id".equals(String.valueOf(userCondition.get("fieldName")))) {
				if(Strings.isBlank(userCondition.get("fieldValue"))) {
					whereSql.append(userCondition.get("fieldName")).append(" is null ");
				} else {
					whereSql.append(userCondition.get("fieldName")).append(" = ? ");
					whereParam.add(Integer.parseInt(userCondition.get("fieldValue")));
				}
			} else {
				whereSql.append("(");
				String value = SQLWildcardUtil.escape("SQLite", userCondition.get("fieldValue"));
				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"0\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"1\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"2\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"3\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' OR ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"4\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(userCondition.get("fieldName")).append(" LIKE ? ESCAPE '/' ");
				valueSb.setLength(0);
				valueSb.append("%\"showValue\":\"%").append(value).append("%\",\"state\":\"5\"}");
				whereParam.add(valueSb.toString());

				whereSql.append(")");
			}
		}
	}

	private void setFormInfos(String tableName, Connection connection, List<Map<String, Object>> formInfos) throws SQLException {
		// Tables not yet created in SQLite are skipped. These entries carry no tableDisplay or
		// currentCount.
		if (CAPSQLiteUtil.isExistTable(connection, tableName)) {
			StringBuilder subTableSb = new StringBuilder("SELECT COUNT(0) count FROM ").append(tableName);
			List<Map<String, Object>> masterCount = CAPSQLiteUtil.select(connection, subTableSb.toString(), null);

			StringBuilder selectSuccessCountSql = new StringBuilder("SELECT COUNT(0) count FROM ")
					.append(tableName).append(" WHERE error_flag = '0'");
			List<Map<String, Object>> successCountDatas = CAPSQLiteUtil.select(connection, selectSuccessCountSql.toString(), null);
			Map<String, Object> tableInfo = new HashMap<>();
			tableInfo.put("tableName", tableName);
			tableInfo.put("count", String.valueOf(masterCount.get(0).get("count")));
			tableInfo.put("successCount", String.valueOf(successCountDatas.get(0).get("count")));
			formInfos.add(tableInfo);
		}
	}
	
	// 获取数据库名称
	private String getDbName(String tableName){
		// There is one SQLite file per master table and user, so imports by different users stay
		// apart. For example, table formmain_x and user 42 give "formmain_x_42.db".
		return tableName + "_" + AppContext.currentUserId() + ".db";
	}

	/**
	 * Builds the {dbValue, showValue, state} cell in that key order, which the LIKE patterns in
	 * getUserConditions depend on.
	 */
	private Map<String, Object> getFieldJSON(FormFieldBean formFieldBean, String showValue) throws BusinessException {
		Map<String, Object> field = new LinkedHashMap<>();
		boolean isMultiOrg = formFieldBean.getFieldCtrl().getKey().contains("multi");
		// Multi-value organisation fields drop repeated entries and keep first-occurrence order.
		// For example, "a,b,a" becomes "a,b". Empty entries at the end are lost by split.
		if (isMultiOrg && showValue != null) {
			Map<String, String> tempValueMap = new HashMap<>();
			List<String> valueList = new ArrayList<>();
			String[] values = showValue.split("(,)");
			for (int i = 0; i < values.length; i++) {
				String value = values[i];
				if (tempValueMap.get(value) == null) {
					valueList.add(value);
					tempValueMap.put(value, value);
				}
			}
			StringBuilder newValue = new StringBuilder();
			for (int i = 0; i < valueList.size(); i++) {
				if (i == valueList.size() - 1) {
					newValue.append(valueList.get(i));
				} else {
					newValue.append(valueList.get(i)).append(",");
				}
			}
			showValue = newValue.toString();
		}
		ImpResultBean impResultBean = formFieldBean.getValue4Import(showValue,false);
		// With no import result the cell is stored as empty with state "0".
		if (impResultBean == null) {
			field.put("dbValue", "");
			field.put("showValue", "");
			field.put("state", "0");
		} else {
			Object object = impResultBean.getResult();
			FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
			switch (formFieldComEnum) {
				case EXTEND_DATE:
					showValue = object == null ? showValue : String.valueOf(object);
					break;
				case EXTEND_DATETIME:
					// The import result must be a Timestamp here, and it is shown to the minute.
					showValue = object == null ? showValue : DateUtil.format(((Timestamp) object), "yyyy-MM-dd HH:mm");
					break;
				default:
					break;
			}
			field.put("dbValue", object == null ? "" : object);
			field.put("showValue", showValue);
			// state comes from checkFormExcelDatas using the adjusted showValue and the parsed
			// object.
			field.put("state", this.checkFormExcelDatas(formFieldBean, showValue, object));
		}
		return field;
	}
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
        if(lists.size()-start > TOTAL_LINE){
            result.put("code","3004");
            result.put("message",String.format("more than %s lines!",TOTAL_LINE));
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

    public Map<String, Object> exportUnflowExcel(Map<String, Object> params, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<String, Object>();
        String formId = (String) params.get("formId");
        String type = (String) params.get("type");
        if (Strings.isBlank(formId) || Strings.isBlank(type)) {
            result.put("code", "3001");
            result.put("message", String.format("this param %s is null!", "type or formId"));
            return result;
        }
        //初始状态正常，后续有可能发生异常
        result.put("code", "3000");
        result.put("message", "this option is success!");
        JMCallingObj jmCallingObj = null;
        try {
            if (CAPBusinessEnum.BatchOperationEnum.EXPORT_DATA.getKey().equals(type)) {
                //记录JM监控日志
                jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId), CAPBusinessEnum.BatchOperationEnum.EXPORT_DATA.getExplain(), "exportUnflowExcel", AppContext.currentUserName());
                String size = (String) params.get("size");
                String bindAuthId = (String) params.get("bindAuthId"); //事项模板id
                if (Strings.isBlank(size) || Strings.isBlank(bindAuthId)) {
                    result.put("code", "3001");
                    result.put("message", String.format("this param %s is null!", "size or bindAuthId"));
                    return result;
                }

                //可为空
                List<Map<String, Object>> userOrderBy = null; //排序规则
                Object orderByObject = params.get("userOrderBy");
                String orderByString = null;
                if (orderByObject instanceof String) {
                    orderByString = String.valueOf(orderByObject);
                    // Ordering is parsed only from a String that is not blank, "null" or "[]". Any
                    // other value leaves it null, so no userOrderBy is passed on.
                    if (Strings.isNotBlank(orderByString) && !"null".equalsIgnoreCase(orderByString) && !"[]".equalsIgnoreCase(orderByString)) {
                        userOrderBy = (List<Map<String, Object>>) JSONUtil.parseJSONString(orderByString, List.class);
                    }
                }

                //可为空
                List<Map<String, Object>> userConditions = null;
                Object userConditionsObject = params.get("userConditions"); //用户查询条件
                String userConditionString = null;
                if (userConditionsObject instanceof String) {
                    userConditionString = String.valueOf(userConditionsObject);
                    // The two null-like forms differ in effect. "null" or blank leads to the
                    // template's default filter conditions, while "[]" gives an empty list that is
                    // passed through getUserConditions instead.
                    if ("null".equalsIgnoreCase(userConditionString)) {
                        userConditions = null;
                    } else if ("[]".equals(userConditionString)) {
                        userConditions = new ArrayList<Map<String, Object>>();
                    } else if (Strings.isBlank(userConditionString)) {
                        userConditions = null;
                    } else {
                        userConditions = (List<Map<String, Object>>) JSONUtil.parseJSONString(userConditionString, List.class);
                    }
                }

                //可为空
                List<Map<String, Object>> dataConditions = null;
                Object dataConditionObject = params.get("dataConditions");//数据权限
                String dataConditionString = null;
                if (dataConditionObject instanceof String) {
                    dataConditionString = String.valueOf(dataConditionObject);
                    if ("null".equalsIgnoreCase(dataConditionString)) {
                        dataConditions = null;
                    } else if ("[]".equals(dataConditionString) || Strings.isBlank(dataConditionString)) {
                        dataConditions = new ArrayList<Map<String, Object>>();
                    } else {
                        dataConditions = (List<Map<String, Object>>) JSONUtil.parseJSONString(dataConditionString, List.class);
                    }
                }

                //此处不判断每个过滤条件及其值是否存在,也不重新设置过滤条件,由此方法内部进行处理

                long s = System.currentTimeMillis();
                try {
                    Map<String, String> data = exportUnFlowData(formId, bindAuthId, size, userOrderBy, userConditions, dataConditions, response);
                    result.put("data", data);
                } catch (BusinessException e) {
                    LOGGER.error("CAPBatchOperationService.exportUnFlowData.BusinessException", e);
                    result.put("code", "3002");
                    result.put("message", String.format("%s option exception!", "exportUnFlowData.BusinessException"));
                }
                LOGGER.info("method exportUnflowExcel use all time " + (System.currentTimeMillis() - s) + " ms");
            } else if (CAPBusinessEnum.BatchOperationEnum.EXPORT_MODULE.getKey().equals(type)) {
                jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId), CAPBusinessEnum.BatchOperationEnum.EXPORT_MODULE.getExplain(), "exportUnflowExcel", AppContext.currentUserName());
                String bindAuthId = (String) params.get("bindAuthId");//事项模板id
                String fieldString = (String) params.get("fields");
                if (Strings.isBlank(fieldString) || Strings.isBlank(bindAuthId)) {
                    result.put("code", "3001");
                    result.put("message", String.format("this param %s is null!", "fields"));
                    return result;
                }
                // Fields arrive as a single comma-separated string, for example
                // "field0001,field0002".
                List<String> fields = Arrays.asList(StringUtil.split(fieldString, ","));
                Map<String, String> data = exportTemplateFile(formId, bindAuthId, fields, response);
                result.put("data", data);
            } else if (CAPBusinessEnum.BatchOperationEnum.EXPORT_SUB_MODULE.getKey().equals(type)) {
                jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId), CAPBusinessEnum.BatchOperationEnum.EXPORT_SUB_MODULE.getExplain(), "exportUnflowExcel", AppContext.currentUserName());
                String fieldString = (String) params.get("fields");
                if (Strings.isBlank(fieldString)) {
                    result.put("code", "3001");
                    result.put("message", String.format("this param %s is null!", "fields"));
                    return result;
                }
                List<String> fields = Arrays.asList(StringUtil.split(fieldString, ","));
                Map<String, String> data = exportSubTableTemplateFile(formId, fields, response);
                result.put("data", data);
            } else if (CAPBusinessEnum.BatchOperationEnum.EXPORT_SUB_DATA.getKey().equals(type)) {
                jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId), CAPBusinessEnum.BatchOperationEnum.EXPORT_SUB_DATA.getExplain(), "exportUnflowExcel", AppContext.currentUserName());
                String rightId = (String) params.get("rightId");
                String formMasterId = (String) params.get("formMasterId");
                String tableName = (String) params.get("tableName");
                if (Strings.isBlank(rightId) || Strings.isBlank(formMasterId) || Strings.isBlank(tableName)) {
                    result.put("code", "3001");
                    result.put("message", String.format("this param %s is null!", "formTeamplateId or rightId or formMasterId or tableName"));
                    return result;
                }
                Map<String, String> data = exportSubTableDataFile(formId, rightId, formMasterId, tableName, response);
                result.put("data", data);
            }
        } catch (BusinessException b) {
            LOGGER.error(b.getMessage(), b);
        } finally {
            try {
                if (jmCallingObj != null) {
                    jmMonitorService.endJMCall(jmCallingObj);
                }
            } catch (BusinessException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * Writes a streaming workbook page by page and sends it through the response. Failures are
     * reported in the returned map and logged as a failed batch operation.
     */
    private Map<String, String> exportUnFlowData(String formId, String bindAuthId, String totalSize, List<Map<String, Object>> userOrderBy, List<Map<String, Object>> userConditions, List<Map<String, Object>> dataConditions, HttpServletResponse response) throws BusinessException {
        Map<String, String> result = new HashMap<String, String>();
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        try {
            FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);
            //所有子表
            List<FormTableBean> subFormTableBeans = formBean.getSubTableBean();
            //事项模板里面的浏览权限
            String bindAuthStr = formBindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.BROWSE.getKey()).getValue();
            //校验主表字段
            List<FormFieldBean> validFieldBeans = new ArrayList<FormFieldBean>();
            /**
             * 根据模板设置的字段顺序
             */
            for (SimpleObjectBean simpleObjectBean : formBindAuthBean.getShowFieldList()) {
                // Main table columns follow the template's display order, and only fields accepted
                // by checkField are exported.
                FormFieldBean formFieldBean = FormSearchUtil.getFormFieldBean(formBean, simpleObjectBean);
                if (checkField(formFieldBean)) {
                    validFieldBeans.add(formFieldBean);
                }
            }
            //校验子表字段
            Map<String, List<FormFieldBean>> subValidFieldBeanMap = new HashMap<String, List<FormFieldBean>>();
            for (FormTableBean subTableBean : subFormTableBeans) {
                List<FormFieldBean> subFieldList = subTableBean.getFields();
                List<FormFieldBean> validSubFieldList = new ArrayList<FormFieldBean>();
                for (FormFieldBean formFieldBean : subFieldList) {
                    if (checkField(formFieldBean)) {
                        validSubFieldList.add(formFieldBean);
                    }
                }
                // Every subtable gets an entry, even an empty list, so the lookups by table name
                // below find a value.
                subValidFieldBeanMap.put(subTableBean.getTableName(), validSubFieldList);
            }

            Map<String, Object> queryParams = new HashMap<String, Object>();
            queryParams.put("formId", formId);
            queryParams.put("formTemplateId", bindAuthId);
            if (userOrderBy != null) {
                queryParams.put("userOrderBy", userOrderBy);
            }

            List<Map<String, Object>> newUserConditions;
            if (userConditions == null) {
                newUserConditions = FormSearchUtil.getFilterFieldsDefaultCondition(formBean, formBindAuthBean);
            } else {
                newUserConditions = FormSearchUtil.getUserConditions(formBean, userConditions);
            }
            queryParams.put("userConditions", newUserConditions);
            queryParams.put("dataConditions", dataConditions);

            List<Map<String, Object>> tableList = new ArrayList<Map<String, Object>>();
            Integer totalFieldSize = 0;
            List<FormTableBean> formTableBeans = formBean.getTableList();
            for (FormTableBean formTableBean : formTableBeans) {
                Map<String, Object> tableMap = new HashMap<String, Object>();
                List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
                if (formTableBean.isMainTable()) {
                    fieldList.addAll(validFieldBeans);
                } else {
                    fieldList.addAll(subValidFieldBeanMap.get(formTableBean.getTableName()));
                }
                // Tables with no exportable field get no sheet columns and do not count toward
                // totalFieldSize.
                if (!fieldList.isEmpty()) {
                    tableMap.put("tableName", formTableBean.getTableName());
                    tableMap.put("display", formTableBean.getDisplay());
                    tableMap.put("isMainTable", formTableBean.isMainTable());
                    tableMap.put("fieldList", fieldList);
                    totalFieldSize += fieldList.size();
                    tableList.add(tableMap);
                }
            }

            long s = new Date().getTime();
            Map<String, Object> workBookInfo = createExcelHead(formId, formBindAuthBean.getName(), tableList, totalFieldSize, false);
            // The size comes from the caller as a decimal string. It sets the page count, not the
            // real number of rows.
            int totalCount = Integer.parseInt(totalSize);
            //每次处理900条数据
            int pageCount = totalCount % EXPORT_PAGE_SIZE == 0 ? totalCount / EXPORT_PAGE_SIZE : totalCount / EXPORT_PAGE_SIZE + 1;
            for (int j = 1; j <= pageCount; j++) {
                long s1 = new Date().getTime();
                FlipInfo flipInfo = new FlipInfo();
                flipInfo.setPage(j);
                flipInfo.setSize(EXPORT_PAGE_SIZE);
                cap4FormDataManager.getFormDataList(flipInfo, queryParams, formBean, false);
                // Raw values are replaced by display values under the template's browse authority
                // before they are written.
                flipInfo.setData(FormUtil.setShowValueList(formBean, bindAuthStr, flipInfo.getData(), false, true, false));
                FormQueryWhereClause querySql = cap4FormDataManager.getFormQueryResultClauseForExport(formBean, queryParams);
                // The whole clause is lower-cased so the "order by" and "where" text checks below
                // match whatever case the SQL was built with.
                String masterSql = querySql.getAllSqlClause().toLowerCase();
                List<Object> masterParams = querySql.getQueryParams();
                String beforeMasterSql = "";
                String orderBySql = "";
                if (masterSql.contains("order by")) {//包含order by
                    // Only the text before the first "order by" and between the first and second
                    // occurrence is kept.
                    String[] tempSql = masterSql.split("order by");
                    beforeMasterSql = tempSql[0];
                    orderBySql = tempSql[1];
                } else {
                    beforeMasterSql = masterSql;
                }
                StringBuilder masterSqlSb = new StringBuilder();
                masterSqlSb.append(beforeMasterSql);
                if (beforeMasterSql.contains("where")) {
                    masterSqlSb.append(" and ");
                } else {
                    masterSqlSb.append(" where ");
                }
                // The master query is narrowed to the ids on the current page, so the subtable
                // query fetches only rows belonging to those masters.
                masterSqlSb.append(formBean.getMasterTableBean().getTableName()).append(".id in (");
                List<Map<String, Object>> masterDatas = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> masterDataLists = flipInfo.getData();
                for (int m = 0, n = masterDataLists.size(); m < n; m++) {
                    Map<String, Object> lineValues = masterDataLists.get(m);
                    Map<String, Object> lineValueJson = new HashMap<String, Object>();
                    String masterId = String.valueOf(lineValues.get(Enums.MasterTableField.id.getKey()));
                    lineValueJson.put("masterId", masterId);
                    List<String> dataList = new ArrayList<String>();
                    for (FormFieldBean formFieldBean : validFieldBeans) {
                        // Null values become empty strings. There is one entry per valid main
                        // field, in the same order as the header columns.
                        dataList.add(lineValues.get(formFieldBean.getName()) == null ? "" : String.valueOf(lineValues.get(formFieldBean.getName())));
                    }
                    lineValueJson.put("dataList", dataList);
                    lineValueJson.put("error", "");
                    masterDatas.add(lineValueJson);
                    // One placeholder is added per master row, with no trailing comma. For
                    // example, 3 rows give "?,?,?".
                    if (m == n - 1) {
                        masterSqlSb.append("?");
                    } else {
                        masterSqlSb.append("?,");
                    }
                    // The ids are appended after the clause's existing parameters, matching the
                    // placeholders, which come after the existing where clause.
                    masterParams.add(Long.valueOf(masterId));
                }
                masterSqlSb.append(")");
                if (Strings.isNotBlank(orderBySql)) {
                    masterSqlSb.append(" order by ").append(orderBySql);
                }

                Map<String, Object> subQueryParams = new HashMap<String, Object>();
                subQueryParams.put("masterSql", masterSqlSb.toString());
                subQueryParams.put("masterParams", masterParams);

                //查询子表数据
                Map<String, Map<String, Object>> subDatas = new HashMap<String, Map<String, Object>>();
                for (FormTableBean subTableBean : subFormTableBeans) {
                    List<FormFieldBean> formFieldBeans = subValidFieldBeanMap.get(subTableBean.getTableName());
                    // A subtable with no exportable field is skipped and gets no entry in
                    // subDatas.
                    if (Strings.isEmpty(formFieldBeans)) {
                        LOGGER.error("method exportUnFlowData 子表" + subTableBean.getTableName() + "无字段显示，忽略这次查询.");
                        continue;
                    }
                    // Two extra slots hold the row id and formmain_id ahead of the display fields.
                    // For example, 3 fields give an array of 5.
                    String[] returnFields = new String[formFieldBeans.size() + 2];
                    returnFields[0] = Enums.SubTableField.id.getKey();
                    returnFields[1] = Enums.SubTableField.formmain_id.getKey();
                    int i = 2;
                    for (FormFieldBean formFieldBean : formFieldBeans) {
                        returnFields[i] = formFieldBean.getName();
                        i++;
                    }
                    List<Map<String, Object>> formSlaveDataList = cap4FormDataDAO.getTableDataListForExport(subTableBean.getTableName(), subQueryParams, StringUtil.arrayToString(returnFields), "");
                    List<Map<String, Object>> newFormSlaveDataList = FormUtil.setShowValueList(formBean, bindAuthStr, formSlaveDataList, false, true, false);
                    // Rows are regrouped by their master id so each master line can be followed by
                    // its subtable rows.
                    Map<String, Object> slavejDataJson = convertSlaveData(newFormSlaveDataList, subValidFieldBeanMap.get(subTableBean.getTableName()));
                    subDatas.put(subTableBean.getTableName(), slavejDataJson);
                }
                writeExcelData(workBookInfo, tableList, masterDatas, subDatas, false);
                LOGGER.info("单次写excel时间：" + (new Date().getTime() - s1));
            }
            // The success log counts the requested size, not the rows actually written.
            saveBatchOperationLog(formBean, totalCount, 0, Enums.CapLogType.EXPORTEXCEL);
            // The workbook is streamed to the response, and the download result replaces the map
            // built so far.
            result = downloadExcel((SXSSFWorkbook) workBookInfo.get("sxssfWorkbook"), formBindAuthBean.getName(), response);
            LOGGER.info("总写excel时间：" + (new Date().getTime() - s));
        } catch (BusinessException e) {
            LOGGER.error("CAPBatchOperationService.exportUnFlowData.BusinessException", e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "exportUnFlowData.BusinessException"));
            // On failure, the whole requested size is logged as failed and none as succeeded.
            saveBatchOperationLog(formBean, 0, Integer.parseInt(totalSize), Enums.CapLogType.EXPORTEXCEL);
        }
        return result;
    }

    /**
     * Groups subtable rows by formmain_id. "dataSize" holds the row count per master id and
     * "dataList" holds the rows in query order. Values are aligned with showFieldList, and nulls
     * are kept as null rather than "".
     */
    private Map<String, Object> convertSlaveData(List<Map<String, Object>> formDataList, List<FormFieldBean> showFieldList) {
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Integer> dataSize = new HashMap<String, Integer>();
        Map<String, List<Map<String, Object>>> dataList = new HashMap<String, List<Map<String, Object>>>();
        for (Map<String, Object> lineValues : formDataList) {
            // A missing formmain_id becomes the key "null", because String.valueOf is used.
            String masterId = String.valueOf(lineValues.get(Enums.SubTableField.formmain_id.getKey()));
            // The count per master goes 1, 2, 3 in the order the rows appear. For example, two
            // rows for master 5 give dataSize {"5": 2}.
            Integer size = dataSize.get(masterId) == null ? 1 : dataSize.get(masterId) + 1;
            List<Object> lineValueData = new ArrayList<Object>();//这里都是以主表id为主来计算的
            for (FormFieldBean formFieldBean : showFieldList) {
                if (lineValues.get(formFieldBean.getName()) == null) {
                    lineValueData.add(null);
                } else {
                    lineValueData.add(lineValues.get(formFieldBean.getName()));
                }
            }
            dataSize.put(masterId, size);
            List<Map<String, Object>> masterData = dataList.get(masterId);
            if (masterData == null) {
                masterData = new ArrayList<Map<String, Object>>();
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("dataList", lineValueData);
            data.put("error", "");
            masterData.add(data);
            dataList.put(masterId, masterData);
        }
        result.put("dataSize", dataSize);
        result.put("dataList", dataList);
        return result;
    }
	/**
	  * 创建excel的表头
	  * @param formId					表单ID
	  * @param titleName				标题
	  * @param tableList				表格信息
	  * @param totalFieldSize			总字段数(包括主表和子表)
	  * @param hasErrorMessage			是否显示错误信息
	  * @return
	  */
	private Map<String, Object> createExcelHead(String formId, String titleName, List<Map<String, Object>> tableList, Integer totalFieldSize, Boolean hasErrorMessage) {
		Map<String, Object> result = new HashMap<>();
		FormBean formBean = this.cap4FormCacheManager.getForm(Long.parseLong(formId));
		//每个表格多一列失败说明
		if(hasErrorMessage){
			// One extra error column per table. Example: a main table of 5 fields and one sub
			// table of 3 fields give 8 columns, which becomes 10.
			totalFieldSize = totalFieldSize+tableList.size();
		}
		
		//创建excel表格
		Map<Integer, Map<String, Object>> fieldDataCellStyle = new HashMap<Integer, Map<String, Object>>();
		// Keeps 100 rows in memory and flushes older ones to disk. Rows that are already flushed
		// cannot be read back, so every write must stay close to the newest row.
		SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);
		Map<String, CellStyle> cellStyleMap = this.getCellStytle(sxssfWorkbook);
		SXSSFSheet firstSheet = sxssfWorkbook.createSheet(this.getSheetName(titleName,null));
		// One range object is reused and reset before each merge.
		CellRangeAddress cellRangeAddress = new CellRangeAddress(0,0,0,0);
		Row firstRow = firstSheet.createRow(0);
		Cell firstCell= firstRow.createCell(0);
		firstCell.setCellValue(titleName);
		firstCell.setCellStyle(cellStyleMap.get("titleStyle"));
		// A single column needs no merge.
		if(totalFieldSize.intValue()>1){
			cellRangeAddress.setLastColumn(totalFieldSize-1);
			firstSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		
		SXSSFRow secondRow = firstSheet.createRow(1);
		secondRow.setHeightInPoints(30);
		SXSSFCell secondCell= secondRow.createCell(0);
		String formName = formBean.getFormName();
		String exportDate = DateUtil.format(new Date(), "yyyy-MM-dd");
		// The \r breaks the cell into two lines, which is why the row is 30 points high.
		String remarks = String.format("表单名：%s\r操作时间：%s", formName, exportDate);
		secondCell.setCellValue(new XSSFRichTextString(remarks));
		secondCell.setCellStyle(cellStyleMap.get("remarksStyle"));
		if(totalFieldSize.intValue()>1){
			this.setCellRangeAddress(cellRangeAddress, 1, 1, 0, totalFieldSize-1);
			firstSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		//子表的开始列
		Map<String, Integer> subTableStartColumn = new HashMap<String, Integer>();
		if(tableList.size()>1){
			Integer subTableTitleStartCell = 0;
			SXSSFRow thirdRow = firstSheet.createRow(2);
			SXSSFRow fourthRow = firstSheet.createRow(3);
			for (Map<String, Object> tableInfo : tableList) {
				List<FormFieldBean> fieldList = (List<FormFieldBean>)tableInfo.get("fieldList");
				// The main table must come before the sub tables in tableList. The sub-table start
				// column stays 0 until the main table is seen.
				if((Boolean)tableInfo.get("isMainTable")){
					// Sub tables start after the main fields plus their error column. Example: 5
					// main fields with error messages gives start column 6.
					subTableTitleStartCell = hasErrorMessage?fieldList.size()+1:fieldList.size();
					for (int i = 0; i < fieldList.size(); i++) {
						FormFieldBean formFieldBean = fieldList.get(i);
						this.setFieldDataCellStyle(fieldDataCellStyle,i,formFieldBean);
						SXSSFCell thirdCell = thirdRow.createCell(i);
						thirdCell.setCellValue(formFieldBean.getDisplay());
						thirdCell.setCellStyle(cellStyleMap.get("fieldStyle"));
						// Main field headers span rows 2 and 3, because row 3 holds the sub-table
						// field headers.
						this.setCellRangeAddress(cellRangeAddress, 2, 3, i, i);
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					} 
					if(hasErrorMessage){
						SXSSFCell thirdCell = thirdRow.createCell(fieldList.size());
						thirdCell.setCellValue("失败说明");
						thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
						this.setCellRangeAddress(cellRangeAddress, 2, 3, fieldList.size(), fieldList.size());
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
				}else{
					subTableStartColumn.put(String.valueOf(tableInfo.get("tableName")), subTableTitleStartCell);
					SXSSFCell subTableCell = thirdRow.createCell(subTableTitleStartCell);
					subTableCell.setCellValue((String)tableInfo.get("display"));
					subTableCell.setCellStyle(cellStyleMap.get("subTableTitleStyle"));
					//子表开始列+子表字段数
					Integer curretSubTableTitleLastCell = hasErrorMessage?subTableTitleStartCell+fieldList.size()+1:subTableTitleStartCell+fieldList.size();
					if(fieldList.size()>1){
						this.setCellRangeAddress(cellRangeAddress, 2, 2, subTableTitleStartCell,curretSubTableTitleLastCell-1);
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
					for (int i = 0; i < fieldList.size(); i++) {
						Integer currentCell = subTableTitleStartCell+i;
						FormFieldBean formFieldBean = fieldList.get(i);
						this.setFieldDataCellStyle(fieldDataCellStyle,currentCell,formFieldBean);
						SXSSFCell fourthCell = fourthRow.createCell(currentCell);
						fourthCell.setCellValue(formFieldBean.getDisplay());
						fourthCell.setCellStyle(cellStyleMap.get("fieldStyle"));
					}
					if(hasErrorMessage){
						Integer currentCell = subTableTitleStartCell+fieldList.size();
						SXSSFCell thirdCell = fourthRow.createCell(currentCell);
						thirdCell.setCellValue("失败说明");
						thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
					}
					subTableTitleStartCell=curretSubTableTitleLastCell;
				}
			}
		}else{
			// A single table needs only one header row and no vertical merges.
			SXSSFRow thirdRow = firstSheet.createRow(2);
			for (Map<String, Object> tableInfo : tableList) {
				List<FormFieldBean> fieldList = (List<FormFieldBean>)tableInfo.get("fieldList");
				for(int i=0; i<fieldList.size(); i++){
					FormFieldBean formFieldBean = fieldList.get(i);
					this.setFieldDataCellStyle(fieldDataCellStyle,i,formFieldBean);
					SXSSFCell thirdCell = thirdRow.createCell(i);
					thirdCell.setCellValue(formFieldBean.getDisplay());	
					thirdCell.setCellStyle(cellStyleMap.get("fieldStyle"));
				}
				if(hasErrorMessage){
					SXSSFCell thirdCell = thirdRow.createCell(fieldList.size());
					thirdCell.setCellValue("失败说明");
					thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
				}
			}
		}
		result.put("sxssfWorkbook", sxssfWorkbook);
		result.put("sxssfSheet", firstSheet);
		result.put("fieldDataCellStyle", fieldDataCellStyle);
		result.put("subTableStartColumn", subTableStartColumn);
		return result;
	}

	/**
	 * 写Excel数据
	 * @param workBookInfo				workbook信息Map
	 * @param tableList					表格信息
	 * @param masterDatas				主表数据
	 * @param subDatas					子表数据
	 * @param hasErrorMessage			是否显示错误信息
	 * @throws BusinessException
	 */
	private void writeExcelData(Map<String, Object> workBookInfo,List<Map<String, Object>> tableList,List<Map<String, Object>> masterDatas,Map<String, Map<String, Object>> subDatas,Boolean hasErrorMessage)throws BusinessException{

		SXSSFWorkbook sxssfWorkbook = (SXSSFWorkbook)workBookInfo.get("sxssfWorkbook");
		SXSSFSheet sxssfSheet = (SXSSFSheet)workBookInfo.get("sxssfSheet");
		Map<Integer, Map<String, Object>> fieldDataCellStyle = (Map<Integer, Map<String, Object>>)workBookInfo.get("fieldDataCellStyle");
		Map<String, Integer> subTableStartColumn = (Map<String, Integer>)workBookInfo.get("subTableStartColumn");
		CellRangeAddress cellRangeAddress = new CellRangeAddress(0,0,0,0);
		// Data begins below the title, the remarks and the header rows: row 4 when there are sub
		// tables (two header rows), row 3 otherwise. A saved rowStartIndex lets a later call
		// continue where the last one stopped.
		int rowStartIndex  = workBookInfo.get("rowStartIndex")==null? (tableList.size()>1? 4 : 3 ): Integer.parseInt(String.valueOf(workBookInfo.get("rowStartIndex")));//数据行开始位置
		//循环写入数据
		for(Map<String, Object> rowMasterDatas : masterDatas){
			String masterId = String.valueOf(rowMasterDatas.get("masterId"));
			//子表行数
			int subMaxSize = 0;
			if(subDatas != null){
				for(Map.Entry<String, Map<String, Object>> entry : subDatas.entrySet()){
					Map<String, Object> subTableDatas = entry.getValue();
					//<主表id,子表数据行数>
					Map<String,Integer> dataSizeMap = (Map<String,Integer>) subTableDatas.get("dataSize");
					// A master with no entry in a sub table still counts as one row. So subMaxSize
					// is at least 1 whenever subDatas has entries, and 0 only when subDatas is
					// null or empty.
					int dataSize = dataSizeMap.get(masterId)==null ? 1 : dataSizeMap.get(masterId);
					subMaxSize = dataSize>subMaxSize? dataSize : subMaxSize;
				}
			}
			// A master row and its sub rows must stay on one sheet. Once they would pass row
			// 90000, a new sheet is started at row 0, and that sheet gets no title or header rows.
			if(rowStartIndex + subMaxSize > SHEET_MAX_ROW){/* 判断是否要分一个Sheet */
				SXSSFSheet sheet = sxssfWorkbook.createSheet(this.getSheetName(sxssfSheet.getSheetName(), "1"));
				workBookInfo.put("sxssfSheet", sheet);
				workBookInfo.put("rowStartIndex", 0);
				sxssfSheet = sheet;
				rowStartIndex = 0;//新的Sheet重新设置开始的行号
				rowStartIndex = this.writeOneLineData(tableList, subDatas, hasErrorMessage, sxssfWorkbook, sheet, fieldDataCellStyle, subTableStartColumn, cellRangeAddress, rowStartIndex, rowMasterDatas, subMaxSize);
			} else {
				//写入主表和子表的一行数据
				rowStartIndex = this.writeOneLineData(tableList, subDatas, hasErrorMessage, sxssfWorkbook, sxssfSheet, fieldDataCellStyle, subTableStartColumn, cellRangeAddress, rowStartIndex, rowMasterDatas, subMaxSize);	
			}
		}
		// Stored back so that a following call appends to the current sheet after the last row
		// written.
		workBookInfo.put("sxssfSheet", sxssfSheet);
		workBookInfo.put("rowStartIndex", rowStartIndex);
	}

	/**
	 * 写入一条主表数据及其对应的子表数据
	 * @param tableList
	 * @param subDatas
	 * @param hasErrorMessage
	 * @param sxssfWorkbook
	 * @param sxssfSheet
	 * @param fieldDataCellStyle
	 * @param subTableStartColumn
	 * @param cellRangeAddress
	 * @param rowStartIndex
	 * @param rowMasterDatas
	 * @param subMaxSize
	 * @return 下一条主表数据的起始行
	 */
	private int writeOneLineData(List<Map<String, Object>> tableList,Map<String,Map<String,Object>> subDatas,Boolean hasErrorMessage,SXSSFWorkbook sxssfWorkbook,SXSSFSheet sxssfSheet,Map<Integer, Map<String, Object>> fieldDataCellStyle,Map<String, Integer> subTableStartColumn,CellRangeAddress cellRangeAddress,int rowStartIndex,Map<String,Object> rowMasterDatas,int subMaxSize){
		//主表数据
		String masterId = String.valueOf(rowMasterDatas.get("masterId"));
		//写主表一行数据
		sxssfSheet.setRandomAccessWindowSize(subMaxSize == 0 ? 100 : subMaxSize);
		// The window was just resized to subMaxSize. The sub-table loop below goes back to rows
		// from rowStartIndex onward with getRow, so that whole block must still be in memory.
		SXSSFRow row = sxssfSheet.createRow(rowStartIndex);
		//主表行数据结束行
		int rowEndRow =  rowStartIndex + subMaxSize -1;
		int cellIndex = 0;
		//主表单元格
		List<Object> masterDataList = (List<Object>)rowMasterDatas.get("dataList");
		int masterDataCount = masterDataList.size();
		for(int i = 0; i < masterDataCount; i++){
			this.setCellStyleAndValue(row, fieldDataCellStyle, cellIndex, masterDataList.get(i),hasErrorMessage);
			//合并行
			this.setCellRangeAddress(cellRangeAddress, rowStartIndex, rowEndRow, cellIndex, cellIndex);
			if(rowStartIndex < rowEndRow)
				sxssfSheet.addMergedRegionUnsafe(cellRangeAddress);
			cellIndex++;
		}
		
		String error = (String)rowMasterDatas.get("error"); //主表错误提示
		//主表失败说明
		if(hasErrorMessage && Strings.isNotBlank(error)){
			SXSSFCell sxssfCell = this.creatErrorCell(sxssfWorkbook, row, cellIndex);
			sxssfCell.setCellValue(error);
		}
		// The error column is merged even when the error is blank, so it lines up with the merged
		// master cells.
		if(hasErrorMessage && rowStartIndex < rowEndRow){
			//合并行
			this.setCellRangeAddress(cellRangeAddress, rowStartIndex, rowEndRow, cellIndex, cellIndex);
			sxssfSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		//写子表数据
		if(tableList.size()>1 && subDatas != null){
			// Index 0 is taken to be the main table, so sub tables are read from index 1.
			int tableCount = tableList.size();
			//循环子表信息
			for(int i = 1; i < tableCount; i++){
				String tableName = String.valueOf(tableList.get(i).get("tableName"));
				Map<String,Object> subTableDatas = subDatas.get(tableName);
				if(subTableDatas==null)
					continue;
				Map<String,Object> dataList = (Map<String,Object>)subTableDatas.get("dataList");
				// When there is no sub data for this master, nothing is written here, but the
				// master still takes up subMaxSize rows.
				List<Map<String, Object>> currentSubData = (List<Map<String, Object>>)dataList.get(masterId);//获得当前行主表对应的子表数据(可能为空)
				if(currentSubData!=null){
					int subStartRowIndex = rowStartIndex;//子表行开始位置
					// The key must come from the createExcelHead result for the same tableList.
					int subStartColumnIndex = subTableStartColumn.get(tableName);//子表列开始位置
					int subDataCount = currentSubData.size();
					//循环写入当前行所有子表数据
					for(int subIndex = 0; subIndex < subDataCount; subIndex++){
						//如果当前行不存在则创建
						row = sxssfSheet.getRow(subStartRowIndex);
						// Only the first row of the block was created above. Later sub rows may
						// not exist yet.
						if(row == null){
							row = sxssfSheet.createRow(subStartRowIndex);
						}
						Map<String, Object> oneLineSubData = currentSubData.get(subIndex);
						List<Object> oneLineData = (List<Object>)oneLineSubData.get("dataList");
						for(Object cellValue : oneLineData){
							this.setCellStyleAndValue(row, fieldDataCellStyle, subStartColumnIndex, cellValue,hasErrorMessage);
							subStartColumnIndex++;
						}
						//子表失败说明
						error = (String)oneLineSubData.get("error");
						if(hasErrorMessage && Strings.isNotBlank(error)){
							SXSSFCell sxssfCell = this.creatErrorCell(sxssfWorkbook, row, subStartColumnIndex);
							sxssfCell.setCellValue(error);
							subStartColumnIndex++;
						}
						subStartRowIndex++;
						// Each sub row starts again at the table's first column.
						subStartColumnIndex = subTableStartColumn.get(tableName);//每一行重置列位置
					}
				}
			}
		}
		//没有子表数据就走一行
		if (subDatas != null && !subDatas.isEmpty()){
			// subMaxSize is at least 1 here, so the next master always moves down.
			rowStartIndex += subMaxSize;//下一条主表数据起始行=当前行+子表占的行数(子表不足一行也按一行)
		}else{
			rowStartIndex ++;
		}
		return rowStartIndex;
	}

	/**
	 * 下载Excel；没有response时生成文件信息放入返回结果
	 * @param sxssfWorkbook
	 * @param excelFileName
	 * @param response
	 * @throws BusinessException
	 */
	private Map<String, String> downloadExcel(SXSSFWorkbook sxssfWorkbook,String excelFileName, HttpServletResponse response)throws BusinessException {			
		Map<String, String> result = new HashMap<>();
		// File names longer than 20 characters are cut to the first 20.
		if(Strings.isNotBlank(excelFileName) && excelFileName.length() > 20){
			excelFileName = excelFileName.substring(0, 20);
		}
		// Without a response the result stays empty unless FileUtil fills it with the file
		// information.
		if(response != null)
			ReportUtil.downloadExcel(sxssfWorkbook, excelFileName, response);
		else
			FileUtil.getExcelFileInfo(excelFileName, sxssfWorkbook, result);
		return result;
	}

	/**
	 * 设置单元格地址范围
	 * @param cellRangeAddress			单元格地址范围对象
	 * @param firstRow					开始行
	 * @param lastRow					结束行
	 * @param firstColumn				开始列
	 * @param lastColumn				结束列
	 */
	private void setCellRangeAddress(CellRangeAddress cellRangeAddress,int firstRow,int lastRow,int firstColumn,int lastColumn){
		cellRangeAddress.setFirstRow(firstRow);
		cellRangeAddress.setLastRow(lastRow);
		cellRangeAddress.setFirstColumn(firstColumn);
		cellRangeAddress.setLastColumn(lastColumn);
	}

	/**
	 * 导出Excel文件
	 * 
	 * @param excelFileName 文件名
	 * @param formId
	 * @param titleName sheet名称
	 * @param tableList 字段信息List
	 * @param totalFieldSize 合计字段总数量
	 * @param masterDatas 主表数据
	 * @param subDatas 子表数据
	 * @param hasErrorMessage 是否输出失败说明列
	 * @param response
	 * @throws BusinessException
	 */
	@SuppressWarnings("unchecked")
	private Map<String, String> exportExcelFile(String excelFileName, String formId, String titleName, List<Map<String, Object>> tableList,
			Integer totalFieldSize, List<Map<String, Object>> masterDatas, Map<String, Map<String, Object>> subDatas, Boolean hasErrorMessage,
			HttpServletResponse response) throws BusinessException {
		Map<String, String> result = new HashMap<>();
		// Throws NumberFormatException if formId is not numeric.
		FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
		// With sub tables, every table gets its own error column, so one column is added per
		// table. Otherwise only the main table has one. For example, 2 tables with 10 fields in
		// total give 12 columns.
		if (hasErrorMessage && subDatas != null) {
			totalFieldSize += tableList.size();
		} else if (hasErrorMessage && subDatas == null) {
			totalFieldSize += 1;
		}
		// Three rows are used for the title, the remarks and the field headers. Sub tables add a
		// second header row.
		int titleNum = 3;
		int dataNum = 0;
		// This one range object is reset before each merge and reused for all merged regions in
		// the sheet.
		CellRangeAddress cellRangeAddress = new CellRangeAddress(0, 0, 0, 0);
		// 判断存在子表的话，增加一行
		if (subDatas != null && !subDatas.isEmpty()) {
			titleNum += 1;
			for (Map.Entry<String, Map<String, Object>> entry : subDatas.entrySet()) {
				Map<String, Object> subTableDatas = entry.getValue();
				List<Object> dataList = (List<Object>) subTableDatas.get("dataList");
				dataNum = dataList.size() > dataNum ? dataList.size() : dataNum;
			}
			dataNum += masterDatas.size();
		}
		Map<Integer, Map<String, Object>> fieldDataCellStyle = new HashMap<>();
		int totalRowNum = titleNum + dataNum;
		// A window of -1 keeps every row in memory instead of flushing old rows to disk. Sub table
		// rows are written later into rows created by the master pass, and getRow could not return
		// them once they were flushed.
		SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(-1);
		// 存放所有需用到的cellStyle
		Map<String, CellStyle> cellStyleMap = getCellStytle(sxssfWorkbook);
		// 通过SXSSFWorkbook创建Sheet页对象
		SXSSFSheet firstSheet = sxssfWorkbook.createSheet(getSheetName(titleName, null));
		// 1.创建标题
		Row firstRow = firstSheet.createRow(0);
		Cell firstCell = firstRow.createCell(0);
		firstCell.setCellValue(titleName);
		firstCell.setCellStyle(cellStyleMap.get("titleStyle"));
		if (totalFieldSize > 1) {
			// 标题单元格合并至最后一列
			cellRangeAddress.setLastColumn(totalFieldSize - 1);
			// The unsafe variant skips the overlap check, so every merged range added here must
			// not overlap another one. A merge also needs at least two cells, which is why each
			// merge is guarded by a size check.
			firstSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		// 2.创建备注
		SXSSFRow secondRow = firstSheet.createRow(1);
		// Leaves room for the two remark lines that are separated by the carriage return.
		secondRow.setHeightInPoints(30.0F);
		SXSSFCell secondCell = secondRow.createCell(0);
		String formName = formBean.getFormName();
		String exportDate = DateUtil.format(new Date(), "yyyy-MM-dd");
		String remarks = String.format("表单名：%s\r操作时间：%s", formName, exportDate);
		secondCell.setCellValue(new XSSFRichTextString(remarks));
		secondCell.setCellStyle(cellStyleMap.get("remarksStyle"));
		if (totalFieldSize > 1) {
			setCellRangeAddress(cellRangeAddress, 1, 1, 0, totalFieldSize - 1);
			firstSheet.addMergedRegionUnsafe(cellRangeAddress);
		}
		// 判断是否含有子表
		if (tableList.size() > 1) {
			Integer subTableTitleStartCell = 0;
			SXSSFRow thirdRow = firstSheet.createRow(2);
			SXSSFRow fourthRow = firstSheet.createRow(3);
			for (Map<String, Object> tableInfo : tableList) {
				List<FormFieldBean> fieldList = (List<FormFieldBean>) tableInfo.get("fieldList");
				if ((Boolean) tableInfo.get("isMainTable")) {
					// Sub table headers begin right after the main fields and, if present, the
					// error column.
					subTableTitleStartCell = hasErrorMessage ? fieldList.size() + 1 : fieldList.size();
					for (int i = 0; i < fieldList.size(); i++) {
						FormFieldBean formFieldBean = fieldList.get(i);
						// 当前列的样式
						setFieldDataCellStyle(fieldDataCellStyle, i, formFieldBean);
						SXSSFCell thirdCell = thirdRow.createCell(i);
						thirdCell.setCellValue(formFieldBean.getDisplay());
						thirdCell.setCellStyle(cellStyleMap.get("fieldStyle"));
						// Main headers span both header rows so they line up with the two-row sub
						// table headers.
						setCellRangeAddress(cellRangeAddress, 2, 3, i, i);
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
					if (hasErrorMessage) {
						SXSSFCell thirdCell = thirdRow.createCell(fieldList.size());
						thirdCell.setCellValue("失败说明");
						thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
						setCellRangeAddress(cellRangeAddress, 2, 3, fieldList.size(), fieldList.size());
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
				} else {
					SXSSFCell subTableCell = thirdRow.createCell(subTableTitleStartCell);
					subTableCell.setCellValue((String) tableInfo.get("display"));
					subTableCell.setCellStyle(cellStyleMap.get("subTableTitleStyle"));
					// This value is exclusive: it is the first column of the next sub table, so
					// the merge ends one column before it.
					Integer curretSubTableTitleLastCell = hasErrorMessage ? subTableTitleStartCell + fieldList.size() + 1
							: subTableTitleStartCell + fieldList.size();
					if (fieldList.size() > 1) {
						setCellRangeAddress(cellRangeAddress, 2, 2, subTableTitleStartCell, curretSubTableTitleLastCell - 1);
						firstSheet.addMergedRegionUnsafe(cellRangeAddress);
					}
					for (int i = 0; i < fieldList.size(); i++) {
						Integer currentCell = subTableTitleStartCell + i;
						FormFieldBean formFieldBean = fieldList.get(i);
						setFieldDataCellStyle(fieldDataCellStyle, currentCell, formFieldBean);
						SXSSFCell fourthCell = fourthRow.createCell(currentCell);
						fourthCell.setCellValue(formFieldBean.getDisplay());
						fourthCell.setCellStyle(cellStyleMap.get("fieldStyle"));
					}
					if (hasErrorMessage) {
						Integer currentCell = subTableTitleStartCell + fieldList.size();
						SXSSFCell thirdCell = fourthRow.createCell(currentCell);
						thirdCell.setCellValue("失败说明");
						thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
					}
					subTableTitleStartCell = curretSubTableTitleLastCell;
				}
			}
		} else {
			// 如果不存在子表，只用创建主表头即可
			SXSSFRow thirdRow = firstSheet.createRow(2);
			for (Map<String, Object> tableInfo : tableList) {
				List<FormFieldBean> fieldList = (List<FormFieldBean>) tableInfo.get("fieldList");
				for (int i = 0; i < fieldList.size(); i++) {
					FormFieldBean formFieldBean = fieldList.get(i);
					// 当前列的样式
					setFieldDataCellStyle(fieldDataCellStyle, i, formFieldBean);
					SXSSFCell thirdCell = thirdRow.createCell(i);
					thirdCell.setCellValue(formFieldBean.getDisplay());
					thirdCell.setCellStyle(cellStyleMap.get("fieldStyle"));
				}
				if (hasErrorMessage) {
					SXSSFCell thirdCell = thirdRow.createCell(fieldList.size());
					thirdCell.setCellValue("失败说明");
					thirdCell.setCellStyle(cellStyleMap.get("redFieldStyle"));
				}
			}
		}
		Long masterStartTime = System.currentTimeMillis();
		int columnIndex = 0;
		Map<String, Integer> masterDataStartRowNum = new HashMap<>();
		// Data starts below one header row, or below two when sub table headers need a second row.
		int rowStartIndex = tableList.size() > 1 ? 4 : 3;
		for (Map<String, Object> rowMasterDatas : masterDatas) {
			String masterId = String.valueOf(rowMasterDatas.get("masterId"));
			masterDataStartRowNum.put(masterId, rowStartIndex);
			int subMaxSize = 0;
			// 获取此行数据下子表的最大行
			if (subDatas != null) {
				for (Map.Entry<String, Map<String, Object>> entry : subDatas.entrySet()) {
					Map<String, Object> subTableDatas = entry.getValue();
					Map<String, Integer> dataSizeMap = (Map<String, Integer>) subTableDatas.get("dataSize");
					// A master with no lines in a sub table still takes one row. The tallest sub
					// table decides how many rows this master spans.
					int dataSize = dataSizeMap.get(masterId) == null ? 1 : dataSizeMap.get(masterId);
					subMaxSize = dataSize > subMaxSize ? dataSize : subMaxSize;
				}
			}
			SXSSFRow row = firstSheet.createRow(rowStartIndex);
			int rowEndRow = rowStartIndex + subMaxSize - 1;
			int cellIndex = 0;
			List<Object> masterDataList = (List<Object>) rowMasterDatas.get("dataList");
			// After the master pass this holds the master column count, plus one for the error
			// column, which is the first sub table column.
			columnIndex = masterDataList.size();
			// 主表数据行
			for (int i = 0, j = masterDataList.size(); i < j; i++) {
				setCellStyleAndValue(row, fieldDataCellStyle, cellIndex, masterDataList.get(i), hasErrorMessage);
				setCellRangeAddress(cellRangeAddress, rowStartIndex, rowEndRow, cellIndex, cellIndex);
				// Each master cell is merged down over all the rows its sub table lines occupy.
				if (rowStartIndex < rowEndRow) {
					firstSheet.addMergedRegionUnsafe(cellRangeAddress);
				}
				cellIndex++;
			}
			String error = (String) rowMasterDatas.get("error");
			if (hasErrorMessage && Strings.isNotBlank(error)) {
				SXSSFCell cell = row.createCell(cellIndex);
				CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
				Font redFieldFont = sxssfWorkbook.createFont();
				redFieldFont.setColor(IndexedColors.RED.getIndex());
				redCellStyle.setFont(redFieldFont);
				redCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				cell.setCellValue(error);
				cell.setCellStyle(redCellStyle);
			}
			if (hasErrorMessage) {
				if (rowStartIndex < rowEndRow) {
					setCellRangeAddress(cellRangeAddress, rowStartIndex, rowEndRow, cellIndex, cellIndex);
					firstSheet.addMergedRegionUnsafe(cellRangeAddress);
				}
				columnIndex += 1;
			}
			// 判断是否存在子表数据，存在的话需要直接加上子表数据的最大行数
			if (subDatas != null && !subDatas.isEmpty()) {
				// With sub tables the next master starts below its tallest sub table. Otherwise it
				// starts on the next row.
				rowStartIndex += subMaxSize;
			} else {
				rowStartIndex += 1;
			}
		}
		LOGGER.info("write master use time " + (System.currentTimeMillis() - masterStartTime) + " ms");
		Long subStartTime = System.currentTimeMillis();
		// 子表数据行
		if (tableList.size() > 1) {
			// 第一个是主表，所有从第二个开始
			for (int i = 1, j = tableList.size(); i < j; i++) {
				String tableName = String.valueOf(tableList.get(i).get("tableName"));
				Map<String, Object> subTableDatas = subDatas.get(tableName);
				if (subTableDatas != null) {
					Map<String, Integer> currentSubDataLineIndex = new HashMap<>();
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) subTableDatas.get("dataList");
					int subStartColumnIndex = columnIndex;
					for (int m = 0, n = dataList.size(); m < n; m++) {
						Map<String, Object> oneLineDatas = dataList.get(m);
						String masterId = (String) oneLineDatas.get("masterId");
						// 计算当前子表即将放入的行
						Integer subRowNum = currentSubDataLineIndex.get(masterId) == null ? masterDataStartRowNum.get(masterId)
								: currentSubDataLineIndex.get(masterId);
						if (subRowNum != null) {
							List<Object> oneLineData = (List<Object>) oneLineDatas.get("dataList");
							// The row exists if the master pass or an earlier sub table already
							// created it. Otherwise it is a row below the master row that is still
							// free.
							SXSSFRow row = firstSheet.getRow(subRowNum);
							if(row == null) {
								row = firstSheet.createRow(subRowNum);
							}
							for (Object object2 : oneLineData) {
								setCellStyleAndValue(row, fieldDataCellStyle, subStartColumnIndex, object2, hasErrorMessage);
								subStartColumnIndex += 1;
							}
							String error = (String) oneLineDatas.get("error");
							if (hasErrorMessage && Strings.isNotBlank(error)) {
								SXSSFCell cell = row.createCell(subStartColumnIndex);
								CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
								Font redFieldFont = sxssfWorkbook.createFont();
								redFieldFont.setColor(IndexedColors.RED.getIndex());
								redCellStyle.setFont(redFieldFont);
								cell.setCellValue(error);
								cell.setCellStyle(redCellStyle);
							}
							// 未超过总行数时，记录该主表数据下一条子表数据的行
							if (subRowNum <= totalRowNum) {
								subRowNum += 1;
								currentSubDataLineIndex.put(masterId, subRowNum);
							}
							// Each line of this sub table starts again at the table's first
							// column.
							subStartColumnIndex = columnIndex;
						}
					}
					// Moves columnIndex past this sub table so the next table starts to its right.
					// The width comes from the field list when there is no data, and from the
					// first line's value count otherwise.
					if (dataList.isEmpty()) {
						List<FormFieldBean> fieldList = (List<FormFieldBean>) tableList.get(i).get("fieldList");
						// 获取当前子表的字段数量，然后加上columnIndex
						columnIndex += hasErrorMessage ? fieldList.size() + 1 : fieldList.size();
					} else {
						columnIndex += hasErrorMessage ? ((List<Object>) dataList.get(0).get("dataList")).size() + 1
								: ((List<Object>) dataList.get(0).get("dataList")).size();
					}
				}
			}
		}
		LOGGER.info("write sub use time " + (System.currentTimeMillis() - subStartTime) + " ms");
		// 文件名最多保留20个字符
		if (Strings.isNotBlank(excelFileName) && excelFileName.length() > 20) {
			excelFileName = excelFileName.substring(0, 20);
		}
		// With a response the workbook is streamed as a download and the returned map stays empty.
		// Otherwise it is written to a file and the map is filled.
		if (response != null) {
			ReportUtil.downloadExcel(sxssfWorkbook, excelFileName, response);
		} else {
			FileUtil.getExcelFileInfo(excelFileName, sxssfWorkbook, result);
		}
		return result;
	}

	@SuppressWarnings({ "unused", "resource" })
	private SXSSFCell creatErrorCell(SXSSFWorkbook sxssfWorkbook, SXSSFRow row, int columnIndex) {

		SXSSFCell cell = row.createCell(columnIndex);
		CellStyle redCellStyle = sxssfWorkbook.createCellStyle();
		Font redFieldFont = sxssfWorkbook.createFont();
		redFieldFont.setColor(IndexedColors.RED.getIndex());
		redCellStyle.setFont(redFieldFont);
		redCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		cell.setCellStyle(redCellStyle);
		return cell;
	}

	/**
	 * Keys are sheet column indices. Only columns that have a DecimalFormat are stored.
	 */
	private void setFieldDataCellStyle(Map<Integer, Map<String, Object>> fieldDataCellStyle, Integer currentCell, FormFieldBean formFieldBean) {

		Map<String, Object> fieldMap = getFieldCellStyle(formFieldBean);
		if (fieldMap.get("formatStyle") != null) {
			fieldDataCellStyle.put(currentCell, fieldMap);
		}
	}

	private void setCellStyleAndValue(SXSSFRow row,
			Map<Integer, Map<String, Object>> fieldDataCellStyle, Integer cellIndex, Object value, Boolean hasErrorMessage) {

		Map<String, Object> fieldMap = fieldDataCellStyle.get(cellIndex);
		String stringValue = String.valueOf(value);
		// 有格式化样式时按格式输出，否则直接输出原值
		if (fieldMap != null && fieldMap.get("formatStyle") != null && !hasErrorMessage) {
			SXSSFCell cell = row.createCell(cellIndex);
			DecimalFormat decimalFormat = (DecimalFormat) fieldMap.get("formatStyle");
			if (Strings.isNotBlank(stringValue)) {
				if (FormFieldComEnum.TEXT.getKey().equalsIgnoreCase((String) fieldMap.get("inputType"))
						&& Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase((String) fieldMap.get("fieldType"))
						&& (Strings.isBlank((String) fieldMap.get("formatType"))
								|| "##,###,###0".equalsIgnoreCase((String) fieldMap.get("formatType"))
								|| "%".equalsIgnoreCase((String) fieldMap.get("formatType")))) {
					// Masked values are kept as they are, because new BigDecimal would throw on
					// them.
					if ("*".equals(stringValue) || "***".equals(stringValue)) {
						cell.setCellValue(stringValue);
					} else {
						cell.setCellValue(decimalFormat.format(new BigDecimal(stringValue)));
					}
				} else {
					cell.setCellValue(stringValue);
				}
			}
		} else {
			if (Strings.isNotBlank(stringValue)) {
				SXSSFCell cell = row.createCell(cellIndex);
				cell.setCellValue(stringValue);
			}
		}
	}

	private Map<String, Object> getFieldCellStyle(FormFieldBean formFieldBean) {

		Map<String, Object> result = new HashMap<>();
		result.put("inputType", formFieldBean.getInputType());
		result.put("fieldType", formFieldBean.getFieldType());
		result.put("formatType", formFieldBean.getFormatType());
		DecimalFormat decimalFormat = null;
		// 判断字段输入类型
		FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
		switch (formFieldComEnum) {
		case TEXT:
			// 文本类型
			if (Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())) {
				// 如果为数字
				String digitNum = formFieldBean.getDigitNum();
				String formatType = formFieldBean.getFormatType();
				// The trailing 0 is dropped and then digitNum zeros are appended. For example,
				// digitNum 2 gives "##,###,###.00", so 1234567.5 is written as "1,234,567.50".
				if ("##,###,###0".equalsIgnoreCase(formatType)) {
					formatType = formatType.substring(0, formatType.length()-1);
					StringBuilder formatTypeSb = new StringBuilder(formatType);
					if (Strings.isNotBlank(digitNum) && !"0".equals(digitNum)) {
						formatTypeSb.append(".");
						// Throws NumberFormatException if digitNum is not an integer.
						int digitNumInt = Integer.parseInt(digitNum);
						for (int i = 0; i < digitNumInt; i++) {
							formatTypeSb.append("0");
						}
					}
					decimalFormat = new DecimalFormat(formatTypeSb.toString());
				} else if ("%".equalsIgnoreCase(formatType) || Strings.isBlank(formatType)) {
					StringBuilder formatTypeSb = new StringBuilder("0");
					if (Strings.isNotBlank(digitNum) && !"0".equals(digitNum)) {
							int digitNumInt = Integer.parseInt(digitNum);
							// Percent output already multiplies by 100, so two digits are taken
							// off. For example, digitNum 4 gives "0.00%", so 0.1234 is written as
							// "12.34%". digitNum 1 gives "0%".
							if ("%".equalsIgnoreCase(formatType)) {
								digitNumInt -= 2;
							}
							if (digitNumInt > 0) {
								formatTypeSb.append(".");
							}
							for (int i = 0; i < digitNumInt; i++) {
								formatTypeSb.append("0");
							}
					}
					// Appending a blank formatType leaves a plain pattern, for example "0.00" for
					// digitNum 2.
					formatTypeSb.append(formatType);
					decimalFormat = new DecimalFormat(formatTypeSb.toString());
				}
			}
		default:
			break;
		}
		// This stays null for non-text or non-decimal fields and for other format types. Such
		// columns keep their raw value.
		result.put("formatStyle", decimalFormat);
		return result;
	}

	/**
	 * Returns this table's fields in table order, keeping only those that are listed in the view
	 * and known to the form. A blank table name gives an empty list.
	 */
	private List<FormFieldBean> getFields2ViewBean(FormBean formBean, FormViewBean formViewBean, String tableName) {

		List<FormFieldBean> fieldBeans = new ArrayList<>();
		if (Strings.isBlank(tableName)) {
			return fieldBeans;
		}
		// Used as a set of the view's field names.
		Map<String, String> fieldNameMap = new HashMap<>();
		List<String> fieldList = formViewBean.getFieldList();
		for (String fieldName : fieldList) {
			FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
			if (fieldBean == null) {
				continue;
			}
			fieldNameMap.put(fieldName, fieldName);
		}
		// 获得表信息
		FormTableBean formTableBean = formBean.getTableByTableName(tableName);
		List<FormFieldBean> formFieldBeans = formTableBean.getFields();
		// 循环表字段，判断是否包含在视图中
		for (FormFieldBean formFieldBean : formFieldBeans) {
			if (fieldNameMap.get(formFieldBean.getName()) != null) {
				fieldBeans.add(formFieldBean);
			}
		}

		return fieldBeans;
	}

    /**
     * Returns a map whose "code" is 3000 on success, 3001 for a missing parameter, 2010 when the
     * session data has expired, 2006 without export permission, 3002 on a BusinessException and
     * 3006 for an unknown table. On success, data.state tells whether every view field of the
     * sub-table can be exported.
     */
    public Map<String, Object> checkSubTableExportField(Map<String, Object> params){
        Map<String, Object> result = new HashMap<>();
    	result.put("code", "3000");
		result.put("message", "this option is success!");
		String formId = (String) params.get("formId");
		String formMasterId = (String) params.get("formMasterId");
		String rightId = (String) params.get("rightId");
		String tableName = (String) params.get("tableName");

		// 检查参数是否存在
		if (!Strings.isBlank(formId) && !Strings.isBlank(formMasterId) && !Strings.isBlank(rightId) && !Strings.isBlank(tableName)) {
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
			FormTableBean formTableBean = formBean.getTableByTableName(tableName);
	        FormDataMasterBean cacheFormDataMasterBean = cap4FormManager.getSessioMasterDataBean(Long.valueOf(formMasterId));
	        // 验证数据是否存在
	        if(cacheFormDataMasterBean == null) {
	        	result.put("code", "2010");
	            result.put("message", "缓存已经失效,请重新打开!");
	            return result;
	        }

	        FormAuthViewBean formAuthViewBean = CAPFormUtil.getFormAuthViewBean(formBean,cacheFormDataMasterBean,Long.valueOf(rightId));
			try {
				Map<String, Object> auth = cap4FormDataManager.dealFormRightChangeResult(formBean, formAuthViewBean, cacheFormDataMasterBean, false);
				Map<String, FormAuthorizationTableBean> formAuthorizationTableBeans = (Map<String, FormAuthorizationTableBean>) auth.get("subTableAuthMap"); //权限过滤后的
				// Prefers the permission-filtered sub-table auth; when that map has no entry for
				// tableName, falls back to the view's auth looked up by the table's display name.
				FormAuthorizationTableBean formAuthorizationTableBean = formAuthorizationTableBeans.get(tableName) == null ? formAuthViewBean.getSubTableAuth(formTableBean.getDisplay()) : formAuthorizationTableBeans.get(tableName);
				if(!formAuthorizationTableBean.isExportData()) {
	        		result.put("code", "2006");
	    			result.put("message", "您无权操作,请联系应用设计师!");
	    			return result;
	        	}
			} catch (BusinessException e) {
				LOGGER.error("checkSubTableExportField.BusinessException:", e);
				result.put("code", "3002");
				result.put("message", String.format("%s option exception!", "checkSubTableExportField"));
				return result;
			}

			//合并数据
			if(params.get("mergeData") != null) {
				Map<String,Object> mergeData = (Map<String, Object>) params.get("mergeData");
				mergeFormData(cacheFormDataMasterBean, mergeData);
			}

			Map<String, Object> data = new HashMap<String, Object>();
			result.put("data", data);

			//验证导出数据可用字段是否有 不支持导出的
			if (formTableBean == null) {
				result.put("code", "3006");
				result.put("message", String.format("%s table not exist!", tableName));
				return result;
			} else {
				FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());//获取视图
				List<FormFieldBean> subFieldBeans = getFields2ViewBean(formBean, formViewBean, tableName);
				if(!subFieldBeans.isEmpty()){
					StringBuilder messageSb = new StringBuilder();
					for (FormFieldBean formFieldBean : subFieldBeans) {
						if (null != formFieldBean && !checkExportSubField(formFieldBean)) {
							messageSb.append(formFieldBean.getDisplay()).append("、");
						}
					}
					String message = messageSb.toString();
					// Display names are joined with "、" and replaceLast removes the trailing one,
					// so "A、B、" becomes "A、B".
					if (Strings.isNotBlank(message)) {
						data.put("state", CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey());
						data.put("message", String.format("不支持%s数据导出。", com.rentedex.ctp.form.util.StringUtils.replaceLast(messageSb.toString(), "、", "")));
					} else {
						data.put("state", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
					}
				} else {
					data.put("state", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
				}
			}
			return result;
		} else {
			result.put("code", "3001");
			result.put("message", String.format("this param %s is null!", "formId or formMasterId or rightId or tableName"));
			return result;
		}
	}


	/**
	 * 导出从表数据文件
	 * @param formId
	 * @param rightId
	 * @param formMasterId
	 * @param tableName
	 * @param response
	 * @return
	 */
	private Map<String, String> exportSubTableDataFile(String formId, String rightId, String formMasterId,
			String tableName, HttpServletResponse response) {
		Map<String, String> result = new HashMap<String, String>();
		XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
		List<FormFieldBean> fieldBeans = new ArrayList<FormFieldBean>();// 可用字段
		try {
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
			FormTableBean formTableBean = formBean.getTableByTableName(tableName);
			if (formTableBean != null) {
				FormDataMasterBean cacheFormDataMasterBean = cap4FormManager
						.getSessioMasterDataBean(Long.valueOf(formMasterId));
				FormAuthViewBean formAuthViewBean = CAPFormUtil.getFormAuthViewBean(formBean, cacheFormDataMasterBean,
						Long.valueOf(rightId));
				Map<String, Object> auth = cap4FormDataManager.dealFormRightChangeResult(formBean, formAuthViewBean,
						cacheFormDataMasterBean, false);
				Map<String, FormAuthorizationTableBean> formAuthorizationTableBeans = (Map<String, FormAuthorizationTableBean>) auth
						.get("subTableAuthMap"); // 权限过滤后的
				FormAuthorizationTableBean formAuthorizationTableBean = formAuthorizationTableBeans
						.get(tableName) == null
								? formAuthViewBean.getSubTableAuth(formTableBean.getDisplay())
								: formAuthorizationTableBeans.get(tableName);
				if (formAuthorizationTableBean.isExportData()) {
					FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());// 获取视图
					List<FormFieldBean> subFieldBeans = getFields2ViewBean(formBean, formViewBean,
							tableName);
					if (!subFieldBeans.isEmpty()) {
						for (FormFieldBean formFieldBean : subFieldBeans) {
							if (checkExportSubField(formFieldBean)) {
								fieldBeans.add(formFieldBean);
							}
						}
					}
					
					//获取子表数据
					List<Map<String,Object>> subDataMaps = new ArrayList<Map<String,Object>>();
					List<FormDataSubBean> formDataSubBeans = cacheFormDataMasterBean.getSubData(tableName);
					Map<String, FormAuthViewFieldBean> apartAuthMap = (Map<String, FormAuthViewFieldBean>)auth.get("apartAuthMap");
					// Each sub row becomes one map keyed by its own row id, and its dataList
					// values follow the order of fieldBeans, which is the column order of the
					// file.
					for (FormDataSubBean formDataSubBean : formDataSubBeans) {
						String id = String.valueOf(formDataSubBean.getId());
						Map<String, Object> oneLineData = new HashMap<String, Object>();
						oneLineData.put("masterId", id);
						oneLineData.put("error", "");  //导出文件 无验证 此字段固定值
						List<Object> dataList = new ArrayList<Object>();
						oneLineData.put("dataList", dataList);
						for (FormFieldBean formFieldBean : fieldBeans) {
							Object value = formDataSubBean.getFieldValue(formFieldBean.getName()); //获取原始值
							String key = formFieldBean.getName() + "_" + id;
							// A per-row rule keyed "fieldName_rowId" overrides the view-level
							// field permission for that single cell.
							FormAuthViewFieldBean formAuthViewFieldBean = apartAuthMap.get(key) == null ? formAuthViewBean.getFormAuthorizationField(formFieldBean.getName()) : apartAuthMap.get(key);
							// Hidden cells are written as "***" so the raw value never reaches the
							// file.
							if(Enums.FieldAccessType.hide.getKey().equals(formAuthViewFieldBean.getAccess())){
								value = "***";
							}else{
								Object[] objs = formFieldBean.getDisplayValue(value, false, true, false);
								// Index 1 of the display-value array is the text put in the cell.
								value = objs[1]; 
							}
							dataList.add(value);
						}
						subDataMaps.add(oneLineData);
					}
					
					List<Map<String, Object>> tableList = new ArrayList<Map<String, Object>>();
					Map<String, Object> tableMap = new HashMap<String, Object>();
					tableMap.put("fieldList", fieldBeans);
					tableList.add(tableMap);
					// The column count passed equals fieldBeans.size(), which matches the length
					// of every row's dataList.
					result = exportExcelFile(formTableBean.getDisplay(), formId, formTableBean.getDisplay(), tableList,
									fieldBeans.size(), subDataMaps, new HashMap<>(), false, response);
				} else {
					result.put("code", "2006");
					result.put("message", "您无权操作,请联系应用设计师!");
				}
			} else {
				LOGGER.error("exportSubTableDataFile " + String.format("%s table not exist!", tableName));
				result.put("code", "3006");
				result.put("message", String.format("%s table not exist!", tableName));
			}
		} catch (BusinessException e) {
			LOGGER.error("exportSubTableDataFile.BusinessException:", e);
			result.put("code", "3002");
			result.put("message", String.format("%s option exception!", "exportSubTableDataFile"));
		} finally {
			if(null != xssfWorkbook){
				try {
					xssfWorkbook.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(),e);
				}
			}
		}
		return result;
	}

	/**
	 * Builds an empty import template with the title in row 0, headers in row 1, and drop-down
	 * validation on rows 2 to 1000 for enum and checkbox columns. fieldList must be non-empty, and
	 * its first field decides the table. On a BusinessException, only a log entry is written and
	 * an empty map is returned.
	 */
	private Map<String, String> exportSubTableTemplateFile(String formId, List<String> fieldList, HttpServletResponse response) {
		Map<String, String> result = new HashMap<String, String>();
		XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
			// 查询Form
			FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
		try {
			Map<String, CellStyle> hssfCellStyleMap = getCellStytle(xssfWorkbook);
			// 取第一个field
			String tableName = formBean.getFieldBeanByName(fieldList.get(0)).getOwnerTableName();
			FormTableBean formTableBean = formBean.getTableByTableName(tableName);
			// 创建sheet页
			XSSFSheet firstSheet = xssfWorkbook.createSheet(getSheetName(formTableBean.getDisplay(),null));

			// 表名设置
			Row firstRow = firstSheet.createRow(0);
			Cell firstCell = firstRow.createCell(0);
			firstCell.setCellValue(formTableBean.getDisplay());
			firstCell.setCellStyle(hssfCellStyleMap.get("titleStyle"));
			// Only merges the title across columns when there are at least two, because POI
			// rejects a merged region of a single cell.
			if (fieldList.size() > 1) {
				firstSheet.addMergedRegionUnsafe(new CellRangeAddress(0, 0, 0, fieldList.size() - 1));
			}

			// 字段名设置
			Row secondRow = firstSheet.createRow(1);
			for(int i = 0; i < fieldList.size(); i++) {
				FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldList.get(i));
				Cell secondCell = secondRow.createCell(i);
				secondCell.setCellValue(formFieldBean.getDisplay());
				secondCell.setCellStyle(hssfCellStyleMap.get("fieldStyle"));
				if (formFieldBean.isEnumField()) {
					String[] enums = getFieldEnumArray(formFieldBean);
					// Validation is applied per column (first and last column both i) so each enum
					// field gets its own list.
					setXSSFValidation(xssfWorkbook, firstSheet, enums, 2, 1000, i, i);
				}
				if (FormFieldComEnum.CHECKBOX.getKey().equals(formFieldBean.getInputType())) {
					// Checkbox columns offer only the checked and unchecked display texts.
					String [] enums = {CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay(), CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay()};
					setXSSFValidation(xssfWorkbook, firstSheet, enums, 2, 1000, i, i);
				}
			}

			// When a response is given, the file is streamed and the returned map stays empty.
			// Otherwise the map carries the file info.
			if (response != null) {
				ReportUtil.downloadExcel(xssfWorkbook, formBean.getFormName(), response);
			} else {
				FileUtil.getExcelFileInfo(formBean.getFormName(), xssfWorkbook, result);
			}
		} catch (BusinessException e) {
			LOGGER.error("exportSubTableTemplateFile.BusinessException formId=" + formId + ", fieldList=" + fieldList.toString(), e);
		}finally {
			if(null != xssfWorkbook) {
				try {
					xssfWorkbook.close();
				} catch (IOException e) {
					LOGGER.error(e.getMessage(),e);
				}
			}
		}

		return result;
	}


    /**
     * 导出流程提示文件
     * @param formId
     * @param bindAuthId
     * @param response
     * @param errorInfo
     */
    private Map<String, String> exportUnFlowPromptFile(String formId, String bindAuthId, HttpServletResponse response, String errorInfo) throws BusinessException, UnsupportedEncodingException {
        Map<String, String> result = new HashMap<String, String>();

        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);

        // Streaming workbook that keeps only the last 100 rows in memory; this sheet writes only
        // three.
        SXSSFWorkbook sxssfWorkbook = new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE);

        Map<String, CellStyle> cellStyleMap = getCellStytle(sxssfWorkbook);

        // 创建表单名称sheet
        SXSSFSheet firstSheet = sxssfWorkbook.createSheet(getSheetName(formBindAuthBean.getName(),null));
        // Width is the UTF-8 byte count, so a CJK character counts as three and a Latin letter as
        // one. For example, "ab错" gives 5, and 5 * 256 = 1280 width units (1/256 of a character
        // each).
        int width = errorInfo.getBytes("utf-8").length;
        firstSheet.setColumnWidth(0, (width > 256 ? 256 : width) * 256);

        int rowNo = 0;
        // 表单名称
        Row firstRow = firstSheet.createRow(rowNo++);
        Cell firstCell = firstRow.createCell(0);
        firstCell.setCellValue(formBindAuthBean.getName());
        firstCell.setCellStyle(cellStyleMap.get("titleStyle"));

        // 表单说明
        SXSSFRow secondRow = firstSheet.createRow(rowNo++);
        secondRow.setHeightInPoints(30);
        SXSSFCell secondCell = secondRow.createCell(0);
        String exportDate = DateUtil.format(new Date(), "yyyy-MM-dd");
        // The "\r" splits the note into two lines in one cell, and the 30-point row height above
        // leaves room for both.
        String remarks = String.format("表单名：%s\r操作时间：%s", formBean.getFormName(), exportDate);
        secondCell.setCellValue(new XSSFRichTextString(remarks));
        secondCell.setCellStyle(cellStyleMap.get("remarksStyle"));

        // 错误内容
        SXSSFRow thirdRow = firstSheet.createRow(rowNo++);
        SXSSFCell thirdCell = thirdRow.createCell(0);
        thirdCell.setCellValue(errorInfo);
        CellStyle redFieldCellStyle = sxssfWorkbook.createCellStyle();
        Font redFieldFont = sxssfWorkbook.createFont();
        redFieldFont.setBold(true);
        redFieldFont.setFontHeightInPoints((short) 10);
        redFieldFont.setColor(IndexedColors.RED.getIndex());
        redFieldCellStyle.setFont(redFieldFont);
        redFieldCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        thirdCell.setCellStyle(redFieldCellStyle);


        if (response != null) {
            ReportUtil.downloadExcel(sxssfWorkbook, formBean.getFormName(), response);
        } else {
            // With no response, the file is named from the "失败说明" resource string rather than the
            // form name.
            FileUtil.getExcelFileInfo(ResourceUtil.getString("失败说明"), sxssfWorkbook, result);
        }

        return result;
    }

    /**
     * <p>导出空白模版</p>
     * @param formId String
     * @param bindAuthId String
     * @param fieldList List<String>
     * @param response HttpServletResponse
     * @return Map<String,String>
     */
    private Map<String, String> exportTemplateFile(String formId, String bindAuthId, List<String> fieldList,
                                                   HttpServletResponse response) {
        Map<String, String> result = new HashMap<>();
        List<Map<String, Object>> tableList = new ArrayList<>();
        FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));
        FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);
        List<FormTableBean> formTableBeans = formBean.getTableList();

        // 过滤后的字段数量
        int titleColSize = fieldList.size();

        // 5.循环处理表
        for (FormTableBean formTableBean : formTableBeans) {
            Map<String, Object> tableMap = new HashMap<>();
            tableMap.put("tableName", formTableBean.getTableName());
            tableMap.put("display", formTableBean.getDisplay());
            tableMap.put("isMainTable", formTableBean.isMainTable());
            tableMap.put("tableName", formTableBean.getTableName());

            // 6.循环处理字段
            List<FormFieldBean> formFieldBeanList = new ArrayList<>();
            // Columns follow the order of fieldList, not the table's own field order. Every table
            // is scanned for every name, and a name missing from a table is skipped. titleColSize
            // is only reduced for fields that are found but rejected by checkField, so names found
            // in no table still widen the title.
            for (int i = 0, j = fieldList.size(); i < j; i++) {
                String fieldName = fieldList.get(i);
                FormFieldBean formFieldBean = formTableBean.getFieldBeanByName(fieldName);

                if (formFieldBean == null) {
                    continue;
                }

                // 将解析后的字段增加到列表中
                if (this.checkField(formFieldBean)) {
                    formFieldBeanList.add(formFieldBean);
                }
                else {
                    // 字段不需要的情况下，列的总数要减一
                    titleColSize--;
                }
            }
            tableMap.put("fieldList", formFieldBeanList);

            // 表没有字段，不显示在模板中
            if (formFieldBeanList.size() > 0) {
                // Only tables with at least one selected field are kept. That count decides the
                // layout below: more than one table means a three-row header.
                tableList.add(tableMap);
            }
        }

        // 7.根据排序列表生成Excel
        String bindAuthBeanName = formBindAuthBean.getName();
        XSSFWorkbook xssfWorkbook = new XSSFWorkbook();
        try {
            // 7.1 生成单元格格式
            Map<String, CellStyle> hssfCellStyleMap = this.getCellStytle(xssfWorkbook);
            // Row 0 holds the title, merged across titleColSize columns. For example, 5 names with
            // 1 rejected merge columns 0 to 3.
            XSSFSheet firstSheet = xssfWorkbook.createSheet(getSheetName(bindAuthBeanName, null));
            Row firstRow = firstSheet.createRow(0);
            Cell firstCell = firstRow.createCell(0);
            firstCell.setCellValue(bindAuthBeanName);
            firstCell.setCellStyle(hssfCellStyleMap.get("titleStyle"));

            // 合并Excel标题单元格，只有一列的不用合并
            if (titleColSize > 1) {
                // The unsafe variant skips POI's overlap check. Regions here never overlap: the
                // title is row 0, main fields are rows 1 to 2 per column, and each subtable title
                // is its own span of row 1.
                firstSheet.addMergedRegionUnsafe(new CellRangeAddress(0, 0, 0, titleColSize - 1));
            }

            // 7.2 Sheet填充数据
            if (tableList.size() > 1) {
                // 包含子表的
                Integer subTableTitleStartCell = 0;
                // Row 1 holds the main-table field names and subtable titles. Row 2 holds the
                // subtable field names. Data entry starts at row 3.
                Row secondRow = firstSheet.createRow(1);
                Row thirdRow = firstSheet.createRow(2);
                for (Map<String, Object> tableInfo : tableList) {
                    List<FormFieldBean> formFieldBeans = (List<FormFieldBean>) tableInfo.get("fieldList");
                    if ((Boolean) tableInfo.get("isMainTable")) {
                        // Subtable columns begin after the main-table columns. This holds only if
                        // the main table comes before its subtables in getTableList.
                        subTableTitleStartCell = formFieldBeans.size();

                        // 主表的, 使用两行合并单元格展示
                        for (int i = 0; i < formFieldBeans.size(); i++) {
                            FormFieldBean formFieldBean = formFieldBeans.get(i);

                            Cell secondCell = secondRow.createCell(i);
                            secondCell.setCellValue(formFieldBean.getDisplay());
                            secondCell.setCellStyle(hssfCellStyleMap.get("fieldStyle"));

                            // 合并两个列号相同的第二、三行单元格
                            firstSheet.addMergedRegionUnsafe(new CellRangeAddress(1, 2, i, i));

                            // 设置单元格的下拉列表，下拉列仅限于选择枚举的字段
                            if (formFieldBean.isEnumField()) {
                                String[] enums = this.getFieldEnumArray(formFieldBean);
                                // Validation covers data rows 3 to 10000 of this column only.
                                this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 3, 10000, i, i);
                            }
                            if (FormFieldComEnum.CHECKBOX.getKey().equals(formFieldBean.getInputType())) {
                                String[] enums = new String[]{CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay(),
                                        CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay()};
                                this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 3, 10000, i, i);
                            }
                        }
                    }
                    else {
                        if (!formFieldBeans.isEmpty()) {
                            // 子表的字段, 子表使用两行，字段名称展示在第三行，第一行标题为子表的名称
                            Cell subTableCell = secondRow.createCell(subTableTitleStartCell);
                            subTableCell.setCellValue((String) tableInfo.get("display"));
                            subTableCell.setCellStyle(hssfCellStyleMap.get("subTableTitleStyle"));

                            // Exclusive end of this subtable's columns. For example, start 3 with
                            // 2 fields gives 5, so the title merges columns 3 to 4 and the next
                            // subtable starts at 5.
                            Integer curretSubTableTitleLastCell = subTableTitleStartCell + formFieldBeans.size();
                            if (formFieldBeans.size() > 1) {
                                // 一个字段的，不用合并
                                firstSheet.addMergedRegionUnsafe(new CellRangeAddress(1, 1, subTableTitleStartCell, curretSubTableTitleLastCell - 1));
                            }

                            for (int i = 0; i < formFieldBeans.size(); i++) {
                                FormFieldBean formFieldBean = formFieldBeans.get(i);
                                Integer currentCell = subTableTitleStartCell + i;
                                Cell thirdCell = thirdRow.createCell(currentCell);
                                thirdCell.setCellValue(formFieldBean.getDisplay());
                                thirdCell.setCellStyle(hssfCellStyleMap.get("fieldStyle"));

                                // 设置单元格的下拉列表，下拉列仅限于选择枚举的字段
                                if (formFieldBean.isEnumField()) {
                                    String[] enums = this.getFieldEnumArray(formFieldBean);
                                    this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 3, 10000, currentCell, currentCell);
                                }
                                if (FormFieldComEnum.CHECKBOX.getKey().equals(formFieldBean.getInputType())) {
                                    String[] enums = new String[]{CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay(),
                                            CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay()};
                                    this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 3, 10000, currentCell, currentCell);
                                }

                            }
                            // The next subtable continues from where this one ended.
                            subTableTitleStartCell = curretSubTableTitleLastCell;
                        }
                    }

                }
            }
            else {
                // 不包含子表的
                Row secondRow = firstSheet.createRow(1);
                // With a single table, the header is row 1 only and data starts at row 2, hence
                // firstRow 2 in the validations below.
                for (Map<String, Object> tableInfo : tableList) {
                    List<FormFieldBean> formFieldBeans = (List<FormFieldBean>) tableInfo.get("fieldList");
                    for (int i = 0; i < formFieldBeans.size(); i++) {
                        FormFieldBean formFieldBean = formFieldBeans.get(i);

                        Cell secondCell = secondRow.createCell(i);
                        secondCell.setCellValue(formFieldBean.getDisplay());
                        secondCell.setCellStyle(hssfCellStyleMap.get("fieldStyle"));

                        // 设置单元格的下拉列表，下拉列仅限于选择枚举的字段
                        if (formFieldBean.isEnumField()) {
                            String[] enums = this.getFieldEnumArray(formFieldBean);
                            this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 2, 10000, i, i);
                        }
                        if (FormFieldComEnum.CHECKBOX.getKey().equals(formFieldBean.getInputType())) {
                            String[] enums = new String[]{CAPBusinessEnum.CheckBoxEnum.CHECK.getDisplay(),
                                    CAPBusinessEnum.CheckBoxEnum.UN_CHECK.getDisplay()};
                            this.setXSSFValidation(xssfWorkbook, firstSheet, enums, 2, 10000, i, i);
                        }
                    }
                }
            }

            // Without a response, the file details go into result instead of being streamed.
            if (response != null) {
                ReportUtil.downloadExcel(xssfWorkbook, formBean.getFormName(), response);
            }
            else {
                FileUtil.getExcelFileInfo(formBean.getFormName(), xssfWorkbook, result);
            }

        } catch (BusinessException e) {
            // On BusinessException nothing is downloaded or written, and the caller receives
            // result as it stood, possibly empty.
            LOGGER.error("exportTemplateFile.BusinessException bindAuthId=" + bindAuthId + ", fieldList=" + fieldList.toString(),
                    e);
        } finally {
            if (null != xssfWorkbook) {
                try {
                    // The workbook is closed on every path, including after a failed export.
                    xssfWorkbook.close();
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }

        return result;

    }

    /**
     * 获取Workbook单元格样式
     * @param workbook Workbook
     * @return Map<String, CellStyle>
     */
    private Map<String, CellStyle> getCellStytle(Workbook workbook) {
        // Styles are created once per workbook and shared by key across all cells, rather than
        // created per cell.
        Map<String, CellStyle> hssfCellStyleMap = new HashMap<>();

        // 标题单元格样式(Excel标题)
        CellStyle titleCellStyle = workbook.createCellStyle();
        Font titleFont = workbook.createFont();
        titleFont.setBold(true);
        titleFont.setFontHeightInPoints((short) 14);
        titleCellStyle.setFont(titleFont);
        titleCellStyle.setAlignment(HorizontalAlignment.CENTER);
        titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        hssfCellStyleMap.put("titleStyle", titleCellStyle);

        // 字段单元格样式
        CellStyle fieldCellStyle = workbook.createCellStyle();
        Font fieldFont = workbook.createFont();
        fieldFont.setBold(true);
        fieldFont.setFontHeightInPoints((short) 10);
        fieldCellStyle.setFont(fieldFont);
        fieldCellStyle.setAlignment(HorizontalAlignment.CENTER);
        fieldCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        hssfCellStyleMap.put("fieldStyle", fieldCellStyle);

        // 字段单元格样式(红色字体)
        CellStyle redFieldCellStyle = workbook.createCellStyle();
        Font redFieldFont = workbook.createFont();
        redFieldFont.setBold(true);
        redFieldFont.setFontHeightInPoints((short) 10);
        redFieldFont.setColor(IndexedColors.RED.getIndex());
        redFieldCellStyle.setFont(redFieldFont);
        redFieldCellStyle.setAlignment(HorizontalAlignment.CENTER);
        redFieldCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        hssfCellStyleMap.put("redFieldStyle", redFieldCellStyle);

        // 子表单元格样式
        CellStyle subTableTitleCellStyle = workbook.createCellStyle();
        Font subTableTitleFont = workbook.createFont();
        subTableTitleFont.setBold(true);
        subTableTitleFont.setFontHeightInPoints((short) 12);
        subTableTitleCellStyle.setFont(subTableTitleFont);
        subTableTitleCellStyle.setAlignment(HorizontalAlignment.CENTER);
        subTableTitleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        hssfCellStyleMap.put("subTableTitleStyle", subTableTitleCellStyle);

        // 备注单元格样式
        CellStyle remarksCellStyle = workbook.createCellStyle();
        Font remarksFont = workbook.createFont();
        remarksFont.setFontHeightInPoints((short) 10);
        remarksCellStyle.setFont(remarksFont);
        remarksCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        remarksCellStyle.setWrapText(true);
        hssfCellStyleMap.put("remarksStyle", remarksCellStyle);

        // 文本格式单元格样式
        CellStyle textCellStyle = workbook.createCellStyle();
        DataFormat format = workbook.createDataFormat();
        // "@" is Excel's text format.
        textCellStyle.setDataFormat(format.getFormat("@"));
        hssfCellStyleMap.put("textStyle", textCellStyle);

        return hssfCellStyleMap;
    }

    /**
     * Returns the active display values of the field's enumeration as dropdown options. It throws
     * BusinessException from the enum manager, which makes exportTemplateFile abandon the export.
     */
    private String[] getFieldEnumArray(FormFieldBean formFieldBean) throws BusinessException {
        Long enumId = formFieldBean.getEnumId();
        List<CtpEnumItem> ctpEnumItems = null;
        // Final-child fields offer only the leaf items; other fields offer the items at the
        // field's configured enum level.
        if (formFieldBean.getIsFinalChild()) {
            ctpEnumItems = enumManagerNew.getLastCtpEnumItem(enumId);
        } else {
            ctpEnumItems = enumManagerNew.getCtpEnumItem(enumId, formFieldBean.getEnumLevel());
        }
        // Keying by the show value drops duplicate labels but keeps first-seen order. For example,
        // items A, B, A give {A, B}.
        LinkedHashMap<String, String> emumMap = new LinkedHashMap<>(ctpEnumItems.size());
        for (CtpEnumItem ctpEnumItem : ctpEnumItems) {
            // Only items with state 1 become options.
            if (ctpEnumItem.getState() == 1) {
                emumMap.put(ctpEnumItem.getShowvalue(), ctpEnumItem.getShowvalue());
            }
        }
        return emumMap.values().toArray(new String[emumMap.size()]);
    }

    /**
     * Each call adds a new hidden sheet and a defined name holding one column's option list. A
     * template with several enum or checkbox columns therefore gets one hidden sheet per column.
     */
    private XSSFSheet setXSSFValidation(XSSFWorkbook xssfWorkbook, XSSFSheet xssfSheet, String[] textlist, int firstRow,
                                        int endRow, int firstCol, int endCol) {
        // The UUID keeps sheet and name unique across calls. The leading underscore keeps the
        // defined name from starting with a digit, which Excel does not allow.
        String hiddenSheetName = "_" + UUIDUtil.getUUIDLong();
        XSSFSheet hiddenSheet = xssfWorkbook.createSheet(hiddenSheetName);
        int length = textlist.length;
        // 在隐藏Sheet中输入下拉列表的值
        for (int i = 0; i < length; i++) {
            // Options start at zero-based row endRow, below the validated rows, in column endCol.
            hiddenSheet.createRow(endRow + i).createCell(endCol).setCellValue(textlist[i]);
        }
        XSSFName hiddenName = xssfWorkbook.createName();
        // The defined name shares the sheet name, so the list constraint can refer to it directly.
        hiddenName.setNameName(hiddenSheetName);
        // 名称管理器的公式，下面的数据有效性引用此名称
        hiddenName.setRefersToFormula(hiddenSheetName + "!A1:A" + (textlist.length + endRow));
        // With 3 options and endRow 10000, the range is A1:A10003. Its last three rows are
        // zero-based rows 10000 to 10002, which matches where the options land when endCol is 0.
        XSSFDataValidationHelper dvHelper = new XSSFDataValidationHelper(xssfSheet);
        XSSFDataValidationConstraint dvConstraint = (XSSFDataValidationConstraint) dvHelper
                .createFormulaListConstraint(hiddenSheetName);
        // 设置数据有效性加载在哪个单元格上。四个参数分别是：起始行、终止行、起始列、终止列
        CellRangeAddressList addressList = new CellRangeAddressList(firstRow, endRow, firstCol, endCol);
        // Both row and column bounds are inclusive. A caller passing 3 and 10000 covers zero-based
        // rows 3 to 10000 of one column.
        XSSFDataValidation validation = (XSSFDataValidation) dvHelper.createValidation(dvConstraint, addressList);
        validation.setSuppressDropDownArrow(true);
        // Typed values not in the list are rejected with an error dialog.
        validation.setShowErrorBox(true);
        // The sheet is looked up by name because it was appended after the main sheet and any
        // earlier hidden sheets.
        int currentSheetIndex = xssfWorkbook.getSheetIndex(hiddenSheetName);
        xssfWorkbook.setSheetHidden(currentSheetIndex, true);
        xssfSheet.addValidationData(validation);
        return xssfSheet;
    }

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
    /**
     * 批量刷新
     * @param paramsMap
     * @return
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> updateBatchRefreshData(Map<String, Object> paramsMap) {
        final Map<String, Object> result = new HashMap<>();
        final Map<String, Object> data = new HashMap<>();
        result.put("code", "3000");
        result.put("message", "this option is success!");
        result.put("data", data);
        String formId = (String) paramsMap.get("formId");
        String bindAuthId = (String) paramsMap.get("bindAuthId");
        String size = (String) paramsMap.get("size");
        String isDoTrigger = (String) paramsMap.get("isDoTrigger");
        // Any blank required parameter returns 3001 before the form is looked up.
        if (Strings.isBlank(formId) || Strings.isBlank(bindAuthId) || Strings.isBlank(size)) {
            result.put("code", "3001");
            result.put("message", String.format("this param %s is null!", "formId or moduleId or size"));
            return result;
        }
        // The limit applies to the declared size, not to the number of ids actually found. A
        // non-numeric size throws NumberFormatException here, before the try block.
        if(Long.parseLong(size)>TOTAL_LINE) {
            result.put("code", "3004");
            result.put("message", String.format("more than %s lines!", TOTAL_LINE));
            return result;
        }
        final FormBean formBean = cap4FormCacheManager.getForm(Long.parseLong(formId));

        final FormBindAuthBean formBindAuthBean = formBean.getBind().getFormBindAuthBean(bindAuthId);
        Connection connection = null;
        JMCallingObj jmCallingObj = null;
        try {
            // The monitoring call is opened inside the try block so that finally can end it on
            // every path.
            jmCallingObj = jmMonitorService.putJMCall(Long.parseLong(formId),CAPBusinessEnum.BatchOperationEnum.BATCH_REFRESH.getExplain(), "CAPBatchOperationService.updateBatchRefreshData", AppContext.currentUserName());
            List<String> masterDbIds = CAPParamUtil.getParamsListByKey(paramsMap, "masterIds");
            final String auth = FormUtil.getUnflowFormAuth(formBean, bindAuthId);
            // Only a missing masterIds triggers the query for all matching rows. An empty list
            // that is supplied falls through to the zero-count return below.
            if (null == masterDbIds) {
                //未传入ids时按查询条件获取全部数据id
                masterDbIds = new ArrayList<String>(10000);
                Map<String, Object> queryParams = new HashMap<String, Object>();
                queryParams.put("formTemplateId", bindAuthId);
                List<Map<String, Object>> userConditions = CAPParamUtil.getParamsListByKey(paramsMap, "userConditions");
                
                //没有用户条件时使用筛选字段的默认条件
                List<Map<String, Object>> newUserConditions;
                if (userConditions == null) {
                    newUserConditions = FormSearchUtil.getFilterFieldsDefaultCondition(formBean, formBindAuthBean);
                }else {
                    newUserConditions = FormSearchUtil.getUserConditions(formBean, userConditions);
                }
                queryParams.put("userConditions", newUserConditions);
                queryParams.put("dataConditions", CAPParamUtil.getParamsListByKey(paramsMap, "dataConditions"));
                FormQueryWhereClause formQueryWhereClause = cap4FormDataManager.getFormQueryResultClauseForExport(formBean, queryParams);
                List<Map> resultIds = cap4FormDataDAO.selectDataBySql(formQueryWhereClause.getAllSqlClause(), formQueryWhereClause.getQueryParams());
                // Ids returned by the query are de-duplicated through a set, so their order is not
                // kept.
                Set<String> ids=new HashSet<String>();
                for (Map<String, Object> map : resultIds) {
                    ids.add(String.valueOf(map.get(Enums.MasterTableField.id.getKey())));
                }
                masterDbIds.addAll(ids);
            }
            //如果刷新的数据数量为0 直接返回
            if (masterDbIds.size() <= 0) {
                data.put("formName", formBean.getFormName());
                data.put("successRefreshCount", "0");
                data.put("failRefreshCount", "0");
                return result;
            }
            //记录触发沙盒的enumItenRef
            List<String> enumFields = new ArrayList<String>();
            //主表字段名称
            List<String> masterFieldNameList = new ArrayList<String>();
            //当前模块显示的主表字段list , 仅用于处理将全部导出字段sqlite暂存
            final List<SimpleObjectBean> showFields = formBindAuthBean.getShowFieldList();
            List<FormFieldBean> fieldList = new ArrayList<FormFieldBean>();
            for (SimpleObjectBean simpleObjectBean : showFields) {
                FormFieldBean formFieldBean = FormSearchUtil.getFormFieldBean(formBean, simpleObjectBean);
                // Only fields accepted by checkField become SQLite columns and export columns.
                // Enum fields among them are also collected for the enum reference update.
                if (checkField(formFieldBean)) {
                    masterFieldNameList.add(formFieldBean.getName());
                    fieldList.add(formFieldBean);
                    if(formFieldBean.isEnumField()){
                        enumFields.add(formFieldBean.getName());
                    }
                }
            }
            String masterTableName = formBean.getMasterTableBean().getTableName();
            connection = CAPSQLiteUtil.getConnection(this.getDbName(masterTableName));
            //创建主表sqlite
            List<String> createMasterTableFields = new ArrayList<String>();
            // This id is the running SQLite index, not the form data id. ON CONFLICT REPLACE makes
            // a second insert with the same id overwrite the row.
            createMasterTableFields.add("id INTEGER PRIMARY KEY ON CONFLICT REPLACE");
            createMasterTableFields.add("error_flag VARCHAR(2)");
            createMasterTableFields.add("error_type VARCHAR(2)");
            for (String fieldName : masterFieldNameList) {
                createMasterTableFields.add(fieldName + " VARCHAR(4000)");
            }
            // An existing table of the same name is dropped first, so rows left from an earlier
            // run do not mix with this one.
            if (CAPSQLiteUtil.isExistTable(connection, masterTableName)) {
                this.deleteTable(formBean, connection);
            }
            CAPSQLiteUtil.createTable(connection,CAPSQLiteUtil.getCreateTableSql(masterTableName, createMasterTableFields));    
            //主表sqlite字段List
            List<String> insertMasterDataFields = new ArrayList<String>();
            insertMasterDataFields.add("id");
            insertMasterDataFields.add("error_flag");
            insertMasterDataFields.add("error_type");
            // The insert column order (id, error_flag, error_type, then masterFieldNameList) must
            // match the order in which each row's parameter list is built below.
            insertMasterDataFields.addAll(masterFieldNameList);
            //主表插入sql
            final String insertMasterDataSql = CAPSQLiteUtil.getInsertDataSql(masterTableName, insertMasterDataFields);
            //获取重复校验数据
            final Map<String, List<String>> uniqueMarkFields = new HashMap<String, List<String>>();
            // Unique-mark rules and existing data are loaded once, before paging, and the same map
            // is passed to every page.
            final List<Map<String, Object>> allUniqueMark = checkUniqueFieldList("", formBean, uniqueMarkFields);
            Map<String, String> uniqueMarkDataMap = new HashMap<String, String>();
            if(allUniqueMark.size()>0){
                List<Map> masterDataMapList = new ArrayList<Map>();
                Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<String, Map<String, List<Map<String, Object>>>>();
                getUniqueMarkDbDatas(formBean, masterDataMapList, allSubDatas, uniqueMarkFields);
                uniqueMarkDataMap = this.getCheckDbUniqueMark(formBean, allUniqueMark, masterDataMapList, allSubDatas);
            }
            FormAuthViewBean formAuthViewBean = formBean.getNewFormAuthViewBean();
            List<String> dataIds = new ArrayList<String>(masterDbIds.size());
            //所有子表集合
            List<FormTableBean> subTableBeans = formBean.getSubTableBean();
            //成功数据
            int successMasterCount = masterDbIds.size();
            int errorSize = 0;
            //批量处理数据条数，分页加载数据数量
            final int page = successMasterCount % SQLITE_LIMIT == 0 ? successMasterCount / SQLITE_LIMIT
                                                            : successMasterCount / SQLITE_LIMIT + 1;
            //记录插入sqlite中成功数据条数
            int insertSqliteSuccessDataIndex = 0;
            //批量处理所有数据id
            List<String> sqliteIds = new ArrayList<String>();
            for (int i = 0; i < page; i++) {
                //从formDataDao重新获取时的开始地址
                int pageStartIndex = i * SQLITE_LIMIT;
                //此次从formDataDao获取所有数据的ids
                final List<Object> dbQueryParam = new ArrayList<Object>(SQLITE_LIMIT);
                //表示是最后一页，此页不足300
                int pageSize = (i == page - 1) ? (successMasterCount % SQLITE_LIMIT == 0 ? SQLITE_LIMIT : successMasterCount % SQLITE_LIMIT) : SQLITE_LIMIT;
                for (int j = 0; j < pageSize; j++) {
                    dbQueryParam.add(Long.valueOf(masterDbIds.get(pageStartIndex)));
                    pageStartIndex++;
                }
                //需要保存的数据集合
                Map<Integer, FormDataMasterBean> formDataMasterBeanMap = new HashMap<Integer, FormDataMasterBean>(SQLITE_LIMIT);
                //保存源数据
                //保存数据临时集合
                Map<String, Map<String, Object>>  masterDataMap= new HashMap<String, Map<String,Object>>();
                Map<String, Map<String, List<Map<String, Object>>>> allSubDatas = new HashMap<String, Map<String, List<Map<String, Object>>>>();
                if (dbQueryParam.size() > 0) {
                    this.getAllUpdateDbDatas(formBean, masterDataMap, allSubDatas, dbQueryParam);
                }
                //构造主表数据
                for (int j = 0; j < dbQueryParam.size(); j++) {
                    String masterDbId = String.valueOf(dbQueryParam.get(j));
                    Map<String, Object> masterDbData = masterDataMap.get(masterDbId);
                    FormDataMasterBean formDataMasterBean = new FormDataMasterBean(masterDbData, formBean.getMasterTableBean(),new boolean[]{true});
                    //构造子表数据
                    for (FormTableBean subFormTableBean : subTableBeans) {
                        String tableName = subFormTableBean.getTableName();
                        // A master row with no sub rows still gets one empty sub bean per sub
                        // table.
                        List<Map<String, Object>> subTables = allSubDatas.get(tableName).get(masterDbId);
                        if (subTables != null) {
                            for (Map<String, Object> subDataMap : subTables) {
                                Long subId = Long.valueOf(String.valueOf(subDataMap.get(Enums.SubTableField.id.getKey())));
                                FormDataSubBean formDataSubBean = new FormDataSubBean(subFormTableBean, formDataMasterBean,new boolean[]{true});
                                formDataSubBean.addFieldValue(subDataMap);
                                formDataSubBean.setId(subId);
                                formDataMasterBean.addSubData(tableName, formDataSubBean);
                            }
                        }else{
                            FormDataSubBean formDataSubBean = new FormDataSubBean(subFormTableBean, formDataMasterBean,new boolean[]{true});
                            formDataMasterBean.addSubData(tableName, formDataSubBean);
                        }
                    }
                    // Beans are keyed by their position within this page. The keys of
                    // errorSqliteDataIds refer back to these positions when error rows are
                    // written.
                    formDataMasterBeanMap.put(j, formDataMasterBean);
                }
                //设置所有字段刷新标识
                Map<String, Map<String, Boolean>> changeTags = new HashMap<String, Map<String, Boolean>>();
                List<FormTableBean> formTableBeans = formBean.getTableList();
                this.setChangeFlag(changeTags, formTableBeans, null);
                //保存所有结果
                Map<Integer, String> errorSqliteDataIds = new HashMap<Integer, String>();
                //执行全部自动编号重号规则沙盒校验，并返回更新后的状态，见返回结果参数
                Map<String, Object> updateResult = this.updateCaclAndCheckUniqueMark(formBean, formAuthViewBean, changeTags, formDataMasterBeanMap, enumFields, errorSqliteDataIds,
                uniqueMarkDataMap, allUniqueMark);
                List<FormDataMasterBean> refreshFormDataMasterBeans = (List<FormDataMasterBean>) updateResult.get("formDataMasterBeans");
                List<String> refreshDataIds = (List<String>)updateResult.get("dataIds");
                Set<Object> refreshEnumItemIds = (Set<Object>)updateResult.get("enumItemIds");
                List<FormSerialCalculateRecord> formSerialCalculateRecords = (List<FormSerialCalculateRecord>) updateResult.get("serialRecordLists");
                List<Long> enumItemLongIds = new ArrayList<Long>();
                for (Object object : refreshEnumItemIds) {
                    // Null, blank and "0" enum item ids are skipped before the reference update.
                    if(object !=null && Strings.isNotBlank(String.valueOf(object)) && !"0".equals(String.valueOf(object))){
                        enumItemLongIds.add(Long.valueOf(Long.parseLong(String.valueOf(object))));
                    }
                }
                //批量更新数据
                this.updateData(formBean, refreshFormDataMasterBeans, new HashMap<>());
                enumManagerNew.updateEnumItemRef(enumItemLongIds);
                serialCalRecordManager.save(formSerialCalculateRecords);
                dataIds.addAll(refreshDataIds);
                //错误条数
                errorSize += errorSqliteDataIds.size();
                //插入主表sqlite中所有数据的更新前后数据值变化.构造插入主表sqlite所有成功更新的数据结果集
                //如果已经选择不触发，则不需要构造成功数据结果集
                if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(isDoTrigger) && refreshDataIds.size() > 0) {
                    List<Map<String, Object>> successDatas = new ArrayList<Map<String, Object>>(refreshDataIds.size());
                    for (String masterId : refreshDataIds) {
                        successDatas.add(masterDataMap.get(masterId));
                    }
                    List<Map<String, Object>> afterDatas = FormUtil.setShowValueList(formBean, auth, successDatas, true, true, false);
                    //插入
                    List<List<Object>> insertMasterSuccessDataParams = new ArrayList<List<Object>>();
                    for (Map<String, Object> oneLineData : afterDatas) {
                        List<Object> oneLineDataList = new ArrayList<Object>();
                        oneLineDataList.add(insertSqliteSuccessDataIndex);
                        oneLineDataList.add("0");
                        oneLineDataList.add("0");
                        for (String fieldName : masterFieldNameList) {
                            Map<String, Object> fieldData = new HashMap<String, Object>();
                            fieldData.put("showValue", oneLineData.get(fieldName) == null ? "" : oneLineData.get(fieldName));
                            fieldData.put("dbValue", "");
                            fieldData.put("state", "0");
                            oneLineDataList.add(JSONUtil.toJSONString(fieldData));
                        }
                        insertMasterSuccessDataParams.add(oneLineDataList);
                        sqliteIds.add(String.valueOf(insertSqliteSuccessDataIndex));
                        insertSqliteSuccessDataIndex++;
                    }
                    CAPSQLiteUtil.updateBatch(connection, insertMasterDataSql, insertMasterSuccessDataParams);
                }
                //插入sqlite中错误的数据
                if (errorSqliteDataIds.size() > 0) {
                    List<List<Object>> insertMasterErrorDataParams = new ArrayList<List<Object>>();
                    for (Map.Entry<Integer, String> entry : errorSqliteDataIds.entrySet()) {
                        Integer index = entry.getKey();
                        String errorType = entry.getValue();
                        List<Map<String, Object>> errorDatas = new ArrayList<Map<String, Object>>(1);
                        errorDatas.add(masterDataMap.get(String.valueOf(formDataMasterBeanMap.get(index).getId())));
                        List<Map<String, Object>> afterDatas = FormUtil.setShowValueList(formBean, auth, errorDatas, true, true, false);
                        Map<String, Object> oneLineData = afterDatas.get(0);
                        List<Object> oneLineDataList = new ArrayList<Object>();
                        oneLineDataList.add(insertSqliteSuccessDataIndex);
                        oneLineDataList.add("1");
                        oneLineDataList.add(errorType);
                        for (String fieldName : masterFieldNameList) {
                            Map<String, Object> fieldData = new HashMap<String, Object>();
                            fieldData.put("showValue", oneLineData.get(fieldName) == null ? "" : oneLineData.get(fieldName));
                            fieldData.put("dbValue", "");
                            fieldData.put("state", "0");
                            oneLineDataList.add(JSONUtil.toJSONString(fieldData));
                        }
                        insertMasterErrorDataParams.add(oneLineDataList);
                        insertSqliteSuccessDataIndex++;
                    }
                    CAPSQLiteUtil.updateBatch(connection, insertMasterDataSql, insertMasterErrorDataParams);
                }
                //触发EventAfterSubmitToDBEvent
                this.fireDatasAfterSubmitEvent(refreshFormDataMasterBeans);
            }
            if (errorSize > 0) {
                //导出Excel
                List<Map<String, Object>> masterDataList = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> tableList = new ArrayList<Map<String, Object>>();
                Map<String, Object> masterTableMap = new HashMap<String, Object>();
                masterTableMap.put("display", formBean.getMasterTableBean().getDisplay());
                masterTableMap.put("isMainTable", true);
                masterTableMap.put("fieldList", fieldList);
                masterTableMap.put("tableName", formBean.getMasterTableBean().getTableName());
                tableList.add(masterTableMap);
                // Failed rows are read back from SQLite to build the failure workbook.
                StringBuilder sqlSb = new StringBuilder("SELECT * FROM ").append(masterTableName).append(" WHERE error_flag = '1'");
                List<Map<String, Object>> masterDatas = CAPSQLiteUtil.select(connection, sqlSb.toString(), null);
                for (Map<String, Object> masterData : masterDatas) {
                    Integer id = (Integer) masterData.get("id");
                    Map<String, Object> oneLineDataResult = getFormDataMap(formBean, masterData, new HashMap<String, Object>(), masterFieldNameList);
                    // The stored error_type is turned into its explanation text for the export's
                    // error column.
                    oneLineDataResult.put("error",CAPBusinessEnum.BatchValidateRulesEnum.getExplainByType(String.valueOf(masterData.get("error_type"))));
                    this.addErrorData(masterDataList, id, oneLineDataResult);
                }
                String titleNamne = formBindAuthBean.getName();
                Map<String, String> fileInfo = this.exportExcelFile("\u5931\u8d25\u8bb0\u5f55", formId, titleNamne, tableList, fieldList.size(), masterDataList, new HashMap<>(), true,null);
                data.put("failRecord", fileInfo);
            }
            data.put("formName", formBean.getFormName());
            data.put("successRefreshCount", String.valueOf(dataIds.size()));
            data.put("failRefreshCount", String.valueOf(errorSize));
            // With no successful rows, or with triggering turned off, the staging table is
            // dropped. Otherwise it stays open for transBatchDoTrigger, which gets the same
            // connection and the staged sqliteIds.
            if (dataIds.size() == 0 || CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(isDoTrigger)) {
                LOGGER.info("\u6279\u91cf\u5237\u65b0\u65f6\u89e6\u53d1\u6807\u8bc6\u4e3a\u4e0d\u89e6\u53d1\u6216\u8005\u5237\u65b0\u6210\u529f\u6570\u91cf\u4e3a0!");
                this.deleteTable(formBean, connection);
            }else{
                LOGGER.info("\u5f00\u59cb\u6267\u884c\u6279\u91cf\u5237\u65b0\u89e6\u53d1");
                String fieldInfos = StringUtils.join(masterFieldNameList, ",");
                Map<String, Object> triggerResult = this.transBatchDoTrigger(formId, bindAuthId,"batchRefresh", sqliteIds, dataIds, fieldInfos, connection);
                data.putAll(triggerResult);
            }
            //添加修改日记
            this.saveBatchOperationLog(formBean, dataIds.size(), errorSize, Enums.CapLogType.BATCHREFRESH);
            this.updateFulltextRetrieval(dataIds);
        } catch (BusinessException e) {
            LOGGER.error("updateBatchRefreshData.BusinessException params=" + paramsMap.toString(), e);
            // Business code "2012" still answers 3000. It attaches a prompt file, reports the
            // requested size as the failure count and zero successes. Any other business error
            // answers 3002.
            if ("2012".equals(e.getCode())) {
                try {
                    String errorInfo = ResourceUtil.getString("form.data.exception.customfunc.error.tips");
                    result.put("code", "3000");
                    result.put("message", errorInfo);
                    Map<String, String> excelFileInfo = this.exportUnFlowPromptFile(formId, bindAuthId, null, errorInfo);
                    data.put("failRecord", excelFileInfo);
                    data.put("successRefreshCount", "0");
                    data.put("failRefreshCount", size);
                    data.put("formName", formBean.getFormName());
                    data.put("failTriggerCount", "0");
                } catch (BusinessException e1) {
                    LOGGER.error("updateBatchRefreshData.exportUnFlowPromptFile.BusinessException", e);
                }catch (UnsupportedEncodingException e1) {
                    LOGGER.error("updateBatchRefreshData.exportUnFlowPromptFile.UnsupportedEncodingException", e);
                }
            }else {
              result.put("code", "3002");
              result.put("message", String.format("%s option exception!", "updateBatchRefreshData.BusinessException"));
            }
            // The staging table is dropped on the failure paths as well, and the partial result is
            // returned.
            this.deleteTable(formBean, connection);
            return result;
        } catch (SQLException e) {
            LOGGER.error("updateBatchRefreshData.SQLException params=" + paramsMap.toString(), e);
            result.put("code", "3002");
            result.put("message", String.format("%s option exception!", "updateBatchRefreshData.SQLException"));
            this.deleteTable(formBean, connection);
            return result;
        } finally {
            // Errors while ending the monitor call are logged and swallowed, so the connection
            // below is still closed.
            try {
                if(jmCallingObj != null){
                    jmMonitorService.endJMCall(jmCallingObj);
                }
            } catch (Exception e) {
                LOGGER.error("updateBatchRefreshData.SQLException params=" + paramsMap.toString(), e);
            }
            CAPSQLiteUtil.closeConnection(connection);
        }
        return result;
    }

    /**
     * 保存批量操作日志
     */
    private void saveBatchOperationLog(FormBean formBean, int successNum, int errorNum, Enums.CapLogType capLogType) throws BusinessException {
        String desc = FormLogUtil.getLogForBatchOperation(formBean.getFormName(), capLogType.getText(), successNum, errorNum);
        BizConfigBean bizConfigBean = this.businessManager4.findBizConfigByFormId(formBean.getId());
        // The business id and name stay null when the form is not bound to a business
        // configuration.
        Long bizId = bizConfigBean == null ? null : bizConfigBean.getId();
        String bizName = bizConfigBean == null ? null : bizConfigBean.getName();
        capRunningLogManager.saveRunningLog(bizId, bizName, formBean.getId(), formBean.getFormName(), 0L, capLogType.getKey(), desc,
                AppContext.currentUserId(), AppContext.currentUserId(), DateUtil.currentDate(), AppContext.currentAccountName(), AppContext.getRemoteAddr());
    }

    /**
     * 更新全文检索
     */
    private void updateFulltextRetrieval(List<String> masterDataIds) {
        if(AppContext.hasPlugin("index")) {
            IndexApi indexApi = (IndexApi) AppContext.getBean("indexApi");
            // The catch sits outside the loop, so the first failing id stops indexing of all later
            // ids. Ids must be numeric, or Long.valueOf throws NumberFormatException.
            try {
                for (String dateId : masterDataIds) {
                    indexApi.update(Long.valueOf(dateId),  ApplicationCategoryEnum.form.getKey());
                }
            } catch (BusinessException e) {
                LOGGER.error("updateIndexApi BusinessException",e);
            }
        }
    }

    /**
     * 清空临时表
     */
    public Map<String, Object> deleteTempData(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", "3000");
        result.put("message", "this option is success!");
        String formId = (String) params.get("formId");
        // A blank formId returns code 3001 without touching any file. Otherwise the result keeps
        // code 3000, even if the table deletion hit a SQLException.
        if (Strings.isBlank(formId)) {
            result.put("code", "3001");
            result.put("message", String.format("this param %s is null!", "formId"));
            return result;
        }
        deleteSqliteDbFile(formId);
        return result;
    }

    /**
     * The connection is closed in the finally block before the database file is deleted. A
     * SQLException is only logged, and deletion of the file is still attempted. The formId must
     * parse as a long, or a NumberFormatException propagates.
     */
    private void deleteSqliteDbFile(String formId) {
        FormBean formBean = this.cap4FormCacheManager.getForm(Long.parseLong(formId));
        String dbName = getDbName(formBean.getMasterTableBean().getTableName());
        Connection connection = null;
        try {
            connection = CAPSQLiteUtil.getConnection(dbName);
            deleteTable(formBean, connection);
        } catch (SQLException e) {
            LOGGER.error("deleteSqliteDbFile.SQLException formId=" + formId, e);
        } finally {
            CAPSQLiteUtil.closeConnection(connection);
        }
        CAPSQLiteUtil.deleteDbFile(dbName);
    }

    /**
     * A null or empty changedFields marks every field of every table as changed. Otherwise only
     * fields mapped to a non-null value are marked, and unmarked fields get no entry at all. Each
     * table's previous entry in changeTags is replaced.
     */
    private void setChangeFlag(Map<String, Map<String, Boolean>> changeTags,
                               List<FormTableBean> formTableBeans, Map<String, String> changedFields) {
        // 更新修改标识的值
        for (FormTableBean formTableBean : formTableBeans) {
            Map<String, Boolean> changeTag = new HashMap<String, Boolean>();
            changeTags.put(formTableBean.getTableName(), changeTag);
            List<String> fieldNames = formTableBean.getFieldNames();
            for (String fieldName : fieldNames) {
                if (changedFields == null || changedFields.isEmpty()) {
                    changeTag.put(fieldName, true);
                } else if (changedFields.get(fieldName) != null) {
                    changeTag.put(fieldName, true);
                }
            }
        }
    }

    /**
     * Returns false for a null field and for the listed input types, true for all others. The
     * input type must be non-null, because a switch on a null enum throws NullPointerException.
     */
    private boolean checkField(FormFieldBean formFieldBean) {
        boolean result = true;
        if (formFieldBean == null) {
            result = false;
        } else {
            FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
            switch (formFieldComEnum) {
                case CUSTOM_CONTROL:
                case MAP_MARKED:
                case MAP_LOCATE:
                case MAP_PHOTO:
                case EXTEND_DOCUMENT:
                case EXTEND_IMAGE:
                case EXTEND_ATTACHMENT:
                    // 处理意见
                case FLOWDEALOPITION:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * Same as checkField, except that LINE_NUMBER fields are also rejected.
     */
    private boolean checkSubField(FormFieldBean formFieldBean) {
        boolean result = true;
        if (formFieldBean == null) {
            result = false;
        } else {
            FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
            switch (formFieldComEnum) {
                case CUSTOM_CONTROL:
                case MAP_MARKED:
                case MAP_LOCATE:
                case MAP_PHOTO:
                case EXTEND_DOCUMENT:
                case EXTEND_IMAGE:
                case EXTEND_ATTACHMENT:
                    // 处理意见
                case FLOWDEALOPITION:
                    // 编号
                case LINE_NUMBER:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * This is a whitelist. Multi-value organisation fields and text areas are allowed only when
     * they are not long-text fields, and any type not listed is rejected.
     */
    private boolean checkExportSubField (FormFieldBean formFieldBean) {
        boolean result = true;
        if (formFieldBean == null) {
            result = false;
        } else {
            FormFieldComEnum formFieldComEnum = formFieldBean.getInputTypeEnum();
            switch (formFieldComEnum) {
                //不需要特殊处理
                case EXTEND_DATE:
                case EXTEND_DATETIME:
                case TEXT:
                case RADIO:
                case SELECT:
                case IMAGE_SELECT:
                case IMAGE_RADIO:
                case EXTEND_MEMBER:
                case EXTEND_ACCOUNT:
                case EXTEND_DEPARTMENT:
                case EXTEND_POST:
                case EXTEND_LEVEL:
                case CHECKBOX:
                    result = true;
                    break;
                case EXTEND_MULTI_MEMBER:
                case EXTEND_MULTI_ACCOUNT:
                case EXTEND_MULTI_DEPARTMENT:
                case EXTEND_MULTI_POST:
                case EXTEND_MULTI_LEVEL:
                case TEXTAREA:
                    result = formFieldBean.isLongTextField() ? false : true;
                    break;
                default:
                    //其他的都不导出
                    result = false;
                    break;
            }
        }
        return result;
    }

    private String trim(String value) {
        if (value == null) {
            return "";
        } else {
            // 字符串长度
            int len = value.length();
            // 起始
            int st = 0;
            char[] val = value.toCharArray();
            // 去除空格
            while (((st < len) && (val[st] == ' '))
                    || ((st < len) && val[st] == '　')) {// 全角空格
                st++;
            }
            // When the whole string is spaces, st already equals len here, so this loop does not
            // run and the result is empty.
            while (((st < len) && (val[len - 1] == ' '))
                    || ((st < len) && val[len - 1] == '　')) {// 全角空格
                len--;
            }
            return (st > 0) || (len < value.length()) ? value.substring(st, len)
                    : value;
        }
    }


    public void setFileManager(FileManager fileManager) {
        this.fileManager = fileManager;
    }

    public void setFileToExcelManager(FileToExcelManager fileToExcelManager) {
        this.fileToExcelManager = fileToExcelManager;
    }

    public void setEnumManagerNew(EnumManager enumManagerNew) {
        this.enumManagerNew = enumManagerNew;
    }

    public void setCtpMainbodyManager(MainbodyManager ctpMainbodyManager) {
        this.ctpMainbodyManager = ctpMainbodyManager;
    }

    public void setCap4FormTriggerManager(CAP4FormTriggerManager cap4FormTriggerManager) {
        this.cap4FormTriggerManager = cap4FormTriggerManager;
    }

    public void setTaskExecuteManager(TaskExecuteManager taskExecuteManager) {
        this.taskExecuteManager = taskExecuteManager;
    }

    public void setSerialCalRecordManager(SerialCalRecordManager serialCalRecordManager) {
        this.serialCalRecordManager = serialCalRecordManager;
    }

    public void setSerialCalculateRecordDAO(SerialCalculateRecordDAO serialCalculateRecordDAO) {
        this.serialCalculateRecordDAO = serialCalculateRecordDAO;
    }

    public void setCapFormDataCacheManager(CAPFormDataCacheManager capFormDataCacheManager) {
        this.capFormDataCacheManager = capFormDataCacheManager;
    }
}
