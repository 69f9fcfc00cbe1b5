package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.task.ReportTaskExecuteManager;
import com.rentedex.cap4.task.ReportTaskExecuteManagerImpl;
import com.rentedex.cap4.template.cache.CAPReportGuavaCache;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.AbstractColumnElementDataManager;
import com.rentedex.cap4.template.manager.FormStatisticsManager;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.bo.FilterFieldBO;
import com.rentedex.ctp.report.engine.api.bo.ReportConfig;
import com.rentedex.ctp.report.engine.api.bo.ReportQueryParams;
import com.rentedex.ctp.report.engine.api.bo.ReportResult;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.report.engine.bean.DisplayField;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.songjian.utils.json.JSONArray;

import www.seeyon.com.utils.MD5Util;

/**
 * Column element data manager whose responses are maps with a code, a message and, on success, a
 * data map. The codes are 1000 for success, 1001 for a missing statisticsId, 1002 for a business
 * or encoding failure, and 1004 when the user has no access or the statistics id does not exist.
 */
public class FormStatisticsManagerImpl extends AbstractColumnElementDataManager implements FormStatisticsManager {

    private static final Log LOGGER = CtpLogFactory.getLog(FormStatisticsManagerImpl.class);

    /**
     * Raised when the requested column window is inverted or negative, before any paging runs, so
     * the slicing loops never see a startColumn above endColumn.
     */
    private static final String MESSAGE5 = "startColumn greater than endColumn or startColumn less than 0 or endColumn less than 0!";

    /**
     * Row and column threshold for caching a showable result. Both columnTotal and rowTotal must
     * exceed 200, so 250 columns by 300 rows is cached while 250 columns by 150 rows is not.
     */
    private static final int CACHE_DATA_FLAG = 200;

    /**
     * Most statistics fields a chart receives when no explicit statsFieldsIndex list is sent; with
     * 14 fields and no list, only fields 0 through 9 are kept.
     */
    private static final int MAX_STATS_FIELDS_INDEX = 10;

    /**
     * Data-row key for a stats field inside one column-header group, built from the group index,
     * table alias and field name, so field amount on alias t1 in group 2 yields col_2_t1_amount.
     */
    private static final String HAS_COLUMN_MERGE_FORMAT_DATA_KEY = "col_%s_%s_%s";

    /**
     * Data-row key, built from alias and name, for row headers, for merged column totals, and for
     * stats fields when there are no column headers, for example t1_amount.
     */
    private static final String NOT_COLUMN_MERGE_FORMAT_DATA_KEY = "%s_%s";

    /**
     * Request key holding the statistics design id, which is parsed as a long for the engine
     * calls.
     */
    private static final String STATISTICS_ID = "statisticsId";

    /**
     * Column widths are measured as byte lengths in this encoding, where a CJK character counts
     * two bytes and an ASCII character counts one.
     */
    private static final String GBK = "GBK";

    /**
     * Values of configInfo.type, matched ignoring case, that select the table, chart or Gantt
     * paging path; an unmatched type selects no paging path.
     */
    private static final String TYPE_TABLE = "table";

    private static final String TYPE_CHART = "chart";

    private static final String TYPE_GANTT_CHART = "ganttChart";

    /**
     * Report engine used for the access check, the report configuration, scheduled-run lookups,
     * history and drill-through; injected through setReportApi.
     */
    private ReportApi reportApi;

    /**
     * Asynchronous task queue that computes live statistics; a task is identified by its reqId
     * across polls. Injected through setReportTaskExecuteManager.
     */
    private ReportTaskExecuteManager reportTaskExecuteManager;

    /**
     * Entry point. Without a statisticsId it answers 1001 without calling the engine. Otherwise
     * the engine must confirm the current user may see that id, and the first matching flag wins:
     * cancelReport together with reqId, then flowInfo, then statsHistory. Only when none of these
     * is present is the report itself loaded. Every success path answers 1000 with whatever its
     * branch put into data, so a cancel returns an empty data map.
     */
    @Override
    public Map<String, Object> getColumnElementData(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String statisticsId = ParamUtil.getString(params, STATISTICS_ID);
        if (Strings.isBlank(statisticsId)) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", STATISTICS_ID));
            return result;
        }

