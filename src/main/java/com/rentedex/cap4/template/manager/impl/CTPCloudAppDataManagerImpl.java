/*
 * Manages each user's stored mall binding record and keeps its access token current. The save,
 * update, delete and lookup methods wrap the DAO, turning a null argument or a BusinessException
 * into false or null after logging, so callers check return values instead of catching.
 * getBindMallUserData loads the current user's record and checks whether its token has expired. If
 * the refresh deadline has also passed, it deletes the record. Otherwise it posts a refresh_token
 * grant to the mall token endpoint and stores the new token. getBindMallResult then turns that
 * record, or its absence, into a coded result map.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.dao.CTPCloudAppDataDAO;
import com.rentedex.cap4.template.manager.CTPCloudAppDataManager;
import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.template.util.mall.MallUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Strings;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 用途：CAP云资源应用数据类型实现
 */
public class CTPCloudAppDataManagerImpl implements CTPCloudAppDataManager {

    //静态日志类
    private static final Log logger = CtpLogFactory.getLog(CTPCloudAppDataManagerImpl.class);

    //CAP云资源应用数据数据访问类
    private CTPCloudAppDataDAO ctpCloudAppDataDAO;

    //组织模型接口类
    private OrgManager orgManager;

    /**
     * Key for the avatar URL in the data returned when no binding exists.
     */
    private static final String KEY_AVATAR_IMAGE_URL = "avatar";

    /**
     * 方法作用：保存CAP云资源应用数据方法
     * @param ctpCloudAppData 请求数据
     * @return 是否保存成功（成功：true，失败：false）
     */
    @Override
    public boolean saveCTPCloudAppData(CTPCloudAppData ctpCloudAppData) {
        // A null record returns false without touching the DAO.
        if (ctpCloudAppData == null) {
            return false;
        }
        try {
            ctpCloudAppDataDAO.saveCTPCloudAppData(ctpCloudAppData);
            return true;
        }catch (BusinessException e){
            // Only the exception message and the record's toString are logged, without a stack
            // trace.
            logger.error("method saveCTPCloudAppData is error "+e.getMessage()+
                    " AND param ctpCloudAppData is" + ctpCloudAppData.toString());
            return false;
        }
    }


    /**
     * 方法作用：修改CAP云资源应用数据方法
     * @param ctpCloudAppData 请求数据
     * @return 是否修改成功（成功：true，失败：false）
     */
    @Override
    public boolean updateCTPCloudAppData(CTPCloudAppData ctpCloudAppData) {
        if (ctpCloudAppData == null) {
            return false;
        }
        try {
            ctpCloudAppDataDAO.updateCTPCloudAppData(ctpCloudAppData);
            return true;
        }catch (BusinessException e){
            logger.error("method updateCTPCloudAppData is error "+e.getMessage()+
                    " AND param ctpCloudAppData is" + ctpCloudAppData.toString());
            return false;
        }
    }


    /**
     * 方法作用：删除CAP云资源应用数据方法
     * @param ctpCloudAppData 请求数据
     * @return 是否删除成功（成功：true，失败：false）
     */
    @Override
    public boolean deleteCTPCloudAppData(CTPCloudAppData ctpCloudAppData) {
        if (ctpCloudAppData == null) {
            return false;
        }
        try {
            ctpCloudAppDataDAO.deleteCTPCloudAppData(ctpCloudAppData);
            return true;
        }catch (BusinessException e){
            logger.error("method deleteCTPCloudAppData is error "+e.getMessage()+
                    " AND param ctpCloudAppData is" + ctpCloudAppData.toString());
            return false;
        }
    }

    /**
     * 方法作用：根据用户id删除CAP云资源应用数据方法
     * @param userId 用户id
     * @return 是否删除成功（成功：true，失败：false）
     */
    @Override
    public boolean deleteCTPCloudAppDataByUserId(Long userId) {
        // Stays false for a null userId, in which case the DAO is not called, and also when the
        // DAO throws.
        boolean result = false;
        if (userId != null) {
            try {
                ctpCloudAppDataDAO.deleteCTPCloudAppDataByUserId(userId);
                result = true;
            }catch (BusinessException e){
                logger.error("method deleteCTPCloudAppDataByUserId is error "+e.getMessage()+
                        " AND param userId is "+ userId);
            }
        }
        return result;
    }

    /**
     * 方法作用：获取CAP云资源应用数据信息方法
     * @param memberId 人员id
     * @return 返回CAP云资源应用数据信息类型
     */
    @Override
    public CTPCloudAppData getCTPCloudAppDataByMemberId(Long memberId) {
        // A null memberId returns null, the same value used for "no record" and for a DAO failure.
        if (memberId == null) {
            return null;
        }
        try {
            return ctpCloudAppDataDAO.getCTPCloudAppDataByMemberId(memberId);
        }catch (BusinessException e){
            logger.error("method getCTPCloudAppDataByMemberId is error "+e.getMessage()+
                    " AND param id is"+ memberId);
            return null;
        }

    }

    @Override
    public void unbindMall(Long memberId) {
        if(memberId == null){
            // Without an id, the binding of the user making the call is removed.
            memberId = AppContext.currentUserId();
        }
        logger.info("unbindMall id is "+memberId);
        // The boolean result is discarded, so a failed delete is visible only in the log.
        deleteCTPCloudAppDataByUserId(memberId);
    }

