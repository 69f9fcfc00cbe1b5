/*
 * Installs a custom control package through the control manager, choosing one of two routes from
 * the request. If the extra map contains a fileId key, an already uploaded offline package is
 * looked up through fileManager and installed directly. Otherwise the current user's member info
 * is encoded and sent with the good id to fetch download info. A null answer yields code 1102 with
 * a mall link. A URL leads to downloading the zip into a cluster public folder, installing it, and
 * deleting the temporary file in a finally block. Install failures are logged and rethrown with
 * code 1005.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.form.control.ControlManager;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.template.util.mall.Authcode;
import com.rentedex.cap4.template.vo.CAPDownloadParamsVO;
import com.rentedex.cap4.template.vo.CAPDownloadUrlVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 用途：CAP自定义控件实现
 */
public class CAPDownloadManager4CustomCtrl extends CAPDownloadAbstractManager {

    //静态日志类
    private static final Log LOGGER = CtpLogFactory.getLog(CAPDownloadManager4CustomCtrl.class);
    /**
     * Map key under which the encoded member info is sent when asking for free download info.
     */
    private static final String KEY_MEMBER_INFO = "memberInfo";

    /**
     *
     * @param vo 数据
     * @return 返回执行结果
     * @throws BusinessException 各种业务异常 {@link com.rentedex.ctp.common.exceptions.BusinessException}
     */
    @Override
    public Map<String, Object> download(CAPDownloadParamsVO vo) throws BusinessException {
        // Start time for the elapsed-time log at the end; the offline-install branch returns early
        // and never writes that log.
        long startTime  = System.currentTimeMillis();
        Map<String,Object> result = new HashMap<>();
        // The offline branch is chosen by the presence of the fileId key alone, even when its
        // value is null.
        if(vo.getExtraMap()!=null&&vo.getExtraMap().containsKey("fileId")){
            Long fileId = CAPParamUtil.getLong(vo.getExtraMap(),"fileId");
            // A null fileId becomes 0, so the lookup runs with id 0 rather than null.
            fileId = fileId==null?0:fileId;
            String fileName = CAPParamUtil.getString(vo.getExtraMap(),"fileName");
            //从商城下载的离线安装包的时候
            try {
                // If no file comes back or it does not exist on disk, nothing is installed and the
                // same empty result map is returned.
                File importFile = fileManager.getFile(fileId, DateUtil.currentDate());
                if(importFile != null && importFile.exists()){
                    ControlManager controlManager = (ControlManager) AppContext.getBean("controlManager");
                    Map<String, Object> map = new HashMap<>();
                    // Only the package file is passed on this route; no goods id, name or free
                    // flag is set.
                    map.put("contrlPackage",importFile);
                    controlManager.setupContrl(map);
                }
                return result;
            } catch (BusinessException e) {
                LOGGER.error("控件"+fileName+"离线安装失败："+e.getMessage(),e);
                throw businessException("1005","控件安装失败！" + e.getMessage());
            }
        }
        // The member info is turned into JSON, URL-encoded as UTF-8, and then passed through
        // Authcode.encode. Every Java platform must support UTF-8, so the empty catch is not
        // expected to run.
        Long userId = AppContext.currentUserId();
        Map<String, Object> dataMap = new HashMap<>();
        try {
            dataMap.put(KEY_MEMBER_INFO,
                    Authcode.encode(URLEncoder.encode(JSONUtil.toJSONString(capDownloadBaseManager.getMemberInfo(userId)),"UTF-8")));
        } catch (UnsupportedEncodingException ignored) {}
        // A null return means no download info is available for this good, which is handled below.
        CAPDownloadUrlVO capDownloadUrlVO = capDownloadBaseManager.getFreeDownloadInfo(vo.getGoodId(),dataMap);
        File toFile = null;
        try {
            String goodName = "";
            String url = "";
            // isFree becomes true only together with a URL, and installation needs a non-blank
            // URL, so every install on this route sends goodsIsFree "1".
            boolean isFree = false;
            if(capDownloadUrlVO!=null){
                goodName = capDownloadUrlVO.getGoodName();
                url = capDownloadUrlVO.getUrl();
                isFree = true;
            }else {
                // In this case url stays "", so the download is skipped and this code-1102 map is
                // returned.
                result.put("code","1102");
                result.put("goodUrl",capDownloadBaseManager.getMallGoodUrl(vo.getGoodId(),null));
                result.put("message","downloadCustomCtrl get cloudResource is null.need buy it on mall");
            }
            // A null or blank URL skips installation; if the info object was present, the result
            // map comes back empty.
            if (url!=null&& Strings.isNotBlank(url)) {

                File customCtrlFolder = SystemEnvironment.getClusterPublicFolder("capCustomCtrls");
                // For example, good id 42 with good name "Chart" is saved as 42-Chart.zip.
                String fileName = vo.getGoodId()+"-"+goodName+".zip";
                toFile = new File(customCtrlFolder, fileName);

                boolean downloadResult = HttpClientUtil.doHttpFileDownload(url, toFile);

                if(!downloadResult){
                    //记录异常详情
                    LOGGER.error("method downLoadCustomCtrl is download error , params is " + vo.toString());
                    //抛出异常消息
                    throw businessException("1002",
                            "method {METHOD} error!!! ".replace("{METHOD}", "downloadMallFile"));
                }

                ControlManager controlManager = (ControlManager) AppContext.getBean("controlManager");
                Map<String, Object> map = new HashMap<>();
                map.put("goodsId",String.valueOf(vo.getGoodId()));
                map.put("goodsName",goodName);
                map.put("contrlPackage",toFile);
                map.put("goodsIsFree",isFree?"1":"0");
                controlManager.setupContrl(map);
            }
        }catch (BusinessException e) {
            LOGGER.error("method downLoadCustomCtrl is error , params goodId " + vo.toString() + " , " + e.getMessage(), e);
            throw businessException("1005", "控件安装失败！" + e.getMessage());
        }finally {
            // toFile is set before the download starts, so the zip is deleted after success, a
            // failed download, or a failed install; it stays null only when no download was
            // attempted.
            if(toFile!=null){
                //删除附件
                FileUtil.deleteFile(toFile);
                LOGGER.info("delete control file:"+toFile.getName());
            }
        }
        LOGGER.info("download customCtrl use time " + (System.currentTimeMillis() - startTime) + " ms , params " + vo.toString());
        return result;
    }

    @Override
    public Integer getType() {
        // Reports the CUSTOM_CTRL download zip type as this manager's type.
        return CAPBusinessEnum.DownloadZipType.CUSTOM_CTRL.getType();
    }

}
