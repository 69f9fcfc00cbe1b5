/*
 * Builds request parameters for the cloud app store and mall services, reads their result maps,
 * and checks whether cloud endpoints can be reached. Base URLs come from system properties with
 * fixed defaults, and most endpoint constants are derived from CLOUD_APP_URL when the class loads.
 * Store API parameters carry a JSON payload that is URL-encoded and passed through Authcode before
 * it is stored under code; getDecodeParams applies the reverse steps. A response counts as
 * successful when its result entry equals "1". An error response that reports a failed access
 * token check unbinds the mall.
 */
package com.rentedex.cap4.template.util.mall;

import com.rentedex.cap4.template.manager.CTPCloudAppDataManager;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;

/**
 * 商城帮助类
 */
public class MallUtil {
    private static final Log logger = CtpLogFactory.getLog(MallUtil.class);

    /**
     * Read once at class load, with a blank property falling back to the default host. The final
     * endpoint constants below are concatenated from this value at that same time, so assigning
     * the field later does not change them.
     */
    public static String CLOUD_APP_URL = Strings.isBlank(AppContext.getSystemProperty("cloudapp.userCenter")) ? "https://chome.example" : AppContext.getSystemProperty("cloudapp.userCenter");
    public static String CLOUD_MALL_URL = Strings.isBlank(AppContext.getSystemProperty("cloudapp.newMallCloudUrl")) ? "http://cmall.example" : AppContext.getSystemProperty("cloudapp.newMallCloudUrl");

    //获取令牌
    public static final String TOKEN_LOCATION = CLOUD_APP_URL + "/OAuth/token.php";
    //控制台应用 ID
    public static String CLIENT_ID = AppContext.getSystemProperty("cloudapp.clientId");
    //控制台应用 Secret
    public static String CLIENT_SECRET = AppContext.getSystemProperty("cloudapp.clientSecret");
    //获取授权码
    public static final String CODE_LOCATION = CLOUD_APP_URL + "/OAuth/authorize.php";

    public static final String RESPONSE_TYPE = "code";
    public static final String STORE_API_URL = CLOUD_APP_URL + "/apiPortal.php";
    public static final String STORE_REST_URL = CLOUD_APP_URL + "/rest/";
    /**
     * Sent as appID; getStroreParams, getMallExperParams and getMallCommonParams write the literal
     * 9 instead, so changing this constant alone does not change them.
     */
    public static final int APP_ID = 9;

    public static final String SUCCESS_CODE = "1";

    public static final String MALL_RESULT = "result";

    public static final String NEED_BUY_CODE = "-5";

    /**
     * 请求商城的Action定义
     */
    public enum MallAction {
        /**
         * Each constant holds the path sent as the action parameter; OLD_DETAIL and NEW_DETAIL
         * contain a %s placeholder.
         */
        LIST("Api/Cap4/index")
        , INFO("Api/Cap4/info")
        , IS_FREE("Api/Cap4/isFree")
        , DOWNLOAD("Portal/GoodsFile/interfaceDownUrl")
        , MAVERICK_BUYING_BY_ORG("Api/Cap4/getMaverickBuyingByOrg")
        , OLD_DETAIL("/tp/portal/goods/index/id/%s")
        , NEW_DETAIL("/goods-%s")
        , IDENTIFY_UNIT_PWD("identifyUnitAndGetPw");
        ;

        public String action;

