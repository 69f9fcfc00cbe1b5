/*
 * Carries a business package's statistics reports across export and import: the report designs,
 * their report categories, indicators, authorizations, used formulas, and the references that need
 * re-pointing. exportData flattens each record into string maps under fixed keys in rootMap, and
 * importData reads those same keys back. On import it rewrites every id through BusinessDataBean,
 * saves the designs, categories and indicators, and parks the rebuilt authorizations in the
 * session context under the key current-user-id + business-id. redirectBusiness then lists
 * organization references missing on the target, and mergeRedirectData applies the chosen
 * replacements to the design JSON and the parked authorizations. finalSaveRedirectData writes the
 * report records and the parked authorizations, then drops the session entry, so these calls must
 * follow importData for the same user and business.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.formula.manager.FormulaManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.formula.Formula;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.report.category.ReportCategoryConstants;
import com.rentedex.ctp.report.category.manager.ReportCategoryManager;
import com.rentedex.ctp.report.category.po.ReportCategory;
import com.rentedex.ctp.report.category.po.ReportRecord;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.manager.ReportImportExportApi;
import com.rentedex.ctp.report.engine.po.ReportAuthInfo;
import com.rentedex.ctp.report.engine.po.ReportDesign;
import com.rentedex.ctp.report.engine.po.ReportIndex;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;

/**
 * 统计数据导入导出管理类
 */
public class BusinessModuleExportManager4Report extends AbstractBusinessModuleExportManager{

    private static final Log logger = CtpLogFactory.getLog(BusinessModuleExportManager4Report.class);

