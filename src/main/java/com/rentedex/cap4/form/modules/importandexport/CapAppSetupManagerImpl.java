/*
 * Runs the install wizard for packaged business apps and the export pre-check. A package is first
 * validated, either from an uploaded file or from a file downloaded from the app market or file
 * storage. Later steps locate the unzipped package through a session key built from the current
 * user and the client's "path" value, which an earlier step must have stored. After that,
 * systemDetection checks versions and custom controls, and officialImport hands the directory to
 * the import manager. The matching methods rewrite organization references through every module
 * export manager, and the current user's stored match records are updated along the way.
 * completeSetup or cancelSetup then finalizes or clears the app.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.apps.mplus.api.MplusApi;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessDAO;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CAPRedirectOrgMatch;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.template.manager.CAPDownloadBaseManager;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.HttpClientUtil;
import com.rentedex.cap4.template.util.mall.MallUtil;
import com.rentedex.cap4.template.vo.CAPDownloadUrlVO;
import com.rentedex.cap4.validity.service.ValidateManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.appLog.manager.AppLogManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.OrgConstants;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.annotation.CheckRoleAccess;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.springframework.web.client.RestTemplate;

import www.seeyon.com.utils.FileUtil;

@CheckRoleAccess(roleTypes = { OrgConstants.Role_NAME.BusinessDesigner })
public class CapAppSetupManagerImpl implements CapAppSetupManager {
	
	private final Log logger = CtpLogFactory.getLog(CapAppSetupManagerImpl.class);
	// The collaborators below are filled only through the setters at the end of the class, so they
	// must all be wired before any method runs.
	private BusinessImportAndExportManager businessImportAndExportManager;
	private FileManager fileManager;
	private ValidateManager validateManager;
	private CAPRedirectOrgMatchDao capRedirectOrgMatchDao;
	private BusinessManager businessManager4;
	private BusinessDAO businessDAO4;
	private OrgManager orgManager;
	private CAP4FormCacheManager cap4FormCacheManager;
	private AppLogManager appLogManager;
	private MplusApi mplusApi;
	private CAPDownloadBaseManager capDownloadBaseManager;

    // Read once when the class loads; it is the base address that getSetupFileDownloadUrl joins
    // with the download endpoint path.
    private static final String filestorageurl = AppContext.getSystemProperty("cloudapp.filestorageurl");
	
	@Override
	@AjaxAccess
	@SuppressWarnings("unchecked")
	public Map<String, Object> verifyApp(Map<String, Object> params) throws BusinessException {
		
		logger.info(AppContext.currentUserName() + "开始本地安装应用！");
		
		// A missing fileId defaults to 0. A file that cannot be resolved, does not exist or is
		// empty raises a BusinessException instead of returning a result map.
		Long fileId = ParamUtil.getLong(params, "fileId", 0L);
		File importFile = fileManager.getFile(fileId, DateUtil.currentDate());
		if (importFile == null || !importFile.exists() || importFile.length() == 0) {
			throw new BusinessException("找不到指定文件！");
		}
		// The same validatePackage call with the same flag and "appSetup" mode is used by
		// onlineInstall, so local and online installs return results of the same shape.
		Map<String, Object> resultMap = validateManager.validatePackage(importFile, Boolean.TRUE, "appSetup");
		return resultMap;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	@AjaxAccess
	public Map<String, Object> onlineInstall(Map<String, Object> params) throws BusinessException {
		
		logger.info(AppContext.currentUserName() + "开始在线安装应用！");
		
		String url = ParamUtil.getString(params, "url", "");
		String source = ParamUtil.getString(params, "source", "");

		String fileDownloadUrl;
		// A non-empty source means "url" holds a file-storage id, which is exchanged for a real
		// download address. Otherwise "url" is a path appended to the market domain, and the
		// combined address must keep the domain's protocol and authority.
		if(Strings.isNotEmpty(source)){
            fileDownloadUrl = getSetupFileDownloadUrl(url);
        }else{
            String domain = mplusApi.getDomain();
            fileDownloadUrl = domain + url;
            // Appending text to the domain can still move the target elsewhere. For example, a url
            // that starts with ":8080/x" turns the authority "host" into "host:8080", so the
            // comparison fails and an empty map is returned.
            if (!isSameOrigin(domain, fileDownloadUrl)) {
                logger.error("在线安装应用下载地址不属于应用市场域名：" + fileDownloadUrl);
                return Collections.EMPTY_MAP;
            }
        }

		// An empty url skips the download even after the storage branch has run, and the method
		// falls through to the empty map.
		if (Strings.isNotEmpty(url)) {
			// A random positive long is used as the name, so concurrent installs in the shared
			// temp directory do not write to the same file.
			String fileName = UUIDLong.absLongUUID() + "";
			File appFile = new File(BusinessExportConstant.TEMP_DIR, fileName);
			boolean downLoadFlag = HttpClientUtil.doHttpFileDownload(fileDownloadUrl, appFile);

			if (downLoadFlag) {
				// The package is validated while it is still on disk and is removed only
				// afterwards. A failed download returns the empty map without validating.
				Map<String, Object> resultMap = validateManager.validatePackage(appFile, Boolean.TRUE, "appSetup");
				// 清理临时文件
				FileUtil.delDir(appFile);
				return resultMap;
			}
		}
		return Collections.EMPTY_MAP;
	}

    // Compares protocol and authority without regard to case. Because the authority includes any
    // user-info and port, "host" and "host:443" count as different origins. A null or unparsable
    // input gives false instead of throwing.
    private boolean isSameOrigin(String base, String target) {
        if (base == null || target == null) {
            return false;
        }
        try {
            URL baseUrl = new URL(base);
            URL targetUrl = new URL(target);
            return baseUrl.getProtocol().equalsIgnoreCase(targetUrl.getProtocol())
                    && baseUrl.getAuthority() != null
                    && baseUrl.getAuthority().equalsIgnoreCase(targetUrl.getAuthority());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    // Two HTTP calls are made in order: a POST to the mall asks for a storage token, then a GET to
    // file storage returns the download address as its body.
    private String getSetupFileDownloadUrl(String fileId){

        Map<String, Object> params = new HashMap<>();
        params.put("access_token", "");

        /* 封装请求参数 */
        Map<String, Object> map = new HashMap<>();
        map.put("appID", 9);
        // The code value is taken from the mall's common request parameters built with no extra
        // input.
        map.put("code", MallUtil.getMallCommonParams(null, new HashMap<>()).get("code"));
        map.put("params", params);

        //根据mall地址获取token
        String tokenUrl = MallUtil.CLOUD_APP_URL + "/rest/mall/index?action=/api/v5mall/getObsToken";
        String token = null;

        Map<String, Object> tokenResMap = HttpClientUtil.doPost(tokenUrl, map);

        // Only a response whose code equals "1000" provides a token, and the token is read from
        // "data". In every other case the token stays null.
        if(null != tokenResMap && "1000".equals(CAPParamUtil.getString(tokenResMap, "code"))){
            token = CAPParamUtil.getString(tokenResMap, "data");
        }

        //替换fileId到下载地址中
        RestTemplate restTemplate = new RestTemplate();
        // The response body itself is the address that onlineInstall later downloads, so the
        // return value is never a file.
        return restTemplate.getForObject(filestorageurl+"/api/file/download_file?fileId=" + fileId+"&white_sword="+token, String.class);

    }
	
	@Override
	@AjaxAccess
	@SuppressWarnings("unchecked")
	public Map<String, Object> systemDetection(Map<String, Object> params) throws BusinessException {
		// success starts as false and becomes true only at the end of the try block. Every early
		// return carries just a msg.
		Map<String, Object> resultMap = new HashMap<String, Object>(4);
		resultMap.put("success", Boolean.FALSE);
		// 先从session中获取该应用的文件位置，因为本地上传和在线获取文件之后都会在session中放入一个文件地址的key-value
		// 根据动态key获取session值。
		String path = ParamUtil.getString(params, "path");
		Object pathObj = AppContext.getSessionContext(BusinessUtil.getUnzipFilePathSessionKey(AppContext.currentUserId(), path));
		String filePath = pathObj == null ? "" : pathObj.toString();
		if (Strings.isBlank(filePath)) {
			resultMap.put("msg", "找不到文件路径！");
			return resultMap;
		}
		File appFile = new File(filePath);
		if (appFile == null || !appFile.isDirectory()) {
			resultMap.put("msg", "文件路径有误！");
			return resultMap;
		}
		
		// 获取真正的业务数据文件
		File[] files = appFile.listFiles()[0].listFiles();
		File extensionFile = null;
		for (File tempFile : files) {
			if (tempFile.isFile() && "extension.json".equals(tempFile.getName())) {
				extensionFile = tempFile;
				break;
			}
		}
		// 获取业务数据文件格式有问题
		if (extensionFile == null) {
			resultMap.put("msg", "应用包可能已被篡改！");
			return resultMap;
		}
		
		try {
			String extension = FileUtils.readFileToString(extensionFile, "UTF-8");
			Map<String, Object> extensionMap = (Map<String, Object>)JSONUtil.parseJSONString(extension);
			// 版本检测
			Map<String, String> editionCheckResult = new HashMap<String, String>();
			// The package's fileVersion passes only if it appears in the supported egg versions of
			// the "v1.3" enum entry. A missing enum entry is logged and the check is reported as
			// failed.
			String bizEdition = (String)extensionMap.get("fileVersion");
			Enums.CapAppVersionType currentVersion = Enums.CapAppVersionType.getEnumByKey("v1.3");
			if (null != currentVersion && currentVersion.getSupportedEggVersions().contains(bizEdition)) {
				editionCheckResult.put("checkResult", "true");
				editionCheckResult.put("msg", "版本检测通过");
			} else {
				if (null == currentVersion) {
					logger.error("找不到“" + bizEdition + "”所对应的业务包枚举版本信息！");
				}
				editionCheckResult.put("checkResult", "false");
				editionCheckResult.put("msg", "系统不能解析当前应用安装文件");
			}
			editionCheckResult.put("bizFileEdition", bizEdition);
			editionCheckResult.put("supportedEdition", "v1.3");
			// 应用版本号
			editionCheckResult.put("capContainerVersionInFile", (String)extensionMap.get("capContainerVersion"));
			// 平台版本号
			StringBuilder appPlatformVersion = new StringBuilder();
			// 这里需要根据科学计数法修改成日期格式。
			appPlatformVersion.append("B").append(Datetimes.format(SystemEnvironment.getProductBuildDate(), "yyMMdd"));
			appPlatformVersion.append(".").append(SystemEnvironment.getProductBuildVersion()).append(".CTP");
			appPlatformVersion.append(SystemEnvironment.getCtpProductBuildVersion());
			editionCheckResult.put("capContainerVersion", appPlatformVersion.toString());
			
			resultMap.put("editionCheckResult", editionCheckResult);
			
			// 离线和在线部分
			boolean isOnline = MallUtil.isCloudConnect();
			
			// 自定义控件检测
			Map<String, Object> customCtrlCheckResult = new HashMap<String, Object>();
			// A missing or empty customCtrl list leaves ctrlList empty and existsNotInCtrl false.
			List<Map<String, Object>> customCtrls = (List<Map<String, Object>>)extensionMap.get("customCtrl");
			boolean existsNotInCtrl = false;
			List<Map<String, Object>> customCtrlJsons = new ArrayList<Map<String, Object>>();
			if (customCtrls != null && customCtrls.size() > 0) {
				for (Map<String, Object> customCtrl : customCtrls) {
					String ctrlKey = (String)customCtrl.get("key");
					String ctrlText = (String)customCtrl.get("text");
					FormFieldCustomCtrl ctrl = FormFieldUtil.getCustomCtrlByKey(ctrlKey);
					Map<String, Object> res = new HashMap<String, Object>();
					res.put("text", ctrlText);
					// State codes are "3" when a valid local control exists. If the control is
					// absent or invalid and the system is offline, the state is "1". If online,
					// the state is "1" when the market lists the control as free and "2" when it
					// must be bought or the market returns nothing.
					if (null == ctrl || !ctrl.isValid()) {
						//如果不在本地
						existsNotInCtrl = true;
						if (isOnline) {
							// 如果在线也没有购买的情况，需要查询在线信息
							Map<String, Object> in = new HashMap<String, Object>();
							List<String> list = new ArrayList<String>();
							list.add(ctrlKey);
							in.put("goodsKeys", list);
							// Each missing control is looked up with its own market request that
							// holds only its key.
							Map<String, CAPDownloadUrlVO> result = capDownloadBaseManager.getFreeDownloadInfo(in);
							if(null == result || result.size() < 1){
								// 默认需要购买
								res.put("state", "2");
							}else{
								// 免费为1，否则需要购买
								CAPDownloadUrlVO capDownloadUrlVO = result.get(ctrlKey);
								// goodId and url are added only when the market returned download
								// info, so offline and installed rows carry only text and state.
								res.put("state", capDownloadUrlVO.isFree() ? "1" : "2");
								res.put("goodId", capDownloadUrlVO.getGoodId());
								res.put("url", capDownloadUrlVO.getInfoUrl());
							}
						} else {
							// 离线情况下只提示有这个控件，但是安装之后不可用等待安装这个控件，默认为需要安装状态。
							res.put("state", "1");
						}
					} else {
						// 已经有了这个控件
						res.put("state", "3");
					}
					customCtrlJsons.add(res);
				}
			}
			customCtrlCheckResult.put("existsNotInCtrl", existsNotInCtrl);
			customCtrlCheckResult.put("ctrlList", customCtrlJsons);
			customCtrlCheckResult.put("isOnline", isOnline);
			resultMap.put("ctrlCheckResult", customCtrlCheckResult);
			
			resultMap.put("success", Boolean.TRUE);
		} catch (IOException e) {
			logger.info("解析应用属性文件异常，" + e.getMessage(), e);
			resultMap.put("msg", "解析应用属性文件异常" + e.getMessage());
		}
		return resultMap;
	}
	
	@Override
	@AjaxAccess
	@SuppressWarnings("unchecked")
	public Map<String, Object> officialImport(Map<String, Object> params) throws BusinessException {
		// A null map is replaced because filePath must be put into it before the import manager is
		// called.
		if (params == null) {
			params = new HashMap<String, Object>(16);
		}
		// 先从session中获取该应用的文件位置，因为本地上传和在线获取文件之后都会在session中放入一个文件地址的key-value
		// 根据动态key获取session值。
		String path = ParamUtil.getString(params, "path");
		Object pathObj = AppContext.getSessionContext(BusinessUtil.getUnzipFilePathSessionKey(AppContext.currentUserId(), path));
		String filePath = pathObj == null ? "" : pathObj.toString();
		if (Strings.isBlank(filePath)) {
			Map<String, Object> resultMap = new HashMap<String, Object>(4);
			resultMap.put("success", Boolean.FALSE);
			resultMap.put("msg", "找不到文件路径！");
			return resultMap;
		}
		params.put("filePath", filePath);
		// The import manager receives the client's parameters plus the resolved unzip directory
		// under "filePath".
		return businessImportAndExportManager.appSetup(params);
	}
	
	@Override
	@AjaxAccess
	@SuppressWarnings("unchecked")
	public Map<String, Object> intelligentMatch(Map<String, Object> params) throws BusinessException {
		Map<String, Object> resultMap = new HashMap<String, Object>(16);
		resultMap.put("success", true);
		
		Long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
		BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizConfigId);
		
		// 获取传递过来的数据
		Map<String, List<Map<String, Object>>> matchData = (Map<String, List<Map<String, Object>>>)params.get("matchData");
		
		// 记录过往匹配记录
		List<CAPRedirectOrgMatch> redirectOrgMatchList = capRedirectOrgMatchDao.selectByOwnerId(AppContext.currentUserId());
		if (redirectOrgMatchList == null) {
			redirectOrgMatchList = new ArrayList<CAPRedirectOrgMatch>();
		}
		
		//存储将要自动智能匹配的数据
		Map<String, CAPRedirectOrgMatch> autoMatchData = new HashMap<String, CAPRedirectOrgMatch>(16);
		for (CAPRedirectOrgMatch temp : redirectOrgMatchList) {
			String key = BusinessRedirectDataBean.createKey(temp.getOldOrgType(), temp.getOldOrgName());
			autoMatchData.put(key, temp);
		}
		
		//过往可以匹配把无效的数据存起来待会删除
		List<CAPRedirectOrgMatch> invalidList = new ArrayList<CAPRedirectOrgMatch>();
		//需要新增的匹配数据记录
		List<CAPRedirectOrgMatch> addList = new ArrayList<CAPRedirectOrgMatch>();
		
		// 按照模块进行区分
		Map<String, List<Map<String, Object>>> categoryMap = new HashMap<String, List<Map<String, Object>>>(16);
		// 可以匹配到的数据,因为无效的模板不显示
		Map<String, List<Map<String, Object>>> matchedData = new HashMap<String, List<Map<String, Object>>>(16);
		
		for (Map.Entry<String, List<Map<String, Object>>> entry : matchData.entrySet()) {
			CAPRedirectOrgMatch capRedirectOrgMatch = autoMatchData.get(entry.getKey());
			V3xOrgEntity v3xOrgEntity = null;
			boolean hasMatch = false;
			// A past match is reused only when its stored value is all digits, resolves to an
			// entity of the same type and that entity is still valid. An invalid entity is queued
			// for deletion, and the entry then falls back to intelligent matching.
			if (capRedirectOrgMatch != null) {
				// 如果历史匹配记录中存在并且无效的则跳过该条数据
				if (invalidList.contains(capRedirectOrgMatch)) {
					continue;
				}
				
				String newOrgValue = capRedirectOrgMatch.getNewOrgValue();
				if (Strings.isDigits(newOrgValue)) {
					v3xOrgEntity = orgManager.getEntity(capRedirectOrgMatch.getOldOrgType(), Long.valueOf(newOrgValue));
				}
				
				if (v3xOrgEntity != null) {
					if (v3xOrgEntity.isValid()) {
						hasMatch = true;
					} else {
						// 无效则记录待会删除
						invalidList.add(capRedirectOrgMatch);
						v3xOrgEntity = null;
						hasMatch = false;
					}
				} else {
					hasMatch = false;
				}
			}
			Map<String, Object> dataMap = entry.getValue().get(0);
			String oldValue = dataMap.get("oldValue4System").toString();
			String oldName = dataMap.get("oldValue4Show").toString();
			String key = entry.getKey();
			// 拆分key得到orgtype
			String orgType = key.split("@@@")[0];
			
			String newOrgValue = "";
			
			if (!hasMatch) {
				// 没有匹配的直接智能匹配
				Map<String, Object> tempMap = FormDesignUtil.customerRoleIntelligentMatch(orgType, oldName, oldValue);
				// 重新赋值
				v3xOrgEntity = (V3xOrgEntity) tempMap.get("v3x");
				newOrgValue = (String) tempMap.get("value");
				
				//如果可以匹配成功新增一条匹配数据
				if(v3xOrgEntity != null) {
					capRedirectOrgMatch = createRedirectOrgMatch(orgType, newOrgValue, oldName);
					addList.add(capRedirectOrgMatch);
				}
			}
			
			//如果可以匹配成功
			if (v3xOrgEntity != null) {
				for (Map<String, Object> map : entry.getValue()) {
					// 组装数据
					map.put("newValue4System", capRedirectOrgMatch.getNewOrgValue());
					map.put("newValue4Show", v3xOrgEntity.getName());
					map.put("oldValue", map.get("oldValue4System") + "::" +map.get("oldValue4Show") + "::");
					map.put("newValue", capRedirectOrgMatch.getNewOrgValue() + "::" + v3xOrgEntity.getName() + "::");

					// 归类
					String category = map.get("category").toString();
					List<Map<String, Object>> list = categoryMap.get(category);
					if (list == null) {
						list = new ArrayList<Map<String,Object>>();
						categoryMap.put(category, list);
					}
					list.add(map);
				}
				// Only matched entries are returned, and unmatched keys are left out of matchData
				// entirely.
				matchedData.put(entry.getKey(), entry.getValue());
			}
		}
		
		// 删除过往无效的匹配记录
		if (Strings.isNotEmpty(invalidList)) {
			// Deletes and inserts run before the merge, so the stored records are already updated
			// even if a module manager throws.
			capRedirectOrgMatchDao.delete(invalidList);
		}
		// 新增匹配记录
		if (Strings.isNotEmpty(addList)) {
			capRedirectOrgMatchDao.insert(addList);
		}
		
		// 调取各个业务进行数据处理
		executeMerge(categoryMap, bizConfigBean);
		
		// 转换匹配好的数据，把旧值与新值调换。
		for (Map.Entry<String, List<Map<String, Object>>> entry : matchedData.entrySet()) {
			for (Map<String, Object> temp : entry.getValue()) {
				temp.put("oldValue4System", temp.get("newValue4System"));
				temp.put("oldValue4Show", temp.get("newValue4Show"));
			}
		}
		
		resultMap.put("matchData", matchedData);
		return resultMap;
	}
	
	/**
	 * 创建匹配记录
	 * 
	 * @param orgType	组织类型
	 * @param newOrgValue	新组织类型、ID值
	 * @param oldOrgName	旧组织名称
	 * @return 匹配记录
	 */
	private CAPRedirectOrgMatch createRedirectOrgMatch(String orgType, String newOrgValue, String oldOrgName) {
		// The current user is both the creator and the owner, which is what the owner-based
		// lookups in intelligentMatch and redirectSingleOrg query on.
		CAPRedirectOrgMatch capRedirectOrgMatch = new CAPRedirectOrgMatch();
		capRedirectOrgMatch.setNewId();
		capRedirectOrgMatch.setCreateId(AppContext.currentUserId());
		Date currentDate = DateUtil.currentDate();
		capRedirectOrgMatch.setCreateTime(currentDate);
		capRedirectOrgMatch.setModifyTime(currentDate);
		capRedirectOrgMatch.setOldOrgType(orgType);
		capRedirectOrgMatch.setNewOrgValue(newOrgValue);
		capRedirectOrgMatch.setOldOrgName(oldOrgName);
		capRedirectOrgMatch.setOwnerId(AppContext.currentUserId());
		return capRedirectOrgMatch;
	}
	
	@Override
	@AjaxAccess
	@SuppressWarnings("unchecked")
	public Map<String, Object> redirectSingleOrg(Map<String, Object> params) throws BusinessException {
		Map<String, Object> resultMap = new HashMap<String, Object>(16);
		Long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
		BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizConfigId);
		
		//	先根据当前组件的匹配结果赋值到key中
		//	find到相同key的所有值都更新匹配的内容即可
		Map<String, Object> orgData = (Map<String, Object>)params.get("orgData");
		List<Map<String, Object>> matchData = (List<Map<String, Object>>)params.get("matchData");
		String value = orgData.get("value").toString();
		// The value must contain "|" and only the part after the first one is kept. For example,
		// "A|456|x" gives "456", and a value without "|" throws.
		String[] array = value.split("[|]");
		value = array[1];
		String orgType = orgData.get("orgType").toString();
		String orgName = orgData.get("text").toString();
		
		String oldOrgName = "";
		boolean seted = false;
		// oldOrgName is taken from the first item only, because all items are assumed to share one
		// old organization. An empty list leaves it "".
		for (Map<String, Object> map : matchData) {
			if(!seted) {
				oldOrgName = map.get("oldValue4Show").toString();
				seted = true;
			}
			
			map.put("newValue4System", value);
			map.put("newValue4Show", orgName);
			map.put("oldValue", map.get("oldValue4System") + "::" +map.get("oldValue4Show") + "::");
			map.put("newValue", value + "::" + orgName + "::");
			// newOrgType is recorded per item since the chosen type may differ from the original
			// one.
			map.put("newOrgType", orgType);
		}
		
		// 调取各个业务进行数据处理
		mergeRedirectData(matchData, bizConfigBean);
		
		//进行旧数据与新数据的交换
		for (Map<String, Object> map : matchData) {
			map.put("oldValue4System", map.get("newValue4System"));
			map.put("oldValue4Show", map.get("newValue4Show"));
		}
		
		//只用相同的orgtype与orgname
		Map<String, Object> queryMap = new HashMap<String, Object>(3);
		queryMap.put("oldOrgType", orgType);
		queryMap.put("oldOrgName", oldOrgName);
		queryMap.put("ownerId", AppContext.currentUserId());
		List<CAPRedirectOrgMatch> redirectOrgMatchList = capRedirectOrgMatchDao.selectByParam(queryMap);
		CAPRedirectOrgMatch capRedirectOrgMatch = null;
		if(Strings.isEmpty(redirectOrgMatchList)) {
			capRedirectOrgMatch = createRedirectOrgMatch(orgType, value, oldOrgName);
			capRedirectOrgMatchDao.insert(capRedirectOrgMatch);
		} else {
			capRedirectOrgMatch = redirectOrgMatchList.get(0);
			capRedirectOrgMatch.setModifyTime(DateUtil.currentDate());
			capRedirectOrgMatch.setNewOrgValue(value);
			capRedirectOrgMatchDao.update(capRedirectOrgMatch);
		}
		
		resultMap.put("matchData", matchData);
		return resultMap;
	}
	
	/**
	 * 对所有类型进行数据的重定向
	 * 
	 * @param redirectDataList	具体业务模块数据
	 * @param bizConfigBean	业务对象
	 * @throws BusinessException
	 */
	private void mergeRedirectData(List<Map<String, Object>> redirectDataList, BizConfigBean bizConfigBean) throws BusinessException {
		// 按照模块进行区分
		Map<String, List<Map<String, Object>>> categoryMap = new HashMap<String, List<Map<String, Object>>>(16);
		
		// Each item needs a "category" value. Items are grouped by it just as in intelligentMatch
		// before the shared merge step.
		for (Map<String, Object> tempMap : redirectDataList) {
			// 归类
			String category = tempMap.get("category").toString();
			List<Map<String, Object>> list = categoryMap.get(category);
			if (list == null) {
				list = new ArrayList<Map<String,Object>>();
				categoryMap.put(category, list);
			}
			list.add(tempMap);
		}
		
		// 调取各个业务进行数据处理
		executeMerge(categoryMap, bizConfigBean);
	}
	
	/**
	 * 业务数据整合的具体逻辑抽取成方法前置。
	 * 
	 * @param categoryMap 进行归类的业务数据
	 * @param bizConfigBean 业务对象
	 * @throws BusinessException business exceptions
	 */
	private void executeMerge(Map<String, List<Map<String, Object>>> categoryMap, BizConfigBean bizConfigBean) throws BusinessException {
		// Every module manager receives the whole category map in the order the list provides and
		// uses only the categories it handles.
		List<BusinessModuleExportManager> managerList = FormDesignUtil.getBusinessModuleExportManager();
		for (BusinessModuleExportManager manager : managerList) {
			manager.mergeRedirectData(categoryMap, bizConfigBean);
		}
	}
	
	@Override
	@AjaxAccess
	@SuppressWarnings("unchecked")
	public Map<String, Object> completeSetup(Map<String, Object> params) throws BusinessException {
		Map<String, Object> resultMap = new HashMap<String, Object>(2);
		Long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
		// The config is read through the DAO rather than the business manager. When it is missing,
		// nothing is saved or logged, yet success is still returned.
		CapBizConfig capBizConfig = businessDAO4.findBizConfigById(bizConfigId);
		if (capBizConfig != null) {
			BizConfigBean bizConfigBean = new BizConfigBean(capBizConfig);
			
			List<BusinessModuleExportManager> managerList = FormDesignUtil.getBusinessModuleExportManager();
			for (BusinessModuleExportManager manager : managerList) {
				// Each module manager persists its pending redirect data for this app, and the
				// success log entry is written only after all of them finish.
				manager.finalSaveRedirectData(bizConfigBean);
			}
			// 增加安装日志
			String setupType = ParamUtil.getString(params, "setupType");
			insertSetupLog(bizConfigBean.getName(), setupType, BusinessEnums.AppOperation.success);
			String setupTypeLog = BusinessEnums.SetupType.LOCAL.getKey().equals(setupType) ? "本地安装" : "在线安装";
			logger.info(AppContext.currentUserName() + "取消" + setupTypeLog + "应用" + bizConfigBean.getName() + "！");
		}
		resultMap.put("success", Boolean.TRUE);
		return resultMap;
	}
	
	@Override
	public void insertSetupLog(String appName, String setupType, BusinessEnums.AppOperation appOperation) {
		// Any setupType other than the LOCAL key, including null, is logged as an online install.
		AppLogAction appLogAction = AppLogAction.APP_ONLINE_SETUP;
		if (BusinessEnums.SetupType.LOCAL.getKey().equals(setupType)) {
			appLogAction = AppLogAction.APP_LOCAL_SETUP;
		}
		// The log arguments are the user name, the operation prefix, the app name and the
		// operation suffix, in that order.
		appLogManager.insertLog(AppContext.getCurrentUser(), appLogAction,
				new String[] { AppContext.currentUserName(), appOperation.getPrefix(), appName, appOperation.getSuffix() });
	}
	
	@Override
	@AjaxAccess
	@SuppressWarnings("unchecked")
	public Map<String, Object> cancelSetup(Map<String, Object> params) throws BusinessException {
		Map<String, Object> resultMap = new HashMap<String, Object>(2);
		String setupType = ParamUtil.getString(params, "setupType");
		Long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
		BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizConfigId);
		String setupTypeLog = BusinessEnums.SetupType.LOCAL.getKey().equals(setupType) ? "本地安装" : "在线安装";
		String appName = bizConfigBean == null ? "" : bizConfigBean.getName();
		logger.info(AppContext.currentUserName() + "取消" + setupTypeLog + "应用" + appName + "！");
		// A saved config has its business data cleared by each module manager. Otherwise only the
		// unzipped directory found through the session key is deleted, and a blank or missing path
		// does nothing.
		if (bizConfigBean != null) {
			List<BusinessModuleExportManager> managerList = FormDesignUtil.getBusinessModuleExportManager();
			for (BusinessModuleExportManager manager : managerList) {
				manager.clearBusinessData(bizConfigBean);
			}
		} else {
			// 如果配置不存在应该是还为保存，则清楚文件即可。
			String path = ParamUtil.getString(params, "path");
			Object pathObj = AppContext.getSessionContext(BusinessUtil.getUnzipFilePathSessionKey(AppContext.currentUserId(), path));
			String filePath = pathObj == null ? "" : pathObj.toString();
			if (Strings.isNotBlank(filePath)) {
				File file = new File(filePath);
				if (file.isDirectory()) {
					FileUtil.delDir(file);
				}
			}
		}
		resultMap.put("success", Boolean.TRUE);
		return resultMap;
	}
	
	@Override
	public Map<String, Object> mergeNodePolicy(Map<String, Object> params) throws BusinessException {
		Map<String, Object> resultMap = new HashMap<String, Object>(2);
		resultMap.put("success", Boolean.TRUE);
		
		Long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
		@SuppressWarnings("unchecked")
		Map<String, List<Map<String, Object>>> nodePolicyMap = (Map<String, List<Map<String, Object>>>)params.get("nodePolicyMap");
		
		BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizConfigId);
		
		if (bizConfigBean != null) {
			List<FormBean> formBeanList = new ArrayList<FormBean>();
			@SuppressWarnings("unchecked")
			List<Long> formIdList = (List<Long>)AppContext
					.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_formIds");
			for (Long formId : formIdList) {
				FormBean formBean = cap4FormCacheManager.getForm(formId);
				formBeanList.add(formBean);
			}

			// Form export managers run only when at least one form id was found, and each one
			// receives the same forms and the client's node policy map.
			if (Strings.isNotEmpty(formBeanList)) {
				List<BusinessFormExportManager> managerList = FormDesignUtil.getExportManagerList();
				for (BusinessFormExportManager manager : managerList) {
					manager.mergeNodePolicy(formBeanList, nodePolicyMap);
				}
			}
		}
		return resultMap;
	}

	@Override
	public Map<String, Object> exportAppValidate(Map<String, Object> params) throws BusinessException {
		Map<String, Object> result = new HashMap<String, Object>(4);
		result.put("success", false);
		Long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
		BizConfigBean bizConfigBean = businessManager4.findBizConfigById(bizConfigId);
		// The result is "success": false with a message unless the app exists. The licensed flag
		// and export types are added only on success.
		if (bizConfigBean == null) {
			result.put("msg", "找不到该应用，请刷新之后再执行此操作！");
			return result;
		}
		result.put("licensed", SystemEnvironment.isTG());
		result.put("exportTypeList", businessImportAndExportManager.getExportAppTypeList(bizConfigBean));
		result.put("success", true);
		return result;
	}

	public void setBusinessImportAndExportManager(BusinessImportAndExportManager businessImportAndExportManager) {
		this.businessImportAndExportManager = businessImportAndExportManager;
	}
	public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}
	public void setValidateManager(ValidateManager validateManager) {
		this.validateManager = validateManager;
	}
	public void setCapRedirectOrgMatchDao(CAPRedirectOrgMatchDao capRedirectOrgMatchDao) {
		this.capRedirectOrgMatchDao = capRedirectOrgMatchDao;
	}
	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}
	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}
	public void setAppLogManager(AppLogManager appLogManager) {
		this.appLogManager = appLogManager;
	}
	public void setBusinessDAO4(BusinessDAO businessDAO4) {
		this.businessDAO4 = businessDAO4;
	}

	public void setMplusApi(MplusApi mplusApi) {
		this.mplusApi = mplusApi;
	}

	public CAPDownloadBaseManager getCapDownloadBaseManager() {
		return capDownloadBaseManager;
	}

	public void setCapDownloadBaseManager(CAPDownloadBaseManager capDownloadBaseManager) {
		this.capDownloadBaseManager = capDownloadBaseManager;
	}
}
