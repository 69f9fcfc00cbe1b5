/*
 * Converts, stores and looks up the elements placed in business template columns, and builds the
 * nested option trees from which an element's data source is chosen. analysisDownloadElement turns
 * downloaded element configs into BOs and attaches data maps, first by dynamic key and then by
 * type and sort. saveCAPBusinessElementBOs stamps and inserts those BOs, and the lookup methods
 * read them back through the DAO and convert POs to BOs. autoMatchElementData copies data info
 * from already configured elements of the same type and name into elements that have none.
 * getCAPBusinessDataIds builds, for each column type, a list of group maps whose "dataList" holds
 * leaf maps made by the private helpers.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.dao.CAPBusinessElementDAO;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.po.CAPBusinessElement;
import com.rentedex.cap4.template.vo.config.ConfigElementVO;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.form.util.StringUtils;
import com.rentedex.ctp.portal.api.PortalApi;
import com.rentedex.ctp.portal.po.PortalCustomizeMenu;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;
import com.rentedex.ctp.report.engine.api.ReportConstants;
import com.rentedex.ctp.report.engine.api.manager.ReportApi;
import com.rentedex.ctp.report.engine.po.ReportIndex;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Implements CAPBusinessElementManager over the element DAO plus form, template, report and portal
 * services. Besides constants and a logger, its only fields are the injected collaborators, so
 * each call works from its arguments and those services.
 */
public class CAPBusinessElementManagerImpl implements CAPBusinessElementManager {

    /**
     * Records failed conversions before they are rethrown as BusinessException, and the
     * empty-config case in analysisDownloadElement.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBusinessElementManagerImpl.class);

    /**
     * Labels of the top-level group nodes returned by getCAPBusinessDataIds; each also serves as
     * the first segment of the hyphen-joined parentName of the leaves beneath that group.
     */
    private static final String OPERATION_FLOW = "有流程模板";
    private static final String OPERATION_UNFLOW = "无流程模板";
    private static final String PROCESS_MERGING = "流程合并";
    private static final String QUERY = "查询";
    private static final String STATISTICS = "统计";
    private static final String APP_IN_MENU_NAME  = "应用内菜单";
    private static final String MUTI_BUSINESS_MENU_NAME = "综合业务菜单";
    /**
     * Sign given to group nodes that have no id of their own; some branches pass the literal "0"
     * instead, which has the same value.
     */
    private static final String ZERO = "0";

    /**
     * Collaborators are set only through the setters at the end of the class and are never checked
     * for null, so each must be injected before a method that uses it is called.
     */
    private CAPBusinessElementDAO capBusinessElementDAO;

    private ReportApi reportApi;

    private BusinessManager businessManager4;

    private TemplateManager templateManager;

    private CAP4FormCacheManager cap4FormCacheManager;

    private PortalApi portalApi;

    private CAPBusinessTemplateManager capBusinessTemplateManager;

    private CAPBusinessColumnManager capBusinessColumnManager;


