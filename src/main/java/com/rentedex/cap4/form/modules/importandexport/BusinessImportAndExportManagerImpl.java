/*
 * Builds and installs packages of forms or whole applications. Export collects the form beans,
 * either from an application through the module export managers or from a list of form ids, and
 * fills one BusinessDataBean with each form's data, enums, serial numbers and attachments. It
 * writes cappackageinfo.json and extension.json into a working folder, zips that folder with a
 * password and deletes the folder. Import unzips a form package, or reads an already unpacked
 * application folder, and parses the JSON while remapping ids through the same kind of bean. It
 * saves enums first, then the remaining rows, then the forms, and refreshes caches; on failure
 * rollBack4Import deletes whatever the bean recorded.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormBindBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldCustomCtrl;
import com.rentedex.cap4.form.biz.vo.BizValidateResultVO;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.po.CapConflictMapping;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.CapUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.form.util.StringUtils;
import com.rentedex.cap4.validity.ValidityUtil;
import com.rentedex.cap4.validity.service.ValidateManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.FileManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.filemanager.V3XFile;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.security.SecurityHelper;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.datasource.CtpDynamicDataSource;
import com.rentedex.ctp.datasource.annotation.DataSourceName;
import com.rentedex.ctp.form.bean.FormSerialNumberBean;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.service.FormManager;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.FileUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

import www.seeyon.com.biz.BizChicken4;
import www.seeyon.com.biz.enums.BizOperationEnum4;

/**
 * Holds no per-call state apart from the injected collaborators; each export or import builds its
 * own BusinessDataBean, and every step of that call reads and writes this bean.
 */
public class BusinessImportAndExportManagerImpl implements BusinessImportAndExportManager {

	private static final Log logger = CtpLogFactory.getLog(BusinessImportAndExportManagerImpl.class);

	/**
	 * Extension appended to the returned download name of a form package; the zip file on disk
	 * carries no extension.
	 */
	private static final String FORM_EXT_NAME = ".sfp";
	/**
	 * Extension appended to the returned download name of an application package instead of the
	 * form one.
	 */
	private static final String APPLICATION_EXT_NAME = ".syz";
	/**
	 * Upper bound on forms per package, checked after collection; exactly 100 is still allowed and
	 * 101 is rejected.
	 */
	private static final int EXPORT_MAX_FORMS = 100;

	private CAP4FormCacheManager cap4FormCacheManager;
	private FileManager fileManager;
	private EnumManager enumManagerNew;
	private FormCacheManager formCacheManager;
	private CAP4FormManager cap4FormManager;
	private TemplateManager templateManager;
	private FormManager formManager;
	private BusinessManager businessManager4;
	private OrgManager orgManager;
	private ValidateManager validateManager;
	private CapConflictMappingDao capConflictMappingDao;

	/**
	 * Lists the export types offered for an application, each entry with a "key" and an i18n
	 * "text". A mall app offers only BACKUP_APP. A trial app offers CUSTOM_TRAIL when
	 * SystemEnvironment.isTG() is true and NONE otherwise. Any other app offers PRIVATE_APP, plus
	 * CUSTOM_TRAIL under isTG(). executeExport uses this list to reject a requested type that it
	 * does not contain.
	 */
	@Override
	public List<Map<String, String>> getExportAppTypeList(BizConfigBean bizConfigBean) {
		List<Map<String, String>> appTypeList = new ArrayList<>();
		// The map is added to the list before it is filled, so the put calls in each branch still
		// show up in the single default entry.
		Map<String, String> typeInfo = new HashMap<>(2);
		appTypeList.add(typeInfo);

		if (bizConfigBean.isMallApp()) {
			typeInfo.put("key", BusinessEnums.ExportAppType.BACKUP_APP.getKey());
			typeInfo.put("text", BusinessEnums.ExportAppType.BACKUP_APP.getI18n());
		} else if (bizConfigBean.isTrial()) {
			//试用
			if (SystemEnvironment.isTG()) {
				typeInfo.put("key", BusinessEnums.ExportAppType.CUSTOM_TRAIL.getKey());
				typeInfo.put("text", BusinessEnums.ExportAppType.CUSTOM_TRAIL.getI18n());
			} else {
				typeInfo.put("key", BusinessEnums.ExportAppType.NONE.getKey());
				typeInfo.put("text", BusinessEnums.ExportAppType.NONE.getI18n());
			}
		} else {
			typeInfo.put("key", BusinessEnums.ExportAppType.PRIVATE_APP.getKey());
			typeInfo.put("text", BusinessEnums.ExportAppType.PRIVATE_APP.getI18n());
			if (SystemEnvironment.isTG()) {
				// A fresh map is required here; putting the second entry into the existing map
				// would overwrite PRIVATE_APP instead of adding an option.
				typeInfo = new HashMap<>(2);
				typeInfo.put("key", BusinessEnums.ExportAppType.CUSTOM_TRAIL.getKey());
				typeInfo.put("text", BusinessEnums.ExportAppType.CUSTOM_TRAIL.getI18n());
				appTypeList.add(typeInfo);
			}
		}

		return appTypeList;
	}

	@Override
	public Map<String, Object> exportForm(Map<String, Object> params)
			throws BusinessException {
		return executeExport(BusinessEnums.ExportType.FORM, params);
	}

	@Override
	public Map<String, Object> exportBusiness(Map<String, Object> params)
			throws BusinessException {
		return executeExport(BusinessEnums.ExportType.APPLICATION, params);
	}

