/*
 * Installs a custom button package through ButtonManager.setupButton, taking the package either
 * from an uploaded file or from a zip fetched over HTTP. When the extra map carries a fileId, that
 * file is installed and an empty map is returned. Otherwise the current user's member info is
 * encoded and sent to the free download lookup. A hit supplies the URL and marks the goods free; a
 * miss falls back to the cloud resource record, whose relative download path is prefixed with the
 * mplusApi domain. The zip is saved into the cluster public folder, checked to lie inside it,
 * installed, and then deleted in the finally block whether or not the install succeeded.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.apps.mplus.api.MplusApi;
import com.rentedex.cap4.form.button.ButtonManager;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.template.util.mall.Authcode;
import com.rentedex.cap4.template.vo.CAPDownloadParamsVO;
import com.rentedex.cap4.template.vo.CAPDownloadUrlVO;
import com.rentedex.cap4.validity.po.CAPCloudResource;
import com.rentedex.cap4.validity.service.CloudResourceManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPDownloadManager4BindButton extends  CAPDownloadAbstractManager {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPDownloadManager4BindButton.class);


    /**
     * Key under which the encoded member info is placed in the request data for the free download
     * lookup.
     */
    private static final String KEY_MEMBER_INFO = "memberInfo";

    @Override
    public Map<String, Object> download(CAPDownloadParamsVO vo) throws BusinessException {
        long startTime = System.currentTimeMillis();

        Map<String, Object> result = new HashMap<String, Object>();
        // Offline install path: only fileId and fileName are read from the extra map, and the
        // method returns here without touching the mall or cloud lookups.
        if(vo.getExtraMap() != null && vo.getExtraMap().containsKey("fileId")){
            Long fileId = com.rentedex.cap4.template.util.CAPParamUtil.getLong(vo.getExtraMap(),"fileId");
            // A missing fileId becomes 0 and is passed on to fileManager.getFile rather than being
            // rejected here.
            fileId = fileId == null ? 0L : fileId.longValue();
            String fileName  = CAPParamUtil.getString(vo.getExtraMap(),"fileName");
            try {
                File importFile = fileManager.getFile(fileId,DateUtil.currentDate() );
                // A null or nonexistent file is skipped, so the call still returns the empty map
                // without installing anything.
                if (importFile != null && importFile.exists()) {
                    ButtonManager buttonManager = ((ButtonManager)AppContext.getBean("buttonManager"));
                    Map<String,Object> map =  new HashMap<String,Object>();
                    map.put("buttonPackage" , importFile);
                    buttonManager.setupButton(map);
                }
            } catch (BusinessException e) {
                // Only BusinessException is caught; it is rethrown as code 1005 carrying the
                // original message, and fileName appears only in the log.
                LOGGER.error("按钮"+fileName+"离线安装失败："+e.getMessage(),e);
                throw businessException("1005", "按钮安装失败！"+e.getMessage());
            }
            return result;
        }

        Long userId = AppContext.currentUserId();
        Map<String ,Object> dataMap = new HashMap<String,Object>();
        try {
            // The member info is serialized to JSON, URL-encoded as UTF-8 and then passed through
            // Authcode.encode; if encoding throws, the map is left without memberInfo and the
            // lookup still runs.
            dataMap.put(KEY_MEMBER_INFO , Authcode.encode(URLEncoder.encode(JSONUtil.toJSONString(capDownloadBaseManager.getMemberInfo(userId)), "UTF-8")));
        } catch (UnsupportedEncodingException e) { }

        // A non-null result means the goods can be downloaded free; null sends the flow to the
        // cloud resource branch.
        CAPDownloadUrlVO capDownloadUrlVO = capDownloadBaseManager.getFreeDownloadInfo(vo.getGoodId(),dataMap);

        File toFile = null;
        try {
            // These defaults stay empty when no URL is found, so the download block below is
            // skipped and the result map is returned as filled so far.
            String goodName="";
            String url = "";
            boolean isFree = false;
            if (capDownloadUrlVO != null) {
                goodName = capDownloadUrlVO.getGoodName();
                url = capDownloadUrlVO.getUrl();
                isFree = true;
            }else {
                CloudResourceManager cloudResourceManager = ((CloudResourceManager) AppContext.getBean("cloudResourceManager"));
                MplusApi  mplusApi = ((MplusApi) AppContext.getBean("mplusApi"));
                CAPCloudResource cloudResource = cloudResourceManager.getCloudResourceByGoodsId(String.valueOf(vo.getGoodId()));

                // With no cloud resource the result carries code 1102 and the mall goods link; url
                // stays empty, so nothing is downloaded and this is returned as a normal result
                // rather than thrown.
                if (cloudResource == null) {
                    result.put("code","1102");
                    result.put("goodUrl", capDownloadBaseManager.getMallGoodUrl(vo.getGoodId(),null));
                    result.put("message", "downloadCustomCtrl get cloudResource is null.need buy it on mall");
                } else if (Strings.isBlank(cloudResource.getDownloadUrl())) {
                    result.put("code","1008");
                    result.put("message","downloadCustomCtrl get cloudResource download url is null");
                }else {
                    goodName = cloudResource.getGoodsName();
                    url = mplusApi.getDomain() + cloudResource.getDownloadUrl();
                }
            }

            if (url != null&&Strings.isNotBlank(url)) {
                File customButtonFolder = SystemEnvironment.getClusterPublicFolder("capCustomCtrls");
                // The zip is named goodId-goodName.zip, e.g. goodId 42 and goodName "Print" give
                // "42-Print.zip"; goodName comes from lookup data, which is why the path is
                // checked next.
                String fileName = vo.getGoodId()+"-"+goodName+".zip";

                File targetFile = new File(customButtonFolder, fileName);
                // This check fails before toFile is assigned, so the finally block then has
                // nothing to delete.
                if (!isInsideFolder(customButtonFolder, targetFile)) {
                    LOGGER.error("method " + "downLoadCustomCtrl" + " file name error , params is " + vo.toString());
                    throw businessException("1002", "method {METHOD} error!!! ".replace("{METHOD}", "downloadMallFile"));
                }
                // From this assignment on, the finally block deletes the file, including when the
                // download itself fails.
                toFile = targetFile;
                boolean downloadResult = HttpClientUtil.doHttpFileDownload(url,toFile);
                if (!downloadResult) {
                    LOGGER.error("method " + "downLoadCustomCtrl" + " is download error , params is " + vo.toString());
                    throw businessException("1002", "method {METHOD} error!!! ".replace("{METHOD}", "downloadMallFile"));
                }

                ButtonManager buttonManager = ((ButtonManager)AppContext.getBean("buttonManager"));
                Map<String,Object> map =  new HashMap<String,Object>();
                map.put("goodsId",String.valueOf(vo.getGoodId()));
                map.put("goodsName",goodName);
                map.put("buttonPackage" , toFile);
                // "1" when the URL came from the free download lookup, "0" when it came from the
                // cloud resource record.
                map.put("goodsIsFree",isFree ? "1":"0");

                buttonManager.setupButton(map);


            }
        } catch (BusinessException e) {
            LOGGER.error("method " + "downLoadCustomCtrl" + " is error , params goodId " + vo.toString() + " , "+e.getMessage(), e);
            throw businessException("1005", "按钮安装失败！"+e.getMessage());
        } finally {
            if (toFile != null) {
                FileUtil.deleteFile(toFile);
                LOGGER.info("delete control file:" + toFile.getName());
            }
        }

        LOGGER.info("download customCtrl use time " + (System.currentTimeMillis() - startTime) + " ms , params " + vo.toString());
        return result;
    }



    @Override
    public Integer getType() {
        return CAPBusinessEnum.DownloadZipType.CUSTOM_BIND_BUTTON.getType();
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. The separator is
     * appended so that a sibling such as ".../capCustomCtrlsOld/a.zip" does not match the base
     * ".../capCustomCtrls/". An IOException counts as outside, which makes download throw code
     * 1002.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

}
