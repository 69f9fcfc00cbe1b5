/*
 * Binds the current user to a mall account by phone and then runs an OAuth authorization-code
 * login against it, keeping every step's progress in the user's session. A client first gets a
 * four-digit image code from getRandomImg. It sends that code with a mobile number to sendCode,
 * which asks the mall API to text a code and stores that code, the mobile and the send time in
 * session. bindMallUser checks the texted code, registers or updates the mall user and returns an
 * authorization URL. The mall then returns to certificated with a code, which is exchanged for
 * tokens that are persisted through the data manager. getAuthState lets the client poll the
 * session outcome: "2" pending, "1" success, "0" fail.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.template.manager.CTPCloudAppDataManager;
import com.rentedex.cap4.template.po.CTPCloudAppData;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.template.util.RandomVerifyImgCodeUtil;
import com.rentedex.cap4.template.util.mall.Authcode;
import com.rentedex.cap4.template.util.mall.MallUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.ReqUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.oltu.oauth2.client.request.OAuthClientRequest;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

public class CAPMallOAuthService {

	private static final Log logger = CtpLogFactory.getLog(CAPMallOAuthService.class);

	/**
	 * Set only through setCtpCloudAppDataManager, so it must be injected before checkBindMall or
	 * certificated runs.
	 */
	private CTPCloudAppDataManager ctpCloudAppDataManager;
	/**
	 * Looked up from the application context once, when the service is constructed.
	 */
	private OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");

	/**
	 * In seconds, this is both the countdown returned by sendCode and the validity window
	 * checkCode allows for an SMS code.
	 */
	private static final int SEND_CODE_INTERVAL = 120;
	private static final String KEY_CLOUD_SMS_TIME = "CLOUD_SMS_TIME";//session中保存的发送验证码的时间key
	private static final String KEY_CLOUD_SMS_CODE = "CLOUD_SMS_CODE";//session中保存的发送验证码的验证码key
	private static final String KEY_CLOUD_SMS_MOBILE = "CLOUD_SMS_MOBILE";//session中保存的发送验证码的手机号key
	private static final String KEY_CLOUD_SMS = "CLOUD_SMS";//session中保存的发送验证码的map的key

	private static final String KEY_CODE = "code";
	private static final String KEY_MOBILE = "mobile";
	private static final String KEY_IMG_CODE = "imgcode";
	private static final String KEY_CLOUD_IMAGE_CODE = "CLOUD_IMAGE_CODE";
	private static final String KEY_CLOUD_AUTH_STATE = "CLOUD_AUTH_STATE";
	private static final String KEY_CLOUD_BIND_RESULT = "CLOUD_BIND_RESULT";
	private static final String AUTH_STATE_SUCCESS = "1";//认证状态成功
	private static final String AUTH_STATE_FAIL = "0";//认证状态失败
	private static final String AUTH_STATE_DOING = "2";//认证状态正在认证
	private static final String CODE_PARAMS_ERROR = "1001";//前台传参错误
	private static final String CODE_METHOD_ERROR = "1003";//代码问题
	private static final String CODE_REQUEST_ERROR = "1004";//请求应用中心错误
	private static final String MESSAGE1 = "certificated the code is null!!!";
	private static final String MESSAGE2 = "certificated get token request is error!!!";
	private static final String MESSAGE3 = "certificated query is error!!!";
	private static final String MESSAGE4 = "authorize is error!!!";
	private static final String MESSAGE5 = "应用中心账号创建失败";
	private static final String MESSAGE6 = "图形验证码错误";
	private static final String MESSAGE7 = "未发送验证码";
	private static final String MESSAGE8 = "验证码已过期";
	private static final String MESSAGE9 = "验证码不正确";
	private static final String MESSAGE10 = "手机号为空";
	private static final String MESSAGE11 = "generate image error";
	private static final String MESSAGE12 = "手机号错误";

	//获取图形验证码
	public Map<String, Object> getRandomImg(Integer w, Integer h) {
		Map<String, Object> result = new HashMap<String, Object>();

		// Four characters, each drawn from the ten digits.
		String imgcode = RandomVerifyImgCodeUtil.generateVerifyCode(4, "0123456789");//随机生成验证码
		String imageStr = RandomVerifyImgCodeUtil.getRandomBase64Image(imgcode, w, h);//图形验证码
		// On a blank image nothing is written to session, so any image code stored earlier stays
		// valid.
		if (Strings.isBlank(imageStr)) {
			result.put(KEY_CODE, CODE_METHOD_ERROR);
			result.put("message", MESSAGE11);
			return result;
		}
		// Replaces any earlier image code; sendCode and checkImgCode compare user input against
		// this value.
		AppContext.putSessionContext(KEY_CLOUD_IMAGE_CODE, imgcode);
		result.put(KEY_CODE, "1000");
		result.put("message", "the operation is success!!!");
		result.put("data", imageStr);

		return result;
	}

	//获取绑定(授权)状态
	public Map<String, Object> getAuthState() {
		Map<String, Object> result = new HashMap<String, Object>();

		String state = (String) AppContext.getSessionContext(KEY_CLOUD_AUTH_STATE);
		// A missing state means no outcome has been recorded yet (sendCode clears it), so the
		// client is told the attempt is still pending.
		state = state == null ? AUTH_STATE_DOING : state;

		result.put(KEY_CODE, "1000");
		result.put("message", "the operation is success!!!");
		result.put("data", state);

		return result;
	}

	/**
	 * 检测绑定商城的用户信息
	 */
	public Map<String, Object> checkBindMall() {

		//判断系统中有无绑定商城用户信息
		CTPCloudAppData ctpCloudAppData = ctpCloudAppDataManager.getBindMallUserData();

		return ctpCloudAppDataManager.getBindMallResult(ctpCloudAppData);
	}

	public Map<String, Object> sendCode(Map<String, Object> map) {
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Object> param = new HashMap<String, Object>();

		// String.valueOf turns an absent key into the text "null", which is not blank and so
		// passes the check below.
		String mobile = String.valueOf(map.get(KEY_MOBILE));
		String imgcode = String.valueOf(map.get(KEY_IMG_CODE));

		if (Strings.isBlank(mobile)) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE12);
			return result;
		}

		// An exact, case-sensitive match is required, and it fails when the session holds no image
		// code at all.
		if (Strings.isBlank(imgcode) || !imgcode.equals(AppContext.getSessionContext(KEY_CLOUD_IMAGE_CODE))) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE6);
			return result;
		}

		//清除session中的认证状态
		AppContext.removeSessionArrribute(KEY_CLOUD_AUTH_STATE);

		param.put("appId", 9);
		param.put("code", Authcode.encode(mobile));
		param.put("param", mobile);
		param.put("m", "accountbind");
		param.put("a", "send_code");

		Map<String, Object> httpResult = HttpClientUtil.doPost(MallUtil.STORE_API_URL, param);
		// Only a result of exactly "1" counts as a successful send; every other response takes the
		// error branch.
		if ("1".equals(CAPParamUtil.getString(httpResult, "result"))) {
			Map<String, Object> jsonObject = new HashMap<>();
			// Whole seconds, the same unit checkCode uses when it measures the code's age.
			jsonObject.put(KEY_CLOUD_SMS_TIME, System.currentTimeMillis() / 1000);//发送的时间
			jsonObject.put(KEY_CLOUD_SMS_CODE, CAPParamUtil.getString(httpResult, KEY_CODE));//返回的验证码
			jsonObject.put(KEY_CLOUD_SMS_MOBILE, mobile);//发送的手机号

			AppContext.putSessionContext(KEY_CLOUD_SMS, jsonObject);
			// The image code is consumed only after a successful send, so a second SMS needs a
			// fresh image code.
			AppContext.removeSessionArrribute(KEY_CLOUD_IMAGE_CODE);

			result.put(KEY_CODE, "1000");
			result.put("message", "the operation is success!!!");
			result.put("data", SEND_CODE_INTERVAL);

			if (MallUtil.CLOUD_APP_URL.indexOf("test") > -1) {
				result.put("TODO", jsonObject);
			}
		} else {
			// On failure the stored SMS data and the image code stay as they were.
			String message = MallUtil.getMallErrorMessage(httpResult);
			result.put(KEY_CODE, CODE_REQUEST_ERROR);
			result.put("message", message);
		}

		return result;
	}

	//校验验证码是否有效
	public Map<String, Object> checkCode(String mobile, String code) {
		Map<String, Object> result = new HashMap<String, Object>();

		if (Strings.isBlank(mobile)) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE10);
			return result;
		}

		if (Strings.isBlank(code)) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE9);
			return result;
		}

		// Holds the map written by sendCode; it is absent if no send succeeded in this session or
		// if bindMallUser already consumed it.
		Map<String, Object> sessionData = (Map<String, Object>) AppContext.getSessionContext(KEY_CLOUD_SMS);
		if (sessionData == null) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE7);
			return result;
		}

		Long sendTime = CAPParamUtil.getLong(sessionData, KEY_CLOUD_SMS_TIME);
		Long nowTime = System.currentTimeMillis() / 1000;

		// Example: a code sent at 1000 s and checked at 1120 s is 120 s old and accepted; at 1121
		// s it is 121 s old and expired.
		if (sendTime == null || nowTime - sendTime > SEND_CODE_INTERVAL) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE8);
			return result;
		}

		String sessionCode = CAPParamUtil.getString(sessionData, KEY_CLOUD_SMS_CODE);
		String sessionMobile = CAPParamUtil.getString(sessionData, KEY_CLOUD_SMS_MOBILE);

		// Both the mobile and the code must equal the values stored at send time, so a code texted
		// to one number cannot confirm another. A success does not remove the session data.
		if (mobile.equals(sessionMobile) && code.equals(sessionCode)) {
			result.put(KEY_CODE, "1000");
			result.put("message", "the operation is success!!!");
		} else {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE9);
		}

		return result;
	}

	//校验图形验证码是否有效
	public Map<String, Object> checkImgCode(String imgcode) {
		Map<String, Object> result = new HashMap<String, Object>();

		// Same test as in sendCode, but a match here leaves the image code in session.
		if (Strings.isBlank(imgcode) || !imgcode.equals(AppContext.getSessionContext(KEY_CLOUD_IMAGE_CODE))) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE6);
			return result;
		}

		result.put(KEY_CODE, "1000");
		result.put("message", "the operation is success!!!");
		return result;
	}

	//绑定商城用户
	public Map<String, Object> bindMallUser(Map<String, Object> map) {
		Map<String, Object> result = new HashMap<String, Object>();

		String mobile = String.valueOf(map.get(KEY_MOBILE));
		String code = String.valueOf(map.get(KEY_CODE));

		if (Strings.isBlank(mobile)) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE10);
			return result;
		}

		if (Strings.isBlank(code)) {
			result.put(KEY_CODE, CODE_PARAMS_ERROR);
			result.put("message", MESSAGE9);
			return result;
		}

		// checkCode repeats the blank checks and then checks expiry and match; on failure its own
		// result map is returned unchanged.
		Map<String, Object> checkCodeResult = checkCode(mobile, code);
		String checkCodeState = CAPParamUtil.getString(checkCodeResult, KEY_CODE);
		if (!"1000".equals(checkCodeState)) {
			return checkCodeResult;
		}

		Map<String, Object> jsonObject = createOrUpdateMallUser(mobile);
		String state = CAPParamUtil.getString(jsonObject, "state");

		// The mall's bind response counts as usable when state is "1" or "0"; any other value,
		// including a missing one, is treated as an account-creation failure.
		if (!"1".equals(state) && !"0".equals(state)) {
			result.put(KEY_CODE, CODE_METHOD_ERROR);
			result.put("message", MESSAGE5);
			return result;
		}
		// Removing the SMS data stops the code from being reused. The pending state and the bind
		// response are then kept for the redirect step, whose saveOrUpdate reads the bind
		// response.
		AppContext.removeSessionArrribute(KEY_CLOUD_SMS);
		AppContext.putSessionContext(KEY_CLOUD_AUTH_STATE, AUTH_STATE_DOING);
		AppContext.putSessionContext(KEY_CLOUD_BIND_RESULT, jsonObject);
		return authorize(CAPParamUtil.getString(jsonObject, "userid"));
	}

	public Map<String, Object> authorize(String uid) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			// Only builds the authorization URL; no request is sent here, and the client navigates
			// to the returned location.
			OAuthClientRequest outh2Request = getOuth2RequestByUid(uid);

			result.put(KEY_CODE, "1000");
			result.put("message", "the operation is success!!!");
			result.put("data", outh2Request.getLocationUri());

		} catch (OAuthSystemException e) {
			logger.error("Cloud Auth method authorize is error AND param uid is " + uid, e);
			result.put(KEY_CODE, CODE_METHOD_ERROR);
			result.put("message", MESSAGE4);
		}

		return result;
	}

	public Map<String, Object> certificated(HttpServletRequest request) {

		Map<String, Object> result = new HashMap<String, Object>();

		result.put(KEY_CODE, "1000");
		result.put("message", "the operation is success!!!");

		// The authorization code the mall appends when it redirects the user back.
		String code = ReqUtil.getString(request, "code");
		if (Strings.isBlank(code)) {
			AppContext.putSessionContext(KEY_CLOUD_AUTH_STATE, AUTH_STATE_FAIL);

			result.put(KEY_CODE, CODE_METHOD_ERROR);
			result.put("message", MESSAGE1);
			return result;
		}
		String scope = "";

		Map<String, Object> param = new HashMap<String, Object>();
		param.put("grant_type", "authorization_code");
		param.put("code", code);
		param.put("client_id", MallUtil.CLIENT_ID);
		param.put("client_secret", MallUtil.CLIENT_SECRET);
		if (!Strings.isBlank(scope)) {
			param.put("scope", scope);
		}

		//post方式
		Map<String, Object> jsonObject = HttpClientUtil.doPost(MallUtil.TOKEN_LOCATION, param);
		// Only an explicit "false" counts as failure; a response without isSuccess continues as a
		// success.
		if ("false".equals(CAPParamUtil.getString(jsonObject, "isSuccess"))) {
			logger.error("Cloud Auth certificated request token is fail . code is " + code + " , request data is " + jsonObject.toString());
			// A success already recorded in this session is not replaced by a later failure.
			if (!AUTH_STATE_SUCCESS.equals(AppContext.getSessionContext(KEY_CLOUD_AUTH_STATE))) {
				AppContext.putSessionContext(KEY_CLOUD_AUTH_STATE, AUTH_STATE_FAIL);
			}

			result.put(KEY_CODE, CODE_REQUEST_ERROR);
			result.put("message", MESSAGE2);
			result.put("data", jsonObject);
			return result;
		}

		Long memberId = AppContext.currentUserId();
		CTPCloudAppData ctpCloudAppData = ctpCloudAppDataManager.getCTPCloudAppDataByMemberId(memberId);
		logger.info("Cloud Auth 用户：[" + AppContext.currentUserName() + "]根据code:[" + code + "]获取token成功");

		boolean isNew = false;
		// Without a stored record, a new one gets a fresh id and is inserted; otherwise the
		// existing record is updated. The choice reaches saveOrUpdate through the isNew flag.
		if (ctpCloudAppData == null) {
			isNew = true;

			ctpCloudAppData = new CTPCloudAppData();
			ctpCloudAppData.setCid(UUIDLong.longUUID());
		}
		ctpCloudAppData.setAccessToken(CAPParamUtil.getString(jsonObject, "access_token"));
		Date current = new Date();
		// Formatting and then parsing keeps only the precision that the datetime string format
		// holds.
		ctpCloudAppData.setApplyTime(Datetimes.parseDatetime(Datetimes.formatDatetime(current)));
		ctpCloudAppData.setRefreshToken(CAPParamUtil.getString(jsonObject, "refresh_token"));

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, 180);
		// Example: run at 10:00 on day D, the refresh time is 09:59 on day D+180.
		Date refreshTime = new Date(cal.getTime().getTime() - 60000);//180天后再提前一分钟(60000毫秒)
		ctpCloudAppData.setRefreshTime(refreshTime);
		ctpCloudAppData.setMemberId(memberId);

		// The flag travels inside the token map because saveOrUpdate reads everything from that
		// map.
		jsonObject.put("isNew", isNew);

		boolean query = saveOrUpdate(jsonObject, ctpCloudAppData);

		// The result code stays 1000 only when the record is saved; otherwise it becomes 1003 and
		// the session state is set to fail.
		if (query) {
			AppContext.putSessionContext(KEY_CLOUD_AUTH_STATE, AUTH_STATE_SUCCESS);
		} else {
			AppContext.putSessionContext(KEY_CLOUD_AUTH_STATE, AUTH_STATE_FAIL);

			result.put(KEY_CODE, CODE_METHOD_ERROR);
			result.put("message", MESSAGE3);
		}

		return result;
	}

	/**
	 * Fills the record from the token response (token_type, expires_in), from the bind response
	 * that bindMallUser stored in session (userid, servicecode, rebind, account) and from the
	 * current user's roles, then inserts or updates. A missing bind response is treated as an
	 * empty map.
	 */
	private boolean saveOrUpdate(Map<String, Object> map, CTPCloudAppData ctpCloudAppData) {

		User user = AppContext.getCurrentUser();

		boolean isNew = CAPParamUtil.getBooleanValue(map, "isNew");

		String tokenType = CAPParamUtil.getString(map, "token_type");
		Long expiresIn = CAPParamUtil.getLong(map, "expires_in");

		ctpCloudAppData.setOrg_account_id(user.getAccountId());
		ctpCloudAppData.setTokenType(tokenType);
		ctpCloudAppData.setExpiresIn(expiresIn);
		ctpCloudAppData.setEwaccount(user.getLoginName());

		Map<String, Object> bindResult = (Map<String, Object>) AppContext.getSessionContext(KEY_CLOUD_BIND_RESULT);
		bindResult = bindResult == null ? new HashMap<String, Object>() : bindResult;

		String userID = CAPParamUtil.getString(bindResult, "userid");
		String serviceCodeObj = CAPParamUtil.getString(bindResult, "servicecode");
		ctpCloudAppData.setServiceCode(serviceCodeObj != null ? String.valueOf(serviceCodeObj) : null);
		ctpCloudAppData.setMallId(userID);
		// The group-admin flag is stored as "1" or "0" in the expandS1 field.
		ctpCloudAppData.setExpandS1(user.isGroupAdmin() ? "1" : "0");
		ctpCloudAppData.setIsAdmin(user.isAdmin() ? 1 : 0);

		String reBindObj = CAPParamUtil.getString(bindResult, "rebind");
		// When the bind response carries rebind, the admin flag already stored for this member
		// replaces the current user's flag.
		if (reBindObj != null) {
			CTPCloudAppData oldCtpCloudAppData = ctpCloudAppDataManager.getCTPCloudAppDataByMemberId(ctpCloudAppData.getMemberId());
			if (oldCtpCloudAppData != null) {
				ctpCloudAppData.setIsAdmin(oldCtpCloudAppData.getIsAdmin());
			}
		}
		ctpCloudAppData.setAdministrator(user.isAdministrator() ? 1 : 0);
		ctpCloudAppData.setSystemadmin(user.isSystemAdmin() ? 1 : 0);

		String mallAccount = CAPParamUtil.getString(bindResult, "account");
		// Without a mall account, the member's phone number is used. A failed member lookup aborts
		// before saving and returns false, which certificated records as a failed state.
		if (Strings.isBlank(mallAccount)) {
			try {
				V3xOrgMember member = orgManager.getMemberById(user.getId());
				mallAccount = member.getTelNumber();
			} catch (BusinessException e) {
				logger.error("Cloud Auth method saveOrUpdate is error AND param memberId is " + ctpCloudAppData.getMemberId(),
						e);
				return false;
			}
		}
		ctpCloudAppData.setMallAccount(mallAccount);

		boolean query = false;
		if (isNew) {
			query = ctpCloudAppDataManager.saveCTPCloudAppData(ctpCloudAppData);
		} else {
			query = ctpCloudAppDataManager.updateCTPCloudAppData(ctpCloudAppData);
		}
		return query;
	}

	/**
	 * Sends the current user's profile to the mall bind endpoint. A failed organization lookup is
	 * only logged, and the request still goes out without email, name, department and post.
	 */
	public Map<String, Object> createOrUpdateMallUser(String telNum) {

		Map<String, Object> param = new HashMap<String, Object>();
		User user = AppContext.getCurrentUser();
		String telNumber = "";

		param.put("oaAccount", user.getLoginName());
		param.put("orgName", user.getLoginAccountName());
		try {
			V3xOrgMember member = orgManager.getMemberById(user.getId());
			telNumber = member.getTelNumber();

			V3xOrgDepartment department = orgManager.getDepartmentById(member.getOrgDepartmentId());
			V3xOrgPost post = orgManager.getPostById(member.getOrgPostId());
			param.put("email", member.getEmailAddress());
			param.put("realname", member.getName());
			param.put("departName", department.getName());
			param.put("postName", post.getName());
		} catch (BusinessException e) {
			logger.error("Cloud Auth method saveOrUpdate is error AND param telNum is " + telNum, e);
		}

		// A blank mobile from the caller falls back to the phone number on the member's profile.
		if (Strings.isBlank(telNum)) {
			telNum = telNumber;
		}
		param.put("mobile", telNum);
		param.put("dogNo", CAPBusinessUtil.getDogNo());
		param.put("bindStr", "yes");
		param.put("isAdmin", user.isAdmin());
		param.put("ignoreDog", 1);// 跳过加密狗检测
		param.put("m", "accountbind");
		param.put("a", "bind");

		// The mall's response is returned as-is; bindMallUser reads its state and userid fields.
		Map<String, Object> result = HttpClientUtil.doPost(MallUtil.STORE_API_URL, param);
		logger.info("Cloud Auth createOrUpdateMallUser return is : " + result.toString());

		return result;
	}

	/**
	 * Both public builders encode the identifier the same way and differ only in the query
	 * parameter name, "u" or "uid".
	 */
	public OAuthClientRequest getOuth2RequestByUserName(String userName) throws OAuthSystemException {
		return getOuth2Request("u", Authcode.encode(userName));
	}

	public OAuthClientRequest getOuth2RequestByUid(String uid) throws OAuthSystemException {
		return getOuth2Request("uid", Authcode.encode(uid));
	}

	private OAuthClientRequest getOuth2Request(String paramName, String paramValue) throws OAuthSystemException {
		// The redirect target is this server's mallOAuthCertificated controller method, with the
		// CSRF suffix appended so the return request carries it.
		String redirectURL = CAPBusinessUtil.getCtxServerHost(AppContext.getRawRequest(), true) + "cap4/businessTemplateController.do?method=mallOAuthCertificated" + Functions.csrfSuffix();
		// buildQueryMessage puts the client id, redirect URI, response type and extra parameters
		// into the query string of the location URI.
		OAuthClientRequest outh2Request = OAuthClientRequest.authorizationLocation(MallUtil.CODE_LOCATION).setClientId(MallUtil.CLIENT_ID).setRedirectURI(redirectURL).setResponseType("code")
				.setParameter(paramName, paramValue).setParameter("state", "xyz").setParameter("appid", String.valueOf(9)).buildQueryMessage();

		logger.info("Cloud Auth OAuthClientRequest Object is " + outh2Request.getLocationUri());
		return outh2Request;
	}

	public void setCtpCloudAppDataManager(CTPCloudAppDataManager ctpCloudAppDataManager) {
		this.ctpCloudAppDataManager = ctpCloudAppDataManager;
	}

}