	/**
	 * Shared export pipeline. Its steps are: validate the request, collect the forms, serialize
	 * each form, add enums, serial numbers and attachments, write both JSON files, zip and
	 * optionally sign, then delete the working folder. It returns "fileurl" and "filename". Any
	 * failed check throws BusinessException before the working folder is zipped.
	 */
	private Map<String, Object> executeExport(BusinessEnums.ExportType exportType,
											  Map<String, Object> params)
			throws BusinessException {

		Map<String, Object> resultMap = new HashMap<>(2);

		// 返回fileurl
		Date date = new Date();
		StringBuilder url = new StringBuilder();
		// The current time in milliseconds serves twice: as the fileId in the download URL and as
		// the name of the zip written later, so the link resolves to the package this call
		// produces.
		String fileId = String.valueOf(date.getTime());
		url.append("fileUpload.do?method=download&fileId=").append(fileId);
		url.append("&createDate=").append(DateUtil.format(date));
		// The URL ends with an empty filename parameter; the display name is returned separately
		// under "filename".
		url.append("&v=").append(SecurityHelper.digest(fileId)).append("&filename=");
		resultMap.put("fileurl", url.toString());

		// exportInfo返回
		String exportFileName = "";

		Map<String, Object> rootMap = new HashMap<>(16);
		// 1 业务类型
		rootMap.put("type", exportType.getKey());

		// 2构建基础数据
		BusinessDataBean businessDataBean = new BusinessDataBean();
		businessDataBean.setExportType(exportType);

		// 3表单相关数据
		List<FormBean> formBeanList = new ArrayList<>();

		// 4构建zip需要的路径文件
		String baseFolder = fileManager.getNowFolder(true);

		long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
		// The working subfolder is named after the application id when one is given, or after a
		// random id for a plain form export, so separate exports without an application do not
		// share a folder.
		Long subFolder = (bizConfigId == 0L) ? UUIDLong.absLongUUID() : bizConfigId;

		String rootPath = baseFolder + File.separator + String.valueOf(subFolder) + File.separator;
		businessDataBean.setZipFolder(rootPath);

		// 5应用数据
		BizConfigBean bizConfigBean = null;
		if (0L != bizConfigId) {
			bizConfigBean = businessManager4.findBizConfigById(bizConfigId);
		}

		// 6应用相关
		if (exportType == BusinessEnums.ExportType.APPLICATION) {
			String type = ParamUtil.getString(params, "appExportType");
			BusinessEnums.ExportAppType exportAppType = BusinessEnums.ExportAppType.getEnumByKey(type);

			// 6.1试用判断
			boolean trial = false;
			// Only CUSTOM_TRAIL counts as a trial; for it the certificate check below is skipped,
			// and every other application type needs a valid certificate.
			if (BusinessEnums.ExportAppType.CUSTOM_TRAIL == exportAppType) {
				trial = true;
			}
			if (!trial && !ValidityUtil.isValidMplusAccount()) {
				throw new BusinessException("证书不存在或无效，请管理员配置云联证书！");
			}

			// 6.2 应用判断
			if (bizConfigBean == null) {
				throw new BusinessException("当前应用为空，请检查！");
			}

			// 6.3 验证导出类型是否正确
			List<Map<String, String>> canExportTypeList = getExportAppTypeList(bizConfigBean);
			boolean exportAppTypeValid = false;
			for (Map<String, String> typeInfo : canExportTypeList) {
				if (exportAppType.getKey().equals(typeInfo.get("key"))) {
					exportAppTypeValid = true;
					break;
				}
			}
			if (!exportAppTypeValid) {
				throw new BusinessException("当前应用不能导出为该类型的应用，请联系管理员！");
			}

			// 6.4预校验
			params.put("trial", trial);
			validateManager.preValidateExport(bizConfigBean, params);

			exportFileName = bizConfigBean.getName();
			if (trial) {
				exportFileName = exportFileName + "_"
						+ ResourceUtil.getString("com.cap.export.app.trial.label");
			}

			businessDataBean.setBizConfigBean(bizConfigBean);

			// 6.5构建应用数据
			List<BusinessModuleExportManager> moduleExportManagers = FormDesignUtil.getBusinessModuleExportManager();
			// Each module export manager writes its own section into rootMap and may add forms to
			// businessDataBean; the forms gathered this way are then copied into the local list.
			for (BusinessModuleExportManager moduleExportManager : moduleExportManagers) {
				moduleExportManager.exportData(businessDataBean, rootMap);
			}
			formBeanList.addAll(businessDataBean.getFormBeanList());
			// 6.6表单导出
		} else {
			// 6.6.1构建数据
			String formIds = ParamUtil.getString(params, "formIds", "");
			if (Strings.isBlank(formIds)) {
				throw new BusinessException("没有可导出的表单，请检查");
			}
			// Ids are split on commas and parsed with Long.valueOf, so a non-numeric entry throws.
			// Ids whose form is not in the cache are skipped, and the first form found gives the
			// file name.
			String[] ids = formIds.split(",");
			for (String id : ids) {
				FormBean formBean = cap4FormCacheManager.getForm(Long.valueOf(id));
				if (formBean != null) {
					if (Strings.isBlank(exportFileName)) {
						exportFileName = formBean.getFormName();
					}
					formBeanList.add(formBean);
				}
			}
		}

		// 7 校验表单是否为空
		if (formBeanList.isEmpty()) {
			throw new BusinessException("应用下没有表单，先去建表单再来导出吧！");
		}
		// 8 应用下表单数量限制100
		if (formBeanList.size() > EXPORT_MAX_FORMS) {
			throw new BusinessException("应用下表单超出100个，为避免影响安装使用，建议分拆应用后导出！");
		}

		// 9 表单数据导出
		List<Map<String, Object>> formExportList = new ArrayList<>();
		// Serializing a form also records its enums, attachments and, for applications, its serial
		// numbers in businessDataBean. The later steps read those collections, so they must come
		// after this loop.
		for (FormBean formBean : formBeanList) {
			formExportList.add(exportSingleForm(formBean, businessDataBean));
		}
		// 9.1导出此过程中更新的数据-比如版本号
		for (FormBean formBean : businessDataBean.getUpgradeFormList()) {
			cap4FormManager.saveOrUpdateFormBean(formBean);
		}

		// 10 表单业务数据
		rootMap.put("forms", formExportList);

		// 11 枚举
		Set<Long> enumSet = businessDataBean.getEnumsId();
		// The enums section is written only when some form referenced an enum; the serialnumbers
		// section below is always present, even when empty.
		if (!enumSet.isEmpty()) {
			rootMap.put("enums", BusinessImportAndExport4Enum.exportEnumInfo(businessDataBean));
		}

		// 12 序列号
		List<Map<String, Object>> serialNumbers = new ArrayList<>();
		List<FormSerialNumber> serialnumberPos = businessDataBean.getFormSerialNumberList();
		for (FormSerialNumber serialNumber : serialnumberPos) {
			serialNumbers.add(convertSerialNmuber2Map(serialNumber));
		}
		rootMap.put("serialnumbers", serialNumbers);

		// 13 导出附件信息
		String attPath = rootPath + "attachment" + File.separator;
		// Files are copied under attachment/<folder>/<id> inside the working folder before
		// zipping; the name mapping goes into the JSON only when it is non-empty.
		exportAttachment(attPath, businessDataBean);
		if (!businessDataBean.getAttNameMapping().isEmpty()) {
			rootMap.put("attachmentMapping", businessDataBean.getAttNameMapping());
		}

		// 14生成json数据文件
		CapUtil.writeFile(rootPath, "cappackageinfo.json",
				JSONUtil.toJSONString(rootMap));

		// 15生成extension.json文件
		Map<String, Object> extensionMap = new HashMap<>(16);
		// The container version is "B" plus the build date in yyMMdd, a dot, the product build
		// version, ".CTP" and the CTP build version; platformVersion puts the product version and
		// "-Build Id:" in front of that same string.
		String platPreInfo = Functions.getVersion() + "-Build Id:";
		StringBuilder appPlatformVersion = new StringBuilder();
		appPlatformVersion.append("B").append(Datetimes.format(SystemEnvironment.getProductBuildDate(), "yyMMdd"));
		appPlatformVersion.append(".").append(SystemEnvironment.getProductBuildVersion()).append(".CTP");
		appPlatformVersion.append(SystemEnvironment.getCtpProductBuildVersion());
		extensionMap.put("platformVersion", platPreInfo + appPlatformVersion.toString());
		extensionMap.put("capContainerVersion", appPlatformVersion.toString());
		extensionMap.put("fileVersion", "v1.3");
		if (BusinessEnums.ExportType.APPLICATION == exportType) {
			// This is the bean that step 6.2 checked for null, so the application fields below can
			// be read without further checks.
			BizConfigBean capBizConfig = businessDataBean.getBizConfigBean();
			// 导出应用需要的数据信息
			extensionMap.put("appName", capBizConfig.getName());
			extensionMap.put("creator", capBizConfig.getCreateName());
			extensionMap.put("createType", capBizConfig.getBizCreateType());
			extensionMap.put("createTypeName", BizEnums.BizCreateSourceType.getByKey(capBizConfig.getBizCreateType())
					.getName());
			V3xOrgAccount orgAccount = orgManager.getAccountById(capBizConfig.getOrgAccountId());
			extensionMap.put("creatorAccount", orgAccount.getName());
			String createTime = Datetimes.formatNoTimeZone(capBizConfig.getCreateDate(), "yyyy-MM-dd HH:mm:ss");
			extensionMap.put("createTime", createTime);
			extensionMap.put("customCtrl", businessDataBean.getCustomCtrlMapList());
			// 保存应用创建时的校验信息
			extensionMap.put("goodsId", capBizConfig.getAppInfo().getGoodsId());
			extensionMap.put("orderGoodsId", capBizConfig.getAppInfo().getOrderGoodsId());
			extensionMap.put("trial", capBizConfig.getAppInfo().getTrial());
			extensionMap.put("customCopyrightOrgID", capBizConfig.getAppInfo().getCustomCopyrightOrgID());
			extensionMap.put("createCorpId", capBizConfig.getAppInfo().getCreateCorpId());
			extensionMap.put("createCorpName", capBizConfig.getAppInfo().getCreateCorpName());
			extensionMap.put("createDogNo", capBizConfig.getAppInfo().getCreateDogNo());
			extensionMap.put("copyrightOrgName", capBizConfig.getAppInfo().getCopyrightOrgname());
			extensionMap.put("validateInfo", capBizConfig.getBizSourceInfo());
			// 如果有新的校验数据，则构建数据
			if (params.get("appLogs") != null) {
				List<Map<String, String>> appLogs = capBizConfig.getAppLogsCopy();
				appLogs.add((Map<String, String>) params.get("appLogs"));
				extensionMap.put("appLogs", JSONUtil.toJSONString(appLogs));
			}

			// Read again from params, where step 6.4 stored it; a trial export overrides the
			// "trial" value taken from appInfo a few lines above with the string "true".
			boolean trial = Boolean.valueOf(ParamUtil.getString(params, "trial", "false"));
			if (trial) {
				extensionMap.put("trial", "true");
			}

			extensionMap.put("createOrgName", ValidityUtil.getMplusCorpName());
			extensionMap.put("createOrgId", ValidityUtil.getMplusCorpId());

			// 导出的应用是备份出的应用
			if (bizConfigBean.isMallApp()) {
				extensionMap.put("backup_app", "true");
				exportFileName = bizConfigBean.getName() + "_backup";
			}
		} else {
			// 导出表单需要的数据信息
			for (FormBean formBean : formBeanList) {
				boolean isBackupForm = false;
				BusinessEnums.FormAttribute formAttribute = formBean.getFormAttribute();
				// A form counts as a backup only when it was exported from a mall app and its
				// attribute is GOODS; a plain form export with no bizConfigId is never a backup.
				if (bizConfigBean != null && bizConfigBean.isMallApp()
						&& formAttribute == BusinessEnums.FormAttribute.GOODS) {
					//备份出来的表单
					isBackupForm = true;
					exportFileName = exportFileName + "_backup";
				}
				extensionMap.put("backup_form", isBackupForm);
				extensionMap.put("form_attribute", formAttribute.getKey());
			}
		}
		CapUtil.writeFile(rootPath, "extension.json", JSONUtil.toJSONString(extensionMap));

		// 16压缩导出文件
		File rootFile = new File(rootPath);
		String extName = FORM_EXT_NAME;
		if (BusinessEnums.ExportType.APPLICATION == exportType) {
			extName = APPLICATION_EXT_NAME;
		}

		// The zip is written next to the working folder, inside the current base folder, named by
		// fileId alone; the extension appears only in the returned filename.
		String toFileName = rootFile.getParent() + File.separator + fileId;
		File toFile = new File(toFileName);

		try {
			// The same password is passed to ZipUtil.unzip in executeImport, so the two must stay
			// identical or packages cannot be installed.
			ZipUtil.zip(rootFile, toFile, "ahfhaflafpon", true);
			if (BusinessEnums.ExportType.APPLICATION == exportType) {
				boolean trial = Boolean.valueOf(ParamUtil.getString(params, "trial", "false"));
				if (!trial) {
					// Signing works on the finished zip, so it must follow zip(); trial packages
					// are left unsigned.
					validateManager.signPrivatePackage(bizConfigBean, toFile, "ahfhaflafpon", true);
				}
			}
		} catch (ZipException e) {
			logger.info("压缩导出文件异常：" + e.getMessage(), e);
			throw new BusinessException("压缩导出文件异常，请联系管理员！");
		} finally {
			// The working folder is removed whether zipping succeeded or threw, leaving only the
			// zip file behind.
			FileUtil.deleteFile(rootFile);
		}

		// exportInfo返回
		resultMap.put("filename", exportFileName + extName);
		return resultMap;
	}

