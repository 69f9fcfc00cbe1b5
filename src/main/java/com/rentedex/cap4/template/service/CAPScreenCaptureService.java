/*
 * Captures rendered pages as PNG images through PhantomJSUtil and returns the Base64 text in one
 * of three ways: as is, wrapped in an HTML img tag, or kept in a static in-memory cache keyed by a
 * generated long id. doScreenCaptureToCache stores each image and records a timestamp for it in
 * timeOutMap. getScreenCaptureImgBase64 reads an image back and refreshes that timestamp. The
 * first successful cache write starts a CleanTimeOutCacheExecutor thread, which every 20 minutes
 * drops entries whose timestamp is at least 30 minutes old.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.PhantomJSUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;

/**
 * 表单截图相关操作 入口
 *
 */
public class CAPScreenCaptureService {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPScreenCaptureService.class);
    /**
     * Result code and message reported by doScreenCaptureToCache when the image was captured and
     * cached.
     */
    private static final String CODE = "5000";
    private static final String MESSAGE = "this option is success!";

    /**业务处理**/
    private static final String CODE1 = "5001";
    /**
     * Format template whose %s receives the name of the missing parameter;
     * getScreenCaptureImgBase64 also returns the formatted text as plain output for a blank key.
     */
    private static final String MESSAGE1 = "this param %s is null!";
    private static final String CODE2 = "5002";
    private static final String MESSAGE2 = "PhantomJSUtil doScreenCapture is error";
    /**业务处理**/

    /**业务处理参数KEY**/
    private static final String URL = "url";
    private static final String SCREEN_PARAMS = "screenParams";
    private static final String EXT_PARAMS = "extParams";
    private static final String IMG_BASE64_KEY = "imgBase64Key";
    private static final String IMG_BASE64 = "imgBase64";
    /**业务处理参数KEY**/

    private static final Map<String, String> IMG_BASE64S = new ConcurrentHashMap<>();
    /**
     * Last store or read time in milliseconds for each cache key; the cleaner thread compares it
     * against timeOut to decide eviction.
     */
    private Map<String, Long> timeOutMap = new ConcurrentHashMap<>();

    /**
     * Created with the service instance but started only from doScreenCaptureToCache.
     */
    private final Thread thread = new Thread(new CleanTimeOutCacheExecutor());

    /**
     * Cache lifetime: 1000 * 60 * 30 = 1,800,000 ms, that is 30 minutes since the last store or
     * read.
     */
    private static final int timeOut = 1000 * 60 * 30;
    /**
     * Shared flag that marks the cleaner as started and also keeps its loop running while it is
     * true.
     */
    private static final AtomicBoolean threadStartState = new AtomicBoolean(false);

    private static final String IMG_BASE64_PREFIX = "data:image/png;base64,";

    /**
     * 如果当前 有权限就先给当前用户加上授权使用
     * @param params
     * @return
     */
    public String doFormDataContentScreenCapture(Map<String,Object> params){
        String rightId = CAPParamUtil.getString(params, "rightId");
        String moduleId = CAPParamUtil.getString(params, "moduleId");
        String moduleType = CAPParamUtil.getString(params, "moduleType");
        HttpServletRequest request = AppContext.getRawRequest();
        // The caller's token header, when non-blank, is passed on to the capture inside
        // screenParams.
        String token = request.getHeader("token");
        StringBuilder url = new StringBuilder(CAPBusinessUtil.getCtxServerHost(request,true));
        url.append("common/cap4/template/display/pc/form/dist/index.html");
        url.append("#/browse?rightId=");
        // A blank rightId becomes an empty query value, while moduleId and moduleType are appended
        // as they are, so a null value shows up as the text null.
        url.append(Strings.isBlank(rightId) ? "" : rightId);
        url.append("&moduleId=");
        url.append(moduleId);
        url.append("&moduleType=");
        url.append(moduleType);
        url.append("&printFlag=true&screenCapture=true");
        url.append("&from=");
        url.append(CAPBusinessEnum.FormOpenFrom.ORIGINAL_FORM.getKey());
        Map<String,Object> screenParams = new HashMap<>();
        if(Strings.isNotBlank(token)) {
            screenParams.put("token", token);
        }
        if(params.get("captureType") != null) {
            screenParams.put("captureType", params.get("captureType"));
        }
        // Form access for the module is added for the current user only when both moduleId and
        // rightId are present; a non-numeric moduleId makes Long.valueOf throw.
        if(Strings.isNotBlank(moduleId) && Strings.isNotBlank(rightId)) {
            CAPFormUtil.addFormAccessControl(Long.valueOf(moduleId), AppContext.getCurrentUser().getId());
        }
        String img = PhantomJSUtil.doScreenCapture(url.toString(),screenParams,new HashMap<>());
        StringBuilder  html = new StringBuilder();
        html.append("<img src=\"");
        // A blank capture result yields an img tag with an empty src rather than an error.
        html.append(Strings.isBlank(img) ? ""  : ("data:image/png;base64," + img));
        html.append("\" />");
        return html.toString();
    }
    /**
     * 基于phantomJs的截屏服务接口
     * @param params
     * @return 返回截屏图片的base64字符串。
     */
    public String doScreenCapture(Map<String,Object> params){
        String result = null;
        String url = (String) params.get(URL);
        Map<String,Object> screenParams = (Map<String,Object>) params.get(SCREEN_PARAMS);
        Map<String,Object> extParams = (Map<String,Object>) params.get(EXT_PARAMS);
        // Returns null only when both url and screenParams are missing; if either one is given,
        // the capture goes ahead.
        if (Strings.isBlank(url) && screenParams == null){
            return result;
        }
        String imgBase64 = PhantomJSUtil.doScreenCapture(url,screenParams,extParams);
        return imgBase64;
    }
    /**
     * 基于phantomJs的截屏服务接口，将截屏结果缓存。
     * @param params
     * @return 返回结果信息，成功时data中包含缓存key及截屏图片的base64字符串。
     */
    public Map<String,Object> doScreenCaptureToCache(Map<String,Object> params){

        Map<String,Object> result = new HashMap<>();
        result.put("code",CODE);
        result.put("message",MESSAGE);
        String url = (String) params.get(URL);
        Map<String,Object> screenParams = (Map<String,Object>) params.get(SCREEN_PARAMS);
        Map<String,Object> extParams = (Map<String,Object>) params.get(EXT_PARAMS);
        if (Strings.isBlank(url) && screenParams == null){
            result.put("code",CODE1);
            result.put("message", String.format(MESSAGE1, new Object[]{URL + " or " + SCREEN_PARAMS}));
            return result;
        }
        String imgBase64 = PhantomJSUtil.doScreenCapture(url,screenParams,extParams);
        if (Strings.isBlank(imgBase64)){
            result.put("code",CODE2);
            result.put("message", MESSAGE2);
            return result;
        }
        // The key is a generated long turned into text, and the cached value carries the data URI
        // prefix, so data returns a string usable directly as an img src.
        String imgBase64Key = String.valueOf(UUIDLong.longUUID());
        IMG_BASE64S.put(imgBase64Key, IMG_BASE64_PREFIX + imgBase64);
        timeOutMap.put(imgBase64Key,System.currentTimeMillis());
        Map<String,Object> data = new HashMap<>();
        result.put("data",data);
        data.put(IMG_BASE64_KEY,imgBase64Key);
        data.put(IMG_BASE64,IMG_BASE64S.get(imgBase64Key));
        // The cleaner is started on the first successful cache write; once the flag is set this
        // branch is skipped, so later calls do not start the thread again.
        if(!threadStartState.get()){
            threadStartState.set(true);
            thread.start();
        }
        return result;
    }
    /***
     * 获取缓存中的截屏图片
     * @param imgBase64Key
     * @return
     */
    public String getScreenCaptureImgBase64(String imgBase64Key){
        if (Strings.isBlank(imgBase64Key)){
            return String.format(MESSAGE1, new Object[]{(IMG_BASE64_KEY)});
        }
        String imgBase64 = IMG_BASE64S.get(imgBase64Key);
        // Reading a key resets its 30-minute expiry; the timestamp is written even when no image
        // is cached under that key.
        timeOutMap.put(imgBase64Key,System.currentTimeMillis());
        return imgBase64;
    }

    /**
     * Evicts expired cache entries in a loop while threadStartState is true, sleeping between
     * passes; any exception, including an interrupt during sleep, is logged and ends the loop for
     * good.
     */
    protected class CleanTimeOutCacheExecutor implements Runnable {

        @Override
        public void run() {
            try {
                while(threadStartState.get()){
                    // Removing entries while iterating a ConcurrentHashMap key set is allowed and
                    // does not throw ConcurrentModificationException.
                    Iterator iterator = timeOutMap.keySet().iterator();
                    while(iterator.hasNext()){
                        String imgBase64Key = (String) iterator.next();
                        Long time = timeOutMap.get(imgBase64Key);
                        Long currentTimeMillis = System.currentTimeMillis();
                        // Example: an image stored when the thread starts and never read survives
                        // the pass at 20 minutes (20 < 30) and is removed on the pass at 40
                        // minutes.
                        if(currentTimeMillis >= time + timeOut){
                            IMG_BASE64S.remove(imgBase64Key);
                            timeOutMap.remove(imgBase64Key);
                            LOGGER.info("清理截图缓存:"+imgBase64Key);
                        }
                    }
                    // 1000 * 60 * 60 / 3 = 1,200,000 ms, one pass every 20 minutes, so an entry
                    // can outlive its 30 minutes by up to one interval.
                    long sleepTime = 1000 * 60 * 60 / 3;
                    Thread.sleep(sleepTime);
                }
            } catch (Exception e) {
                LOGGER.error("清理截图缓存异常",e);
            }
        }
    }
}