    /**
     * Collaborators are injected through the setters below; each must be set before the export,
     * import or redirect methods run, since they are called directly.
     */
    private ReportImportExportApi reportImportExportApi;
    private ReportCategoryManager reportCategoryManager;
    private CAP4FormManager cap4FormManager;
    private OrgManager orgManager;
    private FormulaManager formulaManager;
    public void setReportImportExportApi(ReportImportExportApi reportImportExportApi) {
        this.reportImportExportApi = reportImportExportApi;
    }
    public void setReportCategoryManager(ReportCategoryManager reportCategoryManager) {
        this.reportCategoryManager = reportCategoryManager;
    }
    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }
    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }
    public void setFormulaManager(FormulaManager formulaManager) {
        this.formulaManager = formulaManager;
    }
    /**
     * 获取执行导出顺序
     */
    @Override
    public Integer getSort() {
        // Fixed ordering value, the same for every business package; it is the number this manager
        // is compared by when export managers are ordered.
        return 3;
    }

    /**
     * 导出统计数据
     */
    @Override
    public void exportData(BusinessDataBean businessDataBean, Map<String, Object> rootMap) throws BusinessException {
        // Business package id. When it is null, nothing is queried, but all six keys are still
        // written to rootMap with empty collections.
        Long categoryId = businessDataBean.getBizConfigBean().getId();
        List<Map<String, String>> reportDesigns = Lists.newArrayList();
        Map<String, Map<String, String>> reportCategoryInfo = Maps.newHashMap();
        List<Map<String, String>> reportIndexs = Lists.newArrayList();
        List<Map<String, String>> reportAuths = Lists.newArrayList();
        List<Map<String, String>> needReplaceInfos = Lists.newArrayList();
        //用于取公式和常量
        Map<Long, Formula> formulas = new HashMap<Long, Formula>();
        if (null != categoryId) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("categoryId", categoryId.toString());
            params.put("category", ApplicationCategoryEnum.cap4biz.name());
            // Selects the designs that belong to this business package, matching category cap4biz
            // and the package id as a string.
            List<ReportDesign> rds = reportImportExportApi.findDesign(params);
            // 统计设计ID，用于查询权限
            if (CollectionUtils.isNotEmpty(rds)) {
                // Collects the ids of all designs so their authorizations can be fetched in one
                // findDesignAuth call after the loop.
                List<Long> designIds = new ArrayList<Long>(rds.size());
                // Per-design extra data (type, title, form names), keyed by design id, which is
                // later serialized into each authorization's extraStr for redirectBusiness.
                Map<Long, Map<String, String>> reportInfo = Maps.newHashMap();
                for (ReportDesign reportDesign : rds) {
                    String designType = reportDesign.getDesignType();
                    Long designId = reportDesign.getId();
                    // Gathers the references inside this design that may need re-pointing on
                    // import, and passes the shared formula map along.
                    needReplaceInfos.addAll(reportImportExportApi.getDesignNeedReplaces(reportDesign, formulas));
                    Map<String, String> extraMap = Maps.newHashMap();
                    extraMap.put("designType", designType);
                    extraMap.put("designTitle", reportDesign.getTitle());
                    ReportCategory rpCategory = reportCategoryManager.getReportCategory(reportDesign.getReportCategory());
                    // Keyed by the category id as a string, so designs sharing a category leave a
                    // single entry; importData looks the entry up by the old category id in the
                    // same form.
                    reportCategoryInfo.put(rpCategory.getId().toString(), convertReportCategoryToMap(rpCategory));
                    reportDesigns.add(convertReportDesignToMap(reportDesign));
                    designIds.add(designId);
                    // 查询表单
                    if (StringUtils.isNoneBlank(reportDesign.getFormmainIds())) {
                        String[] formIds = reportDesign.getFormmainIds().split(",");
                        StringBuilder formNames = new StringBuilder();
                        for (String formId : formIds) {
                            formNames.append(".").append(cap4FormManager.getForm(Long.valueOf(formId), false).getFormName());
                        }
                        extraMap.put("formNames", formNames.deleteCharAt(0).toString());
                    }

                    reportInfo.put(designId, extraMap);
                }

                // Authorizations of all exported designs, fetched in one query using the collected
                // ids.
                List<ReportAuthInfo> rAuths = reportImportExportApi.findDesignAuth(designIds);
                for (ReportAuthInfo rauth : rAuths) {
                    Map<String, String> info = reportImportExportApi.getDesignAuthNeedReplace(rauth);
                    // 授权附加信息
                    Map<String, String> extraMap = reportInfo.get(rauth.getReportId());
                    extraMap.put("authId", rauth.getId().toString());
                    String extraString = JSONUtil.toJSONString(extraMap);
                    info.put("extraStr", extraString);
                    needReplaceInfos.add(info);
                    reportAuths.add(convertReportAuthToMap(rauth));
                }
            }

            Map<String, Object> indexParams = new HashMap<String, Object>();
            indexParams.put("category", ApplicationCategoryEnum.cap4biz.name());
            indexParams.put("categoryId", categoryId.toString());
            // Indicators are queried by business package independently of the designs, so they are
            // exported even when no design was found.
            List<ReportIndex> rIndexs = reportImportExportApi.findReportIndex(indexParams);
            for(ReportIndex ri : rIndexs){
                // An indicator with a blank indexFieldInfo is only logged and left out of the
                // export; importData skips such entries as well.
                if(StringUtils.isNotBlank(ri.getIndexFieldInfo())){
                    reportIndexs.add(convertReportIndexToMap(ri));
                }else {
                    logger.info("错误指标="+ri.getTitle()+";id="+ri.getId());
                }
            }
        }
        // These key names are exactly the ones importData reads back.
        Map<String, Object> ret = Maps.newHashMap();
        ret.put("reportDesigns", reportDesigns);
        ret.put("reportIndexs", reportIndexs);
        ret.put("reportCategoryInfo", reportCategoryInfo);
        ret.put("reportAuths", reportAuths);
        ret.put("needReplaceInfos", needReplaceInfos);
        ret.put("reportUsedFormulas", formulas);
        // putAll overwrites any entries already in rootMap under the same keys.
        rootMap.putAll(ret);
    }

    @SuppressWarnings("unchecked")
    /**
     * 导入统计数据
     */
    @Override
    public void importData(BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException {
        // Designs, categories, indicators and authorizations are imported only when at least one
        // design was exported; the formulas further down are handled either way.
        List<Map<String, String>> reportDesigns = (List) dataMap.get("reportDesigns");
        if (CollectionUtils.isNotEmpty(reportDesigns)) {
            User user = AppContext.getCurrentUser();
            Date date = new Date();
            // 处理补全数据
            List<Map<String, String>> needReplaceInfos = (List) dataMap.get("needReplaceInfos");
            // Groups the replace infos by the old design id they name, so replaceReportCfg gets
            // only the entries of its own design. An entry without designId is grouped under a
            // null key.
            Map<Long, List<Map<String, String>>> needReplaceMap = Maps.newHashMap();
            if (CollectionUtils.isNotEmpty(needReplaceInfos)) {
                for (Map<String, String> map : needReplaceInfos) {
                    Long designId = MapUtils.getLong(map, "designId");
                    List<Map<String, String>> nrInfos = needReplaceMap.get(designId);
                    if (null == nrInfos) {
                        nrInfos = Lists.newArrayList();
                        nrInfos.add(map);
                        needReplaceMap.put(designId, nrInfos);
                    } else {
                        nrInfos.add(map);
                    }
                }
            }

            List<ReportDesign> newReportDesigns = Lists.newArrayList();
            // Keyed by the new design id so the indicator step can find the design each indicator
            // now belongs to.
            Map<Long, ReportDesign> newReportDesignMap = Maps.newHashMap();
            List<ReportCategory> newReportCategorys = Lists.newArrayList();
            Map<String, Map<String, String>> oldRCInfoMap = (Map) dataMap.get("reportCategoryInfo");
            // New category ids already handled in this import, so each category is created or
            // matched only once.
            List<Long> existReportCategoryIds = Lists.newArrayList();
            String categoryId = businessDataBean.getBizConfigBean().getId().toString();
            List<Long> designExistIds = Lists.newArrayList();
            // Without an id reset, the exported design ids are looked up on the target. The list
            // is then refilled with only the ids that exist, and that membership is the flag
            // passed to genNewIdByOldId below.
            if (!businessDataBean.isResetId()) {
                for (Map<String, String> rdm : reportDesigns) {
                    designExistIds.add(MapUtils.getLong(rdm, "id"));
                }
                Map<String, Object> designPm = new HashMap<String, Object>();
                designPm.put("ids", designExistIds);
                List<ReportDesign> existDesings = reportImportExportApi.findDesign(designPm);
                designExistIds.clear();
                for (ReportDesign rd : existDesings) {
                    designExistIds.add(rd.getId());
                }
            }

            for (Map<String, String> rdm : reportDesigns) {
                Long oldRCId = MapUtils.getLong(rdm, "reportCategory");
                Long newRCId = null;
                // A reset always maps the old category id. Otherwise the mapping is also told
                // whether a category with that old id already exists here.
                if (businessDataBean.isResetId()) {
                    newRCId = businessDataBean.genNewIdByOldId(oldRCId);
                } else {
                    newRCId = businessDataBean.genNewIdByOldId(oldRCId, null != this.reportCategoryManager
                            .getReportCategory(oldRCId), false);
                }
                //报表分类去重
                if (!existReportCategoryIds.contains(newRCId)) {
                    // Exported category data, keyed by the old category id as a string, as
                    // exportData wrote it.
                    Map<String, String> rcm = oldRCInfoMap.get(String.valueOf(oldRCId));
                    String reportCategoryName = rcm.get("name");
                    //报表分类去重
                    List<ReportCategory> nameList = reportCategoryManager.findReportCategoryByName(reportCategoryName, user.getAccountId());
                    if(CollectionUtils.isEmpty(nameList)){
                        ReportCategory newCategory = new ReportCategory();
                        newCategory.setId(newRCId);
                        newCategory.setName(reportCategoryName);
                        newCategory.setParentId(ReportCategory.ROOT_ID);
                        newCategory.setCreateDate(date);
                        newCategory.setOrgAccountId(user.getAccountId());
                        newCategory.setSort(0);
                        newCategory.setNodePath(newCategory.getId().toString());
                        newCategory.setCreateMember(user.getId());
                        newReportCategorys.add(newCategory);
                    }else{
                        newRCId=nameList.get(0).getId();
                    }                    
                    // Records the id actually used (new or reused) as handled.
                    existReportCategoryIds.add(newRCId);
                }
                // Only title, remark, type and category come from the map; id, business id, report
                // category, reportInfo and form ids are set below.
                ReportDesign rd = convertMapToReportDesign(rdm);
                Long oldId = MapUtils.getLong(rdm, "id");
                Long newDesignId = null;
                if (businessDataBean.isResetId()) {
                    newDesignId = businessDataBean.genNewIdByOldId(oldId);
                } else {
                    newDesignId = businessDataBean.genNewIdByOldId(oldId, designExistIds.contains(oldId), false);
                }
                String oldCategoryId = rdm.get("categoryId");
                // 设置新Id
                rd.setId(newDesignId);
                // The old business id is set on purpose: replaceReportCfg reads rd.getCategoryId()
                // as the text to replace with the new business id. It is switched to the new id
                // only afterwards.
                rd.setCategoryId(oldCategoryId);
                rd.setReportCategory(newRCId);
                // -------------------------处理reportInfo----------------------------
                //  设计配置信息
                String reportInfo = rdm.get("reportInfo");
                // Rewrites ids inside the design JSON, and also returns the form ids found in its
                // tables for use when formmainIds is empty.
                Map<String, String> retMap = replaceReportCfg(businessDataBean, reportInfo, rd, needReplaceMap.get(oldId));
                String newReportInfo = retMap.get("reportInfo");
                rd.setReportInfo(newReportInfo);
                // 业务CategoryId,这里使用业务ID
                rd.setCategoryId(categoryId);
                // 表单ID
                String oldIds = rdm.get("formmainIds");
                // Each exported form id is mapped to its new id. A leading comma is dropped, so
                // "101,102" becomes "n1,n2" with the mapped values.
                if (StringUtils.isNotEmpty(oldIds)) {
                    String[] oldArrIds = oldIds.split(",");
                    StringBuilder formIdSb = new StringBuilder();
                    for (String oldFormId : oldArrIds) {
                        formIdSb.append(",").append(businessDataBean.genNewIdByOldId(Long.valueOf(oldFormId)).toString());
                    }
                    rd.setFormmainIds(formIdSb.deleteCharAt(0).toString());
                } else {
                    // Falls back to the form ids gathered from reportInfo tables; this is null for
                    // design types with no table handling.
                    rd.setFormmainIds(retMap.get("formIds"));
                }
                // 其它信息
                rd.setCreateMember(user.getId());
                rd.setCreateTime(date);
                rd.setAccountId(user.getAccountId());
                newReportDesigns.add(rd);
                // Keyed by the new id, matching the lookup in the indicator loop.
                newReportDesignMap.put(rd.getId(), rd);
            }
            //****************处理指标****************
            List<Map<String, String>> reportIndexs = (List) dataMap.get("reportIndexs");
            if (CollectionUtils.isNotEmpty(reportIndexs)) {
                List<Long> indexExistIds = Lists.newArrayList();
                // The same check as for designs: only ids that already exist on the target stay in
                // indexExistIds.
                if (!businessDataBean.isResetId()) {
                    for (Map<String, String> rim : reportIndexs) {
                        indexExistIds.add(MapUtils.getLong(rim, "id"));
                    }
                    Map<String, Object> indexPm = new HashMap<String, Object>();
                    indexPm.put("ids", indexExistIds);
                    List<ReportIndex> existIndexs = reportImportExportApi.findReportIndex(indexPm);
                    indexExistIds.clear();
                    for (ReportIndex ri : existIndexs) {
                        indexExistIds.add(ri.getId());
                    }
                }
                List<ReportIndex> newReportIndexs = Lists.newArrayList();
                for (Map<String, String> rim : reportIndexs) {
                    Long oldId = MapUtils.getLong(rim, "reportId");
                    // This lookup in newReportDesignMap relies on genNewIdByOldId returning the
                    // same new id that the design loop gave this design.
                    Long newDesignId = businessDataBean.genNewIdByOldId(oldId);
                    ReportIndex ri = new ReportIndex();
                    Long oldIndexId = MapUtils.getLong(rim, "id");
                    Long newIndexId = null;
                    if (businessDataBean.isResetId()) {
                        newIndexId = businessDataBean.genNewIdByOldId(oldIndexId);
                    } else {
                        newIndexId = businessDataBean.genNewIdByOldId(oldIndexId, indexExistIds.contains(oldIndexId), false);
                    }
                    ri.setId(newIndexId);
                    ri.setTitle(rim.get("title"));
                    ri.setReportDesignId(newDesignId);
                    // Title, type, business category and business id are copied from the newly
                    // built design, not from the export.
                    ReportDesign reportDesign = newReportDesignMap.get(newDesignId);
                    ri.setDesignTitle(reportDesign.getTitle());
                    ri.setDesignType(reportDesign.getDesignType());
                    ri.setCategory(reportDesign.getCategory());
                    ri.setCategoryId(reportDesign.getCategoryId());
                    String indexFieldInfo = rim.get("indexFieldInfo");
                    if(StringUtils.isNotBlank(indexFieldInfo)){
                        ri.setIndexFieldInfo(indexFieldInfo);
                        // Form table fields are "table|field". The table part is mapped through
                        // getOldAndNewStringMap and the field part is kept, so "formmain_X|f"
                        // becomes "<new table>|f".
                        if (indexFieldInfo.startsWith("formmain") || indexFieldInfo.startsWith("formson")) {
                            String[] fieldInfoArr = indexFieldInfo.split("[|]");
                            String newIndexInfo = businessDataBean.getOldAndNewStringMap(fieldInfoArr[0]) + "|" + fieldInfoArr[1];
                            ri.setIndexFieldInfo(newIndexInfo);
                        }else if (indexFieldInfo.startsWith("ds")) { //字段为数据源类型
                            String[] fieldInfoArr = indexFieldInfo.split("[|]");
                            String fieldInfo = fieldInfoArr[1];
                            if (fieldInfo.startsWith("formmain") || fieldInfo.startsWith("formson")) {
                                String[] arr = fieldInfo.split("[_]");
                                if (arr.length == 3) {
                                    String tableStr = arr[0] + "_" + arr[1];
                                    String newIndexInfo = fieldInfoArr[0] + "|" + businessDataBean.getOldAndNewStringMap(tableStr) + "_" + arr[2];
                                    ri.setIndexFieldInfo(newIndexInfo);
                                }
                            }
                        }
                    }else {
                        // Indicators with no field info are not imported.
                        continue;
                    }
                    ri.setCreateMember(user.getId());
                    ri.setCreateTime(date);
                    ri.setAccountId(user.getAccountId());
                    newReportIndexs.add(ri);
                }
                // Indicators are saved here, before the designs and categories are saved at the
                // end of this block.
                this.reportImportExportApi.saveReportIndex(newReportIndexs);
            }

            // 权限数据
            List<Map<String, String>> reportAuths = (List) dataMap.get("reportAuths");
            if (CollectionUtils.isNotEmpty(reportAuths)) {
                Map<Long, ReportAuthInfo> reportAuthMap = Maps.newHashMap();
                for (Map<String, String> ram : reportAuths) {
                    Long oldId = MapUtils.getLong(ram, "reportId");
                    Long oldAuthId = MapUtils.getLong(ram, "id");
                    ReportAuthInfo auth = new ReportAuthInfo();
                    auth.setIdIfNew();
                    auth.setReportId(businessDataBean.genNewIdByOldId(oldId));
                    auth.setOrgentId(MapUtils.getLong(ram, "orgentId"));
                    auth.setOrgentType(MapUtils.getInteger(ram, "orgentType"));
                    auth.setSortNum(MapUtils.getInteger(ram, "sortNum"));
                    // Keyed by the old authorization id because redirectBusiness uses that old id
                    // (from extraStr's authId) as the redirect sourceId, and mergeRedirectData
                    // looks it up here.
                    reportAuthMap.put(oldAuthId, auth);
                }
                // user.getId() plus the String business id concatenates, so user 5 and business 77
                // give key "577". mergeRedirectData, finalSaveRedirectData and clearReportData
                // build the same string.
                AppContext.putSessionContext(user.getId() + categoryId, reportAuthMap);
            }

            // Kept on the bean for redirectBusiness, which decides which references still need a
            // mapping.
            businessDataBean.setNeedReplaceInfos(needReplaceInfos);
            this.reportImportExportApi.saveReportDesigns(newReportDesigns);
            this.reportCategoryManager.saveReportCategory(newReportCategorys);
        }

        // Formula ids arrive as JSON string keys. Formulas that already exist on the target are
        // skipped, and the rest are saved as one JSON batch.
        Map<String, Map<String, Object>> formulas = (Map) dataMap.get("reportUsedFormulas");
        if (MapUtils.isNotEmpty(formulas)) {
            Map<Long, Boolean> formulaStats = this.formulaManager.hasFormulaByIds(Strings.join(formulas.keySet(), ","));
            List<Map<String, Object>> importFormula = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Map<String, Object>> formula : formulas.entrySet()) {
                Object key = formula.getKey();
                Long id = Long.parseLong(key.toString());
                if (formulaStats.get(id)) {
                    continue;
                }
                importFormula.add(formula.getValue());
            }
            if (CollectionUtils.isNotEmpty(importFormula)){
                formulaManager.saveConstantBatch(JSONUtil.toJSONString(importFormula));
            }
        }
    }

    /**
     * 替换统计设计中的所有关联配置的ID值
     * 
     * @param businessDataBean
     * @param reportInfo
     * @param rd
     * @param nrInfos
     * @return
     */
    private Map<String, String> replaceReportCfg(BusinessDataBean businessDataBean, String reportInfo, ReportDesign rd,
            List<Map<String, String>> nrInfos) {
        // New business package id, which replaces the old one in the design text.
        Long categoryId = businessDataBean.getBizConfigBean().getId();
        @SuppressWarnings("unchecked")
        Map<String, Object> jsonObject = (Map<String, Object>) JSONUtil.parseJSONString(reportInfo);
        String strFormIds = null;
        // rd.getCategoryId() still holds the old business id here, as set by importData before
        // this call.
        String newInfo = reportInfo.replaceAll(rd.getCategoryId(), categoryId.toString());
        String designType = rd.getDesignType();
        // 简单SQL统计，Jasper统计
        if (ReportConstants.DesignType.QUERY.name().equals(designType)
                || ReportConstants.DesignType.STATISTICS.name().equals(designType)) {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> tables = (List<Map<String, Object>>) jsonObject.get("tables");
            // For each table, the form id and table name are replaced with their mapped values,
            // and the new form ids are collected, giving "n1,n2" for two tables.
            for (Map<String, Object> map : tables) {
                String entityId = MapUtils.getString(map, "entityId");
                Long formId = businessDataBean.genNewIdByOldId(Long.valueOf(entityId));
                String tableName = MapUtils.getString(map, "tableName");
                String newTableName = businessDataBean.getOldAndNewStringMap(tableName);
                newInfo = newInfo.replaceAll(entityId, formId.toString());
                newInfo = newInfo.replaceAll(tableName, newTableName);
                if(StringUtils.isEmpty(strFormIds)){
                    strFormIds = formId.toString();
                } else {
                    strFormIds += "," + formId;
                }
            }
            // 穿透数据
            Map<String, Object> penetrateMap = (Map<String, Object>) jsonObject.get("penetrate");
            // getBooleanValue yields false for a missing map or key, so designs without penetrate
            // settings skip this part.
            boolean enable = MapUtils.getBooleanValue(penetrateMap, "enable");
            if (enable) {
                List<Map<String, Object>> tablePenets = (List<Map<String, Object>>) penetrateMap.get("tablePenets");
                for (Map<String, Object> m : tablePenets) {
                    if (MapUtils.isNotEmpty(m)) {
                        @SuppressWarnings("unchecked")
                        List<Map<String, Object>> viewList = (List<Map<String, Object>>) m.get("viewList");
                        // Table penetrations without views are skipped.
                        if (null == viewList) {
                            continue;
                        }
                        for (Map<String, Object> view : viewList) {
                            String viewId = MapUtils.getString(view, "id");
                            // Each view id and each of its view authorization ids is mapped and
                            // replaced throughout the text.
                            String newViewId = businessDataBean.genNewIdByOldId(Long.valueOf(viewId)).toString();
                            newInfo = newInfo.replaceAll(viewId, newViewId);
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> viewAuthList = (List<Map<String, Object>>) view.get("viewAuthList");
                            for (Map<String, Object> viewAuth : viewAuthList) {
                                String viewAuthId = MapUtils.getString(viewAuth, "id");
                                String newViewAuthId = businessDataBean.genNewIdByOldId(Long.valueOf(viewAuthId)).toString();
                                newInfo = newInfo.replaceAll(viewAuthId, newViewAuthId);
                            }
                        }
                    }
                }
            }
        }else if(ReportConstants.DesignType.MULTSTATS.name().equals(designType) || ReportConstants.DesignType.SCHEDULEDSTATS.name().equals(designType)){
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> stats = (List<Map<String, Object>>) jsonObject.get("stats");
            for(Map<String, Object> statMap : stats){
                String statCategoryId = MapUtils.getString(statMap, "categoryId");
                // Each stat's own business id is also replaced with the new package id.
                newInfo = newInfo.replaceAll(statCategoryId, categoryId.toString());
                Map<String, Object> reportConfig = (Map<String, Object>) statMap.get("reportConfig");
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> tables = (List<Map<String, Object>>) reportConfig.get("tables");
                // 智能SQL统计，定时统计
                for (Map<String, Object> map : tables) {
                    String entityId = MapUtils.getString(map, "entityId");
                    Long formId = businessDataBean.genNewIdByOldId(Long.valueOf(entityId));
                    String tableName = MapUtils.getString(map, "tableName");
                    String newTableName = businessDataBean.getOldAndNewStringMap(tableName);
                    newInfo = newInfo.replaceAll(entityId, formId.toString());
                    newInfo = newInfo.replaceAll(tableName, newTableName);
                    if(StringUtils.isEmpty(strFormIds)){
                        strFormIds = formId.toString();
                    } else {
                        strFormIds += "," + formId;
                    }
                }
                // 穿透数据
                Map<String, Object> penetrateMap = (Map<String, Object>) reportConfig.get("penetrate");
                boolean enable = MapUtils.getBooleanValue(penetrateMap, "enable");
                if (enable) {
                    List<Map<String, Object>> tablePenets = (List<Map<String, Object>>) penetrateMap.get("tablePenets");
                    for (Map<String, Object> m : tablePenets) {
                        if (MapUtils.isNotEmpty(m)) {
                            @SuppressWarnings("unchecked")
                            List<Map<String, Object>> viewList = (List<Map<String, Object>>) m.get("viewList");
                            if(null != viewList){
                                for (Map<String, Object> view : viewList) {
                                    String viewId = MapUtils.getString(view, "id");
                                    String newViewId = businessDataBean.genNewIdByOldId(Long.valueOf(viewId)).toString();
                                    newInfo = newInfo.replaceAll(viewId, newViewId);
                                    @SuppressWarnings("unchecked")
                                    List<Map<String, Object>> viewAuthList = (List<Map<String, Object>>) view.get("viewAuthList");
                                    for (Map<String, Object> viewAuth : viewAuthList) {
                                        String viewAuthId = MapUtils.getString(viewAuth, "id");
                                        String newViewAuthId = businessDataBean.genNewIdByOldId(Long.valueOf(viewAuthId)).toString();
                                        newInfo = newInfo.replaceAll(viewAuthId, newViewAuthId);
                                    }
                                }
                            }
                            
                        }
                    }
                }
            }
        }
        // 系统选项数据(枚举)
        if (CollectionUtils.isNotEmpty(nrInfos)) {
            for (Map<String, String> nrInfo : nrInfos) {
                String type = nrInfo.get("type");
                if ("enum".equals(type) || "enumitem".equals(type)) {
                    String id = nrInfo.get("id");
                    String newId = (String) businessDataBean.getEnumMapOld2New().get(id);
                    if (StringUtils.isNotEmpty(newId)) {
                        newInfo = newInfo.replaceAll(id, newId);
                    }
                }
            }
        }
        // reportInfo is the rewritten text; formIds is null for design types without table
        // handling.
        Map<String, String> retMap = Maps.newHashMap();
        retMap.put("reportInfo", newInfo);
        retMap.put("formIds", strFormIds);
        return retMap;
    }

    @Override
    public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean)
            throws BusinessException {
        // Enum entries were already rewritten during import, so only organization references are
        // checked here.
        List<Map<String, String>> needReplaceInfos = businessDataBean.getNeedReplaceInfos();
        for (Map<String, String> map : needReplaceInfos) {
            String type = map.get("type");
            if ("enum".equals(type) || "enumitem".equals(type)) {
                continue;
            }
            Long id = MapUtils.getLong(map, "id");
            String display = map.get("display");
            String extraStr = map.get("extraStr");
            String pathType = map.get("pathType");
            @SuppressWarnings("unchecked")
            Map<String, String> extraMap = (Map<String, String>) JSONUtil.parseJSONString(extraStr, Map.class);
            String designTitle = extraMap.get("designTitle");
            String designType = extraMap.get("designType");
            // A reference whose id already resolves on the target needs no redirect.
            Object obj = orgManager.getEntity(type, id);
            if (null != obj) {
                continue;
            }
            Map<String, String> valueMap = Maps.newHashMap();
            // Authorization references point at the parked authorization by its old id; all other
            // references point at the design by its new id.
            if ("auth".equals(pathType)) {
                BusinessRedirectResultBean4Authorization brrbAuth = new BusinessRedirectResultBean4Authorization();
                brrbAuth.setAuthorizationType(
                        BusinessRedirectResultBean4Authorization.AuthorizationType.REPORT.name());
                brrbAuth.setSourceId(MapUtils.getLong(extraMap, "authId"));
                brrbAuth.setOldValue4Show(display);
                brrbAuth.setOldValue4System(id.toString());
                String orgType = type;
                // Role references are offered as account roles.
                if (BusinessEnums.OrgRedirectOrgType.Role.getKey().equals(type)) {
                    orgType = BusinessEnums.OrgRedirectOrgType.AccountRole.getKey();
                }
                // 唯一标识KEY
                String key = BusinessRedirectDataBean.createKey(orgType, display);
                brrbAuth.setOrgType(orgType);
                String typeStr = ResourceUtil.getString(ReportConstants.DesignType.getByName(designType).getI18n());
                valueMap.put(BusinessEnums.AuthorizationDetailKey.AUTH_ITEM.getKey(), designTitle);
                // The type line combines the localized design type with the form names collected
                // at export.
                valueMap.put(BusinessEnums.AuthorizationDetailKey.TYPE.getKey(), ResourceUtil.getString("form.import.export.auth.type.report", typeStr, extraMap.get("formNames")));
                valueMap.put(BusinessEnums.AuthorizationDetailKey.LOCATION.getKey(), ResourceUtil.getString("form.import.export.auth.details"));
                businessRedirectDataBean.addResultBean(key, brrbAuth);
                businessRedirectDataBean.addRedirectDetail(key, brrbAuth.getCategory(), valueMap);
            } else {
                BusinessRedirectResultBean4Report brrbReport = new BusinessRedirectResultBean4Report();
                Long oldDesignId = MapUtils.getLong(map, "designId");
                // sourceId is the new design id, which mergeRedirectData uses to load the design.
                brrbReport.setSourceId(businessDataBean.genNewIdByOldId(oldDesignId));
                brrbReport.setOldValue4Show(display);
                brrbReport.setOldValue4System(id.toString());
                valueMap.put("designTitle", designTitle);
                valueMap.put("designType", ResourceUtil.getString(ReportConstants.DesignType.getByName(designType).getI18n()));
                // For multi and scheduled statistics, the position text names the sub design taken
                // from extraMap.
                if (ReportConstants.DesignType.MULTSTATS.name().equals(designType)
                        || ReportConstants.DesignType.SCHEDULEDSTATS.name().equals(designType)) {
                    String positionDisplay = ResourceUtil.getString("form.import.export.report.set.source", extraMap.get("subDesignTitle"));
                    valueMap.put("setting", positionDisplay);
                } else {
                    valueMap.put("setting", ResourceUtil.getString("form.import.export.report.set"));
                }
                valueMap.put("location", ResourceUtil.getString("form.import.export.report.syscondition"));
                String key = BusinessRedirectDataBean.createKey(type, display);
                businessRedirectDataBean.addResultBean(key, brrbReport);
                businessRedirectDataBean.addRedirectDetail(key, brrbReport.getCategory(), valueMap);
            }
        }
    }

    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean)
            throws BusinessException {
        // Design ids are collected into a set, so each design is loaded and updated once even when
        // it has several redirects.
        List<Map<String, Object>> reportRedirects = redirectData.get(BusinessEnums.RedirectCategory.REPORT.getKey());
        if (CollectionUtils.isNotEmpty(reportRedirects)) {
            // 保存需要更新的设计ID列表
            Set<Long> rdIds = Sets.newHashSet();
            for (Map<String, Object> redirect : reportRedirects) {
                Long designId = MapUtils.getLong(redirect, "sourceId");
                rdIds.add(designId);
            }
            Map<String, Object> params = Maps.newHashMap();
            params.put("designId_in", Lists.newArrayList(rdIds));
            List<ReportDesign> reportDesigns = this.reportImportExportApi.findDesign(params);
            Map<Long, ReportDesign> rdMap = Maps.newHashMap();
            for (ReportDesign rd : reportDesigns) {
                rdMap.put(rd.getId(), rd);
            }
            // 合并数据
            for (Map<String, Object> redirect : reportRedirects) {
                Long designId = MapUtils.getLong(redirect, "sourceId");
                ReportDesign rd = rdMap.get(designId);
                String info = rd.getReportInfo();
                String oldValue = MapUtils.getString(redirect, "oldValue");
                String newValue = MapUtils.getString(redirect, "newValue");
                // Every occurrence of the old value in the design text is replaced with the new
                // value.
                String newInfo = info.replaceAll(oldValue, newValue);
                rd.setReportInfo(newInfo);
            }
            List<ReportDesign> designs = Lists.newArrayList();
            for (ReportDesign rd : rdMap.values()) {
                designs.add(rd);
            }
            this.reportImportExportApi.update(designs);
        }

        List<Map<String, Object>> authRedirects = redirectData.get(BusinessEnums.RedirectCategory.AUTHORIZATION
                .getKey());
        // Authorization redirects change the parked ReportAuthInfo objects in place;
        // finalSaveRedirectData persists them.
        if (CollectionUtils.isNotEmpty(authRedirects)) {
            @SuppressWarnings("unchecked")
            Map<Long, ReportAuthInfo> reportAuthMap = (Map<Long, ReportAuthInfo>) AppContext
                    .getSessionContext(AppContext.currentUserId() + bizConfigBean.getId().toString());
            for (Map<String, Object> redirect : authRedirects) {
                String authorizationType = MapUtils.getString(redirect, "authorizationType");
                // Redirects for other authorization types are left to other managers.
                if (BusinessRedirectResultBean4Authorization.AuthorizationType.REPORT.name().equals(authorizationType)) {
                    Long authId = MapUtils.getLong(redirect, "sourceId");
                    ReportAuthInfo auth = reportAuthMap.get(authId);
                    Long newValue4System = MapUtils.getLong(redirect, "newValue4System");
                    auth.setOrgentId(newValue4System);
                }
            }
        }
    }

    @Override
    public void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException {
        // Rolls back by deleting every cap4biz design of the business and dropping the parked
        // authorizations.
        clearReportData(businessDataBean.getBizConfigBean());
    }

    @Override
    public void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException {
        // Runs after redirects are merged. It loads the business's saved designs, initializes
        // scheduled statistics, and registers one report record per design.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("category", ApplicationCategoryEnum.cap4biz.name());
        params.put("categoryId", bizConfigBean.getId().toString());
        List<ReportDesign> reports = reportImportExportApi.findDesign(params);
        if (CollectionUtils.isNotEmpty(reports)) {
            List<ReportRecord> reportRecords = Lists.newArrayList();
            for(ReportDesign rd : reports){
                if(ReportConstants.DesignType.SCHEDULEDSTATS.name().equals(rd.getDesignType())){
                    this.reportImportExportApi.initSchStats(rd);
                }
                ReportRecord record = new ReportRecord();
                // The record reuses the design id both as its own id and as its related id.
                record.setId(rd.getId());
                record.setRecordSubject(rd.getTitle());
                record.setRecordModule(ReportCategoryConstants.RecordModule.CAP4Report.key);
                record.setReportCategoryId(rd.getReportCategory());
                record.setRelatedId(rd.getId());
                String designType = rd.getDesignType();
                // The record type is the enum ordinal, so reordering DesignType changes the stored
                // value; valueOf throws for a name that is not a constant.
                record.setRecordType(ReportConstants.DesignType.valueOf(designType).ordinal());
                record.setCreateDate(rd.getCreateTime());
                record.setUpdateDate(rd.getUpdateTime());
                record.setOrgAccountId(rd.getAccountId());
                record.setCreateMember(rd.getCreateMember());
                record.setUseFlag(ReportCategoryConstants.RecordUseFlag.Enable.key);
                record.setPlatform(ReportCategoryConstants.RecordPlatform.MPC.key);
                reportRecords.add(record);
            }
            this.reportCategoryManager.saveReportRecord(reportRecords);
        }
        // Only the authorizations parked by importData and changed by mergeRedirectData are saved
        // here.
        @SuppressWarnings("unchecked")
        Map<Long, ReportAuthInfo> reportAuthMap = (Map<Long, ReportAuthInfo>) AppContext
                .getSessionContext(AppContext.currentUserId() + bizConfigBean.getId().toString());
        if(MapUtils.isNotEmpty(reportAuthMap)){
            List<ReportAuthInfo> authInfos = Lists.newArrayList();
            for(ReportAuthInfo auth :reportAuthMap.values()){
                authInfos.add(auth);
            }
            this.reportImportExportApi.saveDesignAuths(authInfos);
        }
        // The session entry is removed whether or not any authorizations were saved.
        AppContext.removeSessionArrribute(AppContext.currentUserId() + bizConfigBean.getId().toString());
    }

    @Override
    public void clearBusinessData(BizConfigBean bizConfigBean) {
        clearReportData(bizConfigBean);
    }
    
    private void clearReportData(BizConfigBean bizConfigBean) {
        // The session entry is removed first, then the designs are deleted. A BusinessException
        // from the delete is only logged, so callers carry on.
        try {
            AppContext.removeSessionArrribute(AppContext.currentUserId() + bizConfigBean.getId().toString());
            this.reportImportExportApi.deleteReportDesign(ApplicationCategoryEnum.cap4biz.name(), bizConfigBean.getId());
        } catch (BusinessException e) {
            logger.error("清除业务包数据出错,bizId=" + bizConfigBean.getId());
        }
    }

    /**
     * 统计设计转成Map,只转化报表需要的属性
     * 
     * @param rd
     * @return
     */
    private static Map<String, String> convertReportDesignToMap(ReportDesign rd) {
        // Only these fields are exported, under the exact keys importData reads. Ids are written
        // as strings.
        Map<String, String> rdm = Maps.newHashMap();
        rdm.put("id", rd.getId().toString());
        rdm.put("title", rd.getTitle());
        rdm.put("designType", rd.getDesignType());
        rdm.put("categoryId", rd.getCategoryId());
        rdm.put("reportInfo", rd.getReportInfo());
        rdm.put("remark", rd.getRemark());
        rdm.put("formmainIds", rd.getFormmainIds());
        rdm.put("reportCategory", rd.getReportCategory().toString());
        return rdm;
    }

    /**
     * 将Map数据转换成统计设计,只转化报表需要的属性
     * 
     * @param rdm
     * @return
     */
    private static ReportDesign convertMapToReportDesign(Map<String, String> rdm) {
        // Builds only the fields that carry over unchanged; importData sets the ids, business id,
        // category, reportInfo and form ids.
        ReportDesign rd = new ReportDesign();
        rd.setTitle(rdm.get("title"));
        rd.setRemark(rdm.get("remark"));
        rd.setDesignType(rdm.get("designType"));
        rd.setCategory(ApplicationCategoryEnum.cap4biz.name());
        return rd;
    }

    /**
     * 将指标转成Map,只转化报表模块中需要导出的属性
     * 
     * @param ri
     * @return
     */
    private static Map<String, String> convertReportIndexToMap(ReportIndex ri) {
        // reportId is the old design id, which importData maps to the new design.
        Map<String, String> rim = Maps.newHashMap();
        rim.put("id", ri.getId().toString());
        rim.put("title", ri.getTitle());
        rim.put("reportId", ri.getReportDesignId().toString());
        rim.put("indexFieldInfo", ri.getIndexFieldInfo());
        return rim;
    }

    private static Map<String, String> convertReportCategoryToMap(ReportCategory rc) {
        Map<String, String> rcm = Maps.newHashMap();
        rcm.put("id", rc.getId().toString());
        // The stored name is passed through ResourceUtil, so the export carries the resolved text.
        // Import matches and creates categories by that text.
        rcm.put("name", ResourceUtil.getString(rc.getName()));
        rcm.put("parentId", rc.getParentId().toString());
        rcm.put("description", rc.getDescription());
        rcm.put("sort", rc.getSort().toString());
        rcm.put("nodePath", rc.getNodePath());
        return rcm;
    }

    private static Map<String, String> convertReportAuthToMap(ReportAuthInfo ra) {
        Map<String, String> ram = Maps.newHashMap();
        ram.put("id", ra.getId().toString());
        ram.put("reportId", ra.getReportId().toString());
        ram.put("orgentType", ra.getOrgentType().toString());
        ram.put("orgentId", ra.getOrgentId().toString());
        // A missing sort number is exported as "0".
        ram.put("sortNum", null == ra.getSortNum() ? "0" : ra.getSortNum().toString());
        return ram;
    }

}