	/**
	 * Adds the form's active serial numbers (state YES) to the export list. The list is shared by
	 * all forms of the package, so an id already present is skipped. A serial number that fails to
	 * convert is logged and left out instead of stopping the export.
	 */
	private void exportSerialNumber(FormBean formBean, BusinessDataBean businessDataBean) {
		Set<FormSerialNumberBean> serialnumbers = formCacheManager
				.getSerialNumberSateByFormId(formBean.getId(), Enums.SerialNumberState.YES.getKey());
		if (serialnumbers != null && serialnumbers.size() > 0) {
			boolean containTag = false;
			List<FormSerialNumber> exportSerialNumbers = businessDataBean.getFormSerialNumberList();
			for (FormSerialNumberBean serialNumberBean : serialnumbers) {
				// Reset for each cache entry; without it one match would mark every later serial
				// number as already exported.
				containTag = false;
				for (FormSerialNumber serialNumber : exportSerialNumbers) {
					if (serialNumberBean.getId().equals(serialNumber.getId())) {
						containTag = true;
						break;
					}
				}

				if (!containTag) {
					try {
						exportSerialNumbers.add(serialNumberBean.toFormSerialNumber());
					} catch (BusinessException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * 将序列号转为map
	 */
	private Map<String, Object> convertSerialNmuber2Map(FormSerialNumber serialNumber) {
		// Every key here is read back by importSerialNumber. Nulls become "", "0" or "1" so that
		// the package never carries a null; a missing account falls back to the exporting user's
		// current account.
		Map<String, Object> result = new HashMap<>();
		// id
		result.put("id", serialNumber.getId());
		// 序列号名称
		result.put("variablename", serialNumber.getVariableName() == null ? "" : serialNumber.getVariableName());
		// 序列号位数
		result.put("digit", serialNumber.getDigit());
		// 前缀
		result.put("prefix", serialNumber.getPrefix() == null ? "" : serialNumber.getPrefix());
		// 当前值
		result.put("value", serialNumber.getValue() == null ? "1" : serialNumber.getValue());
		// 数字步长
		result.put("numberstep", serialNumber.getNumberStep() == null ? "" : serialNumber.getNumberStep());
		// 创建时间
		result.put("createdate", DateUtil.format(serialNumber.getCreateDate(), "yyyy-MM-dd HH:mm:ss"));
		// 序列号状态
		result.put("state", serialNumber.getState() == null ? "1" : serialNumber.getState());
		// 当前单位
		result.put("accountid",
				serialNumber.getAccountId() == null ? AppContext.currentAccountId() : serialNumber.getAccountId()
						.longValue());
		// 表单ID
		result.put("formid", serialNumber.getFormId() == null ? "0" : serialNumber.getFormId());
		// 时间后置文本
		result.put("texttimebehind", serialNumber.getTextTimeBehind() == null ? "" : serialNumber.getTextTimeBehind());
		// 时间前置文本
		result.put("texttimefront", serialNumber.getTextTimeFront() == null ? "" : serialNumber.getTextTimeFront());
		// 时间日期
		result.put("timedate", serialNumber.getTimeDate() == null ? "0" : serialNumber.getTimeDate());
		// 后缀
		result.put("suffix", serialNumber.getSuffix() == null ? "" : serialNumber.getSuffix());
		// 最小值
		result.put("minvalue", serialNumber.getMinValue() == null ? "" : serialNumber.getMinValue());
		// 重置周期
		result.put("rulereset", serialNumber.getRuleReset() == null ? "0" : serialNumber.getRuleReset());
		// 提取日期
		result.put("currentmarkdate",
				serialNumber.getCurrentMarkDate() == null ? ""
						: DateUtil.format(serialNumber.getCurrentMarkDate(), "yyyy-MM-dd HH:mm:ss"));
		// 数字是否固定位数
		result.put("fixlenshow", serialNumber.getFixLenShow() == null ? "" : serialNumber.getFixLenShow());
		// 版本号
		result.put("version", serialNumber.getVersion() == null ? "" : serialNumber.getVersion());
		return result;
	}

	/**
	 * 导出单个表单数据
	 */
	private Map<String, Object> exportSingleForm(FormBean formBean, BusinessDataBean businessDataBean)
			throws BusinessException {
		// Base info goes in first, so a form export manager can add to or overwrite those keys in
		// the same map.
		Map<String, Object> formDataMap = new HashMap<>(16);

		// 基础信息
		formDataMap.putAll(exportFormBaseInfo(formBean, businessDataBean));

		List<BusinessFormExportManager> managerList = FormDesignUtil.getExportManagerList();
		for (BusinessFormExportManager manager : managerList) {
			manager.exportData(formBean, businessDataBean, formDataMap);
		}

		// 必须在表单业务配置数据导出之后
		if (businessDataBean.getExportType() == BusinessEnums.ExportType.APPLICATION) {
			exportSerialNumber(formBean, businessDataBean);
		}

		return formDataMap;
	}

	/**
	 * Writes the form's export id, name, category, type, table names, unique fields and advanced
	 * settings. A form without a category throws, which stops the whole export.
	 */
	private Map<String, Object> exportFormBaseInfo(FormBean formBean, BusinessDataBean businessDataBean)
			throws BusinessException {
		Map<String, Object> exportMap = new HashMap<>(16);
		// 1模板id就是表单id
		exportMap.put("id", businessDataBean.getRealId4Export(formBean.getId()) + "");

		// 2模板名称
		exportMap.put("formName", formBean.getFormName());

		// 3模板分类
		TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");
		CtpTemplateCategory category = templateManager.getCtpTemplateCategory(formBean.getCategoryId());
		if (category != null) {
			exportMap.put("categoryName", category.getName());
			exportMap.put("categoryId", businessDataBean.getRealId4Export(category.getId()) + "");
		} else {
			logger.info(formBean.getFormName() + "表单分类为空，请设置之后再导出！");
			throw new BusinessException(formBean.getFormName() + "表单分类为空，请设置之后再导出！");
		}

		// 4业务类型
		exportMap.put("formType", formBean.getFormType());

		// 5主表、不同子表名称
		List<String> tableNameList = new ArrayList<>();
		// Only table names are stored. On import each name is mapped to a freshly numbered master
		// or slave name, depending on whether it contains the master suffix.
		for (FormTableBean table : formBean.getTableList()) {
			tableNameList.add(table.getTableName());
		}
		exportMap.put("tableList", tableNameList);

		// 6唯一主字段
		exportMap.put("unique", formBean.getUniqueFieldJson());

		// 高级设置
		exportMap.put("advancedSettings", formBean.getAdvancedSet());

		return exportMap;
	}

	/**
	 * Copies every attachment grouped by folder key into path/<folder>/<fileId>. Ids without a
	 * file record or without a stored file are skipped, and a failed copy is only logged, so the
	 * package can be missing files without the export failing. importAttachment reads the folders
	 * "enumimage" and "bizImage" back by name.
	 */
	private void exportAttachment(String path, BusinessDataBean businessDataBean) throws BusinessException {
		Map<String, List<Long>> attMap = businessDataBean.getUnifiedExportAttachment();
		if (!attMap.isEmpty()) {

			for (Map.Entry<String, List<Long>> entry : attMap.entrySet()) {
				List<Long> fileIds = entry.getValue();
				String folder = entry.getKey();
				for (Long fileId : fileIds) {
					V3XFile v3x = fileManager.getV3XFile(fileId);
					if (null != v3x) {
						File attachFile = fileManager.getFile(v3x.getId(), v3x.getCreateDate());
						if (attachFile != null) {
							try {
								File destFile = new File(path + folder + File.separator + v3x.getId());
								FileUtil.copyFile(attachFile, destFile);
							} catch (Exception e) {
								logger.error(e.getMessage(), e);
							}
						}
					}
				}
			}
		}
	}

	// ====表单导入================================================================================

	@Override
	public Map<String, Object> formSetup(Map<String, Object> params)
			throws BusinessException {
		// Form import: the package is an uploaded zip identified by fileId and is unzipped here.
		return executeImport(BusinessEnums.ExportType.FORM, params);
	}

	@Override
	public Map<String, Object> appSetup(Map<String, Object> params)
			throws BusinessException {
		// Application import: params must carry "filePath", a folder that has already been
		// unpacked.
		return executeImport(BusinessEnums.ExportType.APPLICATION, params);
	}

	/**
	 * After an application import, lets each module manager add the data the caller needs to
	 * redirect to; executeImport returns it under "data".
	 */
	private BusinessRedirectDataBean redirectBusiness(BusinessDataBean businessDataBean)
			throws BusinessException {
		BusinessRedirectDataBean businessRedirectDataBean = new BusinessRedirectDataBean();

		List<BusinessModuleExportManager> moduleExportManagers = FormDesignUtil.getBusinessModuleExportManager();
		for (BusinessModuleExportManager manager : moduleExportManagers) {
			manager.redirectBusiness(businessRedirectDataBean, businessDataBean);
		}
		return businessRedirectDataBean;
	}

	/**
	 * Shared import pipeline. Most validation failures come back as a map with success=false,
	 * while errors during reading and saving trigger rollBack4Import and are rethrown. resetId
	 * defaults to "true", which makes every imported id new. On success a form import returns the
	 * new form ids with their types, and an application import returns redirect data and the new
	 * bizConfigId.
	 */
	private Map<String, Object> executeImport(BusinessEnums.ExportType exportType, Map<String, Object> params)
			throws BusinessException {

		Map<String, Object> resultMap = new HashMap<>(2);
		resultMap.put("success", true);

		BusinessDataBean businessDataBean = new BusinessDataBean();

		// 来源
		String from = ParamUtil.getString(params, "from");
		businessDataBean.setFrom(from);

		businessDataBean.setExportType(exportType);

		// 生成新的ID
		String resetId = ParamUtil.getString(params, "resetId", "true");
		businessDataBean.setResetId(Boolean.valueOf(resetId));

		File unZipFile = null;
		if (exportType == BusinessEnums.ExportType.FORM) {
			// 1.1处理文件
			Long fileId = ParamUtil.getLong(params, "fileId", 0L);
			// The file is looked up with today's date, so the upload is expected to have been
			// stored under the current date's folder.
			File importFile = fileManager.getFile(fileId, DateUtil.currentDate());
			// A null, missing or zero-length file is rejected before any temporary folder is
			// created.
			if (importFile == null || (!importFile.exists()) || importFile.length() == 0) {
				throw new BusinessException("找不到指定文件！");
			}
			// A random subfolder of the temp directory keeps parallel imports apart; the finally
			// block at the end deletes it.
			String unZipDir = BusinessExportConstant.TEMP_DIR + File.separator + UUIDLong.absLongUUID();
			unZipFile = new File(unZipDir);
			try {
				ZipUtil.unzip(importFile, unZipFile, "ahfhaflafpon");
			} catch (ZipException e) {
				logger.info("解压文件异常，" + e.getMessage(), e);
				throw new BusinessException("导入失败");
			}

			// 1.2处理应用
			Long bizConfigId = ParamUtil.getLong(params, "bizConfigId", 0L);
			BizConfigBean bizConfigBean = null;
			if (!(bizConfigId.equals(0L))) {
				bizConfigBean = businessManager4.findBizConfigById(bizConfigId);
			}
			if (bizConfigBean != null) {
				businessDataBean.setBizConfigBean(bizConfigBean);
			}

			// 1.3处理业务导入类型
			int importFormType = ParamUtil.getInt(params, "formType", 1);
			businessDataBean.setImportFormType(importFormType);
		} else {
			// 1处理导入信息
			String filePath = params.get("filePath").toString();
			unZipFile = new File(filePath);
			if (null == unZipFile || (!unZipFile.isDirectory())) {
				resultMap.put("success", false);
				resultMap.put("msg", "文件路径有误！");
				return resultMap;
			} else {
				// A missing or non-Map verifyInfo skips the mall flag, the kept app id and the
				// quota check entirely.
				if ((null != params.get("verifyInfo")) && (params.get("verifyInfo") instanceof Map)) {
					Map verifyInfo = (Map) params.get("verifyInfo");
					int sourceValue = ParamUtil.getInt(verifyInfo, "sourceValue",
							BizEnums.BizCreateSourceType.Import.getKey());
					if (BizEnums.BizCreateSourceType.ImportFromMall.getKey() == sourceValue) {
						// 标识导入应用来源于E应用市场
						businessDataBean.setMallApp(true);
					}
					// 标识是试用的导入包
					boolean trial = Boolean.parseBoolean(ParamUtil.getString(verifyInfo, "trial", "false"));
					// 试用包、应用市场导入或需求导入的包，记录包内的应用id到原有id List中
					if (trial || BizEnums.BizCreateSourceType.ImportFromMall.getKey() == sourceValue
							|| BizEnums.BizCreateSourceType.ImportFromRequir.getKey() == sourceValue) {
						// For trial, mall and requirement packages the original application id
						// from the package is kept in the old-id list; resultAppId must be present
						// or this line throws.
						Long appId = Long.valueOf(verifyInfo.get("resultAppId").toString());
						businessDataBean.getOldNoNewList().add(appId);
					}
					// Quota check for creating another application; a refusal is returned as
					// success=false with the allowed total, and nothing has been written yet.
					BizValidateResultVO bizValidateResultVO = validateManager.preValidateBiz(sourceValue,
							BizOperationEnum4.import_app_save);
					if (!bizValidateResultVO.isSuccess()) {
						resultMap.put("success", false);
						resultMap.put("msg", "不能创建新应用，本企业最多能创建" + BizChicken4.getTotalNum() + "个业务应用，若需继续新建请购买！");
						return resultMap;
					}
				}

				String setupType = ParamUtil.getString(params, "setupType", "");
				businessDataBean.setSetupType(setupType);

				businessDataBean.setParams(params);
			}
		}

		// 2读取导入包数据
		try {
			// The unpacked folder must hold one top-level directory whose children are the package
			// contents; only the first entry is examined. Files and folders with any other name
			// are ignored.
			File[] files = unZipFile.listFiles()[0].listFiles();
			File jsonFile = null;
			File viewsFile = null;
			File attachmentFile = null;
			File extensionFile = null;
			for (File tempFile : files) {
				if (tempFile.isFile()
						&& "cappackageinfo.json".equals(tempFile.getName())) {
					// cappackageinfo.json
					jsonFile = tempFile;
				} else if (tempFile.isFile() && "extension.json".equals(tempFile.getName())) {
					// extension.json
					extensionFile = tempFile;
				} else if (tempFile.isDirectory() && "views".equals(tempFile.getName())) {
					// views
					viewsFile = tempFile;
					businessDataBean.setViewFolder(viewsFile);
				} else if (tempFile.isDirectory()
						&& "attachment".equals(tempFile.getName())) {
					// attachments
					attachmentFile = tempFile;
					businessDataBean.setAttachmentFolder(attachmentFile);
				} else if (tempFile.isDirectory() && "customTemplate".equals(tempFile.getName())) {
					// customTemplate 自定义模板文件
					businessDataBean.setCustomTemplateFolder(tempFile);
				}
			}

			// 导入包是备份出的表单
			if (exportType == BusinessEnums.ExportType.FORM && extensionFile != null) {
				// Backup form packages are refused unless the system runs in development mode; in
				// development mode extension.json is not read at all.
				boolean isDevEnv = SystemEnvironment.isDev() || AppContext.isRunningModeDevelop();
				// 当前环境不是开发环境
				if (!isDevEnv) {
					String extension = FileUtils.readFileToString(extensionFile, "UTF-8");
					Map<String, Object> extensionMap = (Map<String, Object>) JSONUtil.parseJSONString(extension);
					if (extensionMap.containsKey("backup_form")) {
						String backupFlag = extensionMap.get("backup_form").toString();
						if ("true".equals(backupFlag)) {
							throw new BusinessException(ResourceUtil.getString("com.cap.import.form.cant.import.tips"));
						}
					}
				}
			}

			if (jsonFile == null) {
				throw new BusinessException("导入失败！");
			}
			// Reading builds the beans in memory and already stores some data (new categories,
			// attachment files); saveImportDataInfo then persists the rest, so the two calls must
			// stay in this order.
			readImportDefinition(jsonFile, businessDataBean);
			saveImportDataInfo(businessDataBean);

			if (exportType == BusinessEnums.ExportType.FORM) {
				Map<String, Object> idAndType = new HashMap<>();
				for (FormBean formBean : businessDataBean.getFormBeanList()) {
					String formId = formBean.getId().toString();
					int formType = formBean.getFormType();
					idAndType.put(formId, formType);
				}
				resultMap.put("idAndType", idAndType);
			} else {
				BusinessRedirectDataBean businessRedirectDataBean = redirectBusiness(businessDataBean);
				resultMap.put("data", businessRedirectDataBean.getData());
				// The bean's bizConfig is set during module import, so this assumes an application
				// import always produces one.
				resultMap.put("bizConfigId", businessDataBean.getBizConfigBean().getId() + "");
			}
		} catch (Exception e) {
			// Any exception, checked or not, ends here: it is logged, the imported data is rolled
			// back and the error is rethrown as a BusinessException with the original message.
			logger.error("导入发生异常：" + e.getMessage(), e);
			if (exportType == BusinessEnums.ExportType.APPLICATION) {
				String setupType = businessDataBean.getSetupType();
				if (Strings.isNotBlank(setupType)) {
					// Only for application installs that had a setupType: the log says whether the
					// install was local or online and names the app if one was created.
					String setupTypeLog = BusinessEnums.SetupType.LOCAL.getKey().equals(setupType) ? "本地安装" : "在线安装";
					String appName = "";
					if (businessDataBean.getBizConfigBean() != null) {
						appName = businessDataBean.getBizConfigBean().getName();
					}
					logger.info(AppContext.currentUserName() + setupTypeLog + "应用" + appName + "失败！");
				}
			}
			resultMap.put("success", false);
			String msg = "";
			if (e instanceof BusinessException) {
				msg = e.getMessage();
			} else {
				msg = "导入失败！";
			}
			resultMap.put("msg", msg);
			
			rollBack4Import(businessDataBean);

			throw new BusinessException(e.getMessage(), e);
		} finally {
			// Also deletes the caller's unpacked application folder. Early returns before the try
			// block skip this, so those folders are kept.
			FileUtil.deleteFile(unZipFile);
		}

		return resultMap;
	}

	/**
	 * 解析模板定义JSON文件
	 */
	private void readImportDefinition(File jsonFile, BusinessDataBean businessDataBean)
			throws BusinessException, IOException {
		String packageInfo = FileUtils.readFileToString(jsonFile, "UTF-8");
		Map<String, Object> rootMap = (Map<String, Object>) JSONUtil.parseJSONString(packageInfo);
		businessDataBean.setRootMap(rootMap);
		// 业务类型
		String type = String.valueOf(rootMap.get("type"));
		BusinessEnums.ExportType exportType = businessDataBean.getExportType();
		// 导入的附件名称是否有变化
		Map<String, String> attNameMapping = (Map<String, String>) rootMap.get("attachmentMapping");
		if (attNameMapping != null) {
			businessDataBean.setAttNameMapping(attNameMapping);
		}
		// The package's "type" must equal the requested operation, so a form package cannot be
		// installed as an application, or the reverse.
		if (!exportType.getKey().equals(type)) {
			throw new BusinessException("导入的文件与当前操作不匹配！");
		}

		// 先处理枚举
		List<Map<String, Object>> enumList = (List<Map<String, Object>>) rootMap.get("enums");
		// Enums are handled first so that the form field definitions imported later can resolve
		// enum ids through the bean's mappings.
		BusinessImportAndExport4Enum.importEnumInfo(businessDataBean, enumList);

		// 处理表单序列化
		importSerialNumber(businessDataBean, (List<Map<String, Object>>) rootMap.get("serialnumbers"));

		// 1表单相关信息
		List<Map<String, Object>> formRootMap = (List<Map<String, Object>>) rootMap.get("forms");
		for (Map<String, Object> map : formRootMap) {
			importSingleForm(businessDataBean, map);
		}

		// 替换序列化信息中的formId
		for (FormSerialNumber tempBean : businessDataBean.getFormSerialNumberList()) {
			tempBean.setFormId(businessDataBean.genNewIdByOldId(tempBean.getFormId()));
		}

		// 处理附件
		importAttachment(businessDataBean);

		if (BusinessEnums.ExportType.APPLICATION == exportType) {

			// 2应用相关保存
			List<BusinessModuleExportManager> moduleExportManagers = FormDesignUtil.getBusinessModuleExportManager();
			// Every manager imports its data before any refreshImportInfo runs, so a refresh can
			// see ids created by any other module.
			for (BusinessModuleExportManager manager : moduleExportManagers) {
				manager.importData(businessDataBean, rootMap);
			}

			// 2.1刷新导入的信息
			for (BusinessModuleExportManager manager : moduleExportManagers) {
				manager.refreshImportInfo(businessDataBean);
			}

			// 3应用包备份冲突处理信息
			businessDataBean.refreshConfigId4ConflictMapping();
		}

		// 实体变化字段刷新
		for (FormBean formBean : businessDataBean.getFormBeanList()) {
			List<FormFieldBean> fields = formBean.getCustomFields();
			if (null != fields && fields.size() > 0) {
				for (FormFieldBean field : fields) {
					// Every custom field's control is cast to FormFieldCustomCtrl and given the
					// finished bean, so it can rewrite ids that were not known while its own form
					// was imported.
					FormFieldCustomCtrl ctrl = (FormFieldCustomCtrl) field.getFieldCtrl();
					ctrl.importInfoAfterBizImport(formBean, field, businessDataBean);
				}
			}
			// 无流程表单授权
			if (!formBean.isFlowForm()) {
				FormBindBean bindBean = formBean.getBind();
				if (bindBean != null) {
					for (Map.Entry<String, FormBindAuthBean> entry : bindBean.getUnFlowTemplateMap().entrySet()) {
						FormBindAuthBean bindAuth = entry.getValue();
						bindAuth.importInfoAfterBizImport(formBean, businessDataBean);
					}
				}
			}
		}
	}

	/**
	 * Stores the package's attachment files and switches enum items with images from their old
	 * image ids to the new file ids. The bizImage files are stored too; their new ids reach other
	 * code only through addNewFileId.
	 */
	private void importAttachment(BusinessDataBean businessDataBean) throws BusinessException {
		File attachmentFolder = businessDataBean.getAttachmentFolder();
		if (attachmentFolder != null && attachmentFolder.isDirectory() && attachmentFolder.listFiles().length > 0) {
			// 1.a枚举用户定义
			Map<String, Long> idRepalceMap = importAttachmentFile(attachmentFolder,
					"enumimage", businessDataBean);
			// 1.b业务应用logo
			importAttachmentFile(attachmentFolder, "bizImage", businessDataBean);

			// 2枚举用户定义--修改附件ID
			if (idRepalceMap != null && !idRepalceMap.isEmpty()) {
				List<CtpEnumItem> imageEnumItemList = businessDataBean.getImageEnumItem();
				for (CtpEnumItem ctpEnumItem : imageEnumItemList) {
					// The map is keyed by the old id as a string, which is the file name from the
					// package; an item whose image is not in the map gets a null image id.
					ctpEnumItem.setImageId(idRepalceMap.get(ctpEnumItem.getImageId().toString()));
				}
			}
		}
	}

	/**
	 * Saves every file in attachment/<folder> as a new form attachment. The file name is taken as
	 * the old id, and old-to-new is recorded in the bean and in the returned map. Each new id also
	 * goes into importFileSet so a rollback can delete it. The result is null when the folder is
	 * missing or empty.
	 */
	private Map<String, Long> importAttachmentFile(File attachmentPath, String folder,
												   BusinessDataBean businessDataBean) throws BusinessException {
		File fileFolder = new File(attachmentPath.getAbsolutePath() + File.separator + folder);
		Map<String, Long> replaceMap = null;
		if (fileFolder.isDirectory() && fileFolder.listFiles().length > 0) {
			replaceMap = new HashMap<>(16);
			File[] files = fileFolder.listFiles();
			for (File tempFile : files) {
				String oldId = tempFile.getName();
				V3XFile v3xfile = fileManager.save(tempFile, ApplicationCategoryEnum.form, tempFile.getName(),
						DateUtil.currentDate(), true);
				if (v3xfile != null) {
					businessDataBean.getImportFileSet().add(v3xfile.getId());
					businessDataBean.addNewFileId(oldId, String.valueOf(v3xfile.getId()));
					replaceMap.put(oldId, v3xfile.getId());
				}
			}
		}
		return replaceMap;
	}

	/**
	 * Persists the imported data in a fixed order. Enums and enum items go in their own save on
	 * the BASE data source. Serial numbers, generated config items, module rows and conflict
	 * mappings follow in one save. Forms are saved last, one at a time, and caches and application
	 * counters are refreshed at the end.
	 */
	private void saveImportDataInfo(BusinessDataBean businessDataBean) throws BusinessException {
		// 数据库插入
		List directSaveList = new ArrayList<>();

		// 0: 枚举、用户定义
		directSaveList.addAll(businessDataBean.getCtpEnumList());
		directSaveList.addAll(businessDataBean.getCtpEnumItemList());

		try {
			// The data source key is set only around this save and cleared in finally, so the
			// later saves use the default source even if this one throws.
			CtpDynamicDataSource.setDataSourceKey(DataSourceName.BASE.getSource());
			DBAgent.saveAll(directSaveList);
		} finally {
			CtpDynamicDataSource.clearDataSourceKey();
			// The list is reused for the second save, so it must be emptied or the enums would be
			// saved twice.
			directSaveList.clear();
		}

		// 1 序列号
		directSaveList.addAll(businessDataBean.getFormSerialNumberList());

		// 2 业务配置数据
		// 从表单直接生成的应用需要生成业务应用和表单关联数据
		if (businessDataBean.getExportType() == BusinessEnums.ExportType.FORM
				&& BusinessEnums.ExportType.APPLICATION.getKey().equals(businessDataBean.getFrom())) {

			// A form imported into an application (from equals the application key) gets config
			// items linking it to that app; they are stored on the bean as well so a rollback can
			// delete them.
			List<CapBizConfigItem> bizConfigItemList = getConfigItemByForms(businessDataBean);
			directSaveList.addAll(bizConfigItemList);
			businessDataBean.setBizConfigItemList(bizConfigItemList);
		}
		if (businessDataBean.getExportType() == BusinessEnums.ExportType.APPLICATION) {
			List<BusinessModuleExportManager> managerList = FormDesignUtil.getBusinessModuleExportManager();
			for (BusinessModuleExportManager manager : managerList) {
				manager.saveImportData(businessDataBean, directSaveList);
			}

			// 应用包备份冲突处理
			if (businessDataBean.getConflictMappingList() != null) {
				directSaveList.addAll(businessDataBean.getConflictMappingList());
			}
		}

		// 3-a 存入数据库
		DBAgent.saveAll(directSaveList);

		// 3-b 保存表单对象
		List<FormBean> tempFormBeanList = new ArrayList<>(businessDataBean.getFormBeanList());
		for (FormBean formBean : tempFormBeanList) {
			// Import option 1 is used for application imports and 3 for form imports; the value is
			// passed to saveOrUpdateFormBean unchanged.
			int imortOption = 1;
			if (businessDataBean.getExportType() == BusinessEnums.ExportType.FORM) {
				imortOption = 3;
			}
			cap4FormManager.saveOrUpdateFormBean(formBean, imortOption);
			businessDataBean.getFormBeanList().remove(formBean);
			// After saving, the cached bean replaces the in-memory one, so later steps such as
			// redirectBusiness and the idAndType result work with the stored state.
			businessDataBean.addFormBean(cap4FormCacheManager.getForm(formBean.getId()));
		}

		// 4刷cache
		formCacheManager.initFormSerialNumber(businessDataBean.getFormSerialNumberList());
		// Caches are refreshed only after the database writes above; if a save threw, the caches
		// were never updated.
		if (businessDataBean.getCtpEnumList().size() > 0) {
			enumManagerNew.updateEnumCache(businessDataBean.getCtpEnumList());
		}
		if (businessDataBean.getCtpEnumItemList().size() > 0) {
			enumManagerNew.updateEnumItemCache(businessDataBean.getCtpEnumItemList());
		}

		// 5如果表单数或关联数为0，则重新加载一次
		BizConfigBean bizConfigBean = businessDataBean.getBizConfigBean();
		if (bizConfigBean != null && bizConfigBean.getAppInfo() != null) {
			// Counters are reloaded only when the forms count or the relations count is zero; a
			// failure here is logged and does not fail the import.
			if (bizConfigBean.getAppInfo().getForms() == 0 || bizConfigBean.getAppInfo().getBizRelations() == 0) {
				try {
					businessManager4.loadBizCounts(bizConfigBean);
				} catch (Exception e) {
					logger.error("初始化表单数量相关数据后保存出错！", e);
				}
			}
		}
	}

	/**
	 * Creates one config item per imported form, linking it to the current application with sort
	 * 0, form type 0 and category -1, and with creation and modification time set to now. It reads
	 * getBizConfigBean().getId(), so it needs an application on the bean.
	 */
	private List<CapBizConfigItem> getConfigItemByForms(BusinessDataBean businessDataBean) {
		List<CapBizConfigItem> configItemList = new ArrayList<>();
		CapBizConfigItem capBizConfigItem = null;
		for (FormBean formBean : businessDataBean.getFormBeanList()) {
			capBizConfigItem = new CapBizConfigItem();
			capBizConfigItem.setIdIfNew();
			capBizConfigItem.setBizId(businessDataBean.getBizConfigBean().getId());
			capBizConfigItem.setFormId(formBean.getId());
			capBizConfigItem.setSort(0);
			capBizConfigItem.setFormType(0);
			capBizConfigItem.setCategoryId(-1L);
			capBizConfigItem.setCreateTime(DateUtil.currentDate());
			capBizConfigItem.setModifyTime(DateUtil.currentDate());

			configItemList.add(capBizConfigItem);
		}
		return configItemList;
	}

	/**
	 * 回滚导入相关数据
	 */
	private void rollBack4Import(BusinessDataBean businessDataBean) {
		logger.info("导入失败，开始回滚数据.....");
		if (businessDataBean != null) {
			List directDeleteList = new ArrayList<>();

			if (businessDataBean.getExportType() == BusinessEnums.ExportType.APPLICATION
					&& businessDataBean.getBizConfigBean() != null) {
				List<BusinessModuleExportManager> managerList = FormDesignUtil.getBusinessModuleExportManager();
				for (BusinessModuleExportManager manager : managerList) {
					try {
						manager.rollBackImportData(businessDataBean, directDeleteList);
					} catch (Exception e) {
						logger.error("回滚导入应用[+" + manager.getClass().getSimpleName() + "+]异常：" + e.getMessage(), e);
					}
				}
			}

			// One try covers the rest: an exception at any step skips everything after it,
			// including the enum and file cleanup.
			try {
				if (businessDataBean.getConflictMappingList() != null) {
					directDeleteList.addAll(businessDataBean.getConflictMappingList());
				}
				directDeleteList.addAll(businessDataBean.getFormSerialNumberList());

				for (FormSerialNumber serialNumber : businessDataBean.getFormSerialNumberList()) {
					formCacheManager.removeFormSerialNumberBean(serialNumber.getId());
				}

				directDeleteList.addAll(businessDataBean.getCtpFormulaList());
				directDeleteList.addAll(businessDataBean.getCtpFormulaConditionList());
				directDeleteList.addAll(businessDataBean.getFormCustomFunctionList());

				directDeleteList.addAll(businessDataBean.getBizConfigItemList());

				if (Strings.isNotEmpty(businessDataBean.getFormModuleAuthList())) {
					directDeleteList.addAll(businessDataBean.getFormModuleAuthList());
				}

				// 表单相关
				List<FormBean> formBeanList = businessDataBean.getFormBeanList();
				for (FormBean formBean : formBeanList) {
					// Each form is removed as its definition and resource rows, its owner if
					// cached, and its relations; it is also dropped from the form cache so no
					// half-imported form stays visible.
					directDeleteList.add(formBean.toFormDefinition());
					directDeleteList.addAll(formBean.toResource4FormBean());

					// 表单所有者
					FormOwner formOwner = cap4FormCacheManager.getFormOwner(formBean.getId());
					if (formOwner != null) {
						directDeleteList.add(formOwner);
					}

					// 表单关系
					directDeleteList.addAll(formBean.getRelationList());

					cap4FormCacheManager.removeFormBean(formBean.getId());
				}

				DBAgent.deleteAll(directDeleteList);

				// 清理枚举相关数据
				for (CtpEnum ctpEnum : businessDataBean.getCtpEnumList()) {
					enumManagerNew.deleteEnum(ctpEnum.getId());
				}

				// 清理文件
				if (businessDataBean.getImportFileSet().size() > 0) {
					for (Long fileId : businessDataBean.getImportFileSet()) {
						fileManager.deleteFile(fileId, true);
					}
				}
			} catch (Exception e) {
				logger.error("回滚业务包异常：" + e.getMessage(), e);
			}
		}
	}

	/**
	 * 处理序列化信息
	 */
	private List<FormSerialNumber> importSerialNumber(BusinessDataBean businessDataBean,
													  List<Map<String, Object>> serialNumerRootMap) {
		List<FormSerialNumber> serialNumbers = null;
		Set<String> serialNames = null;
		for (Map<String, Object> serialNumberMap : serialNumerRootMap) {
			if (null == serialNumbers) {
				serialNumbers = new ArrayList<>();
				serialNames = new HashSet<>();
			}
			FormSerialNumber serialNumber = new FormSerialNumber();

			// id
			String serialIdStr = (String) serialNumberMap.get("id");
			Long oldSerialNumberId = Long.parseLong(serialIdStr);
			// With resetId every serial number gets a new id. Otherwise a new id is generated only
			// when the cache already holds a serial number with the old id.
			if (businessDataBean.isResetId()) {
				serialNumber.setId(businessDataBean.genNewIdByOldId(oldSerialNumberId));
			} else {
				FormSerialNumberBean oldSerialNumber = formCacheManager.getSerialNumber(oldSerialNumberId);
				boolean conflict = false;
				if (oldSerialNumber != null) {
					conflict = true;
				}
				serialNumber.setId(businessDataBean.genNewIdByOldId(oldSerialNumberId, conflict, false));
			}

			// 表单序列号属性设置
			// 绑定的表单id
			String serialFormIdStr = (String) serialNumberMap.get("formid");
			Long oldFormId = Long.parseLong(serialFormIdStr);
			serialNumber.setFormId(oldFormId);
			// 重置规则
			String ruleResetStr = (String) serialNumberMap.get("rulereset");
			if (!StringUtil.checkNull(ruleResetStr)) {
				serialNumber.setRuleReset(Integer.parseInt(ruleResetStr));// 重置规则
			}
			// 前缀
			String prefixStrStr = (String) serialNumberMap.get("prefix");
			if (!StringUtil.checkNull(prefixStrStr)) {
				serialNumber.setPrefix(prefixStrStr);
			}
			// 创建时间
			serialNumber.setCreateDate(new Date(System.currentTimeMillis()));
			// 号码生成结尾
			String suffixStr = (String) serialNumberMap.get("suffix");
			if (!StringUtil.checkNull(suffixStr)) {
				serialNumber.setSuffix(suffixStr);
			}
			// 版本号
			String versionStr = (String) serialNumberMap.get("version");
			if (!StringUtil.checkNull(versionStr)) {
				serialNumber.setVersion(versionStr);
			}
			// 文本前置时间格式
			String textTimeFrontStr = (String) serialNumberMap.get("texttimefront");
			serialNumber.setTextTimeFront(textTimeFrontStr);
			// 序列号日期
			String timeDateStr = (String) serialNumberMap.get("timedate");
			if (!StringUtil.checkNull(timeDateStr)) {
				serialNumber.setTimeDate(Integer.parseInt(timeDateStr));
			}
			// 最小值
			String minValueStr = (String) serialNumberMap.get("minvalue");
			if (!StringUtil.checkNull(minValueStr)) {
				serialNumber.setMinValue(Long.parseLong(minValueStr));
			} else {
				// A blank minimum defaults to 1, and the current value is later set to this
				// minimum, so numbering restarts instead of continuing from the exported value.
				serialNumber.setMinValue(1L);
			}
			// 单位id
			serialNumber.setAccountId(AppContext.currentAccountId());
			// 文本后置时间格式
			String textTimeBehindStr = (String) serialNumberMap.get("texttimebehind");
			serialNumber.setTextTimeBehind(textTimeBehindStr);
			// 变量名
			String variableNameStr = (String) serialNumberMap.get("variablename");
			// Names are checked against both the account's existing serial numbers and those
			// already named in this import, and old-to-new is recorded so references in form data
			// can be rewritten.
			String newVariableNameStr = checkSerialNumberName(variableNameStr, serialNames);// 第一次生成名字直接为变量名
			serialNames.add(newVariableNameStr);
			businessDataBean.addOldAndNewStringMap(variableNameStr, newVariableNameStr);
			serialNumber.setVariableName(newVariableNameStr);
			// 数字步长
			String numberStepStr = (String) serialNumberMap.get("numberstep");
			if (!StringUtil.checkNull(numberStepStr)) {
				serialNumber.setNumberStep(Long.parseLong(numberStepStr));
			}
			// 是否生效
			String stateStr = (String) serialNumberMap.get("state");
			if (!StringUtil.checkNull(stateStr)) {
				serialNumber.setState(Integer.parseInt(stateStr));
			}
			// 当前值
			serialNumber.setValue(serialNumber.getMinValue());
			//数字是否固定位数
			String fixLenShowStr = (String) serialNumberMap.get("fixlenshow");
			if (!StringUtil.checkNull(fixLenShowStr)) {
				serialNumber.setFixLenShow(Integer.parseInt(fixLenShowStr));
			}
			//数字位数
			String digitStr = (String) serialNumberMap.get("digit");
			if (!StringUtil.checkNull(digitStr)) {
				serialNumber.setDigit(Integer.parseInt(digitStr));
			}
			serialNumbers.add(serialNumber);
		}
		if (!Strings.isEmpty(serialNumbers)) {
			businessDataBean.setFormSerialNumberList(serialNumbers);
		}


		return serialNumbers;
	}

	/**
	 * Appends "1" until the name is free both in the cache for the current account and in the
	 * given set. For example, if "sn" and "sn1" are taken, the result is "sn11".
	 */
	private String checkSerialNumberName(String name, Set<String> serialNameTemp) {
		String returnName = name;

		FormSerialNumberBean fsnb = formCacheManager.getSerialNumberByName(name, AppContext.currentAccountId());
		if (fsnb == null && (!serialNameTemp.contains(name))) {
			return returnName;
		} else {
			returnName = name + "1";
			return checkSerialNumberName(returnName, serialNameTemp);
		}
	}

	/**
	 * 导入单个表单数据
	 */
	private void importSingleForm(BusinessDataBean businessDataBean, Map<String, Object> definitionMap)
			throws BusinessException {
		// A fresh bean; its id, owner, dates and category come from importFormInfo, and the form
		// export managers fill in the rest.
		FormBean formBean = new FormBean();

		// 表单类型
		int formType = ParamUtil.getInt(definitionMap, "formType");
		formBean.setFormType(formType);

		// 业务类型不同，表单类型规则不一样，本地导入根据之前业务类型的不同，设定不同的表单类型
		if (BusinessEnums.ExportType.FORM == businessDataBean.getExportType()) {
			int formTypeRule = businessDataBean.getImportFormType();
			// 选择流程
			if (formTypeRule == 1) {
				formBean.setFormType(Enums.FormType.processesForm.getKey());
				// 选择表单
			} else if (formTypeRule == 2) {
				formBean.setFormType(Enums.FormType.unFlowForm.getKey());
			}
		}

		importFormInfo(businessDataBean, definitionMap, formBean);

		// 放入表单缓存
		cap4FormCacheManager.getForms().put(formBean.getId(), formBean);

		try {
			// 定义项信息导入初始化
			List<BusinessFormExportManager> managerList = FormDesignUtil.getExportManagerList();
			for (BusinessFormExportManager manager : managerList) {
				manager.importData(formBean, businessDataBean, definitionMap);
			}

			// 数据库字段长度限制校验
			if (!formBean.checkFieldLength()) {
				BusinessException exception = new BusinessException(
						ResourceUtil.getString("form.base.inporterror.mysql65535"));
				exception.setCode("65535");
				throw exception;
			}
		} catch (BusinessException | RuntimeException e) {
			cap4FormCacheManager.removeFormBean(formBean.getId());
			throw e;
		}
		// The form joins the bean's list only after every manager succeeded, so a rollback sees
		// only forms that were imported in full.
		businessDataBean.addFormBean(formBean);
	}

	/**
	 * Sets a form's identity and defaults from the package: the new id, the current user as owner
	 * and creator, dates set to now, the publish flag, the official state, advanced settings and
	 * category. Forms without flow also get their unique field lists. New names for the form's
	 * tables are registered in the bean's string map.
	 */
	private void importFormInfo(BusinessDataBean businessDataBean, Map<String, Object> definitionMap, FormBean formBean)
			throws BusinessException {
		// 表单名称
		formBean.setFormName(definitionMap.get("formName").toString());

		// 设置formId
		Long oldFormId = Long.valueOf(definitionMap.get("id").toString());
		// With resetId the id is always new. Otherwise the old id is kept unless a cached form
		// already uses it.
		if (businessDataBean.isResetId()) {
			formBean.setId(businessDataBean.genNewIdByOldId(oldFormId));
		} else {
			FormBean conflictBean = cap4FormCacheManager.getForm(oldFormId);
			// 判断是否有冲突的业务模板，有则生成新的ID
			boolean conflict = false;
			if (conflictBean != null) {
				conflict = true;
			}
			formBean.setId(businessDataBean.genNewIdByOldId(oldFormId, conflict, false));
		}

		// 所有者
		formBean.setOwnerId(AppContext.currentUserId());

		// createMember
		formBean.setCreatorId(AppContext.currentUserId());

		// createDate
		formBean.setCreateDate(DateUtil.currentDate());

		// 分类先设置为导入人ID
		formBean.setCategoryId(AppContext.currentUserId());

		// 发布状态
		if (businessDataBean.getExportType() == BusinessEnums.ExportType.FORM) {
			// A form imported into an existing application takes the application's publish flag;
			// every other import starts unpublished.
			if (null != businessDataBean.getBizConfigBean()) {
				formBean.setPublishFlag(businessDataBean.getBizConfigBean().getPublishFlag());
			} else {
				formBean.setPublishFlag(Enums.FormPublishFlagEnum.unpublished.getKey());
			}
		} else {
			formBean.setPublishFlag(Enums.FormPublishFlagEnum.unpublished.getKey());
		}

		// state
		formBean.setState(Enums.FormStateEnum.official.getKey());

		// 修改时间
		formBean.setModifyDate(DateUtil.currentDate());

		// 高级设置
		if (definitionMap.get("advancedSettings") != null) {
			formBean.setAdvancedSet((Map) definitionMap.get("advancedSettings"));
		}

		// 备份导入的表单还是备份表单
		if (businessDataBean.isMallApp()) {
			// Forms imported from a mall package keep the GOODS attribute, so exporting them again
			// marks them as backup forms.
			formBean.setFormAttribute(BusinessEnums.FormAttribute.GOODS);
		}

		// 表单分类
		importCtpTemplateCategory(businessDataBean, definitionMap, formBean);

		// 唯一主字段
		if (!formBean.isFlowForm()) {
			Map<String, Object> uniqueMap = (Map<String, Object>) definitionMap.get("unique");
			List<List<String>> uniqueList = new ArrayList<>();
			if (uniqueMap != null && !uniqueMap.isEmpty()) {
				List<List<String>> mainUnique = (List<List<String>>) uniqueMap.get("formmain");
				if (mainUnique != null) {
					uniqueList.addAll(mainUnique);
				}
				List<Map<String, Object>> sonUnique = (List<Map<String, Object>>) uniqueMap.get("formsons");
				if (sonUnique != null) {
					for (Map<String, Object> sonMap : sonUnique) {
						List<List<String>> sonList = (List<List<String>>) sonMap.get("fields");
						uniqueList.addAll(sonList);
					}
				}
			}
			formBean.setUniqueFieldList(uniqueList);
		}

		// 和表单相关的表名称
		List<String> tableNames = (List<String>) definitionMap.get("tableList");
		if (!Strings.isEmpty(tableNames)) {
			// The counter goes up before each use, so the first table takes the number after the
			// returned value. For example, if 100 is returned and the tables are a master and one
			// slave, the master takes 101 and the slave 102, each formatted by getFieldNumByCount
			// with width 4 after the table-type suffix and an underscore.
			long currentNum = formManager.getFormTableNumber(tableNames.size());
			for (String tableName : tableNames) {
				currentNum++;
				String newTableName;
				if (tableName.contains(Enums.TableType.MASTER.getTableSufName())) {
					newTableName = Enums.TableType.MASTER.getTableSufName() + "_"
							+ StringUtils.getFieldNumByCount(currentNum, 4);
				} else {
					newTableName = Enums.TableType.SLAVE.getTableSufName() + "_"
							+ StringUtils.getFieldNumByCount(currentNum, 4);
				}
				businessDataBean.addOldAndNewStringMap(tableName, newTableName);
			}
		}
	}

	/**
	 * Chooses the form's category in three steps. The first is an existing category with the same
	 * id, tried only when ids are not reset. The second is one with the same name, which also
	 * records a conflict mapping. The third is a new category under the form root, saved at once.
	 * If the package has no categoryName, the category stays as set earlier by importFormInfo.
	 */
	private void importCtpTemplateCategory(BusinessDataBean businessDataBean, Map<String, Object> definitionMap,
										   FormBean formBean) throws BusinessException {
		// 表单分类
		Object categoryNameObj = definitionMap.get("categoryName");
		if (null != categoryNameObj) {
			String categoryName = categoryNameObj.toString();
			Long oldCategoryId = Long.valueOf(definitionMap.get("categoryId").toString());
			List<CtpTemplateCategory> templateCategories = cap4FormManager.getFormCategoryListByMyAccount();
			// 已经存在同ID分类直接使用
			boolean findCategory = false;
			if (!businessDataBean.isResetId()) {
				for (CtpTemplateCategory category : templateCategories) {
					// Matching by id registers old-to-new as the same id, so later lookups through
					// the bean still resolve.
					if (category.getId().equals(oldCategoryId)) {
						formBean.setCategoryId(category.getId());
						businessDataBean.addOldAndNewIdMap(oldCategoryId, category.getId());
						findCategory = true;
						break;
					}
				}
			}

			// 无ID分类，按名字对比
			if (!findCategory) {
				for (CtpTemplateCategory category : templateCategories) {
					if (category.getName().equals(categoryName)) {
						formBean.setCategoryId(category.getId());
						businessDataBean.addOldAndNewIdMap(oldCategoryId, category.getId());
						findCategory = true;
						// A category matched by name but under a different id is kept as a
						// conflict mapping, which is saved with the application and loaded again
						// by initConflictMappingInfo.
						CapConflictMapping capConflictMapping = new CapConflictMapping(String.valueOf(oldCategoryId),
								String.valueOf(category.getId()));
						businessDataBean.addCapConflictMapping(capConflictMapping);
						break;
					}
				}
			}

			// 没有合适的分类，新建分类
			if (!findCategory) {
				CtpTemplateCategory newCtpTemplateCategory = new CtpTemplateCategory();
				// 根据原ID生成新ID
				newCtpTemplateCategory.setId(businessDataBean.genNewIdByOldId(oldCategoryId, false, false));
				newCtpTemplateCategory.setCreateDate(DateUtil.currentDate());
				newCtpTemplateCategory.setCreateMember(AppContext.currentUserId());
				newCtpTemplateCategory.setName(categoryName);
				newCtpTemplateCategory.setDelete(false);
				newCtpTemplateCategory.setModifyDate(DateUtil.currentDate());
				newCtpTemplateCategory.setModifyMember(AppContext.currentUserId());
				newCtpTemplateCategory.setOrgAccountId(AppContext.currentAccountId());
				Long rootId = (long) ModuleType.form.getKey();
				newCtpTemplateCategory.setParentId(rootId);
				newCtpTemplateCategory.setSort(0);
				newCtpTemplateCategory.setState(0);
				newCtpTemplateCategory.setType(ModuleType.form.getKey());

				formBean.setCategoryId(newCtpTemplateCategory.getId());
				templateManager.saveCtpTemplateCategory(newCtpTemplateCategory);
			}
		}
	}

	/**
	 * Loads the stored old-to-new value pairs of an application into its bean. When the
	 * application has no rows the bean's map is left untouched, and when an old value repeats the
	 * later row wins. The time taken is logged at debug level.
	 */
	@Override
	public void initConflictMappingInfo(BizConfigBean bizConfigBean) {
		long startTime = System.currentTimeMillis();

		List<CapConflictMapping> conflictMappingList = capConflictMappingDao
				.selectByBizId(bizConfigBean.getId());

		Map<String, String> conflictMap = null;
		for (CapConflictMapping capConflictMapping : conflictMappingList) {
			if (null == conflictMap) {
				conflictMap = new HashMap<>();
			}
			conflictMap.put(capConflictMapping.getOldValue(), capConflictMapping.getNewValue());
		}

		if (null != conflictMap) {
			bizConfigBean.setConflictMap(conflictMap);
		}

		logger.debug("loading [" + bizConfigBean.getName() + "] application conflict mapping time-consuming : "
				+ (System.currentTimeMillis() - startTime));
	}

	/**
	 * Collaborators arrive through these setters, and none is checked for null before use, so each
	 * must be set before any public method runs.
	 */
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}

	public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	public void setEnumManagerNew(EnumManager enumManagerNew) {
		this.enumManagerNew = enumManagerNew;
	}

	public void setFormCacheManager(FormCacheManager formCacheManager) {
		this.formCacheManager = formCacheManager;
	}

	public void setCap4FormManager(CAP4FormManager cap4FormManager) {
		this.cap4FormManager = cap4FormManager;
	}

	public void setTemplateManager(TemplateManager templateManager) {
		this.templateManager = templateManager;
	}

	public void setFormManager(FormManager formManager) {
		this.formManager = formManager;
	}

	public void setBusinessManager4(BusinessManager businessManager4) {
		this.businessManager4 = businessManager4;
	}

	public void setOrgManager(OrgManager orgManager) {
		this.orgManager = orgManager;
	}

	public void setValidateManager(ValidateManager validateManager) {
		this.validateManager = validateManager;
	}

	public void setCapConflictMappingDao(CapConflictMappingDao capConflictMappingDao) {
		this.capConflictMappingDao = capConflictMappingDao;
	}

}