        private MallAction(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    public static boolean isNewMall() {
        return CLOUD_MALL_URL.indexOf("cmall") > 0;
    }


    /**
     * 商城cmall的接口定义
     */
    public enum RestApi {
        MALL_INDEX("mall/index") // 商城首页
        , HOME_INDEX("index/index") // 用户中心首页
        , UC_GET_ORG_BY_DOG_NO("ucenter/getOrgByDogNo")
        ;

        public String apiUrl;

        private RestApi(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        public String getApiUrl() {
            return apiUrl;
        }
    }

    public static String getRestApiUrl(RestApi restApi) {
        // Joins the rest base and the path, e.g. UC_GET_ORG_BY_DOG_NO gives CLOUD_APP_URL +
        // "/rest/ucenter/getOrgByDogNo".
        return STORE_REST_URL + restApi.getApiUrl();
    }


    public static String getRequestMallResult(Map<String, Object> requestResult) {
        if (requestResult == null) {
            return null;
        }

        // Converts the result entry with toString, so a numeric 1 and the string "1" both become
        // "1"; a missing entry gives null.
        return requestResult.get(MALL_RESULT) != null ? requestResult.get(MALL_RESULT).toString() : null;
    }





    public static Map<String,Object> getMallOrdersIdParams(String ordersId){
    	Map<String,Object> json=new HashMap<String,Object>();
        json.put("m", "orderV2");
        json.put("a", "querySn");
        json.put("appID", APP_ID);
    	// Timestamp in seconds: the millisecond time divided by 1000, with integer division
    	// dropping the remainder.
    	json.put("time", DateUtil.currentDate().getTime()/1000);
        json.put("order_sn", ordersId);
        return json;
    }
    
    public static Map<String,Object> getStroreParams(String m,String a,Map<String,Object> code){
    	Map<String,Object> obj=new HashMap<String,Object>();
    	obj.put("m",m);
    	obj.put("a",a);
    	obj.put("appID", 9);
    	obj.put("time", DateUtil.currentDate().getTime()/1000);

    	// The JSON payload is URL-encoded, passed through Authcode.encode, then URL-encoded again;
    	// getDecodeParams undoes these steps in reverse order.
    	String encodeString=URLEncoder.encode(Authcode.encode(URLEncoder.encode(JSONUtil.toJSONString(code))));
    	obj.put("code",encodeString);
    	return obj;
    }
    
    /**
     * get decode params
     */
    public static Map<String,Object> getDecodeParams(String codeString) {
    	// Removes the outer URL encoding, applies Authcode.decode, then removes the inner URL
    	// encoding before parsing the JSON into a map.
    	codeString = Authcode.decode(URLDecoder.decode(codeString));
    	codeString = URLDecoder.decode(codeString);
    	Map<String,Object> obj = (Map<String,Object>)JSONUtil.parseJSONString(codeString);
    	return obj;
    }
    /**
     * 同步商城获取uid
     */
    public static String getStoreId(Long uid,String phoneNum){
    	// Every failure path returns an empty string rather than null: blank input, a non-success
    	// result, or any exception during the post.
    	if (uid == null || Strings.isBlank(phoneNum)) {
			logger.error("getStoreId 失败，入参为空");
			return "";
		}
    	Map<String,Object>code=new HashMap<>();
    	code.put("mobile", phoneNum);
    	code.put("app_uid", uid);
    	Map<String,Object>parameter= getStroreParams("user","synchro",code);
    	try {
    		Map<String, Object> result = HttpClientUtil.doPost(STORE_API_URL,parameter);
    		// Compares the raw value rather than going through isRequestSuccess, so only the
    		// string "1" counts here, not a numeric 1.
    		if ("1".equals(result.get("result"))) {
    			return (String) result.get("mallUid");
    		} else {
    			logger.error("获取商城用户失败:" + result.get("message"));
    			return "";
    		}
		} catch (Exception e) {
			logger.error("获取商城用户失败:url=" + STORE_API_URL + ",异常信息" + e.getMessage());
			return "";
		}
    }
    
    public static Map<String,Object> getMallExperParams(Map<String,Object> code,String addOrUpdate){
    	// Any value other than "add", including null, selects the update action.
    	boolean isAdd = "add".equals(addOrUpdate);

    	Map<String,Object> params=new HashMap<String,Object>();
    	if(isAdd){
    		params.put("a", "add");
    	}else{
    		params.put("a", "update");
    	}

    	params.put("m", "exper");
    	params.put("appID", 9);
    	params.put("time", DateUtil.currentDate().getTime()/1000);

    	String encodeString=URLEncoder.encode(Authcode.encode(URLEncoder.encode(JSONUtil.toJSONString(code))));
    	params.put("code", encodeString);

    	return params;
    }

    /**
     * 请求商城的通用参数封装
     */
    public static Map<String, Object> getMallCommonParams(MallAction mallAction, Map<String,Object> params) {
        Map<String, Object> obj = new HashMap<>();

        // A null action, as getOrgInfoByDogNo passes, leaves out action and actionDefine.
        // actionDefine is the lower-cased enum name, e.g. IS_FREE becomes is_free.
        if (mallAction != null) {
            obj.put("action", mallAction.getAction());
            obj.put("actionDefine", mallAction.name().toLowerCase());
        }
        
        obj.put("time", DateUtil.currentDate().getTime() / 1000);

        // params must not be null, since it is read directly here; only these three keys are
        // copied into the top-level map.
        if (params.get("app_uid") != null) {
            obj.put("app_uid", params.get("app_uid"));
        }

        if (params.get("mall_uid") != null) {
            obj.put("mall_uid", params.get("mall_uid"));
        }

        if (params.get("access_token") != null) {
            obj.put("access_token", params.get("access_token"));
        }
        // The code value is encoded from obj before appID and params are added, so it carries only
        // action, actionDefine, time and the copied ids.
        String encodeString = URLEncoder.encode(Authcode.encode(JSONUtil.toJSONString(obj)));

        obj.put("appID", 9);
        obj.put("params", params);
        // 日志中屏蔽访问令牌
        Map<String, Object> logParams = new HashMap<>(params);
        if (logParams.containsKey("access_token")) {
            logParams.put("access_token", "******");
        }
        Map<String, Object> logObj = new HashMap<>(obj);
        if (logObj.containsKey("access_token")) {
            logObj.put("access_token", "******");
        }
        logObj.put("params", logParams);
        logger.info("request mall . params is " + logObj);
        // code is added only after logging, so the encoded payload never appears in the log line.
        obj.put("code", encodeString);

        return obj;
        
        
    }

    public static String getMallErrorMessage(Map<String, Object> httpResult) {
        if (httpResult == null) {
            return "mall request return null";
        }
        String message = httpResult.get("message") != null ? String.valueOf(httpResult.get("message")) : null;
        if (Strings.isBlank(message)) {
            logger.error("mall request error ,no message " + httpResult.toString());
            message = "mall service exception";
        }

        // An accessTokenCheck of "0", as a string or a number, unbinds the mall through the
        // ctpCloudAppDataManager bean before the message is returned.
        if (httpResult.get("accessTokenCheck") != null && "0".equals(String.valueOf(httpResult.get("accessTokenCheck")))) {
            CTPCloudAppDataManager ctpCloudAppDataManager = (CTPCloudAppDataManager) AppContext.getBean("ctpCloudAppDataManager");
            ctpCloudAppDataManager.unbindMall(null);
        }

        return message;
    }


    public static boolean isRequestSuccess(Map<String, Object> map) {
        if (map == null) {
            return false;
        } else {
            return SUCCESS_CODE.equals(getRequestMallResult(map));
        }
    }

    public static Map<String, Object> getOrgInfoByDogNo(String dogNo) {
        Map<String, Object> map = new HashMap<>();
        map.put("dogNo", dogNo);
        Map<String, Object> parameterJson = getMallCommonParams(null, map);

        Map<String, Object> httpResult = HttpClientUtil.doPost(MallUtil.getRestApiUrl(MallUtil.RestApi.UC_GET_ORG_BY_DOG_NO), parameterJson);

        // A null or non-success response returns null; the data entry is cast to a map without
        // checking its type.
        if (MallUtil.isRequestSuccess(httpResult)) {
            return (Map<String, Object>) httpResult.get("data");
        }
        return null;
    }









    /**
     * Connect timeout in milliseconds, applied to each URL checked.
     */
    private static final int timeOutMillSeconds = 2000;

    /**
     * @param urls URL地址，可以是http的，也可以是https 的
     * @return boolean 联通性，true可以连接，false不可连接
     * @description 检测URL的是否可以连通
     */
    public static boolean isCloudConnect(String... urls) {
        // Null or empty input returns true without checking anything. Otherwise URLs are opened in
        // order, and the first failure returns false and skips the rest.
        if (urls != null && urls.length > 0) {
            for (int i = 0; i < urls.length; i++) {
                try {
                    URL url = new URL(urls[i]);
                    URLConnection co = url.openConnection();
                    co.setConnectTimeout(timeOutMillSeconds);
                    if (co instanceof HttpURLConnection) {
                        HttpURLConnection conn = (HttpURLConnection) co;
                        conn.setRequestMethod("GET");
                        conn.setInstanceFollowRedirects(false);
                    }

                    // Success means connect() returned without throwing; no response code is read,
                    // and redirects are not followed.
                    co.connect();
                    logger.info(urls[i] + "连接可用");
                } catch (Exception e1) {
                    logger.error(urls[i] + "连接失败！", e1);
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean isCloudConnect() {
        // Reads the property directly, so CLOUD_MALL_URL's default is not used. A missing property
        // makes new URL throw, which is logged as a failed connection and gives false.
        String newMallCloudUrl = AppContext.getSystemProperty("cloudapp.newMallCloudUrl");
        return MallUtil.isCloudConnect(newMallCloudUrl);
    }

    public static void main(String[] args) {

        boolean res = MallUtil.isCloudConnect("https://cmall.example");
        System.out.println(res);

    }

    /**
     * 用于https网络请求的证书校验，使用平台默认的证书校验
     */
    public static class MyX509TrustManager implements X509TrustManager {
        /**
         * Delegates every check to the platform default X509 trust manager, looked up once per
         * instance.
         */
        private final X509TrustManager defaultTrustManager = getDefaultTrustManager();

        private static X509TrustManager getDefaultTrustManager() {
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore initializes the factory with the JVM default trust store.
                factory.init((KeyStore) null);
                for (TrustManager tm : factory.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                // Construction fails with IllegalStateException if the factory errors or offers no
                // X509 manager.
                throw new IllegalStateException(e);
            }
            throw new IllegalStateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
            defaultTrustManager.checkClientTrusted(arg0, arg1);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
            defaultTrustManager.checkServerTrusted(arg0, arg1);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }
}
