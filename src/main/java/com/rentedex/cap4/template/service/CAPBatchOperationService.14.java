package com.rentedex.cap4.template.service;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.monitor.service.JMMonitorService;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMCallingObj;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import org.apache.commons.logging.Log;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Serves the batch export requests of unflowed form data. Result codes are "3000" for success,
 * "3001" for a missing parameter and "3002" for an export that threw a BusinessException.
 */
public class CAPBatchOperationService extends AbstractCAPFormDataService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPBatchOperationService.class);

    /**
     * The monitor service is looked up from the application context once, when the instance is
     * built.
     */
    private JMMonitorService jmMonitorService = (JMMonitorService) AppContext.getBean("jmMonitorService");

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
            int pageCount = totalCount % 900 == 0 ? totalCount / 900 : totalCount / 900 + 1;
            for (int j = 1; j <= pageCount; j++) {
                long s1 = new Date().getTime();
                FlipInfo flipInfo = new FlipInfo();
                flipInfo.setPage(j);
                flipInfo.setSize(900);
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

}
