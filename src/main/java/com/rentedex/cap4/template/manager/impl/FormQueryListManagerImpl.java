/*
 * Builds the data for a column element backed by a report-engine query, returning a map with a
 * code, a message and data. getColumnElementData first requires a queryId and confirms the current
 * user may access it. It then merges default and user conditions through FormSearchUtil and takes
 * one of two routes. Without a penetrate parameter, it loads the report configuration and, unless
 * session defaults are kept, one page of results. With penetrate, it asks the report API for the
 * drill-through targets of a row. A BusinessException from any step becomes code 1002.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.FormQueryListManager;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.engine.api.bo.FilterFieldBO;
import com.rentedex.ctp.report.engine.api.bo.ReportConfig;
import com.rentedex.ctp.report.engine.api.bo.ReportQueryParams;
import com.rentedex.ctp.report.engine.api.bo.ReportResult;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Identified as a column element data source by the QUERY_RESULT column type returned from
 * getClassId.
 */
public class FormQueryListManagerImpl extends AbstractColumnElementDataManager implements FormQueryListManager{

    private static final Log LOGGER = CtpLogFactory.getLog(FormQueryListManagerImpl.class);

    /**
     * Report engine API, injected by setter and used for the permission check, configuration,
     * results and drill-through.
     */
    private ReportApi reportApi;

    @Override
    public Map<String,Object> getColumnElementData(Map<String,Object> params){
        Map<String,Object> result = new HashMap<String,Object>();
        String queryId = ParamUtil.getString(params, "queryId");
        // A blank queryId returns code 1001 before the report API is called.
        if (Strings.isBlank(queryId)) {
            result.put("code","1001");//字段为空
            result.put("message","this param %s is null!".replace("%s","queryId"));//字段为空
            return result;
        }
        try {
            // Nothing is loaded unless the current user passes the permission check; otherwise
            // code 1004 is returned.
            boolean checkAuth = reportApi.checkAuth(Long.valueOf(queryId), AppContext.currentUserId());
            if(checkAuth){
                Map<String,Object> data = new HashMap<>();
                // These two collections are passed empty to getMergeConditions. Later,
                // defaultValueMap feeds the filter fields and finalUserConditions becomes the
                // query conditions.
                Map<String,Map<String,Object>> defaultValueMap = new HashMap<>();
                List<Map<String, Object>> finalUserConditions = new ArrayList<Map<String,Object>>();//合并后的userCondition
                boolean isRemoveSessionDefaultValue = true;//删除默认参数
                // Only a deleteDefaultValue equal to the FALSE key keeps session defaults; a
                // missing or any other value removes them.
                if (CAPBusinessEnum.TrueOrFalseEnum.FALSE.getKey().equals(ParamUtil.getString(params,"deleteDefaultValue"))) {
                    isRemoveSessionDefaultValue = false;
                }
                FormSearchUtil.getMergeConditions(queryId, defaultValueMap, finalUserConditions, (List<Map<String, Object>>)params.get("userConditions"),isRemoveSessionDefaultValue);

                // Without a penetrate parameter, the normal configuration-and-data route runs.
                if(params.get("penetrate") == null){
                    List<Map<String, Object>> customCondition = (List<Map<String, Object>>)params.get("customCondition");
                    List<Map<String, String>> userOrderBy = (List<Map<String, String>>)params.get("userOrderBy");

                    // init defaults to the TRUE key, which makes the configuration include filter
                    // fields.
                    String init = CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey();
                    if(params.get("init") != null){
                        init = String.valueOf(params.get("init"));
                    }
                    // Defaults are page 1 with 50 rows. configInfo values are parsed from their
                    // string form, so pageSize 20 and "20" both give 20.
                    Integer currentPage = 1;//当前第1页
                    Integer currentSize = 50;//每页50行
                    Object configInfo = params.get("configInfo");
                    if(configInfo!=null){
                        Map<String,Object> configInfoMap = (Map<String,Object>)configInfo;
                        if(configInfoMap.get("page")!=null){
                            currentPage = Integer.parseInt(String.valueOf(configInfoMap.get("page")));
                        }
                        if(configInfoMap.get("pageSize")!=null){
                            currentSize = Integer.parseInt(String.valueOf(configInfoMap.get("pageSize")));
                        }
                    }
                    ReportConfig reportConfig = getFormQueryInfo(queryId,init,defaultValueMap);
                    // The configuration is written to JSON and parsed back into a ReportConfig
                    // before it is put in the response.
                    data.put("queryInfo", JSONUtil.parseJSONString(JSONUtil.toJSONString(reportConfig),ReportConfig.class));
                    // When session defaults are kept, no query runs and queryData carries an empty
                    // data list.
                    if(isRemoveSessionDefaultValue){
                        ReportResult reportData = getFormQueryData(currentPage,currentSize,Long.valueOf(queryId),true,finalUserConditions,userOrderBy,customCondition);
                        data.put("queryData",JSONUtil.parseJSONString(JSONUtil.toJSONString(reportData),ReportResult.class));
                    }else{
                        ReportResult reportData = new ReportResult();
                        reportData.put("data",new ArrayList());
                        data.put("queryData",reportData);
                    }
                }else{
                    Map<String,Object> penetParams = new HashMap<String, Object>();
                    penetParams.put("rptDesignId", Long.valueOf(queryId));
                    // Only the rowParams part of penetrate is sent, as a JSON string, together
                    // with the design id.
                    penetParams.put("extendParams",JSONUtil.toJSONString(((Map<String,Object>)params.get("penetrate")).get("rowParams")));
                    List<Map<String, Object>> queryPenetrate = reportApi.getQueryPenetrate(penetParams);
                    for(Map<String, Object> penetrate:queryPenetrate){
                        // formType is replaced by its string form; a missing value becomes the
                        // text "null".
                        String formTypeString = String.valueOf(penetrate.get("formType"));
                        penetrate.put("formType",formTypeString);
                    }
                    data.put("queryPenetrate",queryPenetrate);
                }



                result.put("code","1000");//成功
                result.put("message","the operation is success!!!");//成功
                result.put("data",data);//数据对象
            }else {
                    LOGGER.info("FormQueryListManagerImpl not auth opertion this query params="+params.toString());
                    result.put("code","1004");//无权限
                    result.put("message","this option not auth or not exist!");
            }
        } catch (BusinessException e) {
            LOGGER.error("FormQueryListManagerImpl.BusinessException params="+params.toString(),e);
            result.put("code","1002");//业务异常
            result.put("message","%s option exception!".replace("%s","FormQueryListManagerImpl.BusinessException"));//业务异常
        }
        return result;
    }

