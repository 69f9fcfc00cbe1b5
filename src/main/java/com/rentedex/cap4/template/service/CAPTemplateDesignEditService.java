/*
 * Design-time entry points for editing business templates. Each method reads its inputs from the
 * request parameter map, checks the required values, hands the work to
 * CAPBusinessTemplate4EditManager and reports the outcome in a result map with code and message
 * entries. Codes set in this class are 1000 for success, 1001 for a missing or rejected parameter,
 * 1003 when the manager throws BusinessException and 1004 when no cached configuration exists.
 * putCacheEditableConfigJSON, getCacheEditableConfigJSON and removeCacheEditableConfigJSON work on
 * the same templateId-based store, and remove is carried out as a put with no configuration. The
 * manager must be injected through the setter before any method is called.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.manager.CAPBusinessTemplate4EditManager;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.vo.config.ConfigTemplateVO;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 此类用于存放模版设计态调用的方法，业务逻辑请统一放到 {@link CAPBusinessTemplate4EditManager}
 *
 */
public class CAPTemplateDesignEditService extends AbstractCAPTemplateDesignService{

    private static final Log logger = CtpLogFactory.getLog(CAPTemplateDesignEditService.class);

     //前台接收参数
    private static final String CONFIG = "config";

    /**
     * Every method in this class delegates to this manager; it stays null until the setter runs,
     * so a method called earlier fails with NullPointerException.
     */
    private CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager;
    /**
     * 保存编辑好的模版，设计态操作
     * @param params
     * @return
     */
    public Map<String,Object> saveEditableTemplate(Map<String,Object> params){
        Map<String, Object> result = new HashMap<>();
        result.put("code", "1000");
        result.put("message", "the operation is success!");
        Long templateId = CAPParamUtil.getLong(params, "templateId");
        Map<String, Object> map = (Map<String, Object>)params.get(CONFIG);
        try{
            ConfigTemplateVO configTemplateVO = new ConfigTemplateVO();
            configTemplateVO.importFromMap(map);
            capBusinessTemplate4EditManager.saveEditableTemplate(templateId,configTemplateVO);
        }catch (BusinessException e){
            result.put("code", "1003");
            result.put("message",e.getMessage() );
            logger.error(e);
        }
        return  result;
    }