    @Override
    public CTPCloudAppData getBindMallUserData() {
        User user = AppContext.getCurrentUser();
        // The record goes through two time checks: the token is expired once its lifetime has
        // elapsed since the apply time, and it can no longer be refreshed once the refresh time
        // has passed.
        CTPCloudAppData ctpCloudAppData = getCTPCloudAppDataByMemberId(user.getId());
        //检测token是否失效
        if(ctpCloudAppData != null && isOverTokenTime(ctpCloudAppData)){
            //token失效，检测是否超过刷新时间
            if(isOverRefreshTime(ctpCloudAppData)){
                //已超过刷新时间，删除记录
                deleteCTPCloudAppData(ctpCloudAppData);
                // Clearing the local variable makes the caller see the user as unbound.
                ctpCloudAppData = null;
            }else {
                //刷新token数据
                ctpCloudAppData = referenceToken(ctpCloudAppData);
            }
        }
        // The result can also be null when the refresh call returns no access_token; in that case
        // the stored record is neither deleted nor changed.
        return ctpCloudAppData;
    }


    /**
     * 方法作用：获绑定数据返回结果
     * @param ctpCloudAppData 请求数据
     * @return 返回数据
     */
    @Override
    public Map<String, Object> getBindMallResult(CTPCloudAppData ctpCloudAppData) {
        //返回mapper
        Map<String,Object> result = new HashMap<>();
        User user = AppContext.getCurrentUser();
        // With no binding, code 1101 is returned together with the user's avatar URL and phone
        // number.
        if(ctpCloudAppData == null){
            String imageUrl = Functions.getAvatarImageUrl(user.getId());
            String mobile = "";
            try {
                // If the member lookup throws, mobile stays the empty string and the response is
                // still built.
                V3xOrgMember member = orgManager.getMemberById(user.getId());
                mobile = member.getTelNumber();
            } catch (BusinessException e) {
                logger.error("Cloud Auth method checkBindMall is error ,user is "+user.getId(),e);
            }
            Map<String,Object> data = new HashMap<>();
            data.put(KEY_AVATAR_IMAGE_URL,imageUrl);
            data.put("mobile",mobile);
            result.put("code","1101");
            result.put("message","need bind mall user");
            result.put("data",data);
        }else {
            // With a binding, code 1000 is returned and the record object itself becomes the data.
            result.put("code","1000");
            result.put("message","the operation is success!!!");
            result.put("data",ctpCloudAppData);
        }
        return result;
    }


    /**
     * 方法作用：获取用户token
     * @param ctpCloudAppData 请求数据
     * @return 返回数据
     */
    private CTPCloudAppData referenceToken(CTPCloudAppData ctpCloudAppData) {
        String scope = "";

        //token 请求参数
        Map<String,Object> param = new HashMap<>();
        // A standard OAuth 2.0 refresh_token grant, authenticated with the mall client id and
        // secret constants from MallUtil.
        param.put("grant_type","refresh_token");
        param.put("refresh_token",ctpCloudAppData.getRefreshToken());
        param.put("client_id",MallUtil.CLIENT_ID);
        param.put("client_secret",MallUtil.CLIENT_SECRET);
        if(!Strings.isBlank(scope)){
            param.put("scope",scope);
        }
        Map<String, Object> jsonObject = HttpClientUtil.doPost(MallUtil.TOKEN_LOCATION,param);
        // Only the key names of the response are logged, so token values do not reach the log.
        logger.info("Cloud Auth method referenceToken request result keys are "+jsonObject.keySet());
        String accessToken = CAPParamUtil.getString(jsonObject,"access_token");
        //access_token为空表示授权失败
        if(accessToken == null){
            // A missing access_token makes the method return null, and the stored record is left
            // as it was.
            ctpCloudAppData = null;
        }else {
            // Only the access token and apply time change; the refresh token, expiresIn and
            // refresh time are kept. Resetting the apply time to now restarts the expiry window
            // that isOverTokenTime measures.
            ctpCloudAppData.setAccessToken(accessToken);
            long nowTimetill = System.currentTimeMillis();
            Date current = new Date(nowTimetill);
            ctpCloudAppData.setApplyTime(current);
            updateCTPCloudAppData(ctpCloudAppData);
        }
        return ctpCloudAppData;
    }

    /**
     * 方法作用：校验token是否失效的方法
     * @param data 请求数据
     * @return 是否失效，是：true，否：false
     */
    private boolean isOverTokenTime(CTPCloudAppData data) {
        // Default lifetime, used when expiresIn is null: 30 days, or 2,592,000 seconds.
        long expiresInt = 30 * 24 * 60 * 60L;
        boolean result = false;
        long now = System.currentTimeMillis();
        long apply = data.getApplyTime().getTime();
        // Elapsed seconds, truncated by integer division. For example, 7,200.9 s after applying
        // with expiresIn 7200 gives 7200, which counts as expired because the test is >=.
        long time = (now - apply) / 1000L;
        Long expiresIn = data.getExpiresIn();
        if(expiresIn != null){
            expiresInt = expiresIn;
        }
        if(time >= expiresInt){
            result = true;
        }
        return result;
    }

    /**
     * 方法作用：校验token是否到刷新限制时间的方法
     * @param data 请求数据
     * @return 是否失效，是：true，否：false
     */
    private boolean isOverRefreshTime(CTPCloudAppData data) {
        boolean result = false;
        long now = System.currentTimeMillis();
        // refreshTime is an absolute deadline; the token counts as no longer refreshable from that
        // instant onward.
        long refresh = data.getRefreshTime().getTime();
        if(now >= refresh){
            result = true;
        }
        return result;
    }

    /**
     * Setter injection for the DAO that every persistence method here depends on.
     */
    public void setCtpCloudAppDataDAO(CTPCloudAppDataDAO ctpCloudAppDataDAO) {
        this.ctpCloudAppDataDAO = ctpCloudAppDataDAO;
    }

    /**
     * Setter injection for the organization manager used to read the member's phone number.
     */
    public void setOrgManager(OrgManager orgManager) {
        this.orgManager = orgManager;
    }
}