    private ReportConfig getFormQueryInfo(String designId,String init,Map<String,Map<String,Object>> defaultValueMap) throws BusinessException {
        Long memberId = AppContext.currentUserId();
        ReportConfig reportConfig = reportApi.getReport(Long.valueOf(designId), memberId, new HashMap<>());
        // With init equal to TRUE, filter fields are rebuilt with the merged default values; any
        // other init drops them from the configuration.
        if(CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(init)){
            List<Map<String,Object>> filterFieldJsonArray = CAPFormUtil.getReportFilterFields((List<FilterFieldBO>)reportConfig.get("filterFields"),defaultValueMap);
            reportConfig.put("filterFields",filterFieldJsonArray);
        }else{
            reportConfig.remove("filterFields");
        }
        return reportConfig;
    }
    /**
     * page and size are added only when non-null, and the total row count is requested when
     * needTotal is true.
     */
    private ReportResult getFormQueryData(Integer page,Integer size,Long designId,boolean needTotal,List<Map<String, Object>> userConditions,List<Map<String, String>> userOrderBy,List<Map<String, Object>> customCondition) throws BusinessException {
        ReportQueryParams params = new ReportQueryParams();
        params.put("designId",designId);
        params.put("userId",AppContext.currentUserId());
        if(page!=null){
            params.put("page",page);
        }
        if(size!=null){
            params.put("size",size);
        }
        params.put("needTotal",needTotal);
        params.put("userConditions",userConditions);
        if(userOrderBy!=null){
            params.put("customOrderFields",userOrderBy);
        }
        if(customCondition!=null){
            // Keeps only conditions whose fieldValue is a non-empty List. For example, fieldValue
            // [] and fieldValue "x" are dropped, while ["a"] is kept.
            List<Map<String, Object>> customConditionNew = new ArrayList<Map<String, Object>> (customCondition.size());
            for(Map<String, Object> custonConditionMap:customCondition){
                Object fieldValue = custonConditionMap.get("fieldValue");
                if(fieldValue!=null&&fieldValue instanceof List){
                    List fieldValues = (List)fieldValue;
                    if(fieldValues.size()!=0){
                        customConditionNew.add(custonConditionMap);
                    }
                }
            }

            // When customCondition is null, no custom condition is set on the parameters.
            params.setCustomCondition(customConditionNew);
        }
        ReportResult reportData = reportApi.findResult(params);
        return reportData;
    }

    @Override
    public String getClassId(){
        // The QUERY_RESULT column type number, returned as a string.
        return String.valueOf(CAPBusinessEnum.ColumnType.QUERY_RESULT.getType());
    }

    public void setReportApi(ReportApi reportApi) {
        this.reportApi = reportApi;
    }
}