    /**
     * Builds one BO per downloaded config for a single column: id, name, type and sort come from
     * the config; column id, dates and both the create and modify member ids come from the column.
     * Data maps are then attached in two passes, described below. When configElementVOS is empty,
     * an error is logged and null is returned rather than an empty list, so callers must handle
     * null.
     */
    @Override
    public List<CAPBusinessElementBO> analysisDownloadElement(List<ConfigElementVO> configElementVOS,
                                                              CAPBusinessColumnBO capBusinessColumnBO,
                                                              Map<String, Object> elementDataSource) {
        List<CAPBusinessElementBO> capBusinessElementBOS = null;
        if (Strings.isNotEmpty(configElementVOS)) {
            capBusinessElementBOS = new ArrayList<>();
            Set<String> usedDynamicKey = new HashSet<>();
            for (ConfigElementVO elementVO : configElementVOS) {
                CAPBusinessElementBO elementBO = new CAPBusinessElementBO();
                elementBO.setId(elementVO.getElementId());
                elementBO.setName(elementVO.getName());
                Map<String, Object> extendInfo = new HashMap<>();
                // extendInfo carries the dynamic key and sort inside the BO, alongside the typed
                // sort field.
                extendInfo.put("dynamicKey", elementVO.getDynamicKey());
                extendInfo.put("sort",elementVO.getSort());
                elementBO.setSort(elementVO.getSort());
                elementBO.setExtendInfo(extendInfo);
                elementBO.setElementType(elementVO.getType());
                elementBO.setColumnId(String.valueOf(capBusinessColumnBO.getId()));
                elementBO.setCreateMemberId(capBusinessColumnBO.getCreateMemberId());
                elementBO.setModifyMemberId(capBusinessColumnBO.getCreateMemberId());
                elementBO.setCreateDate(capBusinessColumnBO.getCreateDate());
                elementBO.setModifyDate(capBusinessColumnBO.getModifyDate());
                // First pass: a map stored in elementDataSource under the element's dynamic key is
                // attached directly. A key whose value is null counts as absent. Used keys are
                // recorded so the second pass cannot hand the same map to another element.
                if (elementDataSource != null && elementDataSource.get(elementVO.getDynamicKey()) != null) {
                    elementBO.setDataInfo((Map<String, Object>)elementDataSource.get(elementVO.getDynamicKey()));
                    usedDynamicKey.add(elementVO.getDynamicKey());
                }
                capBusinessElementBOS.add(elementBO);
            }
            // The second pass runs only when data exists and fewer distinct keys were used than
            // there are elements. That holds whenever at least one element got nothing in the
            // first pass, and also when two elements shared one key. Every map whose key was not
            // used becomes a candidate.
            if (elementDataSource != null && usedDynamicKey.size() < capBusinessElementBOS.size()) {
                List<Map<String, Object>> list = new ArrayList<>();
                Iterator<String> iterator = elementDataSource.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!usedDynamicKey.contains(key)) {
                        list.add((Map<String, Object>) elementDataSource.get(key));
                    }
                }
                // Candidates are ordered newest first by their dataInfoTime, parsed with DateUtil,
                // so a later time sorts before an earlier one. A pair in which either map lacks
                // the time compares equal, and Collections.sort is stable, so such maps keep their
                // relative order.
                Collections.sort(list, new Comparator<Map<String, Object> >(){
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2 ) {
                        if(o1.get("dataInfoTime") != null && o2.get("dataInfoTime") != null){
                            Long sort1 = DateUtil.toDate(String.valueOf(o1.get("dataInfoTime"))).getTime();
                            Long sort2 = DateUtil.toDate(String.valueOf(o2.get("dataInfoTime"))).getTime();
                            return ((null == sort1 || null == sort2) ? 0 : Long.compare(sort2, sort1));
                        } else {
                            return 0;
                        }
                    }
                });
                // Each element still without data takes the first candidate whose dataInfoType and
                // sort equal, by equals, the element's type and sort. That candidate is removed,
                // so it serves at most one element. Example: element A (key k1, type "1", sort 2)
                // and element B (key k9, type "1", sort 3), with a source holding k1 and k5 =
                // {dataInfoType "1", sort 3}. A takes k1 in pass one; one key is used for two
                // elements, so pass two runs and B takes k5.
                for (CAPBusinessElementBO bo : capBusinessElementBOS) {
                    // Once the candidates are used up, no later element can match, so the loop
                    // ends.
                    if (list.isEmpty()) break;
                    // Elements that got their map by key in the first pass keep it.
                    if (bo.getDataInfo() != null) continue;
                    Iterator<Map<String, Object>> it = list.iterator();
                    while (it.hasNext()) {
                        Map<String, Object> map = it.next();
                        if (bo.getElementType().equals(map.get("dataInfoType")) && bo.getSort().equals(map.get("sort"))) {
                            bo.setDataInfo(map);
                            it.remove();
                            break;
                        }
                    }
                }
            }
        } else {
            LOGGER.error("method analysisElement is error AND params mapList or capBusinessColumnBO is null .");
        }
        return capBusinessElementBOS;
    }

    /**
     * Converts every BO to a PO and inserts them all with one DAO call. Before conversion, the
     * create and modify dates of each BO are overwritten with one shared current timestamp,
     * replacing any values copied from the column. A ParseException from exportToPO is logged and
     * rethrown as BusinessException. It is raised before the insert, so none of the batch is
     * written then. The given BOs are modified in place, and the list must not be null.
     */
    @Override
    public void saveCAPBusinessElementBOs(List<CAPBusinessElementBO> capBusinessElementBOs) throws BusinessException {
        try {
            List<CAPBusinessElement> capBusinessElements = new ArrayList<>();
            Timestamp timestamp = DateUtil.currentTimestamp();
            for (CAPBusinessElementBO capBusinessElementBO : capBusinessElementBOs) {
                capBusinessElementBO.setModifyDate(String.valueOf(timestamp));
                capBusinessElementBO.setCreateDate(String.valueOf(timestamp));
                capBusinessElements.add(capBusinessElementBO.exportToPO());
            }
            capBusinessElementDAO.insertCAPBusinessElements(capBusinessElements);
        } catch (ParseException e) {
            LOGGER.error("method saveCAPBusinessElementBOs is error", e);
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * Fills elements that lack data info, in columns of the listed templates of a business, with
     * the data info of a configured element of the same type and name. The match may come from any
     * column of that business. Columns of every template of the business form the search range,
     * but only columns of templates whose id is in templateIds are adjusted. Returns true once the
     * update is done. A ParseException from converting a BO is wrapped in BusinessException; DAO
     * exceptions propagate unchanged.
     */
    @Override
    @Deprecated
    public boolean autoMatchElementData(Long bizId, List<Long> templateIds) throws BusinessException {
        //按照业务获取模板ID,不在调整范围内的栏目和元素不调整
        //获取模板
        List<CAPBusinessTemplateBO> capBusinessTemplateBOList = capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
        //以模板列表为权限 在栏目以及元素上过滤
        List<CAPBusinessElementBO> capBusinessElementBOList = new ArrayList<>();
        //待清理元素缓存的栏目
        List<Long> waitClearElementCacheColumnIds = new ArrayList<>();
        // Filled for every template of the business, adjusted or not, so the search below covers
        // all of the business's columns.
        List<Long> rangeColumnIds = new ArrayList<>();
        //只做无数据的调整
        for(CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOList){
            List<CAPBusinessColumnBO> capBusinessColumnBOs
                    = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
            for (CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOs) {
                //业务下所有栏目都作为查询范围
                rangeColumnIds.add(Long.valueOf(capBusinessColumnBO.getId()));
                //只有本次指定的模版内的栏目参与调整
                if(templateIds.contains(Long.valueOf(capBusinessTemplateBO.getId()))){
                    List<CAPBusinessElementBO> capBusinessElementBOs = getCAPBusinessElementBOsByColumnId(Long.valueOf(capBusinessColumnBO.getId()));
                    //排除已经获取数据的元素
                    for (CAPBusinessElementBO capBusinessElementBO : capBusinessElementBOs) {
                        if(null == capBusinessElementBO.getDataInfo()){
                            capBusinessElementBOList.add(capBusinessElementBO);
                            // Long.parseLong is applied here, so an element's column id must be a
                            // decimal string.
                            Long columnId = Long.parseLong(capBusinessElementBO.getColumnId());
                            if(!waitClearElementCacheColumnIds.contains(columnId)){
                                waitClearElementCacheColumnIds.add(columnId);
                            }
                        }
                    }
                }
            }
        }
        boolean result = false;
        try {
            List<CAPBusinessElement> capBusinessElements = new ArrayList<>();
            Map<String,Object> params = new HashMap<>();
            Map<String,CAPBusinessElement> queryedElement = new HashMap<>();
            for (CAPBusinessElementBO capBusinessElementBO : capBusinessElementBOList) {
                // One params map is reused and cleared for each element, so no entry from the
                // previous element's query leaks into the next.
                params.clear();
                //业务下只要符合类型和元素名称一致的元素数据
                params.put("elementType",Integer.valueOf(capBusinessElementBO.getElementType()));
                params.put("name",capBusinessElementBO.getName());
                params.put("columnId",rangeColumnIds);
                String queryedKey = capBusinessElementBO.getElementType() + capBusinessElementBO.getName();
                if(!queryedElement.containsKey(queryedKey)){
                    //缓存查询结果以减少查询次数
                    List<CAPBusinessElement> queryedElements= capBusinessElementDAO.getConfigedCAPBusinessElementsByParams(params);
                    // Only the first returned element supplies data, so the DAO's result order
                    // decides which configured element is copied.
                    if(null == queryedElements || queryedElements.size() == 0 || queryedElements.get(0) == null){
                        queryedElement.put(queryedKey,null);
                    }else{
                        queryedElement.put(queryedKey,queryedElements.get(0));
                    }
                }
                CAPBusinessElement useElement =  queryedElement.get(queryedKey);
                //没有可用数据的元素不更新
                if(null != useElement){
                    // A fresh PO is exported from the BO and only its dataInfo is replaced, so
                    // every other field is written back with the BO's current values.
                    CAPBusinessElement exportElement = capBusinessElementBO.exportToPO();
                    exportElement.setDataInfo(useElement.getDataInfo());
                    capBusinessElements.add(exportElement);
                }
            }
            // No update is issued when nothing matched; otherwise all matches are written in a
            // single DAO call.
            if(capBusinessElements.size() > 0){
                capBusinessElementDAO.updateCAPBusinessElements(capBusinessElements);
            }
        }catch(ParseException e){
            LOGGER.error("method autoMatchElementData is error",e);
            throw new BusinessException(e);
        }
        // Every path that returns normally yields true; failures surface only as exceptions.
        result = true;
        return result;
    }

    @Override
    public List<CAPBusinessElement> getCAPBusinessElementsByElementIds(List<Long> elementIds) throws BusinessException {
        return capBusinessElementDAO.getCAPBusinessElementsByElementIds(elementIds);
    }

    /**
     * Stamps one shared current timestamp as the modify date of every given PO, mutating them,
     * then writes them in one DAO call. Returns true whenever the DAO call returns normally.
     */
    @Override
    public boolean updateCAPBusinessElements(List<CAPBusinessElement> capBusinessElements) throws BusinessException {
        Timestamp timestamp = DateUtil.currentTimestamp();
        for (CAPBusinessElement element : capBusinessElements) {
            element.setModifyDate(timestamp);
        }
        capBusinessElementDAO.updateCAPBusinessElements(capBusinessElements);
        return true;
    }

    /**
     * Reads one column's POs and converts them through importElementBOsFromPOs, so the result is
     * an empty list rather than null when the column has no elements.
     */
    @Override
    public List<CAPBusinessElementBO> getCAPBusinessElementBOsByColumnId(Long columnId) throws BusinessException {
        List <CAPBusinessElement> capBusinessElements = getCAPBusinessElementsByColumnId(columnId);
        return importElementBOsFromPOs(capBusinessElements);
    }

    @Override
    public List<CAPBusinessElement> getCAPBusinessElementsByColumnId(Long columnId) throws BusinessException {
        return capBusinessElementDAO.getCAPBusinessElementsByColumnId(columnId);
    }

    /**
     * Same conversion for several columns; the list order is the order the DAO returns.
     */
    @Override
    public List<CAPBusinessElementBO> getCAPBusinessElementBOsByColumnIds(List<Long> columnIds) throws BusinessException {
        List <CAPBusinessElement> capBusinessElements =  getCAPBusinessElementsByColumnIds(columnIds);
        return importElementBOsFromPOs(capBusinessElements);
    }

    /**
     * Groups the elements of the given columns by their column id string, keeping DAO order within
     * each list. No elements give an empty map, never null. Example: elements with column ids "5",
     * "7", "5" give {"5": [first, third], "7": [second]}.
     */
    @Override
    public Map<String,List<CAPBusinessElementBO>> getCAPBusinessElementBOsMapByColumnIds(List<Long> columnIds) throws BusinessException {
        List<CAPBusinessElementBO> elementBOS = getCAPBusinessElementBOsByColumnIds(columnIds);
        Map<String,List<CAPBusinessElementBO>> columnId2ElementBos = new HashMap<>();
        if(Strings.isNotEmpty(elementBOS)) {
            for (CAPBusinessElementBO elementBO : elementBOS){
                List<CAPBusinessElementBO> columnElementBos = columnId2ElementBos.get(elementBO.getColumnId());
                // A list is created the first time a column id is seen. Putting it back for each
                // later element is harmless, because the key already maps to that same list.
                if(columnElementBos == null){
                    columnElementBos = new ArrayList<>();
                }
                columnElementBos.add(elementBO);
                columnId2ElementBos.put(elementBO.getColumnId(),columnElementBos);
            }
        }
        return columnId2ElementBos;
    }

    /**
     * 导入POS
     * @param capBusinessElements
     * @return
     */
    private List<CAPBusinessElementBO> importElementBOsFromPOs( List <CAPBusinessElement> capBusinessElements) throws BusinessException {
        // Each PO is copied into a new BO through importFromPO, in input order. With no POs, the
        // result is an empty list rather than null.
        List<CAPBusinessElementBO> capBusinessElementBOS = new ArrayList<>();
        if(Strings.isNotEmpty(capBusinessElements)) {
            for (CAPBusinessElement capBusinessElement : capBusinessElements) {
                CAPBusinessElementBO capBusinessElementBO = new CAPBusinessElementBO();
                capBusinessElementBO.importFromPO(capBusinessElement);
                capBusinessElementBOS.add(capBusinessElementBO);
            }
        }
        return capBusinessElementBOS;
    }

    @Override
    public List<CAPBusinessElement> getCAPBusinessElementsByColumnIds(List<Long> columnIds) throws BusinessException {
        return capBusinessElementDAO.getCAPBusinessElementsByColumnIds(columnIds);

    }

    /**
     * 获取业务各类栏目下dataId信息
     {
          "bussId": "业务id",
          "appId": "应用id", "formId": "表单id",
          "templateId": "模版id",
          "indexId": "指标id",
          "queryId": "查询id",
          "statisticsId": "统计id",
          "name": "待开展名称-即栏目名",
          "type": "数据名称",
          "client": "pc/phone 1/2",
          "parentName": "流程合并-待开展;无流程模板; 有流程请假事务;"
       }
     * @param bizId
     * @param columnType
     * @param client
     * @return
     * @throws BusinessException
     */

    @Override
    public List getCAPBusinessDataIds(Long bizId ,Integer columnType , Integer client) throws BusinessException {
        // Each entry in the result is a group map from the three-argument getData, and its
        // dataList is the very list passed in. Leaves or subgroups appended after the group is
        // created therefore still appear in it. Leaves hold the keys of the chosen source and a
        // parentName made from the group labels by getParentName. columnType must not be null,
        // since intValue is called on it. A type that matches no branch yields an empty list.
        List result = new ArrayList();
        //表格
        if(CAPBusinessEnum.ColumnType.FLOW_LIST.getType() == columnType.intValue()) {

            //有流程
            List<Map<String, Object>> bussFlowArray = new ArrayList<>();
            Map<String, Object> bussFlowObject = getData("0",OPERATION_FLOW , bussFlowArray);

            //有流程-合并
            List<Map<String, Object>> processMergingArray = new ArrayList<>();
            Map<String, Object> processMergingObject = getData("0",PROCESS_MERGING , processMergingArray);
            bussFlowArray.add(processMergingObject);

            // With three labels a, b and c, getParentName returns "a-b-c"; the same pattern names
            // every leaf below.
            String parentName = getParentName(OPERATION_FLOW, PROCESS_MERGING, CAPBusinessEnum.DataSource.LIST_PENDING.getName());
            processMergingArray.add(getFlowData(parentName ,String.valueOf(bizId), null, CAPBusinessEnum.DataSource.LIST_PENDING.getName(),
                    CAPBusinessEnum.DataSource.LIST_PENDING.getKey()));

            // Each form definition is resolved through the form cache; only forms whose type
            // equals the processesForm key contribute their templates.
            List<CAPFormDefinition> formList = businessManager4.getCAP4FormByBizId(bizId);
            for (CAPFormDefinition formDefine : formList){
                FormBean fb = this.cap4FormCacheManager.getForm(formDefine.getId());
                if(com.rentedex.cap4.form.util.Enums.FormType.processesForm.getKey() == fb.getFormType()){
                    //流程表单绑定的模板
                    List<CtpTemplate> templateList = this.templateManager.getCtpTemplates(fb.getId(), false);
                    for(CtpTemplate ctpTemplate : templateList){
                        String templateId = ctpTemplate.getId().toString();
                        String templateName =ctpTemplate.getSubject();
                        parentName = getParentName(OPERATION_FLOW, templateName, CAPBusinessEnum.DataSource.LIST_PENDING.getName());
                        List<Map<String, Object>> currentArray = new ArrayList<>();
                        // Template groups are signed with the template id instead of ZERO.
                        Map<String, Object> currentObject = getData(templateId, templateName ,  currentArray);
                        currentArray.add(getFlowData(parentName ,null, templateId, CAPBusinessEnum.DataSource.LIST_PENDING.getName(),
                                CAPBusinessEnum.DataSource.LIST_PENDING.getKey()));

                        bussFlowArray.add(currentObject);
                    }
                }
            }

            result.add(bussFlowObject);
        }
        //无流程-表格
        else if(CAPBusinessEnum.ColumnType.UNFLOW_LIST.getType() == columnType.intValue()) {

            List<Map<String, Object>> unFlowArray = new ArrayList<>();
            Map<String, Object> unFlowObject = getData("0",OPERATION_UNFLOW , unFlowArray);

            List<CAPFormDefinition> formList = businessManager4.getCAP4FormByBizId(bizId);

            for (CAPFormDefinition formDefine : formList){
                FormBean formBean = this.cap4FormCacheManager.getForm(formDefine.getId());
                if(com.rentedex.cap4.form.util.Enums.FormType.unFlowForm.getKey() == formBean.getFormType()){

                    FormBindBean bindBean = formBean.getBind();
                    Map<String, FormBindAuthBean> unTemplates = bindBean.getUnFlowTemplateMap();

                    for (Map.Entry<String, FormBindAuthBean> entry : unTemplates.entrySet())
                    {
                        //表单分类不存在时忽略
                        CtpTemplateCategory category = templateManager.getCtpTemplateCategory(formBean.getCategoryId());
                        if(category == null){
                            continue;
                        }
                        FormBindAuthBean formBindAuthBean = entry.getValue();
                        String parentName = getParentName(OPERATION_UNFLOW, formBindAuthBean.getName());
                        unFlowArray.add(getUnflowData(parentName ,String.valueOf(formBean.getId()), formBindAuthBean.getId().toString(), formBindAuthBean.getName()));
                    }

                }
            }
            result.add(unFlowObject);
        }
        //报表-查询
        else if(CAPBusinessEnum.ColumnType.QUERY_RESULT.getType() == columnType.intValue()) {

            List<Map<String, Object>> queryArray = new ArrayList<>();
            Map<String, Object> queryObject = getData("0",QUERY , queryArray);


            //调用报表接口获取所有查询列表
            Map<String, Object> params = new HashMap<>();
            params.put("categoryId",String.valueOf(bizId));
            params.put("category",ApplicationCategoryEnum.cap4biz.name());
            params.put("designType", ReportConstants.DesignType.QUERY.name());
            List<Map<String, Object>> results =this.reportApi.findDesignWithoutAuth(params);

            for(Map<String, Object> map : results){
                // String.valueOf turns a missing designId or title into the text "null" instead of
                // skipping the entry.
                String designId = String.valueOf(map.get("designId"));
                String title = String.valueOf(map.get("title"));

                String parentName = getParentName(QUERY, title);
                queryArray.add(getQueryData(parentName ,designId, title));
            }

            result.add(queryObject);
        }
        //报表-统计
        else if(CAPBusinessEnum.ColumnType.CACL_RESULT.getType() == columnType.intValue()) {

            List<Map<String, Object>> caclArray = new ArrayList<>();
            Map<String, Object> caclObject = getData("0",STATISTICS , caclArray);

            //统计
            //调用报表接口获取所有统计列表
            Map<String, Object> params = new HashMap<>();
            params.put("categoryId",String.valueOf(bizId));
            params.put("category",ApplicationCategoryEnum.cap4biz.name());

            List<String> designTypeList = new ArrayList<String>();
            designTypeList.add(ReportConstants.DesignType.STATISTICS.name());
            designTypeList.add(ReportConstants.DesignType.MULTSTATS.name());
            designTypeList.add(ReportConstants.DesignType.SCHEDULEDSTATS.name());

            params.put("designTypeList", designTypeList);
            List<Map<String, Object>> results =this.reportApi.findDesignWithoutAuth(params);

            for(Map<String, Object> map : results){
                String designId = String.valueOf(map.get("designId"));
                String title = String.valueOf(map.get("title"));

                String parentName = getParentName(STATISTICS, title);
                caclArray.add(getCaclData(parentName ,designId, title));
            }

            result.add(caclObject);
        }
        //指标
        else if(CAPBusinessEnum.ColumnType.BUSINESS_TARGET.getType() == columnType.intValue()) {

            //有流程
            List<Map<String, Object>> bussFlowArray = new ArrayList<>();
            Map<String, Object> bussFlowObject = getData("0",OPERATION_FLOW , bussFlowArray);
            // The flow group is added before it is filled, which works because the later additions
            // go into the lists it already holds. This also keeps it ahead of the report design
            // groups.
            result.add(bussFlowObject);

            //有流程-合并
            List<Map<String, Object>> processMergingArray = new ArrayList<>();
            Map<String, Object> processMergingObject = getData("0",PROCESS_MERGING , processMergingArray);
            bussFlowArray.add(processMergingObject);

            String parentName = getParentName(OPERATION_FLOW, PROCESS_MERGING, CAPBusinessEnum.DataSource.LISTPENDING_NUN.getName());
            processMergingArray.add(getTargetData(parentName ,String.valueOf(bizId),null, null, CAPBusinessEnum.DataSource.LISTPENDING_NUN.getName(),
                    CAPBusinessEnum.DataSource.LISTPENDING_NUN.getKey()));

            parentName = getParentName(OPERATION_FLOW, PROCESS_MERGING, CAPBusinessEnum.DataSource.LISTDONE_NUN.getName());
            processMergingArray.add(getTargetData(parentName ,String.valueOf(bizId), null, null, CAPBusinessEnum.DataSource.LISTDONE_NUN.getName(),
                    CAPBusinessEnum.DataSource.LISTDONE_NUN.getKey()));

            parentName = getParentName(OPERATION_FLOW, PROCESS_MERGING, CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getName());
            processMergingArray.add(getTargetData(parentName ,String.valueOf(bizId), null, null, CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getName(),
                    CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getKey()));

            parentName = getParentName(OPERATION_FLOW, PROCESS_MERGING, CAPBusinessEnum.DataSource.LISTSENT_NUN.getName());
            processMergingArray.add(getTargetData(parentName ,String.valueOf(bizId), null,null, CAPBusinessEnum.DataSource.LISTSENT_NUN.getName(),
                    CAPBusinessEnum.DataSource.LISTSENT_NUN.getKey()));

            List<CAPFormDefinition> formList = businessManager4.getCAP4FormByBizId(bizId);
            for (CAPFormDefinition formDefine : formList){
                FormBean fb = this.cap4FormCacheManager.getForm(formDefine.getId());
                if(com.rentedex.cap4.form.util.Enums.FormType.processesForm.getKey() == fb.getFormType()){
                    //流程表单绑定的模板
                    List<CtpTemplate> templateList = this.templateManager.getCtpTemplates(fb.getId(), false);
                    for(CtpTemplate ctpTemplate : templateList){
                        String templateId = ctpTemplate.getId().toString();
                        String templateName =ctpTemplate.getSubject();
                        List<Map<String, Object>> currentArray = new ArrayList<>();
                        Map<String, Object> currentObject = getData(templateId, templateName , currentArray);

                        parentName = getParentName(OPERATION_FLOW, templateName, CAPBusinessEnum.DataSource.LISTPENDING_NUN.getName());
                        currentArray.add(getTargetData(parentName ,String.valueOf(bizId), templateId, null, CAPBusinessEnum.DataSource.LISTPENDING_NUN.getName(),
                                CAPBusinessEnum.DataSource.LISTPENDING_NUN.getKey()));

                        parentName = getParentName(OPERATION_FLOW, templateName, CAPBusinessEnum.DataSource.LISTDONE_NUN.getName());
                        currentArray.add(getTargetData(parentName ,String.valueOf(bizId), templateId, null, CAPBusinessEnum.DataSource.LISTDONE_NUN.getName(),
                                CAPBusinessEnum.DataSource.LISTDONE_NUN.getKey()));

                        parentName = getParentName(OPERATION_FLOW, templateName, CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getName());
                        currentArray.add(getTargetData(parentName ,String.valueOf(bizId), templateId, null, CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getName(),
                                CAPBusinessEnum.DataSource.LISTWAITSEND_NUN.getKey()));

                        parentName = getParentName(OPERATION_FLOW, templateName, CAPBusinessEnum.DataSource.LISTSENT_NUN.getName());
                        currentArray.add(getTargetData(parentName ,String.valueOf(bizId), templateId, null, CAPBusinessEnum.DataSource.LISTSENT_NUN.getName(),
                                CAPBusinessEnum.DataSource.LISTSENT_NUN.getKey()));

                        bussFlowArray.add(currentObject);
                    }
                }
            }

            //获取统计指标Id
            List<ReportIndex> reportIndices = reportApi
                    .findReportIndex(ApplicationCategoryEnum.cap4biz.name(), String.valueOf(bizId));
            Map<Long, Map<String, Object>> indexMaps = new LinkedHashMap<>(reportIndices.size());
            for (int i = 0; i < reportIndices.size(); i++) {
                ReportIndex reportIndex = reportIndices.get(i);
                Long reportDesignId = reportIndex.getReportDesignId();
                String reportTitle = reportIndex.getDesignTitle();
                Map<String, Object> indexMap = indexMaps.get(reportDesignId);
                List<Map<String, Object>> currentArray;
                if (indexMap == null) {
                    currentArray = new ArrayList<>();
                    indexMap = getData("0", reportTitle, currentArray);
                } else {
                    // For a design seen before, its leaf list is read back from the group's
                    // dataList entry so the new leaf joins it.
                    currentArray = (List<Map<String, Object>>)indexMap.get("dataList");
                }
                parentName = getParentName(reportTitle, reportIndex.getTitle());
                // Every index leaf uses the CACL_NUM source type, with the design id as appId and
                // the index id as indexId.
                currentArray.add(getTargetData(parentName ,String.valueOf(bizId), String.valueOf(reportDesignId), String.valueOf(reportIndex.getId()), reportIndex.getTitle(),
                        CAPBusinessEnum.DataSource.CACL_NUM.getKey()));
                // Re-putting an existing key keeps its original position in the LinkedHashMap, so
                // the first-seen order holds.
                indexMaps.put(reportDesignId, indexMap);
            }
            result.addAll(indexMaps.values());
        }
        //快捷方式
        else if(CAPBusinessEnum.ColumnType.SHORT_CUT.getType() == columnType.intValue()) {

            List<Map<String, Object>> operationFlowArray = new ArrayList<>();
            Map<String, Object> operationFlowObject = getData(ZERO, OPERATION_FLOW, operationFlowArray);

            List<Map<String, Object>> unFlowArray = new ArrayList<>();
            Map<String, Object> unFlowObject = getData(ZERO, OPERATION_UNFLOW, unFlowArray);

            List<Map<String, Object>> queryArray = new ArrayList<>();
            Map<String, Object> queryObject = getData(ZERO, QUERY, queryArray);

            List<Map<String, Object>> caclArray = new ArrayList<>();
            Map<String, Object> caclObject = getData(ZERO, STATISTICS, caclArray);


            List<FormAppBO> formList = businessManager4.getFormListByBizId(bizId);
            for(FormAppBO formAppBO : formList) {
                String appName = formAppBO.getName();

                // A process-form app gets its own subgroup under the flow group, holding a single
                // LIST_CREATE leaf.
                if (com.rentedex.cap4.form.util.Enums.FormType.processesForm.getKey( )== formAppBO.getSourceType()){

                    //操作流程新建
                    String parentName = getParentName(OPERATION_FLOW, appName, CAPBusinessEnum.DataSource.LIST_CREATE.getName());
                    List<Map<String, Object>> flowMenuarray = new ArrayList<>();
                    Map<String, Object> currentApp = getData(ZERO,appName, flowMenuarray);
                    operationFlowArray.add(currentApp);
                    flowMenuarray.add(getData(parentName ,String.valueOf(bizId), formAppBO.getId(),
                            String.valueOf(formAppBO.getFormAppmainId()), CAPBusinessEnum.DataSource.LIST_CREATE.getName(),
                            CAPBusinessEnum.DataSource.LIST_CREATE.getKey(), String.valueOf(client)));
                }

                // A non-flow app gets its own subgroup. It holds a create leaf only when the form
                // grants the ADD authorization and the value for the requested client is
                // non-blank: value for PC, phoneValue for MOBILE. A manage-list leaf is always
                // added.
                if (com.rentedex.cap4.form.util.Enums.FormType.unFlowForm.getKey() == formAppBO.getSourceType()){
                    List<Map<String, Object>> unflowMenuarray = new ArrayList<>();
                    Map<String, Object> currentApp = getData(ZERO,appName, unflowMenuarray);
                    unFlowArray.add(currentApp);

                    // The ADD authorization is looked up on the cached form's binding by the app
                    // id.
                    FormBindAuthBean formBindAuthBean = this.cap4FormCacheManager.getForm(formAppBO.getFormAppmainId()).getBind().getFormBindAuthBean(formAppBO.getId());
                    SimpleObjectBean add1 = formBindAuthBean.getAuthObjByName(FormBindAuthBean.AuthName.ADD.getKey());
                    if(add1 != null){

                        //pc操作新建
                        String parentName = getParentName(OPERATION_UNFLOW, appName, CAPBusinessEnum.DataSource.UNFLOW_CREATE.getName());
                        if(CAPBusinessEnum.Platform.PC.getType() == client.intValue() && !Strings.isBlank(add1.getValue())){
                            unflowMenuarray.add(getData(parentName ,String.valueOf(bizId), formAppBO.getId(),
                                    String.valueOf(formAppBO.getFormAppmainId()), CAPBusinessEnum.DataSource.UNFLOW_CREATE.getName(),
                                    CAPBusinessEnum.DataSource.UNFLOW_CREATE.getKey(), String.valueOf(client))) ;
                        }
                        if(CAPBusinessEnum.Platform.MOBILE.getType() == client.intValue() && !Strings.isBlank(add1.getPhoneValue())){
                            //移动管理新建
                            unflowMenuarray.add(getData(parentName ,String.valueOf(bizId), formAppBO.getId(),
                                    String.valueOf(formAppBO.getFormAppmainId()), CAPBusinessEnum.DataSource.UNFLOW_CREATE.getName(),
                                    CAPBusinessEnum.DataSource.UNFLOW_CREATE.getKey(), String.valueOf(client))) ;
                        }
                    }

                    //管理列表
                    String parentName = getParentName(OPERATION_UNFLOW, appName, CAPBusinessEnum.DataSource.UNFLOW_LIST.getName());
                    unflowMenuarray.add(getData(parentName ,String.valueOf(bizId), formAppBO.getId(),
                            String.valueOf(formAppBO.getFormAppmainId()), CAPBusinessEnum.DataSource.UNFLOW_LIST.getName(),
                            CAPBusinessEnum.DataSource.UNFLOW_LIST.getKey(), String.valueOf(client)));
                }

                // Query and report apps become leaves directly in their groups, with no app
                // subgroup, and pass a null formId.
                if (com.rentedex.cap4.form.util.Enums.SourceType.SOURCE_TYPE_QUERY.getKey() == formAppBO.getSourceType()){

                    //查询
                    String  parentName = getParentName(QUERY, formAppBO.getName());
                    Map<String, Object> currentApp = getData(parentName,String.valueOf(bizId),formAppBO.getId(),
                            null, formAppBO.getName(), CAPBusinessEnum.DataSource.QUERY_LIST.getKey(), String.valueOf(client));
                    queryArray.add(currentApp);
                }

                if (com.rentedex.cap4.form.util.Enums.SourceType.SOURCE_TYPE_REPORT.getKey() == formAppBO.getSourceType()){

                    //统计
                    String  parentName = getParentName(STATISTICS, formAppBO.getName());
                    Map<String, Object> currentApp = getData(parentName,String.valueOf(bizId), formAppBO.getId(),
                            null, formAppBO.getName(), CAPBusinessEnum.DataSource.CACL_LIST.getKey(), String.valueOf(client));
                    caclArray.add(currentApp);
                }
            }

            result.add(operationFlowObject);
            result.add(unFlowObject);
            result.add(queryObject);
            result.add(caclObject);
        }
        //菜单集合
        else if(CAPBusinessEnum.ColumnType.MENU_COLLECTION.getType() == columnType.intValue()) {

            // The business config is used without a null check, so bizId must name an existing
            // business.
            BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizId);

            List<Map<String, Object>> bussNameArray = new ArrayList<>();
            Map<String, Object> bussNamebject = getData(ZERO,bizConfigBean.getName() , bussNameArray);

            //有流程新建
            String parentName = getParentName(bizConfigBean.getName(), CAPBusinessEnum.DataSource.FLOW_CREATE_MENU_COLLECTION.getName());
            bussNameArray.add(getMenuCollectionData(String.valueOf(bizId) , parentName, CAPBusinessEnum.DataSource.FLOW_CREATE_MENU_COLLECTION.getName(),
                    CAPBusinessEnum.DataSource.FLOW_CREATE_MENU_COLLECTION.getKey(), String.valueOf(client)));

            //无流程新建
            parentName = getParentName(bizConfigBean.getName(), CAPBusinessEnum.DataSource.UNFLOW_CREATE_MENU_COLLECTION.getName());
            bussNameArray.add(getMenuCollectionData(String.valueOf(bizId) , parentName, CAPBusinessEnum.DataSource.UNFLOW_CREATE_MENU_COLLECTION.getName(),
                    CAPBusinessEnum.DataSource.UNFLOW_CREATE_MENU_COLLECTION.getKey(), String.valueOf(client)));

            //无流程管理
            parentName = getParentName(bizConfigBean.getName(), CAPBusinessEnum.DataSource.UNFLOW_MENU_COLLECTION.getName());
            bussNameArray.add(getMenuCollectionData(String.valueOf(bizId) , parentName, CAPBusinessEnum.DataSource.UNFLOW_MENU_COLLECTION.getName(),
                    CAPBusinessEnum.DataSource.UNFLOW_MENU_COLLECTION.getKey(), String.valueOf(client)));

            //查询
            parentName = getParentName(bizConfigBean.getName(), CAPBusinessEnum.DataSource.QUERY_MENU_COLLECTION.getName());
            bussNameArray.add(getMenuCollectionData(String.valueOf(bizId) , parentName, CAPBusinessEnum.DataSource.QUERY_MENU_COLLECTION.getName(),
                    CAPBusinessEnum.DataSource.QUERY_MENU_COLLECTION.getKey(), String.valueOf(client)));

            //统计
            parentName = getParentName(bizConfigBean.getName(), CAPBusinessEnum.DataSource.CACL_MENU_COLLECTION.getName());
            bussNameArray.add(getMenuCollectionData(String.valueOf(bizId) , parentName, CAPBusinessEnum.DataSource.CACL_MENU_COLLECTION.getName(),
                    CAPBusinessEnum.DataSource.CACL_MENU_COLLECTION.getKey(), String.valueOf(client)));

            //全部
            parentName = getParentName(bizConfigBean.getName(), CAPBusinessEnum.DataSource.ALL_MENU_COLLECTION.getName());
            bussNameArray.add(getMenuCollectionData(String.valueOf(bizId) , parentName, CAPBusinessEnum.DataSource.ALL_MENU_COLLECTION.getName(),
                    CAPBusinessEnum.DataSource.ALL_MENU_COLLECTION.getKey(), String.valueOf(client)));

            result.add(bussNamebject);
        }
        //菜单栏目
        else if(CAPBusinessEnum.ColumnType.MENU_COLUMN.getType() == columnType.intValue()) {
            BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizId);
            List<Map<String, Object>> appInMenuArray = new ArrayList<>();
            Map<String, Object> bussFlowObject = getData(ZERO,bizConfigBean.getName() , appInMenuArray);
            result.add(bussFlowObject);
            List<PrivMenuBO> privMenuBOS = bizConfigBean.getMenuList();

            String type;
            // The in-app leaf is typed NOT_CONFIG only when the business has exactly one menu and
            // that menu's id equals the business's own menuId. A null list, no menus, several
            // menus or a different id all give HAS_CONFIG.
            if(privMenuBOS != null
                    && privMenuBOS.size() == 1
                    && privMenuBOS.get(0).getId().longValue()== bizConfigBean.getMenuId().longValue()){
                type = CAPBusinessEnum.DataSource.APP_IN_MENU_NOT_CONFIG.getKey();
            }else{
                type = CAPBusinessEnum.DataSource.APP_IN_MENU_HAS_CONFIG.getKey() ;
            }

            String  parentName = getParentName(bizConfigBean.getName(), APP_IN_MENU_NAME);
            appInMenuArray.add(getMenuColumnData(String.valueOf(bizId), String.valueOf(bizConfigBean.getMenuId()), parentName, APP_IN_MENU_NAME, type, String.valueOf(client)));
            if(CAPBusinessEnum.Platform.PC.getType() == client.intValue()){
                List<Map<String, Object>> mutiBusinessMenuArray = new ArrayList<>();
                Map<String, Object> mutiBusinessMenu = getData(ZERO,MUTI_BUSINESS_MENU_NAME , mutiBusinessMenuArray);
                result.add(mutiBusinessMenu);

                Map<String, Object> params = new HashMap<>(1);
                // The first call fills in the total count; the page size is then set to that total
                // and the call repeated, so that a single page covers every menu.
                FlipInfo flipInfo = new FlipInfo(1, -1);
                this.portalApi.capCustomizeMenuList(flipInfo, params);
                int total = flipInfo.getTotal();
                flipInfo.setSize(total);
                this.portalApi.capCustomizeMenuList(flipInfo,params);
                List<PortalCustomizeMenu> portalCustomizeMenus = flipInfo.getData();
                for (int i = 0, j = portalCustomizeMenus.size(); i < j; i++) {
                    PortalCustomizeMenu portalCustomizeMenu =  portalCustomizeMenus.get(i);
                    parentName = getParentName(MUTI_BUSINESS_MENU_NAME, portalCustomizeMenu.getShowName());
                    mutiBusinessMenuArray.add(getMenuColumnData(String.valueOf(bizId), String.valueOf(portalCustomizeMenu.getId()), parentName, portalCustomizeMenu.getShowName(),
                            CAPBusinessEnum.DataSource.MUTI_BUSINESS_MENU.getKey(), String.valueOf(client)));
                }
            }
        }
       return result;
    }
    /**
     * Appends each name followed by "-", then removes the final "-" with replaceLast. Example:
     * ("Query", "Sales") builds "Query-Sales-" and returns "Query-Sales". A null name is appended
     * as the text "null".
     */
    private String getParentName(String... names) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String name:names) {
            stringBuilder.append(name).append("-");
        }
        return StringUtils.replaceLast(stringBuilder.toString(),"-","");
    }
    /**
     * Leaf for a menu-column entry; all six keys are always written, even when a value is null.
     */
    private Map<String, Object>  getMenuColumnData(String bussId,String menuId,String parentName,String name,String type, String client) {
        Map<String, Object> result = new HashMap<>();
        result.put("bussId", bussId);
        result.put("menuId", menuId);
        result.put("name", name);
        result.put("type", type);
        result.put("parentName", parentName);
        result.put("client", client);
        return result;
    }

    /**
     * Leaf for a menu-collection entry: the same keys as getMenuColumnData except menuId.
     */
    private Map<String, Object>  getMenuCollectionData(String bussId,String parentName,String name,String type, String client) {
        Map<String, Object> result = new HashMap<>();
        result.put("bussId", bussId);
        result.put("name", name);
        result.put("type", type);
        result.put("parentName", parentName);
        result.put("client", client);
        return result;
    }

    /**
     * Group node: sign identifies the group, and name is its label. dataList is stored by
     * reference, so callers keep appending children after the group is built.
     */
    private Map<String, Object >  getData(String sign, String name, List<Map<String, Object>> dataList){
        Map<String, Object > result = new HashMap<>();

        result.put("sign" , sign);
        result.put("name" , name);
        result.put("dataList" , dataList);

        return result;
    }
    /**
     * Leaf for shortcut entries. appId is written only when non-blank, and formId is written under
     * the same appId test. With a blank appId neither key appears; with a non-blank appId, formId
     * is present even when null.
     */
    private Map<String, Object >  getData(String parentName ,String bussId, String appId, String formId, String name, String type, String client){
        Map<String, Object > result = new HashMap<>();

        result.put("bussId" , bussId);
        if (Strings.isNotBlank(appId)) {
            result.put("appId", appId);
        }
        if (Strings.isNotBlank(appId)) {
            result.put("formId", formId);
        }
        result.put("name" , name);
        result.put("type" , type);
        result.put("parentName" , parentName);
        result.put("client" , client);
        return result;
    }

    /**
     * Leaf for flow-list entries; bussId and templateId are each omitted when blank. A merged leaf
     * therefore carries only bussId, and a template leaf only templateId.
     */
    private Map<String, Object >  getFlowData(String parentName ,String bussId, String templateId, String name, String type){
        Map<String, Object > result = new HashMap<>();

        if(Strings.isNotBlank(bussId)){
            result.put("bussId" , bussId);
        }

        if (Strings.isNotBlank(templateId)) {
            result.put("templateId", templateId);
        }
        result.put("name" , name);
        result.put("type" , type);
        result.put("parentName" , parentName);
        return result;
    }

    /**
     * Leaf for indicator entries; each of bussId, appId and indexId is omitted when blank. Callers
     * pass String.valueOf of ids, which turns a null id into "null" rather than a blank, so that
     * key still appears.
     */
    private Map<String, Object >  getTargetData(String parentName ,String bussId, String appId, String indexId,String name, String type){
        Map<String, Object > result = new HashMap<>();

        if(Strings.isNotBlank(bussId)){
            result.put("bussId" , bussId);
        }
        if (Strings.isNotBlank(appId)) {
            result.put("appId", appId);
        }
        if (Strings.isNotBlank(indexId)) {
            result.put("indexId", indexId);
        }
        result.put("name" , name);
        result.put("type" , type);
        result.put("parentName" , parentName);
        return result;
    }

    /**
     * Leaf for non-flow list entries; all four keys are always written.
     */
    private Map<String, Object >  getUnflowData(String parentName ,String formId, String bindAuthId, String name){
        Map<String, Object > result = new HashMap<>();

        result.put("formId" , formId);
        result.put("bindAuthId" , bindAuthId);
        result.put("name" , name);
        result.put("parentName" , parentName);
        return result;
    }

    /**
     * Leaf for a query design; the design id is stored as queryId.
     */
    private Map<String, Object >  getQueryData(String parentName ,String queryId, String name){
        Map<String, Object > result = new HashMap<>();

        result.put("queryId" , queryId);
        result.put("name" , name);
        result.put("parentName", parentName);
        return result;
    }

    /**
     * Leaf for a statistics design; the design id is stored as statisticsId.
     */
    private Map<String, Object >  getCaclData(String parentName ,String statisticsId, String name){
        Map<String, Object > result = new HashMap<>();

        result.put("statisticsId" , statisticsId);
        result.put("name" , name);
        result.put("parentName" , parentName);
        return result;
    }

    /**
     * Each setter only stores the given collaborator; nothing is validated here.
     */
    public void setCapBusinessElementDAO(CAPBusinessElementDAO capBusinessElementDAO) {
        this.capBusinessElementDAO = capBusinessElementDAO;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public void setReportApi(ReportApi reportApi) {
        this.reportApi = reportApi;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setPortalApi(PortalApi portalApi) {
        this.portalApi = portalApi;
    }

    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setCapBusinessColumnManager(CAPBusinessColumnManager capBusinessColumnManager) {
        this.capBusinessColumnManager = capBusinessColumnManager;
    }
}