        try {
            if (reportApi.checkAuth(Long.parseLong(statisticsId), AppContext.currentUserId())) {
                // platform defaults to the current user's login sign. It controls table paging:
                // phone clients page by a 1-based start row and default to 100 columns, while
                // other clients page by page number and default to 200 columns.
                int platform = ParamUtil.getInt(params, "platform", AppContext.getCurrentUser().getLoginSign());

                Map<String, Object> data = new HashMap<>();
                // Cancelling needs both a reqId and a cancelReport equal to the TRUE key; a
                // cancelReport with any other value falls through to the flowInfo, statsHistory
                // and report branches.
                if (params.get("reqId") != null && params.get("cancelReport") != null &&
                        CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(params.get("cancelReport"))) {
                    reportTaskExecuteManager.cancelReport(CAPParamUtil.getString(params, "reqId"));
                } else if (params.get("flowInfo") != null) {
                    data.put("flowInfo", CAPFormUtil.getFlowInfo((Map<String, Object>) params.get("flowInfo")));
                } else if (params.get("statsHistory") != null) {
                    data.put("statsHistoryList", this.getStatsHistoryList((Map<String, Object>) params.get("statsHistory"), statisticsId));
                } else {
                    // init defaults to TRUE, which builds the filter fields with their default
                    // values and returns them; any other value removes filterFields from the
                    // configuration.
                    String init = ParamUtil.getString(params, "init", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());
                    Map<String, Map<String, Object>> defaultValueMap = new HashMap<String, Map<String, Object>>();
                    List<Map<String, Object>> finalUserConditions = new ArrayList();

                    // Combines the design's stored condition defaults with the posted
                    // userConditions. defaultValueMap and finalUserConditions are passed in empty
                    // and read afterwards, so this call fills them; both feed the configuration
                    // load and the data query below.
                    FormSearchUtil.getMergeConditions(statisticsId, defaultValueMap, finalUserConditions,
                            (List<Map<String, Object>>) params.get("userConditions"), true);
                    Map<String, Object> reportConfig = this.getFormStatisticsInfo(statisticsId, init, AppContext.currentUserId(), defaultValueMap);

                    // Scheduled statistics serve stored runs and ignore penetrate. Other designs
                    // either compute live data or, when penetrate is present, return drill-through
                    // rows for one clicked cell.
                    if (ReportConstants.DesignType.SCHEDULEDSTATS.name().equals(String.valueOf(reportConfig.get("designType")))) {
                        this.getScheduledData(params, statisticsId, platform, data, reportConfig);
                    } else {
                        if (params.get("penetrate") == null) {
                            this.getStatisticeData(params, statisticsId, platform, data, reportConfig, finalUserConditions);
                        } else {
                            Map<String, Object> penetrateData = this.getPenetrateData(statisticsId, params.get("penetrate"), finalUserConditions);
                            data.put("statisticsPenetrate", penetrateData);
                        }
                    }
                }

                result.put("code", "1000");
                result.put("message", "the operation is success!!!");
                result.put("data", data);
            } else {
                // Denied ids and unknown ids share code 1004; the full params map is logged for
                // diagnosis.
                LOGGER.info("FormStatisticsManagerImpl not auth option this statistics or this statistics not exist, params=" + params.toString());
                result.put("code", "1004");
                result.put("message", "this option not auth or not exist!");
            }
        } catch (BusinessException e) {
            // Both checked failures map to code 1002, with the exception class named in the
            // message; the stack trace goes only to the log.
            LOGGER.error("FormStatisticsManagerImpl.BusinessException params=" + params.toString(), e);
            result.put("code", "1002");
            result.put("message", String.format("%s option exception!", "FormStatisticsManagerImpl.BusinessException"));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("FormStatisticsManagerImpl.UnsupportedEncodingException params=" + params.toString(), e);
            result.put("code", "1002");
            result.put("message", String.format("%s option exception!", "FormStatisticsManagerImpl.UnsupportedEncodingException"));
        }
        return result;
    }

    /**
     * 获取动态统计实时数据
     *
     * @param params
     * @param statisticsId
     * @param platform
     * @param data
     * @param reportConfig
     * @param userConditions
     * @throws BusinessException
     * @throws UnsupportedEncodingException
     */
    private void getStatisticeData(Map<String, Object> params, String statisticsId,
                                   int platform, Map<String, Object> data, Map<String, Object> reportConfig,
                                   List<Map<String, Object>> userConditions) throws BusinessException, UnsupportedEncodingException {
        //系统默认权限条件是否使用当前用户
        Boolean sysConUseOrgVar = (Boolean) reportConfig.get("sysConUseOrgVar");
        // A refresh only evicts the cached entry under the current key and returns an empty data
        // map. The next request without refreshReport then misses the cache and reruns the task.
        if (params.get("refreshReport") != null &&
                CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(ParamUtil.getString(params, "refreshReport"))) {
            String cacheKey = this.getCacheKey(sysConUseOrgVar, statisticsId, userConditions, reportConfig, CAPBusinessEnum.ReportCacheKeyEnum.data);
            CAPReportGuavaCache.instance.remove(cacheKey);
        } else {
            // Without a configInfo.type, the whole engine result is returned unpaged, and the
            // cache is neither read nor written.
            Map<String, Object> configInfoMap = CAPParamUtil.getParamsMapByKey(params, "configInfo");
            if (configInfoMap != null && configInfoMap.get("type") != null) {

                // The key is computed before any paging helper runs. Those helpers add entries
                // such as columnValueMaxSize to reportConfig, and the key hashes reportConfig's
                // JSON, so a key computed afterwards would not match the stored entry.
                String cacheKey = this.getCacheKey(sysConUseOrgVar, statisticsId, userConditions, reportConfig, CAPBusinessEnum.ReportCacheKeyEnum.data);
                // A non-blank value means an earlier request stored this exact combination of
                // user, id, conditions and configuration.
                String cacheData = CAPReportGuavaCache.instance.getCache(cacheKey);

                String type = String.valueOf(configInfoMap.get("type"));
                if (TYPE_TABLE.equalsIgnoreCase(type)) {
                    // For table requests on phones, page is a 1-based start row read from
                    // startRow; on other platforms it is a page number read from page.
                    int page = Constants.login_sign.phone.value() == platform ? ParamUtil.getInt(configInfoMap, "startRow", 1) :
                            ParamUtil.getInt(configInfoMap, "page", 1);
                    int pageSize = ParamUtil.getInt(configInfoMap, "pageSize", 50);
                    int startColumn = ParamUtil.getInt(configInfoMap, "startColumn", 1);
                    int endColumn = ParamUtil.getInt(configInfoMap, "endColumn", Constants.login_sign.phone.value() == platform ? 100 : 200);
                    // Columns are 1-based and inclusive. An endColumn above the real column count
                    // is clamped later, so only an inverted or negative window is rejected here.
                    if (startColumn > endColumn || startColumn < 0 || endColumn < 0) {
                        throw new BusinessException(MESSAGE5);
                    }

                    // Cache miss: submit or poll the task. A false result means the task is still
                    // waiting or retrying, and data then holds only the state the client needs to
                    // poll again.
                    if (Strings.isBlank(cacheData)) {
                        if (this.getReportTaskData(params, statisticsId, data, userConditions, reportConfig)) {
                            //返回一定大小的数据行和数据列给前台。
                            Map<String, Object> resultData = (Map<String, Object>) data.get("result");
                            Map<String, Object> statisticsData = (Map<String, Object>) resultData.get("statisticsData");
                            if ((Boolean) statisticsData.get("canShow")) {
                                Integer columnTotal = (Integer) statisticsData.get("columnTotal");
                                Integer rowTotal = (Integer) statisticsData.get("rowTotal");
                                // Only results larger than 200 in both directions are cached.
                                // Saving happens before paging because
                                // getCurrentPageDataListOfTable replaces statisticsData's data
                                // with the current page; an entry saved after that would hold only
                                // one page.
                                if (columnTotal > CACHE_DATA_FLAG && rowTotal > CACHE_DATA_FLAG) {
                                    this.saveReportCacheData(statisticsId, userConditions, sysConUseOrgVar, statisticsData, reportConfig);
                                    // lastCacheTime is whatever the cache returns for the key just
                                    // written, so it is set only when the save above ran.
                                    statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                                }

                                // Trims statisticsData in place to the requested rows and columns.
                                // data.result.statisticsData is this same map, so the response
                                // carries the trimmed page.
                                this.getCurrentPageDataListOfTable(page, pageSize, startColumn, endColumn, statisticsData, reportConfig, platform);
                            } else {
                                //给前台提示错误信息
                                this.saveReportCacheData(statisticsId, userConditions, sysConUseOrgVar, statisticsData, reportConfig);
                                // A result that cannot be shown was saved just above whatever its
                                // size, so later requests with the same key are answered from the
                                // cache without rerunning the task.
                                statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                            }
                        }
                    } else {
                        // Cache hit: data is rebuilt from the stored JSON instead of rerunning the
                        // task, with state Ok and no reqId.
                        Map<String, Object> statisticsData = this.getReportCacheData(statisticsId, data, userConditions, reportConfig, sysConUseOrgVar);

                        // canShow is read back from the stored JSON; when it is false, the stored
                        // result is returned unpaged.
                        Boolean canShow = (Boolean) statisticsData.get("canShow");
                        if (canShow) {
                            this.getCurrentPageDataListOfTable(page, pageSize, startColumn, endColumn, statisticsData, reportConfig, platform);
                        }
                        statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                    }
                } else if (TYPE_CHART.equalsIgnoreCase(type)) {
                    // Chart paging is optional: without both page and pageSize, every row is kept.
                    Integer page = ParamUtil.getInt(configInfoMap, "page");
                    Integer pageSize = ParamUtil.getInt(configInfoMap, "pageSize");
                    Integer colDataIndex = ParamUtil.getInt(configInfoMap, "colDataIndex", 0);
                    // statsFieldsIndex picks specific statistics fields by their position in
                    // statsFields; null means take the leading fields, up to
                    // MAX_STATS_FIELDS_INDEX.
                    List<Integer> statsFieldsIndexs = configInfoMap.get("statsFieldsIndex") == null ? null : (List<Integer>) configInfoMap.get("statsFieldsIndex");
                    if (Strings.isBlank(cacheData)) {
                        if (this.getReportTaskData(params, statisticsId, data, userConditions, reportConfig)) {
                            //返回一定大小的数据行和数据列给前台。
                            Map<String, Object> resultData = (Map<String, Object>) data.get("result");
                            //返回一定大小的数据行和数据列给前台。
                            Map<String, Object> statisticsData = (Map<String, Object>) resultData.get("statisticsData");
                            if ((Boolean) statisticsData.get("canShow")) {
                                Integer columnTotal = (Integer) statisticsData.get("columnTotal");
                                Integer rowTotal = (Integer) statisticsData.get("rowTotal");
                                // Same threshold and same save-before-paging order as the table
                                // path, since the chart helper also replaces data with a page and
                                // filters rows out of the list.
                                if (columnTotal > CACHE_DATA_FLAG && rowTotal > CACHE_DATA_FLAG) {
                                    this.saveReportCacheData(statisticsId, userConditions, sysConUseOrgVar, statisticsData, reportConfig);
                                    statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                                }

                                this.getCurrentPageDataListOfChart(page, pageSize, colDataIndex, statsFieldsIndexs, statisticsData, reportConfig);
                            } else {
                                this.saveReportCacheData(statisticsId, userConditions, sysConUseOrgVar, statisticsData, reportConfig);
                                statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                            }
                        }
                    } else {
                        Map<String, Object> statisticsData = this.getReportCacheData(statisticsId, data, userConditions, reportConfig, sysConUseOrgVar);

                        Boolean canShow = (Boolean) statisticsData.get("canShow");
                        if (canShow) {
                            this.getCurrentPageDataListOfChart(page, pageSize, colDataIndex, statsFieldsIndexs, statisticsData, reportConfig);
                        }
                        statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                    }
                } else if (TYPE_GANTT_CHART.equalsIgnoreCase(type)) {
                    // Gantt charts always page by a 1-based start row on every platform, with 50
                    // rows by default.
                    int page = ParamUtil.getInt(configInfoMap, "startRow", 1);
                    int pageSize = ParamUtil.getInt(configInfoMap, "pageSize", 50);
                    Integer colDataIndex = ParamUtil.getInt(configInfoMap, "colDataIndex", 0);
                    if (Strings.isBlank(cacheData)) {
                        if (this.getReportTaskData(params, statisticsId, data, userConditions, reportConfig)) {
                            //返回一定大小的数据行和数据列给前台。
                            Map<String, Object> resultData = (Map<String, Object>) data.get("result");
                            //返回一定大小的数据行和数据列给前台。
                            Map<String, Object> statisticsData = (Map<String, Object>) resultData.get("statisticsData");
                            if ((Boolean) statisticsData.get("canShow")) {
                                Integer columnTotal = (Integer) statisticsData.get("columnTotal");
                                Integer rowTotal = (Integer) statisticsData.get("rowTotal");
                                if (columnTotal > CACHE_DATA_FLAG && rowTotal > CACHE_DATA_FLAG) {
                                    this.saveReportCacheData(statisticsId, userConditions, sysConUseOrgVar, statisticsData, reportConfig);
                                    statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                                }

                                // Paging a freshly computed Gantt result removes the row-merge
                                // total row from the list inside statisticsData, which is why any
                                // save must come first.
                                this.getCurrentPageDataListOfGanttChart(page, pageSize, colDataIndex, statisticsData, reportConfig);
                            } else {
                                this.saveReportCacheData(statisticsId, userConditions, sysConUseOrgVar, statisticsData, reportConfig);
                                statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                            }
                        }
                    } else {
                        Map<String, Object> statisticsData = this.getReportCacheData(statisticsId, data, userConditions, reportConfig, sysConUseOrgVar);

                        Boolean canShow = (Boolean) statisticsData.get("canShow");
                        if (canShow) {
                            this.getCurrentPageDataListOfGanttChart(page, pageSize, colDataIndex, statisticsData, reportConfig);
                        }
                        statisticsData.put("lastCacheTime", CAPReportGuavaCache.instance.getCache(cacheKey));
                    }
                }
            } else {
                //查询引擎返回所有数据组装
                this.getReportTaskData(params, statisticsId, data, userConditions, reportConfig);
            }
        }
    }

    /**
     * 封装动态统计返回给前端的数据格式
     *
     * @param data
     * @param state
     * @param result
     */
    private void getData(Map<String, Object> data, Map<String, String> state, Map<String, Object> result) {
        // Every response path stores state and result under these two keys, replacing any earlier
        // values in data.
        data.put("state", state);
        data.put("result", result);
    }

    /**
     * 获取定时动态统计数据
     *
     * @param params
     * @param statisticsId
     * @param platform
     * @param data
     * @param reportConfig
     * @throws BusinessException
     * @throws UnsupportedEncodingException
     */
    private void getScheduledData(Map<String, Object> params, String statisticsId, int platform, Map<String, Object> data, Map<String, Object> reportConfig) throws BusinessException, UnsupportedEncodingException {
        // Scheduled responses always report state Ok because they read stored or directly computed
        // results, not queued tasks. They always include the run history, requested without paging
        // parameters.
        Map<String, String> state = new HashMap<>();
        state.put("code", ReportTaskExecuteManagerImpl.ResultEnum.Ok.getKey());
        Map<String, Object> result = new HashMap<>();
        result.put("statsHistoryList", this.getStatsHistoryList(null, statisticsId));

        String preview = ParamUtil.getString(params, "preview");
        // Preview runs the design live through the engine with no user conditions and stamps
        // startDate with the current time in yyyy-MM-dd HH:mm form, instead of reading a stored
        // run.
        if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(preview)) {
            result.put("statisticsInfo", reportConfig);
            ReportResult reportResult = this.getFormStatisticsData(Long.valueOf(statisticsId), new ArrayList<Map<String, Object>>(), AppContext.currentUserId());
            result.put("statisticsData", reportResult);
            result.put("startDate", DateUtil.format(new Date(), "yyyy-MM-dd HH:mm"));
            //获取定时统计的当前数据
            this.getScheduledstatsCurrentData(params, reportResult, reportConfig, platform);
        } else {
            ReportQueryParams reportQueryParams = new ReportQueryParams();
            // Only designId is sent unless the client names a particular stored run through
            // schstatsStoreId.
            reportQueryParams.put("designId", statisticsId);
            String schstatsStoreId = ParamUtil.getString(params, "schstatsStoreId");
            if (Strings.isNotBlank(schstatsStoreId)) {
                reportQueryParams.put("schstatsStoreId", schstatsStoreId);
            }
            Map<String, Object> schStatsResult = reportApi.findSchStats(reportQueryParams);
            // The stored run's own configuration replaces the configuration loaded by the caller,
            // for both paging and the response.
            reportConfig = (Map<String, Object>) schStatsResult.get("reportConfig");
            // When exist is false, nothing is stored yet: only nextStartTime is returned, as
            // startDate, and no data is paged.
            if ((boolean) schStatsResult.get("exist")) {
                reportConfig.put("title", schStatsResult.get("title"));
                result.put("statisticsData", schStatsResult.get("data"));
                result.put("startDate", schStatsResult.get("startDate"));
                //获取定时统计的当前数据
                this.getScheduledstatsCurrentData(params, (Map<String, Object>) schStatsResult.get("data"), reportConfig, platform);
            } else {
                result.put("startDate", schStatsResult.get("nextStartTime"));
            }
            result.put("statisticsInfo", reportConfig);
        }
        this.getData(data, state, result);
    }

    /**
     * Applies the same configInfo-driven table, chart or Gantt paging as the live path to a
     * scheduled result, with the same parameter defaults and column-window check, but never
     * touches the cache. Without configInfo.type, the stored result is left whole.
     */
    private void getScheduledstatsCurrentData(Map<String, Object> params, Map<String, Object> statisticsData, Map<String, Object> reportConfig, int platform) throws BusinessException, UnsupportedEncodingException {
        Map<String, Object> configInfoMap = CAPParamUtil.getParamsMapByKey(params, "configInfo");
        if (configInfoMap != null && configInfoMap.get("type") != null) {
            String type = String.valueOf(configInfoMap.get("type"));
            if (TYPE_TABLE.equalsIgnoreCase(type)) {
                int page = Constants.login_sign.phone.value() == platform ? ParamUtil.getInt(configInfoMap, "startRow", 1) : ParamUtil.getInt(configInfoMap, "page", 1);
                int pageSize = ParamUtil.getInt(configInfoMap, "pageSize", 50);
                int startColumn = ParamUtil.getInt(configInfoMap, "startColumn", 1);
                int endColumn = ParamUtil.getInt(configInfoMap, "endColumn", Constants.login_sign.phone.value() == platform ? 100 : 200);
                if (startColumn > endColumn || startColumn < 0 || endColumn < 0) {
                    throw new BusinessException(MESSAGE5);
                }
                this.getCurrentPageDataListOfTable(page, pageSize, startColumn, endColumn, statisticsData, reportConfig, platform);
            } else if (TYPE_CHART.equalsIgnoreCase(type)) {
                Integer page = ParamUtil.getInt(configInfoMap, "page");
                Integer pageSize = ParamUtil.getInt(configInfoMap, "pageSize");
                Integer colDataIndex = ParamUtil.getInt(configInfoMap, "colDataIndex", 0);
                List<Integer> statsFieldsIndexs = configInfoMap.get("statsFieldsIndex") == null ? null : (List<Integer>) configInfoMap.get("statsFieldsIndex");
                this.getCurrentPageDataListOfChart(page, pageSize, colDataIndex, statsFieldsIndexs, statisticsData, reportConfig);
            } else if (TYPE_GANTT_CHART.equalsIgnoreCase(type)) {
                int page = ParamUtil.getInt(configInfoMap, "startRow", 1);
                int pageSize = ParamUtil.getInt(configInfoMap, "pageSize", 50);
                Integer colDataIndex = ParamUtil.getInt(configInfoMap, "colDataIndex", 0);
                this.getCurrentPageDataListOfGanttChart(page, pageSize, colDataIndex, statisticsData, reportConfig);
            }
        }
    }

    /**
     * 按条件存报表缓存数据信息
     *
     * @param statisticsId
     * @param userConditions
     * @param sysConUseOrgVar
     * @param statisticsData
     * @param reportConfig
     */
    private void saveReportCacheData(String statisticsId, List<Map<String, Object>> userConditions, Boolean sysConUseOrgVar,
                                     Map<String, Object> statisticsData, Map<String, Object> reportConfig) {
        // Stores the whole result as JSON. The key is recomputed from the current reportConfig, so
        // it matches the key computed in getStatisticeData only while reportConfig has not changed
        // since then.
        String cacheKey = this.getCacheKey(sysConUseOrgVar, statisticsId, userConditions, reportConfig, CAPBusinessEnum.ReportCacheKeyEnum.data);
        CAPReportGuavaCache.instance.set(cacheKey, JSONUtil.toJSONString(statisticsData));
    }

    /**
     * 按条件获取报表缓存数据信息
     *
     * @param statisticsId
     * @param data
     * @param userConditions
     * @param reportConfig
     * @param sysConUseOrgVar
     */
    private Map<String, Object> getReportCacheData(String statisticsId, Map<String, Object> data, List<Map<String, Object>> userConditions,
                                                   Map<String, Object> reportConfig, Boolean sysConUseOrgVar) {
        Map<String, String> stateMap = new HashMap<>();
        stateMap.put("code", ReportTaskExecuteManagerImpl.ResultEnum.Ok.getKey());
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("statisticsInfo", reportConfig);
        // Reads with get rather than getCache; the caller reaches this point only after getCache
        // returned a non-blank value for the same key.
        String dataString = CAPReportGuavaCache.instance.get(this.getCacheKey(sysConUseOrgVar, statisticsId, userConditions, reportConfig, CAPBusinessEnum.ReportCacheKeyEnum.data));
        // The parsed map is both placed into data and returned, so the caller's paging edits reach
        // the response.
        Map<String, Object> statisticsData = (Map<String, Object>) JSONUtil.parseJSONString(dataString, Map.class);
        resultMap.put("statisticsData", statisticsData);
        this.getData(data, stateMap, resultMap);
        return statisticsData;
    }

    /**
     * 获取统计图当前页的行列数据
     *
     * @param page
     * @param pageSize
     * @param colDataIndex
     * @param statisticsData
     * @param reportConfig
     * @throws UnsupportedEncodingException
     */
    private void getCurrentPageDataListOfGanttChart(Integer page, Integer pageSize, Integer colDataIndex,
                                                    Map<String, Object> statisticsData, Map<String, Object> reportConfig) throws UnsupportedEncodingException {
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) statisticsData.get("data");
        Map<String, Integer> currentPageColumnValueMaxSize = new HashMap<>();
        // With no rows, widths come from the header names alone, and data and rowTotal are left as
        // they were.
        if (dataList == null || dataList.size() == 0) {
            this.getColumnValueMaxSizeOfNotData(reportConfig, currentPageColumnValueMaxSize);
            return;
        }

        // rowTotal excludes the trailing row-merge total row when rowMerge is on, so 51 rows give
        // 50. It is set before getRowHeaderPagingPage removes that row.
        int rowTotal = dataList.size() == 0 ? 0 : ((Boolean) reportConfig.get("rowMerge") ? dataList.size() - 1 : dataList.size());
        statisticsData.put("rowTotal", rowTotal);
        List<Map<String, Object>> currentPageData = new ArrayList<>();
        // Pages by start row. On the first page the total row is stored as rowMergeData, and the
        // page is extended so that it does not end in the middle of a group; see
        // getRowHeaderPagingPage.
        this.getRowHeaderPagingPage(page, pageSize, statisticsData, reportConfig, dataList, currentPageColumnValueMaxSize, currentPageData);
        statisticsData.put("data", currentPageData);

        List<DisplayField> statsFields = (List<DisplayField>) reportConfig.get("statsFields");
        List<DisplayField> rowHeaders = (List<DisplayField>) reportConfig.get("rowHeaders");
        //有列分组数据
        if (reportConfig.get("colHeaders") != null) {
            reportConfig.put("colDataIndex", colDataIndex);

            List<String> dataKeys = new ArrayList<>(statsFields.size());
            Map<String, DisplayField> dataKeyFieldsMap = new HashMap<>();

            int j = statsFields.size();
            for (int i = 0; i < j; i++) {
                DisplayField statsField = statsFields.get(i);
                String dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, colDataIndex, statsField.getAliasTableName(), statsField.getName());
                dataKeys.add(dataKey);
                dataKeyFieldsMap.put(dataKey, statsField);
            }

            // Widths are measured over every remaining row of the full list, not just the current
            // page, so they stay the same from page to page.
            for (Map<String, Object> oneLineData : dataList) {
                for (DisplayField rowHeader : rowHeaders) {
                    String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, rowHeader.getAliasTableName(), rowHeader.getName());
                    this.getMaxValueSize(rowHeader, currentPageColumnValueMaxSize, dataKey, oneLineData.get(dataKey));
                }

                for (String key : dataKeys) {
                    this.getMaxValueSize(dataKeyFieldsMap.get(key), currentPageColumnValueMaxSize, key, oneLineData.get(key));
                }
            }

            // Rebuilt rows keep only rowSumKey, rowType, the row-header values and this group's
            // stats values, dropping the other groups' columns.
            List<Map<String, Object>> newDatas = new ArrayList<>();
            for (Map<String, Object> oneLineData : currentPageData) {
                Map<String, Object> newOneLineData = new HashMap<>();
                newOneLineData.put("rowSumKey", oneLineData.get("rowSumKey"));
                newOneLineData.put("rowType", oneLineData.get("rowType"));
                for (DisplayField rowHeader : rowHeaders) {
                    String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, rowHeader.getAliasTableName(), rowHeader.getName());
                    newOneLineData.put(dataKey, oneLineData.get(dataKey));
                }

                for (String key : dataKeys) {
                    newOneLineData.put(key, oneLineData.get(key));
                }
                newDatas.add(newOneLineData);
            }
            statisticsData.put("data", newDatas);
        } else {//没有列分组数据
            // Without column headers, the page rows are passed through untrimmed and only the
            // widths are measured.
            for (Map<String, Object> oneLineDate : dataList) {
                for (DisplayField rowHeader : rowHeaders) {
                    String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, rowHeader.getAliasTableName(), rowHeader.getName());
                    this.getMaxValueSize(rowHeader, currentPageColumnValueMaxSize, dataKey, oneLineDate.get(dataKey));
                }

                for (DisplayField statsField : statsFields) {
                    String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, statsField.getAliasTableName(), statsField.getName());
                    this.getMaxValueSize(statsField, currentPageColumnValueMaxSize, dataKey, oneLineDate.get(dataKey));
                }
            }
        }
        // The widths travel in reportConfig, which is the same map returned to the client as
        // statisticsInfo.
        reportConfig.put("columnValueMaxSize", currentPageColumnValueMaxSize);
    }

    /**
     * 获取统计图当前页的行列数据
     *
     * @param page
     * @param pageSize
     * @param colDataIndex
     * @param statsFieldsIndexs
     * @param statisticsData
     * @param reportConfig
     */
    private void getCurrentPageDataListOfChart(Integer page, Integer pageSize, Integer colDataIndex,
                                               List<Integer> statsFieldsIndexs, Map<String, Object> statisticsData,
                                               Map<String, Object> reportConfig) {
        // Charts record no column widths; an empty result is returned untouched.
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) statisticsData.get("data");
        if (dataList == null || dataList.size() == 0) {
            return;
        }
        // Totals are computed from the full list before any rows are filtered out or paging is
        // applied.
        this.getTotalCalculation(statisticsData, reportConfig);

        Boolean groupMerge = (Boolean) reportConfig.get("groupMerge");
        // With groupMerge, rows whose rowType is "0" are removed from the list itself, so the
        // rowTotal set above still counts them.
        if (groupMerge) {
            Iterator<Map<String, Object>> iterator = dataList.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> oneLineData = iterator.next();
                String rowType = String.valueOf(oneLineData.get("rowType"));
                if ("0".equals(rowType)) {
                    iterator.remove();
                }
            }
        }

        // Without page and pageSize, the filtered list itself becomes the page. For example, page
        // 2 with pageSize 20 takes rows 20 through 39.
        List<Map<String, Object>> currentPageData = new ArrayList<>(page == null || pageSize == null ? dataList.size() : pageSize);
        if (page != null && pageSize != null) {
            this.getCurrentPageData(page, pageSize, dataList, currentPageData);
        } else {
            currentPageData = dataList;
        }
        statisticsData.put("data", currentPageData);

        // currentDataStatsFields tells the client which stats fields the rows now contain; the
        // branch below that matches fills it.
        List<DisplayField> currentDataStatsFields = new ArrayList<>(MAX_STATS_FIELDS_INDEX);
        reportConfig.put("currentDataStatsFields", currentDataStatsFields);

        List<DisplayField> rowHeaders = (List<DisplayField>) reportConfig.get("rowHeaders");
        List<DisplayField> statsFields = (List<DisplayField>) reportConfig.get("statsFields");
        int statsFieldsSize = statsFields.size();
        DisplayField headerField = (DisplayField) reportConfig.get("colHeaders");

        List<Map<String, Object>> newDatas = new ArrayList<>();
        List<String> dataKeys = new ArrayList<>(MAX_STATS_FIELDS_INDEX);
        // Without column headers: ten or fewer fields and no index list return the page as is;
        // more than ten fields take the first ten; an index list takes exactly those positions, in
        // list order.
        if (headerField == null) {
            if (statsFieldsIndexs == null && statsFieldsSize <= MAX_STATS_FIELDS_INDEX) {
                currentDataStatsFields.addAll(statsFields);
                return;
            }

            // The early return above leaves data as the page with all its keys. This branch and
            // the next rebuild each row with only the chosen keys.
            if (statsFieldsIndexs == null && statsFieldsSize > MAX_STATS_FIELDS_INDEX) {
                for (int i = 0; i < MAX_STATS_FIELDS_INDEX; i++) {
                    DisplayField statsField = statsFields.get(i);
                    currentDataStatsFields.add(statsField);
                    String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, statsField.getAliasTableName(), statsField.getName());
                    dataKeys.add(dataKey);
                }

                for (Map<String, Object> oneLineData : currentPageData) {
                    Map<String, Object> newOneLineData = new HashMap<>();
                    newOneLineData.put("rowSumKey", oneLineData.get("rowSumKey"));
                    newOneLineData.put("rowType", oneLineData.get("rowType"));

                    for (DisplayField rowHeader : rowHeaders) {
                        String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, rowHeader.getAliasTableName(), rowHeader.getName());
                        newOneLineData.put(dataKey, oneLineData.get(dataKey));
                    }

                    for (String key : dataKeys) {
                        newOneLineData.put(key, oneLineData.get(key));
                    }
                    newDatas.add(newOneLineData);
                }
            }

            // Each index must be a valid position in statsFields. For example, [2, 5] keeps fields
            // 2 and 5 and their alias_name keys.
            if (null != statsFieldsIndexs && Strings.isNotEmpty(statsFieldsIndexs)) {
                int indexCount = statsFieldsIndexs.size();
                for (int i = 0; i < indexCount; i++) {
                    int index = statsFieldsIndexs.get(i);
                    DisplayField statsField = statsFields.get(index);
                    currentDataStatsFields.add(statsField);
                    String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, statsField.getAliasTableName(), statsField.getName());
                    dataKeys.add(dataKey);
                }

                for (Map<String, Object> oneLineData : currentPageData) {
                    Map<String, Object> newOneLineData = new HashMap<>();
                    newOneLineData.put("rowSumKey", oneLineData.get("rowSumKey"));
                    newOneLineData.put("rowType", oneLineData.get("rowType"));

                    for (DisplayField rowHeader : rowHeaders) {
                        String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, rowHeader.getAliasTableName(), rowHeader.getName());
                        newOneLineData.put(dataKey, oneLineData.get(dataKey));
                    }

                    for (String key : dataKeys) {
                        newOneLineData.put(key, oneLineData.get(key));
                    }
                    newDatas.add(newOneLineData);
                }
            }
        } else {
            // With column headers, the chart shows a single column group. colDataIndex, default 0,
            // is echoed back in reportConfig and prefixes each stats key.
            reportConfig.put("colDataIndex", colDataIndex);

            // Unlike the headerless case, ten or fewer fields with no index list still rebuild the
            // rows, because the group-prefixed keys of the chosen group must be picked out.
            if (statsFieldsIndexs == null && statsFieldsSize <= MAX_STATS_FIELDS_INDEX) {
                currentDataStatsFields.addAll(statsFields);
                for (int i = 0; i < statsFieldsSize; i++) {
                    DisplayField statsField = statsFields.get(i);
                    String dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, colDataIndex, statsField.getAliasTableName(), statsField.getName());
                    dataKeys.add(dataKey);
                }

                for (Map<String, Object> oneLineData : currentPageData) {
                    Map<String, Object> newOneLineData = new HashMap<>();
                    newOneLineData.put("rowSumKey", oneLineData.get("rowSumKey"));
                    newOneLineData.put("rowType", oneLineData.get("rowType"));

                    for (DisplayField rowHeader : rowHeaders) {
                        String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, rowHeader.getAliasTableName(), rowHeader.getName());
                        newOneLineData.put(dataKey, oneLineData.get(dataKey));
                    }

                    for (String key : dataKeys) {
                        newOneLineData.put(key, oneLineData.get(key));
                    }
                    newDatas.add(newOneLineData);
                }
            }

            if (statsFieldsIndexs == null && statsFieldsSize > MAX_STATS_FIELDS_INDEX) {
                for (int i = 0; i < MAX_STATS_FIELDS_INDEX; i++) {
                    DisplayField statsField = statsFields.get(i);
                    currentDataStatsFields.add(statsField);
                    String dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, colDataIndex, statsField.getAliasTableName(), statsField.getName());
                    dataKeys.add(dataKey);
                }

                for (Map<String, Object> oneLineData : currentPageData) {
                    Map<String, Object> newOneLineData = new HashMap<>();
                    newOneLineData.put("rowSumKey", oneLineData.get("rowSumKey"));
                    newOneLineData.put("rowType", oneLineData.get("rowType"));

                    for (DisplayField rowHeader : rowHeaders) {
                        String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, rowHeader.getAliasTableName(), rowHeader.getName());
                        newOneLineData.put(dataKey, oneLineData.get(dataKey));
                    }

                    for (String key : dataKeys) {
                        newOneLineData.put(key, oneLineData.get(key));
                    }
                    newDatas.add(newOneLineData);
                }
            }

            if (null != statsFieldsIndexs && Strings.isNotEmpty(statsFieldsIndexs)) {
                int indexCount = statsFieldsIndexs.size();
                for (int i = 0; i < indexCount; i++) {
                    int index = statsFieldsIndexs.get(i);
                    DisplayField statsField = statsFields.get(index);
                    currentDataStatsFields.add(statsField);
                    String dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, colDataIndex, statsField.getAliasTableName(), statsField.getName());
                    dataKeys.add(dataKey);
                }

                for (Map<String, Object> oneLineData : currentPageData) {
                    Map<String, Object> newOneLineData = new HashMap<>();
                    newOneLineData.put("rowSumKey", oneLineData.get("rowSumKey"));
                    newOneLineData.put("rowType", oneLineData.get("rowType"));

                    for (DisplayField rowHeader : rowHeaders) {
                        String dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, rowHeader.getAliasTableName(), rowHeader.getName());
                        newOneLineData.put(dataKey, oneLineData.get(dataKey));
                    }

                    for (String key : dataKeys) {
                        newOneLineData.put(key, oneLineData.get(key));
                    }
                    newDatas.add(newOneLineData);
                }
            }
        }
        // Replaces the page with the rebuilt rows. The headerless case with ten or fewer fields
        // and no index list returned earlier and keeps its unmodified page.
        statisticsData.put("data", newDatas);
    }

    /**
     * 记录某列表头和值的最大字节长度
     *
     * @param displayField
     * @param columnValueMaxSize
     * @param dataKey
     * @param value
     */
    private void getMaxValueSize(DisplayField displayField, Map<String, Integer> columnValueMaxSize,
                                 String dataKey, Object value) throws UnsupportedEncodingException {
        // Header width in GBK bytes: an alias display of Qty gives 3, and two CJK characters give
        // 4.
        int valueSize = displayField.getAliasDisplay().getBytes(GBK).length;
        //值中最大的数值
        int valueDisplayLength = valueSize;
        // A null value counts as 0, so the header width wins for it. Array-like values (Object[],
        // JSONArray, ArrayList) are measured by their first element only.
        if (value == null) {
            valueDisplayLength = 0;
        } else if (value instanceof Object[]) {
            valueDisplayLength = String.valueOf(((Object[]) value)[0]).getBytes(GBK).length;
        } else if (value instanceof JSONArray) {
            // A JSONArray is serialized and parsed back into an Object[] to reach its first
            // element.
            valueDisplayLength = String.valueOf(((Object[]) JSONUtil.parseJSONString(JSONUtil.toJSONString(value), Object[].class))[0]).getBytes(GBK).length;
        } else if (value instanceof ArrayList) {
            valueDisplayLength = String.valueOf(((List<String>) value).get(0)).getBytes(GBK).length;
        }

        // The map keeps a running maximum per key. The first entry for a key is at least the
        // header width, and later values can only raise it. Example: with a 4-byte header, values
        // of 2 and then 9 bytes store 4 and then 9.
        if (columnValueMaxSize.get(dataKey) == null) {
            if (valueDisplayLength > valueSize) {
                columnValueMaxSize.put(dataKey, valueDisplayLength);
            } else {
                columnValueMaxSize.put(dataKey, valueSize);
            }
        } else if (columnValueMaxSize.get(dataKey) < valueDisplayLength) {
            columnValueMaxSize.put(dataKey, valueDisplayLength);
        }
    }

    /**
     * 当没有数据的时候，获取列字段或行字段的最大长度值
     *
     * @param reportConfig
     * @param currentPageColumnValueMaxSize
     */
    private void getColumnValueMaxSizeOfNotData(Map<String, Object> reportConfig, Map<String, Integer> currentPageColumnValueMaxSize) throws UnsupportedEncodingException {
        // Keys use the same alias_name form as NOT_COLUMN_MERGE_FORMAT_DATA_KEY. The widths are
        // the header names' UTF-8 byte lengths, where a CJK character counts three bytes.
        List<DisplayField> statsFields = (List<DisplayField>) reportConfig.get("statsFields");
        for (DisplayField displayField : statsFields) {
            String key = displayField.getAliasTableName() + "_" + displayField.getName();
            int size = displayField.getAliasDisplay().getBytes("UTF-8").length;
            currentPageColumnValueMaxSize.put(key, size);
        }
        List<DisplayField> rowHeaders = (List<DisplayField>) reportConfig.get("rowHeaders");
        for (DisplayField displayField : rowHeaders) {
            String key = displayField.getAliasTableName() + "_" + displayField.getName();
            int size = displayField.getAliasDisplay().getBytes("UTF-8").length;
            currentPageColumnValueMaxSize.put(key, size);
        }
        // The widths are published here as well, so callers that return right after this call
        // still send widths.
        reportConfig.put("columnValueMaxSize", currentPageColumnValueMaxSize);
    }

    /**
     * 获取统计表格当前页的行列数据
     *
     * @param page
     * @param pageSize
     * @param startColumn
     * @param endColumn
     * @param statisticsData
     * @param reportConfig
     * @param platform
     */
    private void getCurrentPageDataListOfTable(int page, int pageSize, int startColumn, int endColumn,
                                               Map<String, Object> statisticsData, Map<String, Object> reportConfig, int platform) throws UnsupportedEncodingException {
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) statisticsData.get("data");
        Map<String, Integer> currentPageColumnValueMaxSize = new HashMap<>();
        // With no rows, only the header widths are set; data, rowTotal and columnTotal keep
        // whatever values they had.
        if (dataList == null || dataList.size() == 0) {
            this.getColumnValueMaxSizeOfNotData(reportConfig, currentPageColumnValueMaxSize);
            return;
        }
        // rowTotal is the full list size, including a row-merge total row if one is present.
        statisticsData.put("rowTotal", dataList.size());

        List<Map<String, Object>> currentPageData = new ArrayList<>();
        // PC clients page by page number; phones page by start row with group extension; any other
        // platform value leaves the page empty.
        if (Constants.login_sign.pc.value() == platform) {
            this.getCurrentPageData(page, pageSize, dataList, currentPageData);
        } else if (Constants.login_sign.phone.value() == platform) {
            this.getRowHeaderPagingPage(page, pageSize, statisticsData, reportConfig, dataList, currentPageColumnValueMaxSize, currentPageData);
        }

        // colDataSize is the number of column-header groups, or 1 when there are no column
        // headers.
        int colDataSize = 1;
        DisplayField headerField = (DisplayField) reportConfig.get("colHeaders");
        if (headerField != null) {
            colDataSize = ((List<List<Object>>) statisticsData.get("colData")).size();
        }
        List<DisplayField> statsFields = (List<DisplayField>) reportConfig.get("statsFields");
        int statsFieldsSize = statsFields.size();
        int columnTotal = statsFieldsSize;
        Boolean hasColumnMerge = (Boolean) reportConfig.get("columnMerge");
        // Example: 3 groups and 4 stats fields give 12 columns, or 16 with columnMerge. The last 4
        // of those are the totals across groups, keyed without the col_ prefix.
        if (hasColumnMerge) {
            columnTotal = colDataSize * statsFieldsSize + statsFieldsSize;
        } else {
            columnTotal = colDataSize * statsFieldsSize;
        }
        // Clamps the window to the real column count; for example, the phone default of 100 on a
        // 16-column table becomes 16.
        endColumn = endColumn > columnTotal ? columnTotal : endColumn;
        statisticsData.put("columnTotal", columnTotal);

        List<Map<String, Object>> newCurrentPageDatas = new ArrayList<>();
        List<DisplayField> rowHeaders = (List<DisplayField>) reportConfig.get("rowHeaders");
        String dataKey = "";
        if (headerField == null) {
            // Without column headers only the stats fields exist, so the window is clamped again
            // to their count, which drops columnMerge's extra columns.
            if (endColumn > statsFieldsSize) {
                endColumn = statsFieldsSize;
            }

            for (Map<String, Object> oneLineDate : currentPageData) {
                Map<String, Object> newOneLineData = new HashMap<>();
                newOneLineData.put("rowSumKey", oneLineDate.get("rowSumKey"));
                newOneLineData.put("rowType", oneLineDate.get("rowType"));

                for (DisplayField headerField1 : rowHeaders) {
                    dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, headerField1.getAliasTableName(), headerField1.getName());
                    Object value = oneLineDate.get(dataKey);
                    newOneLineData.put(dataKey, value);
                    this.getMaxValueSize(headerField1, currentPageColumnValueMaxSize, dataKey, value);
                }

                // Columns are 1-based, so a window of 2..3 reads statsFields indices 1 and 2.
                for (int i = startColumn - 1; i < endColumn; i++) {
                    DisplayField statsField = statsFields.get(i);
                    dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, statsField.getAliasTableName(), statsField.getName());
                    Object value = oneLineDate.get(dataKey);
                    newOneLineData.put(dataKey, value);
                    this.getMaxValueSize(statsField, currentPageColumnValueMaxSize, dataKey, value);
                }
                newCurrentPageDatas.add(newOneLineData);
            }
            //哪些字段标识的开始和结束
            statisticsData.put("startFieldIndex", startColumn - 1);
            // The client receives the window as 0-based field indices, so a window of 2..3 is sent
            // as 1..2.
            statisticsData.put("endFieldIndex", endColumn - 1);
        } else {
            // Maps a 1-based column number to a group index and a field index within that group.
            // With 4 fields, column 6 is group 1, field 1. Column 8 divides evenly, so it becomes
            // group 1, field 3 rather than group 2, field -1.
            int startColumnIndex = startColumn - 1 == 0 ? 0 : startColumn - 1;
            int startColDataIndex = (startColumn / statsFieldsSize);
            int startFieldsIndex = startColumn % statsFieldsSize - 1;
            if (startColumn % statsFieldsSize == 0) {
                startColDataIndex = startColDataIndex - 1;
                startFieldsIndex = statsFieldsSize - 1;
            }
            // The same mapping for the end column. An end past the per-group columns yields group
            // index colDataSize, the merged total block: with 3 groups of 4 fields, column 13 is
            // group 3, field 0.
            int endColumnIndex = endColumn - 1 == 0 ? 0 : endColumn - 1;
            int endColDataIndex = (endColumn / statsFieldsSize);
            int endFieldsIndex = (endColumn % statsFieldsSize) - 1;
            if (endColumn % statsFieldsSize == 0) {
                endColDataIndex = endColDataIndex - 1;
                endFieldsIndex = statsFieldsSize - 1;
            }

            //哪些字段标识的开始和结束
            Map<String, Boolean> columnMargeKeys = new HashMap<>(statsFieldsSize);
            // startColKeys and endColKeys mark the visible keys of the first and last visible
            // group, and columnMargeKeys marks the visible merged totals. dataKeys lists every
            // visible key in column order.
            Map<String, Boolean> startColKeys = new HashMap<>(statsFieldsSize);
            Map<String, Boolean> endColKeys = new HashMap<>(statsFieldsSize);
            List<String> dataKeys = new ArrayList<>();
            // Six window shapes follow, and at most one matches. They differ by whether the window
            // is a single column, several columns in one group, or a span across groups, and by
            // whether it ends inside the per-group columns (endColumnIndex below colDataSize *
            // statsFieldsSize) or in the merged block. This first shape is a single column inside
            // one group.
            if (startColumnIndex == endColumnIndex && startColDataIndex == endColDataIndex &&
                    startFieldsIndex == endFieldsIndex && endColumnIndex < colDataSize * statsFieldsSize) {
                DisplayField statsField = statsFields.get(startFieldsIndex);
                dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, startColDataIndex, statsField.getAliasTableName(), statsField.getName());
                dataKeys.add(dataKey);
                startColKeys.put(dataKey, true);
                endColKeys.put(dataKey, true);
                statisticsData.put("startColDataIndex", startColDataIndex);
                statisticsData.put("endColDataIndex", endColDataIndex);
                statisticsData.put("startColKeys", startColKeys);
                statisticsData.put("endColKeys", endColKeys);
            }

            // A single merged total column: it is keyed without a group prefix, so only
            // columnMargeKeys is sent.
            if (startColumnIndex == endColumnIndex && startColDataIndex == endColDataIndex &&
                    startFieldsIndex == endFieldsIndex && endColumnIndex >= colDataSize * statsFieldsSize) {
                DisplayField statsField = statsFields.get(startFieldsIndex);
                dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, statsField.getAliasTableName(), statsField.getName());
                dataKeys.add(dataKey);
                //哪些字段标识的开始和结束
                columnMargeKeys.put(dataKey, true);
                statisticsData.put("columnMargeKeys", columnMargeKeys);
            }

            // Several columns in one group: every key is both a start key and an end key, because
            // the first and last visible group are the same.
            if (startColumnIndex < endColumnIndex && startColDataIndex == endColDataIndex &&
                    startFieldsIndex < endFieldsIndex && endColumnIndex < colDataSize * statsFieldsSize) {
                for (int i = startFieldsIndex; i <= endFieldsIndex; i++) {
                    DisplayField statsField = statsFields.get(i);
                    dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, startColDataIndex, statsField.getAliasTableName(), statsField.getName());
                    dataKeys.add(dataKey);
                    //哪些字段标识的开始和结束
                    startColKeys.put(dataKey, true);
                    endColKeys.put(dataKey, true);
                }

                statisticsData.put("startColDataIndex", startColDataIndex);
                statisticsData.put("endColDataIndex", endColDataIndex);
                statisticsData.put("startColKeys", startColKeys);
                statisticsData.put("endColKeys", endColKeys);
            }

            // Several merged total columns only. Here startColDataIndex equals colDataSize, which
            // later makes colData empty.
            if (startColumnIndex < endColumnIndex && startColDataIndex == endColDataIndex &&
                    startFieldsIndex < endFieldsIndex && endColumnIndex >= colDataSize * statsFieldsSize) {
                for (int i = startFieldsIndex; i <= endFieldsIndex; i++) {
                    DisplayField statsField = statsFields.get(i);
                    dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, statsField.getAliasTableName(), statsField.getName());
                    dataKeys.add(dataKey);
                    columnMargeKeys.put(dataKey, true);
                }
                statisticsData.put("columnMargeKeys", columnMargeKeys);
            }

            // A span across groups inside the per-group columns takes the tail of the start group,
            // every field of each group in between, and then the head of the end group. Example
            // with 4 fields: columns 6..12 give group 1 fields 1 to 3 and group 2 fields 0 to 3,
            // seven columns.
            if (startColumnIndex < endColumnIndex && startColDataIndex < endColDataIndex &&
                    endColumnIndex < colDataSize * statsFieldsSize) {
                for (int i = startFieldsIndex; i < statsFieldsSize; i++) {
                    DisplayField statsField = statsFields.get(i);
                    dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, startColDataIndex, statsField.getAliasTableName(), statsField.getName());
                    startColKeys.put(dataKey, true);
                    dataKeys.add(dataKey);
                }

                if ((endColDataIndex - startColDataIndex) > 1) {
                    for (int i = startColDataIndex + 1; i < endColDataIndex; i++) {
                        for (int j = 0; j < statsFieldsSize; j++) {
                            DisplayField statsField = statsFields.get(j);
                            dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, i, statsField.getAliasTableName(), statsField.getName());
                            dataKeys.add(dataKey);
                        }
                    }
                }

                for (int i = 0; i <= endFieldsIndex; i++) {
                    DisplayField statsField = statsFields.get(i);
                    dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, endColDataIndex, statsField.getAliasTableName(), statsField.getName());
                    endColKeys.put(dataKey, true);
                    dataKeys.add(dataKey);
                }

                statisticsData.put("startColDataIndex", startColDataIndex);
                statisticsData.put("endColDataIndex", endColDataIndex);
                statisticsData.put("startColKeys", startColKeys);
                statisticsData.put("endColKeys", endColKeys);
            }

            // A span across groups that ends in the merged block: the end part uses the unprefixed
            // total keys, and no end group keys are sent. Example with 3 groups of 4 fields and
            // columnMerge: columns 6..14 give group 1 fields 1 to 3, group 2 fields 0 to 3 and
            // totals 0 to 1, nine columns.
            if (startColumnIndex < endColumnIndex && startColDataIndex < endColDataIndex &&
                    endColumnIndex >= colDataSize * statsFieldsSize) {
                for (int i = startFieldsIndex; i < statsFieldsSize; i++) {
                    DisplayField statsField = statsFields.get(i);
                    dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, startColDataIndex, statsField.getAliasTableName(), statsField.getName());
                    startColKeys.put(dataKey, true);
                    dataKeys.add(dataKey);
                }

                if ((endColDataIndex - startColDataIndex) > 1) {
                    for (int i = startColDataIndex + 1; i < endColDataIndex; i++) {
                        for (int j = 0; j < statsFieldsSize; j++) {
                            DisplayField statsField = statsFields.get(j);
                            dataKey = String.format(HAS_COLUMN_MERGE_FORMAT_DATA_KEY, i, statsField.getAliasTableName(), statsField.getName());
                            dataKeys.add(dataKey);
                        }
                    }
                }

                //哪些字段标识的开始和结束
                for (int i = 0; i <= endFieldsIndex; i++) {
                    DisplayField statsField = statsFields.get(i);
                    dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, statsField.getAliasTableName(), statsField.getName());
                    dataKeys.add(dataKey);

                    columnMargeKeys.put(dataKey, true);
                }

                statisticsData.put("startColDataIndex", startColDataIndex);
                statisticsData.put("startColKeys", startColKeys);
                statisticsData.put("columnMargeKeys", columnMargeKeys);
            }

            // Maps alias_name to its field, so a group-prefixed key can be traced back to its
            // DisplayField for width measurement.
            Map<String, DisplayField> statsFieldMap = new HashMap<>(statsFields.size());
            for (DisplayField displayField : statsFields) {
                String key = displayField.getAliasTableName() + "_" + displayField.getName();
                statsFieldMap.put(key, displayField);
            }

            // Rows are rebuilt with only the row headers and the visible keys; in this branch
            // widths are measured over the current page only.
            for (Map<String, Object> oneLineDate : currentPageData) {
                Map<String, Object> newOneLineData = new HashMap<>();
                newOneLineData.put("rowSumKey", oneLineDate.get("rowSumKey"));
                newOneLineData.put("rowType", oneLineDate.get("rowType"));

                for (DisplayField headerField1 : rowHeaders) {
                    dataKey = String.format(NOT_COLUMN_MERGE_FORMAT_DATA_KEY, headerField1.getAliasTableName(), headerField1.getName());
                    Object value = oneLineDate.get(dataKey);
                    newOneLineData.put(dataKey, value);
                    this.getMaxValueSize(headerField1, currentPageColumnValueMaxSize, dataKey, value);
                }

                if (!dataKeys.isEmpty()) {
                    for (String dk : dataKeys) {
                        Object value = oneLineDate.get(dk);
                        newOneLineData.put(dk, value);
                        String key = "";
                        // Strips the col_<group>_ prefix: col_2_t1_amount yields group 2 and the
                        // prefix col_2_, which leaves t1_amount to look up.
                        if (dk.startsWith("col_")) {
                            String startStr = "col_" + dk.split("col_")[1].split("_")[0] + "_";
                            key = dk.split(startStr)[1];
                        } else {
                            key = dk;
                        }
                        DisplayField displayField = statsFieldMap.get(key);
                        this.getMaxValueSize(displayField, currentPageColumnValueMaxSize, dk, value);
                    }
                }
                newCurrentPageDatas.add(newOneLineData);
            }

            // An end in the merged block is clamped back to the last real group before colData is
            // copied.
            if (endColDataIndex >= colDataSize) {
                endColDataIndex = colDataSize - 1;
            }

            // A window entirely inside the merged block needs no column-header groups, so colData
            // is emptied. Otherwise only groups start..end are kept, for example groups 1..2 in
            // the nine-column example above.
            if (startColumnIndex >= colDataSize * statsFieldsSize && endColumnIndex >= colDataSize * statsFieldsSize) {
                statisticsData.put("colData", new ArrayList<>());
            } else {
                List<List<Object>> newColDataList = new ArrayList<>(endColDataIndex - startColDataIndex + 1);
                List<List<Object>> colDataList = (List<List<Object>>) statisticsData.get("colData");
                endColDataIndex = endColDataIndex <= 0 ? 0 : endColDataIndex;
                for (int i = startColDataIndex; i <= endColDataIndex; i++) {
                    newColDataList.add(colDataList.get(i));
                }
                statisticsData.put("colData", newColDataList);
            }
        }

        // The page replaces data, so a caller that needs the full list must save it first, as
        // getStatisticeData does for caching.
        statisticsData.put("data", newCurrentPageDatas);
        //放列字段最大长度
        reportConfig.put("columnValueMaxSize", currentPageColumnValueMaxSize);
    }

    /**
     * 分行表头数据封装
     *
     * @param page
     * @param pageSize
     * @param statisticsData
     * @param reportConfig
     * @param dataList
     * @param currentPageColumnValueMaxSize
     * @param currentPageData
     * @throws UnsupportedEncodingException
     */
    private void getRowHeaderPagingPage(int page, int pageSize, Map<String, Object> statisticsData, Map<String, Object> reportConfig,
                                        List<Map<String, Object>> dataList, Map<String, Integer> currentPageColumnValueMaxSize, List<Map<String, Object>> currentPageData) throws UnsupportedEncodingException {
        // page is a 1-based start row here. With rowMerge the last row holds the totals: it is
        // sent separately as rowMergeData, but only on the first page, and is then removed from
        // dataList, which is the list inside statisticsData. Example: 101 rows, start row 1 and
        // page size 50 give row 100 as rowMergeData and rows 0..49 as the page.
        if (page == 1 && (Boolean) reportConfig.get("rowMerge")) {
            statisticsData.put("rowMergeData", dataList.get(dataList.size() - 1));
            statisticsData.put("startRow", page);
        }

        if ((Boolean) reportConfig.get("rowMerge")) {
            dataList.remove(dataList.size() - 1);
        }

        // Copies up to pageSize rows from the start row, stopping at the last row; a start row
        // past the end gives an empty page.
        if (page <= dataList.size()) {
            int pageIndex = page - 1;
            for (int i = 0; i < pageSize; i++) {
                currentPageData.add(dataList.get(pageIndex));
                if (pageIndex == dataList.size() - 1) {
                    break;
                }
                pageIndex++;
            }
        }

        // An empty page still receives header widths.
        if (currentPageData.size() == 0) {
            this.getColumnValueMaxSizeOfNotData(reportConfig, currentPageColumnValueMaxSize);
        }

        //判断行分组统计无最小节点数据
        if (currentPageData.size() > 0) {
            List<DisplayField> rowHeaders = (List<DisplayField>) reportConfig.get("rowHeaders");
            //如果有分行并且分组的，判断有没有本来应该多加的分组统计信息
            if ((Boolean) reportConfig.get("rowMerge") && (Boolean) reportConfig.get("groupMerge") && rowHeaders.size() >= 2) {
                Map<String, Object> currenPageLastData = currentPageData.get(currentPageData.size() - 1);
                Object rowType = currenPageLastData.get("rowType");
                Object rowSumKey = currenPageLastData.get("rowSumKey");

                DisplayField secontHeaderField = rowHeaders.get(1);
                String secondRowSumKey = secontHeaderField.getAliasTableName() + "_" + secontHeaderField.getName();
                // The extension runs only when the page's last row has no rowType, or has rowType
                // "0" with a different rowSumKey; any other rowType leaves the page as it is.
                if (rowType == null || ("0".equals(String.valueOf(rowType)) && !String.valueOf(secondRowSumKey).equals(String.valueOf(rowSumKey)))) {
                    // page + pageSize - 1 is the index just after a full page; start row 1 with
                    // size 50 begins at index 50.
                    for (int i = page + pageSize - 1; i < dataList.size(); i++) {
                        Map<String, Object> currenData = dataList.get(i);
                        rowType = currenData.get("rowType");
                        rowSumKey = currenData.get("rowSumKey");
                        if (rowType != null && "0".equals(String.valueOf(rowType)) && String.valueOf(secondRowSumKey).equals(String.valueOf(rowSumKey))) {
                            currentPageData.add(currenData);
                            break;
                        }
                        currentPageData.add(currenData);
                    }
                }
            }

            //判断分组统计无最小节点数据
            if ((Boolean) reportConfig.get("groupMerge") && !(Boolean) reportConfig.get("rowMerge")) {
                Map<String, Object> currenPageLastData = currentPageData.get(currentPageData.size() - 1);

                DisplayField firstHeaderField = rowHeaders.get(0);
                String key = firstHeaderField.getAliasTableName() + "_" + firstHeaderField.getName();

                Object value = currenPageLastData.get(key);
                String valueString = "";
                // Row-header values are array-like, and only their first element is compared: an
                // Object[] is read directly and a JSONArray through a JSON round trip.
                if (value instanceof Object[]) {
                    valueString = String.valueOf(((Object[]) value)[0]);
                } else if (value instanceof JSONArray) {
                    valueString = String.valueOf(((Object[]) JSONUtil.parseJSONString(JSONUtil.toJSONString(value), Object[].class))[0]);
                }
                for (int i = page + pageSize - 1; i < dataList.size(); i++) {
                    Map<String, Object> currenData = dataList.get(i);
                    Object tempValue = currenData.get(key);
                    Object tempValueString = "";
                    if (tempValue instanceof Object[]) {
                        tempValueString = String.valueOf(((Object[]) tempValue)[0]);
                    } else if (tempValue instanceof JSONArray) {
                        tempValueString = String.valueOf(((Object[]) JSONUtil.parseJSONString(JSONUtil.toJSONString(tempValue), Object[].class))[0]);
                    }
                    if (!valueString.equals(tempValueString)) {
                        break;
                    }
                    currentPageData.add(currenData);
                }
            }
        }
    }

    /**
     * 获取某页的数据
     *
     * @param page
     * @param pageSize
     * @param dataList
     * @param currentPageData
     */
    private void getCurrentPageData(int page, int pageSize, List<Map<String, Object>> dataList, List<Map<String, Object>> currentPageData) {
        // page is 1-based: page 3 with size 50 starts at index 100 and takes rows 100..149, or
        // fewer if the list ends first. A start beyond the end of the list leaves the page empty.
        int startIndex = ((page - 1) * pageSize) == 0 ? 0 : ((page - 1) * pageSize);
        if (startIndex >= dataList.size()) {
            return;
        }

        if (startIndex < dataList.size()) {
            for (int i = 0; i < pageSize; i++) {
                currentPageData.add(dataList.get(startIndex));
                if (startIndex == dataList.size() - 1) {
                    break;
                }
                startIndex++;
            }
        }
    }

    /**
     * 根据请求ID获取对应的数据
     *
     * @param params
     * @param statisticsId
     * @param data
     * @param userConditions
     * @param reportConfig
     * @return
     */
    private boolean getReportTaskData(Map<String, Object> params, String statisticsId,
                                      Map<String, Object> data, List<Map<String, Object>> userConditions,
                                      Map<String, Object> reportConfig) throws BusinessException {
        boolean isOk = false;
        // A blank reqId starts a new task; otherwise the request polls the task that an earlier
        // call created under that reqId.
        String reqId = CAPParamUtil.getString(params, "reqId");
        Map<String, Object> reportResult;
        //新生成一个请求
        if (Strings.isBlank(reqId)) {
            // The new reqId is a random long. It goes back to the client in state, so the client
            // can poll with it.
            reqId = String.valueOf(UUIDLong.longUUID());

            Map<String, Object> request = new HashMap<>();
            Map<String, Object> reqParamsKey = new HashMap<>();
            request.put("reqId", reqId);
            request.put("params", reqParamsKey);
            // The task receives the design id, the merged user conditions, and the current user id
            // as a string.
            reqParamsKey.put("designId", statisticsId);
            reqParamsKey.put("userConditions", userConditions);
            reqParamsKey.put("userId", String.valueOf(AppContext.currentUserId()));
            reportResult = reportTaskExecuteManager.addReportReq(request);
        } else {
            reportResult = reportTaskExecuteManager.getReport(reqId);
        }

        Map<String, Object> result = new HashMap<>();
        Map<String, String> state = new HashMap<>();
        state.put("reqId", reqId);
        // The task's code is read as a string and mapped to ResultEnum; the same code goes to the
        // client in state.
        String code = String.valueOf(reportResult.get("code"));
        state.put("code", code);
        ReportTaskExecuteManagerImpl.ResultEnum resultEnum = ReportTaskExecuteManagerImpl.ResultEnum.getEnumByKey(code);
        switch (resultEnum) {
            // Ok attaches the configuration and the data, computing row and column totals only for
            // showable results, and is the only case that returns true.
            case Ok:
                result.put("statisticsInfo", reportConfig);
                Map<String, Object> statisticsData = (Map<String, Object>) reportResult.get("data");
                if ((Boolean) statisticsData.get("canShow")) {
                    //计算行总数和列总数
                    this.getTotalCalculation(statisticsData, reportConfig);
                }
                result.put("statisticsData", statisticsData);
                isOk = true;
                break;
            // Wait reports how many tasks are queued ahead of this one, and Retry reports the
            // whole queue size. Neither fills result, so the response's result map is empty.
            case Wait:
                state.put("taskCount", String.valueOf(reportTaskExecuteManager.getCurentTaskBeforeCount(reqId)));
                break;
            case Retry:
                state.put("taskCount", String.valueOf(reportTaskExecuteManager.getTaskQueueSize()));
                break;
        }
        // Called in every case, so data always carries the current state and reqId.
        this.getData(data, state, result);
        return isOk;
    }

    /**
     * 计算行总数和列总数
     *
     * @param statisticsData
     * @param reportConfig
     */
    private void getTotalCalculation(Map<String, Object> statisticsData, Map<String, Object> reportConfig) {
        // columnTotal is groups times fields, plus one extra set of fields when columnMerge is on:
        // 3 groups and 4 fields give 12, or 16. rowTotal is the size of the full data list.
        int colDataSize = 1;
        if (reportConfig.get("colHeaders") != null) {
            colDataSize = ((List<List<Object>>) statisticsData.get("colData")).size();
        }
        int statsFieldsSize = ((List<DisplayField>) reportConfig.get("statsFields")).size();
        int columnTotal = statsFieldsSize;
        Boolean hasColumnMerge = (Boolean) reportConfig.get("columnMerge");

        if (!hasColumnMerge) {
            columnTotal = colDataSize * statsFieldsSize;
        }

        if (hasColumnMerge) {
            columnTotal = colDataSize * statsFieldsSize + statsFieldsSize;
        }

        statisticsData.put("columnTotal", columnTotal);
        statisticsData.put("rowTotal", ((List<Map<String, Object>>) statisticsData.get("data")).size());
    }


    /**
     * Lists the stored runs of a scheduled design. A null statsHistory sends only designId.
     * Otherwise page defaults to 1 and size to 20, and title is passed on only when present. The
     * engine's list goes through a JSON round trip, so plain JSON structures are returned.
     */
    private Object getStatsHistoryList(Map<String, Object> statsHistory, String statisticsId) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("designId", Long.parseLong(statisticsId));

        if (statsHistory != null) {
            requestParams.put("page", statsHistory.get("page") == null ? 1 : Integer.parseInt(String.valueOf(statsHistory.get("page"))));
            requestParams.put("size", statsHistory.get("size") == null ? 20 : Integer.parseInt(String.valueOf(statsHistory.get("size"))));
            if (statsHistory.get("title") != null) {
                requestParams.put("title", statsHistory.get("title"));
            }
        }

        List<Map<String, Object>> statsHstoryList = reportApi.findSchStatsList(requestParams);
        return JSONUtil.parseJSONString(JSONUtil.toJSONString(statsHstoryList));
    }

    /**
     * 获取动态统计报表配置信息
     *
     * @param designId
     * @param init
     * @param userId
     * @param defaultValueMap
     * @return
     * @throws BusinessException
     */
    private ReportConfig getFormStatisticsInfo(String designId, String init, long userId,
                                               Map<String, Map<String, Object>> defaultValueMap) throws BusinessException {
        Map<String, Object> paramsMap = new HashMap<>();
        ReportConfig statisticsInfo = reportApi.getReport(Long.valueOf(designId), userId, paramsMap);
        // When init is TRUE, the engine's FilterFieldBO list is replaced by its map form, filled
        // with values from defaultValueMap; otherwise filterFields is removed from the returned
        // configuration.
        if (CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey().equals(init)) {
            List<Map<String, Object>> filterFieldJsonArray = CAPFormUtil.getReportFilterFields((List<FilterFieldBO>) statisticsInfo.get("filterFields"), defaultValueMap);
            statisticsInfo.put("filterFields", filterFieldJsonArray);
        } else {
            statisticsInfo.remove("filterFields");
        }
        return statisticsInfo;
    }

    /**
     * 获取动态统计图数据
     *
     * @param designId
     * @param userConditions
     * @param userId
     * @return
     * @throws BusinessException
     */
    private ReportResult getFormStatisticsData(Long designId, List<Map<String, Object>> userConditions,
                                               long userId) throws BusinessException {
        // Runs the design synchronously through the engine rather than through the task queue used
        // by getReportTaskData; in this class only the preview of scheduled statistics calls it.
        ReportQueryParams params = new ReportQueryParams();
        params.put("designId", designId);
        params.put("userId", userId);
        params.put("userConditions", userConditions);

        ReportResult reportData = reportApi.findResult(params);

        return reportData;
    }

    /**
     * 查询穿透
     *
     * @param designId
     * @param penetrate
     * @param userConditions
     * @return
     * @throws BusinessException
     */
    private Map<String, Object> getPenetrateData(String designId, Object penetrate, List<Map<String, Object>> userConditions) throws BusinessException {
        Map<String, Object> penetrateJson = (Map<String, Object>) penetrate;
        Map<String, Object> result = new HashMap<String, Object>();
        Map<String, Object> listTitleParam = new HashMap<String, Object>();
        // Makes two engine calls. The first fetches the column titles for the clicked
        // statisticItem, sent as a JSON string. The second fetches one page of detail rows, with
        // statisticItem passed unserialized together with the row values, column values and user
        // conditions.
        listTitleParam.put("rptDesignId", Long.parseLong(designId));
        listTitleParam.put("statisticItem", JSONUtil.toJSONString(penetrateJson.get("statisticItem")));
        Map<String, Object> listTitle = reportApi.getStatsPenetrate(listTitleParam);
        result.put("listTitle", listTitle);

        Map<String, Object> listDataParam = new HashMap<String, Object>();
        // Detail paging defaults to page 1 with 50 rows.
        Integer page = penetrateJson.get("page") == null ? 1 : Integer.parseInt(String.valueOf(penetrateJson.get("page")));
        Integer pageSize = penetrateJson.get("pageSize") == null ? 50 : Integer.parseInt(String.valueOf(penetrateJson.get("pageSize")));

        FlipInfo flipInfo = new FlipInfo();
        flipInfo.setPage(page);
        flipInfo.setSize(pageSize);

        listDataParam.put("rptDesignId", Long.parseLong(designId));
        listDataParam.put("rowData", penetrateJson.get("rowData"));
        listDataParam.put("colData", penetrateJson.get("colData"));
        listDataParam.put("statisticItem", penetrateJson.get("statisticItem"));
        listDataParam.put("userConditions", userConditions);
        flipInfo = reportApi.getStatsPenetrateData(flipInfo, listDataParam);
        // listData goes through a JSON round trip, and size is the engine's total row count, sent
        // as a string.
        result.put("listData", JSONUtil.parseJSONString(JSONUtil.toJSONString(flipInfo.getData())));
        result.put("size", String.valueOf(flipInfo.getTotal()));
        return result;
    }

    /**
     * 缓存键
     *
     * @param statisticsId
     * @param userConditions
     * @return
     */
    private String getCacheKey(boolean sysConUseOrgVar, String statisticsId, List<Map<String, Object>> userConditions,
                               Map<String, Object> reportConfig, CAPBusinessEnum.ReportCacheKeyEnum reportCacheKeyEnum) {
        StringBuilder cacheKeySb = new StringBuilder();
        // With sysConUseOrgVar, the user id is prefixed to the key, keeping users apart when the
        // default permission conditions depend on the current user. Without it, all users with
        // equal conditions and configuration share one entry.
        if (sysConUseOrgVar) {
            cacheKeySb.append(AppContext.currentUserId()).append("_");
        }

        // Conditions and configuration are hashed through their JSON, so any change to either,
        // including entries added to reportConfig, produces a new key. The combined string,
        // id_conditionHash_configHash_name, is then hashed again to a fixed length.
        String conditionMd5String = MD5Util.MD5(JSONUtil.toJSONString(userConditions));
        String configMd5String = MD5Util.MD5(JSONUtil.toJSONString(reportConfig));
        cacheKeySb.append(statisticsId).append("_")
                .append(conditionMd5String).append("_")
                .append(configMd5String).append("_")
                .append(reportCacheKeyEnum.getName());

        return MD5Util.MD5(cacheKeySb.toString());
    }

    @Override
    public String getClassId() {
        // Identifies this manager by the CACL_RESULT column type, returned as a string.
        return String.valueOf(CAPBusinessEnum.ColumnType.CACL_RESULT.getType());
    }

    /**
     * Setter injection; reportApi must be set before any request, since getColumnElementData uses
     * it without a null check.
     */
    public void setReportApi(ReportApi reportApi) {
        this.reportApi = reportApi;
    }

    public void setReportTaskExecuteManager(
            ReportTaskExecuteManager reportTaskExecuteManager) {
        // Setter injection for the task queue used for submitting, polling and cancelling report
        // tasks.
        this.reportTaskExecuteManager = reportTaskExecuteManager;
    }
}