    /**
     * 临时缓存用户调整，它不会持久化到数据库中，设计态操作
     * @param params
     * @return
     */
    public Map<String,Object> putCacheEditableConfigJSON(Map<String,Object> params){
        Map<String, Object> result = new HashMap<>();
        result.put("code", "1000");
        result.put("message", "the operation is success!");
        Long templateId = CAPParamUtil.getLong(params, "templateId");
        // A missing config entry gives a null map; a null or empty map leads to a null
        // ConfigTemplateVO being passed to the manager, which is the path
        // removeCacheEditableConfigJSON takes.
        Map<String, Object> map = params.get(CONFIG) == null ? null : (Map<String, Object>)params.get(CONFIG);
        try{
            ConfigTemplateVO configTemplateVO = null;
            if(map != null && !map.isEmpty()){
                configTemplateVO = new ConfigTemplateVO();
                configTemplateVO.importFromMap(map);
            }
            capBusinessTemplate4EditManager.putCacheEditableTemplateConfigJSON(templateId, configTemplateVO);
        }catch (BusinessException e){
            result.put("code", "1003");
            // The 1003 message names this method and then appends the exception message after a
            // comma separator.
            result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "putCacheEditableConfigJSON")
                    + " , " + e.getMessage());
            logger.error(e);
        }
        return  result;
    }

    /**
     * 获取用户当前编辑的数据，设计态操作
     * @param params
     * @return
     */
    public Map<String,Object> getCacheEditableConfigJSON(Map<String,Object> params){
        Map<String, Object> result = new HashMap<>();
        Long templateId = CAPParamUtil.getLong(params, "templateId");
        try{
            ConfigTemplateVO configTemplateVO = capBusinessTemplate4EditManager.getCacheEditableTemplateConfigJSON(templateId);
            // No cached configuration yields code 1004 with no data entry; otherwise the VO is
            // exported back to a map under data, and no message entry is added.
            if(configTemplateVO == null){
                result.put("code", "1004");
                result.put("message", "the data is null!!!");
            }else{
                result.put("code", "1000");
                result.put("data", configTemplateVO.exportToMap());
            }

        }catch (BusinessException e){
            result.put("code", "1003");
            result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "getCacheEditableConfigJSON")
                    +" , " + e.getMessage());
            logger.error(e);
        }
        return  result;
    }
    /**
     * 移除临时缓存用户调整，它不会持久化到数据库中，设计态操作
     * @param params
     * @return
     */
    public Map<String,Object> removeCacheEditableConfigJSON(Map<String,Object> params){
        // Mutates the caller's map by setting config to null, then reuses
        // putCacheEditableConfigJSON, so its result codes and error message are the ones that
        // method produces.
        params.put(CONFIG,null);
        return putCacheEditableConfigJSON(params);
    }
    /**
     *取消变更当前用户的变更,设计态操作
     * @param params
     * @return
     */
    public Map<String,Object> cancelEditTemplate(Map<String,Object> params){
        Map<String, Object> result = new HashMap<String, Object>(2);
        Long templateId = CAPParamUtil.getLong(params, "templateId");
        result.put("code", "1000");
        result.put("message", "the operation is success!");
        // The result starts as success and is overwritten with 1003 and the exception message only
        // if the manager throws BusinessException; restoreToInitial follows the same pattern.
        try{
            capBusinessTemplate4EditManager.cancelEditTemplate(templateId);
        }catch (BusinessException e){
            result.put("code", "1003");
            result.put("message",e.getMessage() );
            logger.error(e);
        }
        return result;
    }

    /**
     * 恢复到默认设置，设计态操作
     *
     * @param params
     * @return
     */
    public  Map<String, Object>  restoreToInitial(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>(2);
        result.put("code", "1000");
        result.put("message", "the operation is success!");
        Long templateId = CAPParamUtil.getLong(params, "templateId");
        try {
            capBusinessTemplate4EditManager.restoreEditableTemplateToInitial(templateId);
        } catch (BusinessException e) {
            result.put("code", "1003");
            result.put("message", e.getMessage());
            // Unlike the other methods, the log entry here carries the exception message as well
            // as the stack trace.
            logger.error("restoreEditableTemplateToInitial is exception " + e.getMessage(), e);
        }
        return result;
    }
    /**
     * 模板设计界面根据当前表单记录临时变更数据源，设计态操作
     *
     * @param params
     * @return
     */
    public Map<String,Object> autoMatchElementData(Map<String,Object> params){
        Map<String,Object> result = new HashMap<String,Object>();
        String bizIdValue = (String) params.get("bizId");
        // A blank bizId maps to null and is rejected below with code 1001; a non-numeric value
        // makes Long.valueOf throw NumberFormatException, which is not caught here.
        Long bizId = Strings.isBlank(bizIdValue) ? null : Long.valueOf(bizIdValue);
        Long templateId = CAPParamUtil.getLong(params, "templateId");

        if(bizId == null || templateId == null){
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", new Object[] { "bizId or templateId" }));
            return result;
        }
        // A BusinessException is logged and kept only as a false flag; the flag and the result map
        // are handed to the inherited fastReturnQueryResult, whose return value becomes the
        // response.
        boolean execResult = true;
        try {
            capBusinessTemplate4EditManager.autoMatchEditableElementDataSource(bizId, templateId);
        } catch (BusinessException e) {
            logger.error(e);
            execResult = false;
        }
        return fastReturnQueryResult(execResult, result);
    }
    /**
     * 保存一个编辑的元素配置，设计态操作
     *
     * @param params
     * @return
     */
    public Map<String, Object> saveElementByColumnId(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        String templateId = CAPParamUtil.getString(params, "templateId");
        String columnId = CAPParamUtil.getString(params, "columnId");
        // The element must arrive as a nested map; templateId and columnId are read as strings so
        // blankness is checked before Long.valueOf parses them.
        Map<String, Object> element = CAPParamUtil.getParamsMapByKey(params, "element");
        if (Strings.isBlank(templateId) || Strings.isBlank(columnId) || element == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "templateId or columnId or element"));
            return result;
        }
        try {
            capBusinessTemplate4EditManager.updateCacheEditableElement(Long.valueOf(templateId),
                    Long.valueOf(columnId),element);
            result.put("code","1000");
            result.put("message","the operation is success!");
        } catch (BusinessException e) {
            // Unlike saveEditableTemplate, the 1003 message here is fixed text without the
            // exception message; details go only to the log.
            logger.error(e);
            result.put("code", "1003");
            result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "putCacheEditableElementDataSource"));
        }
        return  result;
    }


    /**
     * 获取某个模板的字段集合，设计态操作
     *
     * @param params
     * @return
     */
    public Map<String,Object> getColumnsByTemplateId(Map<String,Object> params){
        Map<String,Object> result = new HashMap<String,Object>();
        String templateId = ParamUtil.getString(params, "templateId");
        if(Strings.isBlank(templateId)){
            result.put("code","1001");
            result.put("message",String.format("this param %s is null!", new Object[]{"templateId"}));
            return result;
        }
        try {
            // The manager's list is sorted in place with SortCreateDateComparator before each
            // column is exported with exportToMapForDesign, so data keeps that order.
            List<CAPBusinessColumnBO> capBusinessColumnBOS = capBusinessTemplate4EditManager
                    .getAllCAPBusinessColumnBOs(Long.valueOf(templateId));
            List<Map<String,Object>> list = new ArrayList<Map<String, Object>>(capBusinessColumnBOS.size());
            Collections.sort(capBusinessColumnBOS, new CAPBusinessColumnBO.SortCreateDateComparator());
            for (CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOS) {
                Map<String, Object> boObject = capBusinessColumnBO.exportToMapForDesign();
                list.add(boObject);
            }
            result.put("code","1000");
            result.put("message","the operation is success!");
            result.put("data",list);
        } catch (BusinessException e) {
            logger.error(e);
            result.put("code","1003");
            result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "getAllCAPBusinessColumnBOs"));
        }
        return  result;
    }
    /**
     * 根据columnId来获取基本元素列表，设计态操作
     *
     * @param params
     * @return
     */
    public Map<String,Object> getElementsByColumnId(Map<String, Object> params){
        Map<String, Object> result = new HashMap<String, Object>();
        String templateId = ParamUtil.getString(params, "templateId");
        String columnId = ParamUtil.getString(params, "columnId");
        if(Strings.isBlank(templateId) || Strings.isBlank(columnId)){
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "columnId or templateId"));
            return result;
        }
        try {
            Map<String,Object> data = new HashMap<String,Object>();
            // An element counts as configured when getDataInfo is non-null. For example, five
            // elements of which two have null data info give notConfigNum 2 and hasConfigNum 3,
            // and all five are listed under elements.
            int j = 0;
            int hasConfig = 0;
            int notConfig = 0;
            List<CAPBusinessElementBO> capBusinessElementBOS = capBusinessTemplate4EditManager
                    .getEditableCAPBusinessElementBOs(Long.valueOf(templateId), Long.valueOf(columnId), true);
            int size = capBusinessElementBOS.size();
            List<Map<String, Object>> elementList = new ArrayList<Map<String, Object>>(size);
            for(;j<size;j++){
                CAPBusinessElementBO capBusinessElementBO = capBusinessElementBOS.get(j);
                if(capBusinessElementBO.getDataInfo() == null){
                    notConfig++;
                }else{
                    hasConfig++;
                }
                Map<String, Object> elementMap = capBusinessElementBO.exportToMapForDesign();
                elementList.add(elementMap);
            }
            data.put("hasConfigNum",hasConfig);
            data.put("notConfigNum", notConfig);
            data.put("elements", elementList);
            result.put("code", "1000");
            result.put("message", "the operation is success!");
            result.put("data", data);
        } catch (BusinessException e) {
            // The full parameter map is logged so the failing template and column can be
            // identified.
            logger.error("getElementsByColumnId BusinessException, params=" + params.toString(), e);
            result.put("code", "1003");
            result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "getEditableCAPBusinessElementBOs"));
        }
        return  result;
    }
    /**
     * 修改字段属性，临时设置，设计态操作
     *
     * @param params
     * @return
     */
    public Map<String,Object> updateColumns(Map<String,Object> params){
        Map<String, Object> result = new HashMap<String, Object>();
        String operation = ParamUtil.getString(params, "operation");
        // The operation must be one of the names returned by the inherited
        // getUpdateColumnAllowOperation; anything else is rejected with 1001 before the other
        // parameters are read.
        if(Strings.isBlank(operation) || !getUpdateColumnAllowOperation().contains(operation)){
            result.put("code", "1001");
            result.put("message", "the operation is null or denied!!!");
            return result;
        }
        // columnIds are converted from text to Long by CAPParamUtil; an empty list, a blank value
        // or a blank templateId also gives 1001.
        List<Long> columnIds = CAPParamUtil.convertParamListStringToLong(params, "columnIds");
        String value = ParamUtil.getString(params, "value");
        String templateId = ParamUtil.getString(params, "templateId");
        if(Strings.isEmpty(columnIds) || Strings.isBlank(value) || Strings.isBlank(templateId)){
            result.put("code","1001");
            result.put("message",String.format("this param %s is null!",new Object[]
                    {"columnIds or value or templateId"}));
            return result;
        }
        try {
            // The manager receives a single-entry map from the operation name to its value,
            // together with the whole columnIds list.
            Map<String,Object> operation2Value = new HashMap<String,Object>(1);
            operation2Value.put(operation, value);
            capBusinessTemplate4EditManager.updateCacheEditableColumns(Long.valueOf(templateId), columnIds, operation2Value);
            result.put("code","1000");
            result.put("message","the operation is success!");
        } catch (BusinessException e) {
            logger.error(e);
            result.put("code","1003");
            result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "updateCacheEditableCAPBusinessColumnBOs"));
        }
        return  result;
    }
    /**
     * Setter injection point for the manager; it must be called before any service method runs.
     */
    public void setCapBusinessTemplate4EditManager(CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager) {
        this.capBusinessTemplate4EditManager = capBusinessTemplate4EditManager;
    }


}
