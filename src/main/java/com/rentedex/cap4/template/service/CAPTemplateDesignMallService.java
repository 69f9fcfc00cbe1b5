/*
 * Serves CAP template design requests that reach the mall: downloading packages through the
 * download manager, fetching one mall goods record, and listing paged mall goods. The deprecated
 * download entry points tag the request map with a zip type and delegate to download, which turns
 * BusinessException codes into a result map. The three list methods validate their type, build a
 * request map and share getMallRequestList, which posts to the mall, converts each entry through a
 * reused BO and adds the mall count to the FlipInfo total. Template lists other than the home
 * business type first prepend preset templates read from a local preset.json. Both managers arrive
 * through setters and must be set before any call that uses them.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.template.bo.AbstractMallBO;
import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessCustomCtrlBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPDownloadBaseManager;
import com.rentedex.cap4.template.manager.CTPCloudAppDataManager;
import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.template.util.mall.MallUtil;
import com.rentedex.cap4.template.vo.CAPDownloadParamsVO;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPTemplateDesignMallService extends AbstractCAPTemplateDesignService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPTemplateDesignMallService.class);

    private CTPCloudAppDataManager ctpCloudAppDataManager;

    private CAPDownloadBaseManager capDownloadBaseManager;

    private static final String MESSAGE_TIP = "messageTip";
    /**
     * Result code returned by getGoods when the mall reports a failed request.
     */
    private static final String CODE_REQUEST_ERROR = "1002";
    /**
     * Message returned with code 1001 when a type value maps to no enum constant.
     */
    private static final String MESSAGE5 = "the param type is not find!!!";

    private static final String VERSION = "version";
    private static final String PLATFORM = "platform";
    private static final String CAT_ALIAS = "catAlias";
    private static final String PAGE_SIZE = "pageSize";

    private static final String RESULT = "result";
    private static final String DATA_COUNT = "dataCount";
    private static final String COUNT = "count";
    private static final String LIST = "list";
    private static final String GOODS_ID = "goodsId";
    private static final String THUMB = "thumb";
    private static final String IMG = "img";
    private static final String PRESET_JSON = "preset.json";
    private static final String RESULTS = "results";

    //自定义控件下载
    @Deprecated
    public Map<String, Object> downloadCustomCtrl(Map<String, Object> params) {
        // Writes into the caller's map, because download builds its parameter VO from that same
        // map.
        params.put("downloadZipType",CAPBusinessEnum.DownloadZipType.CUSTOM_CTRL.getType());
        return this.download(params);
    }

    //栏目下载
    @Deprecated
    public Map<String, Object> downloadColumn(Map<String, Object> params) {
        params.put("downloadZipType",CAPBusinessEnum.DownloadZipType.COLUMN.getType());
        return this.download(params);
    }

    /**
     * 模板下载
     * 老版本,已废弃
     */
    @Deprecated
    public Map<String, Object> downloadTemplate(Map<String, Object> params) {
        params.put("downloadZipType",CAPBusinessEnum.DownloadZipType.TEMPLATE.getType());
        return this.download(params);
    }

    /**
     * 报表模板导入重新产生唯一id
     */
    public Map<String, Object> reportTemplateSaveAsNew(Map<String, Object> params) {
        Long bizId = CAPParamUtil.getLong(params, "bizId");
        Long oldDataId = CAPParamUtil.getLong(params, "oldDataId");
        Long newDataId = CAPParamUtil.getLong(params, "newDataId");
        Integer templateType = CAPParamUtil.getInteger(params, "templateType");
        // A missing templateType falls back to TP_CACL before the manager call.
        templateType = templateType == null ? CAPBusinessEnum.TemplateType.TP_CACL.getType() : templateType;
        return capDownloadBaseManager.reportTemplateSaveAsNew(bizId, oldDataId, newDataId, templateType);
    }
    
    public Map<String, Object> download(Map<String, Object> params) {
        CAPDownloadParamsVO vo = new CAPDownloadParamsVO(params);
        // Starts as an empty map so the catch branches can still write into it when the manager
        // throws before assigning.
        Map<String, Object> result = new HashMap<>();
        try {
            result = capDownloadBaseManager.download(vo);
            // Success code and message are added only when the manager left no code, so a
            // manager-supplied code passes through unchanged.
            if (result.get("code") == null) {
                result.put("code", "1000");
                result.put("message", "the operation is success!!!");
            }
        } catch (BusinessException e) {
            // The full stack trace is logged only for exceptions without a code; coded ones log
            // code and message only.
            if (e.getCode() == null) {
                LOGGER.error("doDownload is exception " + e.getMessage(), e);
            } else {
                LOGGER.error("doDownload is exception " + e.getCode() + " " + e.getMessage());
            }

            if ("1101".equals(e.getCode())) {
                // Code 1101 replaces the whole result with the bind-mall result instead of adding
                // keys.
                result = ctpCloudAppDataManager.getBindMallResult(null);
            } else if("1102".equals(e.getCode())) {
                result.put("code", e.getCode());
                // For 1102 the exception message is returned under goodUrl, and no message key is
                // set.
                result.put("goodUrl", e.getMessage());
            } else {
                // An exception without a code is reported as 1005.
                result.put("code", e.getCode() == null ? "1005" : e.getCode());
                result.put("message", e.getMessage());
            }

        }
        return result;
    }

    public Map<String, Object> getGoods(Long goodId, Integer type) {
        Map<String, Object> result = new HashMap<>();
        // A zero or negative goodId is rejected the same way as null, with code 1001.
        if (goodId == null || goodId <= 0 || type == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "goodsId or type"));
            return result;
        }

        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put(GOODS_ID, String.valueOf(goodId));

        // Builds an INFO action request carrying the id as a string under goodsId.
        Map<String, Object> parameterJson = MallUtil.getMallCommonParams(MallUtil.MallAction.INFO, jsonObject);
        Map<String, Object> httpResult = HttpClientUtil.doPost(MallUtil.getRestApiUrl(MallUtil.RestApi.MALL_INDEX), parameterJson);

        if (MallUtil.isRequestSuccess(httpResult)) {
            result.put("code", "1000");
            result.put("message", "the operation is success!");

            // A type matching none of the three branches still returns code 1000, but with no data
            // key.
            if (CAPBusinessEnum.DownloadZipType.COLUMN.getType() == type) {
                CAPBusinessColumnBO capBusinessColumnBO = new CAPBusinessColumnBO();
                capBusinessColumnBO.importFromMallMap((Map<String,Object>)httpResult.get("data"));
                // The single-goods view exports with argument 1, while list entries in
                // getMallRequestList export with 0.
                result.put("data", capBusinessColumnBO.exportToMallMap(1));
            } else if (CAPBusinessEnum.DownloadZipType.TEMPLATE.getType() == type) {
                CAPBusinessTemplateBO capBusinessTemplateBO = new CAPBusinessTemplateBO();
                capBusinessTemplateBO.importFromMallMap((Map<String,Object>)httpResult.get("data"));
                result.put("data", capBusinessTemplateBO.exportToMallMap(1));
            } else if (CAPBusinessEnum.DownloadZipType.CUSTOM_CTRL.getType() == type) {
                CAPBusinessCustomCtrlBO capBusinessCustomCtrlBO = new CAPBusinessCustomCtrlBO();
                capBusinessCustomCtrlBO.importFromMallMap((Map<String,Object>)httpResult.get("data"));
                result.put("data", capBusinessCustomCtrlBO.exportToMallMap(1));
            }

        } else {
            String message = MallUtil.getMallErrorMessage(httpResult);
            result.put("code", CODE_REQUEST_ERROR);
            // Mall error text is appended after a prefix naming getMallGoods, with code 1002.
            result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "getMallGoods") + message);
        }

        return result;
    }

    public Map<String, Object> getBusinessCustomCtrlList(Integer type, FlipInfo fi) {
        Map<String, Object> result = new HashMap<>();
        if (type == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "type"));
            return result;
        }

        // Unknown type values are rejected with 1001 and MESSAGE5 before any mall request is made.
        CAPBusinessEnum.DownloadZipType downloadZipType = CAPBusinessEnum.DownloadZipType.getEnumByType(type);
        if (downloadZipType == null) {
            result.put("code", "1001");
            result.put("message", MESSAGE5);
            return result;
        }

        List<Map<String, Object>> mapList = new ArrayList<>();

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put(VERSION, "4.3");
        requestParams.put(CAT_ALIAS, downloadZipType.getAlias());
        // Only the page size from FlipInfo is sent in the request map.
        requestParams.put(PAGE_SIZE, fi.getSize());

        // getMallRequestList fills result in place with data, code and message.
        getMallRequestList(new CAPBusinessCustomCtrlBO(), requestParams, mapList, fi, result);

        return result;
    }

    public Map<String, Object> getBusinessColumnList(Integer type, Integer platform, FlipInfo fi) {
        Map<String, Object> result = new HashMap<>();
        if (type == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "type"));
            return result;
        }

        CAPBusinessEnum.ColumnType columnType = CAPBusinessEnum.ColumnType.getEnumByType(type);
        if (columnType == null) {
            result.put("code", "1001");
            result.put("message", MESSAGE5);
            return result;
        }

        List<Map<String, Object>> mapList = new ArrayList<>();

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put(VERSION, "4.3");
        requestParams.put(CAT_ALIAS, columnType.getAlias());
        // Platform is passed through as given, including null.
        requestParams.put(PLATFORM,platform);
        requestParams.put(PAGE_SIZE, fi.getSize());

        getMallRequestList(new CAPBusinessColumnBO(), requestParams, mapList, fi, result);

        return result;
    }


    public Map<String, Object> getBusinessTemplateList(Integer templateType, int clientType, FlipInfo fi) {
        Map<String, Object> result = new HashMap<>();
        if (templateType == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "type"));
            return result;
        }

        CAPBusinessEnum.TemplateType templateTypeEnum = CAPBusinessEnum.TemplateType.getEnumByType(templateType);
        if (templateTypeEnum == null) {
            result.put("code", "1001");
            result.put("message", MESSAGE5);
            return result;
        }

        List<Map<String, Object>> mapList = new ArrayList<>();

        // 首页业务栏目 只通过商城获取
        if (!templateType.equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
            //先获取默认模板列表
            List<Map<String, Object>> presetTemplates = getPresetTemplates(clientType, templateType);
            // The total is raised by the preset count before the mall count is added. For example,
            // with a starting total of 0, 3 presets and a mall count of 20, dataCount becomes
            // "23".
            fi.setTotal(fi.getTotal() + presetTemplates.size());

            // Preset entries come before mall entries in the results list.
            mapList.addAll(presetTemplates);
        }

        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put(VERSION, "4.3");
        requestParams.put(PLATFORM, clientType);
        requestParams.put(CAT_ALIAS, templateTypeEnum.getAlias());
        requestParams.put(PAGE_SIZE, fi.getSize());

        // Reuses the mapList that already holds presets, so the mall entries are appended after
        // them.
        getMallRequestList(new CAPBusinessTemplateBO(), requestParams, mapList, fi, result);

        return result;
    }

    /**
     * 通过商城接口处理列表数据
     */
    private void getMallRequestList(AbstractMallBO abstractMallBO,
                                    Map<String, Object> requestParams,
                                    List<Map<String, Object>> mapList,
                                    FlipInfo fi,
                                    Map<String, Object> result) {
        // A mall failure is caught here, so the caller still gets code 1000 and any entries
        // already in mapList. The error text goes under messageTip rather than message.
        try {
            Map<String, Object> requestData = sendMallListRequest(requestParams);
            List<Map<String, Object>> list = (List<Map<String, Object>>) requestData.get(LIST);
            for (Map<String, Object> map : list) {
                // One BO instance serves every entry; clear resets it so fields from the previous
                // entry do not carry into the next export.
                abstractMallBO.clear();
                abstractMallBO.importFromMallMap(map);
                mapList.add(abstractMallBO.exportToMallMap(0));
            }
            // Adds the mall's count to whatever total FlipInfo already holds, such as the preset
            // count.
            fi.setTotal(fi.getTotal() + CAPParamUtil.getIntValue(requestData, COUNT));

        } catch (BusinessException e) {
            result.put(MESSAGE_TIP, "method {METHOD} error!!! ".replace("{METHOD}", "getBusinessTemplateList") + e.getMessage());
        }

        Map<String, Object> returnData = new HashMap<>();
        returnData.put(RESULTS, mapList);
        // Count and page size are returned as strings.
        returnData.put(DATA_COUNT, String.valueOf(fi.getTotal()));
        returnData.put(PAGE_SIZE,String.valueOf(fi.getSize()));

        result.put("data", returnData);
        // Set after the try block, so code 1000 is reported even when the mall request failed.
        result.put("code", "1000");
        result.put("message", "the operation is success!");
    }


    private Map<String, Object> sendMallListRequest(Map<String, Object> map) throws BusinessException {

        // The access token is added only when a bound mall user exists; otherwise the list request
        // goes out without one.
        CTPCloudAppData ctpCloudAppData = ctpCloudAppDataManager.getBindMallUserData();
        if (ctpCloudAppData != null) {
            // This writes into the request map built by the calling list method.
            map.put("access_token", ctpCloudAppData.getAccessToken());
        }

        Map<String, Object> parameterJson = MallUtil.getMallCommonParams(MallUtil.MallAction.LIST, map);
        Map<String, Object> httpResult = HttpClientUtil.doPost(MallUtil.getRestApiUrl(MallUtil.RestApi.MALL_INDEX), parameterJson);

        if (MallUtil.isRequestSuccess(httpResult)) {
            // The response's data field is read as a string and parsed as JSON; getMallRequestList
            // reads its list and count keys.
            return (Map<String, Object>) JSONUtil.parseJSONString(CAPParamUtil.getString(httpResult, "data"));
        } else {
            String message = MallUtil.getMallErrorMessage(httpResult);
            // Thrown without a code; getMallRequestList catches it and records the text under
            // messageTip.
            throw new BusinessException(message);
        }
    }

    /**
     * 获取预设模板列表
     *
     * @param clientType 客户端类型
     * @return 预设模板列表
     */
    private static List<Map<String, Object>> getPresetTemplates(Integer clientType, Integer templateType) {
        List<Map<String, Object>> mapList = new ArrayList<>();
        // The folder depends on both client type and template type.
        String templateFolder = CAPBusinessTemplateUtil.getPresetTemplateFolder(clientType, templateType);
        // preset.json is appended directly to the folder string, so that string must already end
        // with a path separator.
        String presetConfigPath = templateFolder + PRESET_JSON;
        File filePresetConfig = new File(presetConfigPath);
        String presetConfigStr = FileUtil.readFile(filePresetConfig);
        // Blank file content yields an empty list, so the caller's total is unchanged.
        if (Strings.isBlank(presetConfigStr)) {
            return mapList;
        }

        List<Map<String, Object>> configArray = (List<Map<String, Object>>) JSONUtil.parseJSONString(presetConfigStr);
        // An unparsable config also yields an empty list.
        if (configArray == null) {
            return mapList;
        }

        String contextPath = SystemEnvironment.getContextPath();
        //拼管理端绝对路径
        for (Map<String, Object> map : configArray) {
            // Image paths in the config are relative to the application, so the context path is
            // prefixed. For example, "/app" with "/img/a.png" becomes "/app/img/a.png". Each
            // parsed map is changed in place before being added.
            map.put(IMG, contextPath + CAPParamUtil.getString(map, IMG));
            map.put(THUMB, contextPath + CAPParamUtil.getString(map, THUMB));
            mapList.add(map);
        }

        return mapList;

    }

    /**
     * Injection point for the manager that supplies the bound mall user and the bind-mall result.
     */
    public void setCtpCloudAppDataManager(CTPCloudAppDataManager ctpCloudAppDataManager) {
        this.ctpCloudAppDataManager = ctpCloudAppDataManager;
    }

    /**
     * Injection point for the manager that performs downloads and report template re-keying.
     */
    public void setCapDownloadBaseManager(CAPDownloadBaseManager capDownloadBaseManager) {
        this.capDownloadBaseManager = capDownloadBaseManager;
    }
}
