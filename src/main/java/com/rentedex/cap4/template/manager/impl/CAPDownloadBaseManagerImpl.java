/*
 * Resolves download URLs from a mall REST endpoint, fetches and unpacks the archives, and routes
 * download requests to matching handlers. `download` picks the `CAPDownloadManager` bean whose
 * `getType()` equals the requested zip type. For a URL, `getDownloadUrlVO` first asks
 * `getFreeDownloadInfo` whether the good is free, and only falls back to the paid DOWNLOAD call
 * when it is not. A typical file flow is `downloadMallFile` into a random `.zip` in the template
 * temp folder, then `unzipDownloadFile` into a random sibling folder, then `checkDownloadFolder`
 * to confirm the layout. The report save-as-new path builds parameters for the PC and mobile
 * templates and sends each through `download`. All state is the three setter-injected managers.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessConstant;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPDownloadBaseManager;
import com.rentedex.cap4.template.manager.CAPDownloadManager;
import com.rentedex.cap4.template.manager.CTPCloudAppDataManager;
import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.template.util.mall.Authcode;
import com.rentedex.cap4.template.util.mall.MallUtil;
import com.rentedex.cap4.template.vo.CAPDownloadParamsVO;
import com.rentedex.cap4.template.vo.CAPDownloadUrlVO;
import com.rentedex.cap4.validity.ValidityUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPDownloadBaseManagerImpl implements CAPDownloadBaseManager {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPDownloadBaseManagerImpl.class);

    private CAPBusinessTemplateManager capBusinessTemplateManager;
    private OrgManager orgManager;
    private CTPCloudAppDataManager ctpCloudAppDataManager;

    /**
     * Keys read from the mall's HTTP result map when filling a `CAPDownloadUrlVO`.
     */
    private static final String PARAM_URL = "url";
    private static final String PARAM_PLATFORM = "platform";

    private static final String CODE_PARAMS_ERROR = "1001";
    private static final String CODE_DOWNLOAD_ERROR = "1002";
    private static final String CODE_UNZIP_ERROR = "1003";
    private static final String CODE_REQUEST_ERROR = "1004";
    private static final String CODE_METHOD_ERROR = "1005";

    private static final String MESSAGE2 = "the param goodId is null!!!";
    private static final String MESSAGE8 = "the param is null!!!";
    private static final String MESSAGE10  = "download impl is not exits, please check your type!!!";

    private static final String MESSAGE_METHOD_ERROR = "method {METHOD} error!!! ";
    private static final String METHOD = "{METHOD}";

    /**
     * Keys placed in the request data map that `MallUtil.getMallCommonParams` turns into mall
     * request parameters.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_MEMBER_INFO = "memberInfo";
    /**
     * Looks up every `CAPDownloadManager` bean on each call and hands the request to the first
     * whose `getType()` equals `downloadZipType`. If no bean matches, `result` stays null and
     * error 1005 is thrown. The same error is thrown when the matching manager itself returns
     * null.
     */
    @Override
    public Map<String, Object> download(CAPDownloadParamsVO capDownloadParamsVO) throws BusinessException {
        if(capDownloadParamsVO==null || capDownloadParamsVO.getDownloadZipType()==null){
            throw businessException(CODE_PARAMS_ERROR,MESSAGE8);
        }
        Map<String,Object> result = null;
        Map<String, CAPDownloadManager> map = AppContext.getBeansOfType(CAPDownloadManager.class);
        for(Map.Entry<String,CAPDownloadManager> entry : map.entrySet()){
            if(capDownloadParamsVO.getDownloadZipType().equals(entry.getValue().getType())){
                result = entry.getValue().download(capDownloadParamsVO);
                break;
            }
        }
        if(result==null){
            throw businessException(CODE_METHOD_ERROR, MESSAGE10);
        }
        return result;


    }

    /**
     * Requires `goodId` greater than 0, so 0 or a negative id is rejected with code 1001. The
     * shared `dataMap` carries the access token, when a mall user is bound, and the encoded member
     * info. `getFreeDownloadInfo` adds `goodsId` and `corpId` to this same map, so the paid
     * DOWNLOAD request sends them too.
     */
    @Override
    public CAPDownloadUrlVO getDownloadUrlVO(Long goodId) throws BusinessException {
        if (goodId == null || goodId <= 0) {
            throw businessException(CODE_PARAMS_ERROR,MESSAGE2);
        }
        CTPCloudAppData ctpCloudAppData = ctpCloudAppDataManager.getBindMallUserData();
        Long userId = AppContext.currentUserId();
        Map<String, Object> dataMap = new HashMap<>();
        if (ctpCloudAppData != null) {
            dataMap.put(KEY_ACCESS_TOKEN, ctpCloudAppData.getAccessToken());
        }
        //加密前需先转义
        try {
            // The member info JSON is URL-encoded as UTF-8 before `Authcode.encode`. If encoding
            // throws, the `memberInfo` key is simply absent.
            dataMap.put(KEY_MEMBER_INFO, Authcode.encode(URLEncoder.encode(JSONUtil.toJSONString(getMemberInfo(userId)),"UTF-8")));
        } catch (UnsupportedEncodingException e) {
        }
        // 先查询是否可免费下载
        CAPDownloadUrlVO vo = getFreeDownloadInfo(goodId, dataMap);
        // A null result means the good is not free. Downloading it then requires a bound mall
        // user, otherwise code 1101 is thrown.
        if (vo == null) {
            // 非免费，请求商城下载接口
            if(ctpCloudAppData==null){
                throw businessException("1101", "need bind mall user");
            }
            //获取请求参数
            Map<String, Object> parameterJson = MallUtil.getMallCommonParams(MallUtil.MallAction.DOWNLOAD, dataMap);
            // 发送请求
            Map<String, Object> httpResult = HttpClientUtil.doPost(MallUtil.getRestApiUrl(MallUtil.RestApi.MALL_INDEX), parameterJson);
            //判断是否请求成功
            if (!MallUtil.isRequestSuccess(httpResult)) {
                String message = MallUtil.getMallErrorMessage(httpResult);
                LOGGER.error("method getDownloadUrl is error AND param goodId is " + goodId + " , return message is " + message);
                String mallResult = MallUtil.getRequestMallResult(httpResult);
                //前端跳转商城页面
                if ("-5".equals(mallResult)) {
                    // A mall result of "-5" becomes code 1102, and its message is the good's page
                    // URL from `getMallGoodUrl`, which the front end uses to redirect. Any other
                    // failure becomes code 1004 carrying the mall's error message.
                    throw businessException("1102", getMallGoodUrl(goodId,ctpCloudAppData));
                }
                //需要展示错误信息
                throw businessException(CODE_REQUEST_ERROR, MESSAGE_METHOD_ERROR.replace(METHOD,"getDownloadUrl") + message);
            }
            // `goodId` comes from the argument, while the URL, platform and name come from the
            // response.
            vo = new CAPDownloadUrlVO();
            vo.setGoodId(goodId);
            vo.setUrl(CAPParamUtil.getString(httpResult, PARAM_URL));
            vo.setClient(CAPParamUtil.getString(httpResult, PARAM_PLATFORM));
            vo.setGoodName(CAPParamUtil.getString(httpResult, "goodsName"));
        }

        return vo;
    }

    /**
     * Same helper as in the abstract manager: it returns a coded `BusinessException` for the
     * caller to throw.
     */
    private BusinessException  businessException(String code,String message){
        BusinessException exception = new BusinessException(message);
        exception.setCode(code);
        return exception;
    }

    /**
     * 功能描述：获取免费下载的url
     */
    @Override
    public CAPDownloadUrlVO getFreeDownloadInfo(Long goodId, Map<String, Object> dataMap) {
        // A null map is replaced with a new one. Otherwise the caller's map is changed in place,
        // gaining `goodsId` as a string plus `corpId`.
        if(dataMap==null){
            dataMap = new HashMap<>();
        }
        dataMap.put("goodsId", String.valueOf(goodId));
        dataMap.put("corpId", ValidityUtil.getMplusCorpId());
        Map<String, Object> parameterMap = MallUtil.getMallCommonParams(MallUtil.MallAction.IS_FREE, dataMap);
        Map<String, Object> httpResult = HttpClientUtil.doPost(MallUtil.getRestApiUrl(MallUtil.RestApi.MALL_INDEX), parameterMap);
        CAPDownloadUrlVO vo = null;
        // A VO is returned only when the request succeeded and `isFree` is "1". For example, a
        // success with `isFree` "0" returns null, which `getDownloadUrlVO` treats as paid.
        if (MallUtil.isRequestSuccess(httpResult) && "1".equals(CAPParamUtil.getString(httpResult, "isFree"))) {
            vo = new CAPDownloadUrlVO();
            vo.setUrl(CAPParamUtil.getString(httpResult, PARAM_URL));
            vo.setClient(CAPParamUtil.getString(httpResult, PARAM_PLATFORM));
            vo.setGoodName(CAPParamUtil.getString(httpResult, "goodsName"));
            vo.setGoodId(goodId);
        }
        LOGGER.info("getFreeDownloadInfo result is " + httpResult.toString());
        return vo;

    }

    /**
     * Batch form that reads a `List` under `goodsKeys`. It sends one IS_FREE request per key, each
     * built from a fresh map that holds only `goodsKey` and `corpId`, with no access token or
     * member info. A missing or non-list `goodsKeys` gives an empty map. A key repeated in the
     * list overwrites its earlier entry.
     */
    @Override
    public Map<String, CAPDownloadUrlVO> getFreeDownloadInfo(Map<String, Object> dataMap) {
        Map<String, CAPDownloadUrlVO> result = new HashMap<>();
        if(dataMap==null){
            dataMap = new HashMap<>();
        }
        if(dataMap.containsKey("goodsKeys") && dataMap.get("goodsKeys") instanceof List){
            List<String> goodsKeys = (List<String>)dataMap.get("goodsKeys");
            String goodsKey;
            for(String key:goodsKeys){
                goodsKey = key;
                Map<String, Object> dataMapIn = new HashMap<>();
                dataMapIn.put("goodsKey", goodsKey);
                dataMapIn.put("corpId", ValidityUtil.getMplusCorpId());
                Map<String, Object> parameterMap = MallUtil.getMallCommonParams(MallUtil.MallAction.IS_FREE, dataMapIn);
                Map<String, Object> httpResult = HttpClientUtil.doPost(MallUtil.getRestApiUrl(MallUtil.RestApi.MALL_INDEX), parameterMap);
                CAPDownloadUrlVO vo = null;
                // `&&` binds tighter than `||`, so a VO is recorded either on success or on a
                // failed request whose mall result is "-5". Such goods therefore still appear,
                // with `free` taken from the response.
                if (MallUtil.isRequestSuccess(httpResult) || MallUtil.getRequestMallResult(httpResult)!=null && "-5".equals(MallUtil.getRequestMallResult(httpResult).toString())) {
                    vo = new CAPDownloadUrlVO();
                    vo.setUrl(CAPParamUtil.getString(httpResult, PARAM_URL));
                    vo.setClient(CAPParamUtil.getString(httpResult, PARAM_PLATFORM));
                    vo.setGoodName(CAPParamUtil.getString(httpResult, "goodsName"));
                    vo.setInfoUrl(CAPParamUtil.getString(httpResult, "infoUrl"));
                    vo.setFree(CAPParamUtil.getBoolean(httpResult, "isFree"));
                    vo.setGoodId(CAPParamUtil.getLong(httpResult, "goodsId"));
                    vo.setGoodKey(goodsKey);
                    result.put(goodsKey, vo);
                }
            }

        }

        return result;
    }

    /**
     * Saves into the template temp folder under a random `longUUID` name ending in `.zip`, so
     * concurrent downloads get separate files. If `doHttpFileDownload` returns false, code 1002 is
     * thrown. Otherwise the caller owns the file and its removal.
     */
    @Override
    public File downloadMallFile(String url) throws BusinessException {
        String zipFileName = CAPBusinessTemplateUtil.getTemplateTempFolder() + File.separator + String.valueOf(UUIDLong.longUUID()) + ".zip";
        File zipFile = new File(zipFileName);
        boolean downResult = HttpClientUtil.doHttpFileDownload(url, zipFile);
        if (!downResult) {
            throw businessException(CODE_DOWNLOAD_ERROR,"下载失败！请检查网络设置");
        }
        return zipFile;
    }

    /**
     * Strips macOS leftovers first, so extra entries do not count when the folder is listed. A
     * TEMPLATE archive is accepted when `DIST_STATIC_CONFIG_JSON` sits at the root or inside the
     * first or second listed entry. A COLUMN archive needs `info/config.json`. Any other type
     * returns false.
     */
    @Override
    public boolean checkDownloadFolder(String unZipedFolder,int zipType) {
        //干掉 MAC OS 里面多余的目录
        boolean checkResult = false;
        CAPBusinessTemplateUtil.clearMacOSFile(unZipedFolder);
        if(zipType==CAPBusinessEnum.DownloadZipType.TEMPLATE.getType()){
            //校验第一层
            String singleTemplate = unZipedFolder + File.separator + CAPBusinessConstant.DIST_STATIC_CONFIG_JSON;
            File singleTemplateFile = new File(singleTemplate);
            if(singleTemplateFile.exists()){
                return true;
            }

            File fileTempFolder = new File(unZipedFolder);
            String[] fileTempList = fileTempFolder.list();
            // An empty extracted folder has no second level to check, so it fails.
            if(fileTempList.length==0){
                return false;
            }
            // 校验第二层
            String checkFile = unZipedFolder + File.separator + fileTempList[0] + File.separator + CAPBusinessConstant.DIST_STATIC_CONFIG_JSON;
            File file = new File(checkFile);
            if(file.exists()){
                return true;
            }
            // Only the first two entries are examined, and `File.list` does not guarantee an
            // order. A config file under a third entry is not found.
            if(fileTempList.length>1){
                checkFile = unZipedFolder + File.separator + fileTempList[1] + File.separator + CAPBusinessConstant.DIST_STATIC_CONFIG_JSON;
                file = new File(checkFile);
                if(file.exists()){
                    return true;
                }
            }
        }else if(zipType==CAPBusinessEnum.DownloadZipType.COLUMN.getType()){
            String checkFile = unZipedFolder + File.separator + "info" + File.separator + "config.json";
            File file = new File(checkFile);
            if(file.exists()){
                checkResult = true;
            }
        }
        return checkResult;
    }

    /**
     * Extracts into a new random-named folder beside the downloaded zips and returns that path,
     * which can then go to `checkDownloadFolder`. An `IOException` is logged and rethrown as code
     * 1003.
     */
    @Override
    public String unzipDownloadFile(File zipFile) throws BusinessException {
        String savePath = CAPBusinessTemplateUtil.getTemplateTempFolder();
        String fileBaseName = String.valueOf(UUIDLong.longUUID());
        String unzipToFolder = savePath + File.separator + fileBaseName;
        try {
            ZipUtil.unzip(zipFile, new File(unzipToFolder));
        } catch (IOException e) {
            LOGGER.error("method downloadFileAndUnzip is unzip exception  zip is " + zipFile.getName(), e);
            throw businessException(CODE_UNZIP_ERROR,"文件解压失败");
        }
        return unzipToFolder;

    }

    /**
     * Collects the member's ids as strings, together with the names of the department, post and
     * unit, for the mall request. On a `BusinessException` the error is logged and the map built
     * so far is returned. If `getMemberById` throws, the map is empty; if a later lookup throws,
     * only the earlier keys are present.
     */
    @Override
    public Map<String,Object> getMemberInfo(Long userId){
        Map<String,Object> memberObject = new HashMap<>();
        try {
            V3xOrgMember v3xOrgMember = orgManager.getMemberById(userId);
            memberObject.put("memberId",String.valueOf(userId));
            memberObject.put("departName",orgManager.getDepartmentById(v3xOrgMember.getOrgDepartmentId()).getName());
            memberObject.put("departId",String.valueOf(v3xOrgMember.getOrgDepartmentId()));
            memberObject.put("postName",orgManager.getPostById(v3xOrgMember.getOrgPostId()).getName());
            memberObject.put("postID",String.valueOf(v3xOrgMember.getOrgPostId()));
            memberObject.put("telNum",v3xOrgMember.getTelNumber());
            memberObject.put("orgName",orgManager.getUnitById(v3xOrgMember.getOrgAccountId()).getName());
            memberObject.put("orgId",String.valueOf(v3xOrgMember.getOrgAccountId()));
            memberObject.put("memberName",v3xOrgMember.getName());
            memberObject.put("accountName",v3xOrgMember.getLoginName());
            memberObject.put("dogNo", CAPBusinessUtil.getDogNo());
        } catch (BusinessException e) {
            LOGGER.error("method getMemberInfo is get member error AND userId is " + userId, e);
        }
        return memberObject;
    }


    /**
     * Builds the detail URL for the new or old mall layout. When a binding exists, either passed
     * in or looked up when the argument is null, the detail URL is wrapped as the encoded
     * `back_url` of a login-token URL. This signs the user in before they reach the good.
     */
    @Override
    public String getMallGoodUrl(Long goodId, CTPCloudAppData ctpCloudAppData) {
        String url;
        if (MallUtil.isNewMall()) {
            url = MallUtil.CLOUD_MALL_URL + String.format(MallUtil.MallAction.NEW_DETAIL.action, goodId);
        } else {
            url = MallUtil.CLOUD_MALL_URL + String.format(MallUtil.MallAction.OLD_DETAIL.action, goodId);
        }
        ctpCloudAppData = ctpCloudAppData == null ? ctpCloudAppDataManager.getBindMallUserData() : ctpCloudAppData;
        if (ctpCloudAppData != null) {
            StringBuilder homeUrl = new StringBuilder(MallUtil.CLOUD_APP_URL);
            homeUrl.append("/portal.php?m=user&a=loginToken&access_token=");
            homeUrl.append(ctpCloudAppData.getAccessToken());
            homeUrl.append("&back_url=");
            homeUrl.append(URLEncoder.encode(url));
            return homeUrl.toString();
        }
        return url;

    }

    /**
     * Looks up the PC and mobile custom templates separately and reports each one found under `pc`
     * or `mobile`. A platform with no template leaves its key absent, and a map with neither is
     * returned empty.
     */
    @Override
    public Map<String, Object> reportTemplateSaveAsNew(Long bizId, Long oldDataId, Long newDataId, int templateType) {
        Map<String,Object> map = new HashMap<>(2);
        //防止某一个为空
        //PC
        CAPBusinessTemplateBO pcBO = capBusinessTemplateManager.getCustomTemplateBO(bizId, oldDataId,templateType, CAPBusinessEnum.Platform.PC.getType());
        //Mobile
        CAPBusinessTemplateBO mobileBo = capBusinessTemplateManager.getCustomTemplateBO(bizId, oldDataId,templateType, CAPBusinessEnum.Platform.MOBILE.getType());
        if(pcBO!=null){
            map.put("pc",doReportTemplateSaveAsNew(bizId,Long.valueOf(pcBO.getId()),newDataId));
        }
        if(mobileBo!=null){
            map.put("mobile",doReportTemplateSaveAsNew(bizId,Long.valueOf(mobileBo.getId()),newDataId));
        }
        return map;
    }
    /**
     * Builds a TEMPLATE-type request with `downloadType` 3 and sends it through `download`. A
     * `BusinessException` is turned into `code` and `message` entries instead of being thrown, so
     * one failing platform does not stop the other.
     */
    private  Map<String, Object>  doReportTemplateSaveAsNew(Long bizId, Long oldTemplateId, Long newDataId) {
        CAPDownloadParamsVO vo = new CAPDownloadParamsVO();
        vo.setDownloadZipType(CAPBusinessEnum.DownloadZipType.TEMPLATE.getType());
        vo.setDownloadType(3);
        vo.setTemplateId(oldTemplateId);
        vo.setNewDataId(newDataId);
        vo.setEggId(bizId);
        Map<String, Object> result = new HashMap<>();
        try {
            result = download(vo);
        } catch (BusinessException e) {
            result.put("code", e.getCode());
            result.put("message", e.getMessage());
        }
        return result;
    }
    /**
     * Setter injection. `getDownloadUrlVO` and `getMallGoodUrl` need the cloud app data manager,
     * `getMemberInfo` needs the org manager, and `reportTemplateSaveAsNew` needs the template
     * manager.
     */
    public void setCtpCloudAppDataManager(CTPCloudAppDataManager ctpCloudAppDataManager) {
        this.ctpCloudAppDataManager = ctpCloudAppDataManager;
    }

    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }

    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }
}
