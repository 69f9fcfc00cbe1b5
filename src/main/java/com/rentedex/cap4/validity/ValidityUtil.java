/*
 * Helpers for app licensing: the corp id and name of the bound mplus account, fetched through the
 * mplusApi bean, and the fixed end date used for unlimited licences. MPLUS_CORP_ID is a shared
 * cache. It is filled when the class loads and overwritten by each getMplusCorpId call, including
 * the call inside isValidMplusAccount.
 */
package com.rentedex.cap4.validity;

import com.rentedex.apps.mplus.api.MplusApi;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 应用许可相关的工具：云联企业信息（来自云联账号）、不限期的到期日
 */
public class ValidityUtil {

    private static final Log LOGGER = LogFactory.getLog(ValidityUtil.class);

    /**
     * 不限期许可的到期日（yyyy-MM-dd），列表中不显示
     */
    public static final String MAX_END_DATE_STR = "2099-12-31";

    /**
     * 云联企业信息中的企业Id、企业名称
     */
    public static final String CORP_ID_KEY = "corpId";
    public static final String CORP_NAME_KEY = "corpName";

    /**
     * 云联企业Id，没有绑定云联账号时为空串；每次取企业信息时刷新
     */
    public static volatile String MPLUS_CORP_ID = "";

    static {
        // Runs the lookup once when the class loads. Since failures are caught and give "", a
        // missing service does not stop the class from loading.
        getMplusCorpId();
    }

    private ValidityUtil() {
    }

    /**
     * 云联企业信息，没有云联账号或取不到时返回null
     */
    private static Map<String, String> getCorpInfo() {
        try {
            MplusApi mplusApi = (MplusApi) AppContext.getBean("mplusApi");
            if (mplusApi == null) {
                return null;
            }
            // The map is returned as the API gives it; its keys are read with CORP_ID_KEY and
            // CORP_NAME_KEY.
            return mplusApi.getCorpInfo();
        } catch (BusinessException e) {
            LOGGER.warn("get mplus corp info error: " + e.getMessage());
            return null;
        } catch (RuntimeException e) {
            LOGGER.warn("get mplus corp info error: " + e.getMessage());
            return null;
        }
    }

    /**
     * 云联企业Id，没有云联账号时返回空串
     */
    public static String getMplusCorpId() {
        Map<String, String> corpInfo = getCorpInfo();
        String corpId = corpInfo == null ? null : corpInfo.get(CORP_ID_KEY);
        corpId = corpId == null ? "" : corpId;
        // Every call overwrites the shared field, so a later failed lookup resets it to "".
        MPLUS_CORP_ID = corpId;
        return corpId;
    }

    /**
     * 云联企业名称，没有云联账号时返回空串
     */
    public static String getMplusCorpName() {
        // Unlike getMplusCorpId, this does not update MPLUS_CORP_ID.
        Map<String, String> corpInfo = getCorpInfo();
        String corpName = corpInfo == null ? null : corpInfo.get(CORP_NAME_KEY);
        return corpName == null ? "" : corpName;
    }

    /**
     * 是否有合法的云联账号（能取到企业Id）
     */
    public static boolean isValidMplusAccount() {
        // Each call does a fresh lookup and refreshes MPLUS_CORP_ID. An id made only of whitespace
        // counts as no account.
        return StringUtils.isNotBlank(getMplusCorpId());
    }
}
