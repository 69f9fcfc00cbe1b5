/*
 * Builds the file-system paths of CAP4 custom templates from a client type, a template type and
 * ids. Runtime paths sit under the application folder, and base paths under the parent of the
 * cluster public folder cap; the pathType strings RUNTIME and BASE choose between them. Below a
 * root, mobile templates live in htmls and PC templates in display/pc, then a folder named after
 * the template type, then the data id. Business index templates add the business id before their
 * own id. The business-object and entity overloads pick the data id and the edit suffix, then
 * delegate to the int-based methods.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessConstant;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.File;

import org.apache.commons.logging.Log;

/**
 * 功能描述：提供相关工具类
 */
public class CAPBusinessTemplateUtil {

	private final static Log LOGGER = CtpLogFactory.getLog(CAPBusinessTemplateUtil.class);

	/**
	 * Compared against pathType with equals; any value other than RUNTIME, null included, selects
	 * base paths.
	 */
	public static final String BASE = "base";

	public static final String RUNTIME = "runtime";

	private static final String TEMPLATE_RUNTIME_PC_FOLDER = "common" + File.separator + "cap4" + File.separator + "template";

	/**
	 * Runtime mobile root; getRuntimeCustomTemplateRootFolder appends the type folder name
	 * directly to it, with no separator in between.
	 */
	private static final String TEMPLATE_RUNTIME_MOBILE_FOLDER =
			"m3" + File.separator + "apps" + File.separator + "v5" + File.separator + "cap4";

	private static final String TEMP_FOLDER = "temp";

	private static final String TEMPLATE_FOLDER = "template";

	private static final String BASE_MOBILE_FOLDER = "template_mobile";

	private static final String EDIT = "edit";

	private static final String INITIAL_BACKUP = "initialBackup";

	private static final String TEMPLATE_DISPLAY_FOLDER = "display";

	private static final String TEMPLATE_PC_FOLDER = "pc";

	private static final String TEMPLATE_MOBILE_FOLDER = "mobile";

	private static final String TEMPLATE_UNFLOW_FOLDER = "unflow";

	private static final String TEMPLATE_FLOW_FOLDER = "flow";

	private static final String TEMPLATE_REPORT_FOLDER = "report";
	
	private static final String TEMPLATE_QUERY_FOLDER = "query";

	private static final String TEMPLATE_HTMLS_FOLDER = "htmls";

	// 存放集成易和格式表单的路径
	private static final String TEMPLATE_BUSINESS_FOLDER = "business";

	private static final String AUTO_UPDATE = "autoUpdate";

	public static String getRuntimeAutoUpdatePath() {
		return SystemEnvironment.getApplicationFolder() + File.separator + TEMPLATE_RUNTIME_PC_FOLDER + File.separator
				+ AUTO_UPDATE;
	}

	/**
	 * The data id is the template's own id for business index templates and its path id otherwise,
	 * with isEdit turning e.g. "42" into "42_edit"; client, type and egg id go through
	 * Integer.valueOf and Long.valueOf before delegating.
	 */
	public static String getTemplateConfigPath(String pathType, CAPBusinessTemplateBO templateBO, boolean isEdit) {
		String configDataId = templateBO.getTemplateType().equals(String.valueOf(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) ? templateBO.getId() : templateBO.getPathId();
		if (isEdit) {
			configDataId = getEditFolderName(configDataId);
		}
		return getTemplateConfigPath(pathType, Integer.valueOf(templateBO.getClient()),
				Integer.valueOf(templateBO.getTemplateType()), configDataId, Long.valueOf(templateBO.getEggId()));
	}

	/**
	 * Same data id rule as the business-object overload, reading the entity's fields directly.
	 */
	public static String getTemplateConfigPath(String pathType, CAPBusinessTemplate template, boolean isEdit) {
		String configDataId = String.valueOf((template.getTemplateType() == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX
				.getType()) ? template.getId() : template.getPathId());
		if (isEdit) {
			configDataId = getEditFolderName(configDataId);
		}
		return getTemplateConfigPath(pathType, template.getClient(), template.getTemplateType(), configDataId,
				template.getEggId());
	}

	public static String getTemplateConfigPath(String pathType, Integer clientType, Integer templateType, String dataId,
			Long bizId) {
		// The template folder always ends with a separator, so the config constant is appended to
		// it as a plain suffix.
		return getTemplatePath(pathType, clientType, templateType, dataId, bizId)
				+ CAPBusinessConstant.DIST_STATIC_CONFIG_JSON;
	}

	/**
	 * Same data id and edit rule as getTemplateConfigPath, returning the folder without the config
	 * file name.
	 */
	public static String getTemplatePath(String pathType, CAPBusinessTemplateBO templateBO, boolean isEdit) {
		String configDataId = templateBO.getTemplateType().equals(String.valueOf(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) ? templateBO.getId() : templateBO.getPathId();
		if (isEdit) {
			configDataId = getEditFolderName(configDataId);
		}
		return getTemplatePath(pathType, Integer.valueOf(templateBO.getClient()),
				Integer.valueOf(templateBO.getTemplateType()), configDataId, Long.valueOf(templateBO.getEggId()));
	}

	public static String getTemplatePath(String pathType, CAPBusinessTemplate template, boolean isEdit) {
		String configDataId = String.valueOf((template.getTemplateType() == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX
				.getType()) ? template.getId() : template.getPathId());
		if (isEdit) {
			configDataId = getEditFolderName(configDataId);
		}
		return getTemplatePath(pathType, template.getClient(), template.getTemplateType(), configDataId,
				template.getEggId());
	}

	/**
	 * Example: base, mobile, flow, dataId "42" gives {base}cap/template_mobile/htmls/flow/42/; a
	 * business index template with bizId 7 and dataId "42" gives
	 * {base}cap/template_mobile/htmls/business/7/42/. Every result ends with a separator.
	 */
	public static String getTemplatePath(String pathType, Integer clientType, Integer templateType, String dataId,
			Long bizId) {
		String path;
		// 格式表单和集成易
		if (CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType() == templateType) {
			if (RUNTIME.equals(pathType)) {
				path = getRuntimeCustomTemplateTypeDataFolder(String.valueOf(bizId), clientType, templateType) + dataId
						+ File.separator;
			} else {
				path = getBaseCustomTemplateTypeDataFolder(String.valueOf(bizId), clientType, templateType) + dataId
						+ File.separator;
			}
		} else {
			// 自定义模板的地址
			if (RUNTIME.equals(pathType)) {
				path = getRuntimeCustomTemplateTypeDataFolder(dataId, clientType, templateType);
			} else {
				path = getBaseCustomTemplateTypeDataFolder(dataId, clientType, templateType);
			}
		}
		return path;
	}

	/**
	 * Edit copies sit beside the original folder, e.g. "42" becomes "42_edit".
	 */
	public static String getEditFolderName(String dataId) {
		return dataId + "_" + EDIT;
	}

	/**
	 * 获取自定义模板临时文件夹
	 */
	public static String getTemplateTempFolder() {
		// Returns {system temp}/cap/temp without a trailing separator; CAPBuildM3Util creates its
		// timestamped build folders inside it.
		return SystemEnvironment.getSystemTempFolder() + File.separator + "cap" + File.separator + TEMP_FOLDER;
	}

	/**
	 * 获取运行时模板所在的绝对路径
	 */
	public static String getRuntimeTemplateAbsolutePathByPath(int clientType, int templateType, String path) {
		// A null path gives an empty string rather than the bare root.
		if (path == null) {
			return "";
		}
		return getRuntimeCustomTemplateRootFolder(clientType, templateType) + path;
	}

	/**
	 * 获取固化模板相对于固化数据根目录的相对路径
	 */
	public static String getBaseTemplateRelativePathByPath(int clientType, String path) {
		if (path == null) {
			return "";
		}
		// String.replace removes every occurrence of the base root, not only a leading one; a null
		// path gives an empty string.
		return path.replace(getBaseCustomTemplateRootFolder(clientType), "");
	}

	/**
	 * 获取运行时自定义模板客户端目录 path:{运行时根目录}(htmls|display/pc)
	 */
	public static String getRuntimeCustomTemplateClientFolder(int clientType, int templateType) {
		return getCustomTemplateClientFolder(RUNTIME, clientType, templateType);
	}

	/**
	 * 获取固化包数据的自定义模板客户端目录 path:{固化数据根目录}(htmls|display/pc)
	 */
	public static String getBaseCustomTemplateClientFolder(int clientType, int templateType) {
		return getCustomTemplateClientFolder(BASE, clientType, templateType);
	}

	/**
	 * 取得指定id的运行时模板的根目录文件夹 path:{运行时根目录}(htmls|display/pc)/{类型}/{dataId}/
	 */
	public static String getRuntimeCustomTemplateTypeDataFolder(String dataId, int clientType, int templateType) {
		// Example: runtime PC flow "42" gives {app}/common/cap4/template/display/pc/flow/42/,
		// runtime mobile flow "42" gives {app}/m3/apps/v5/cap4flow/htmls/flow/42/.
		return getRuntimeCustomTemplateRootFolder(clientType, templateType)
				+ getOnlyRelativePath(dataId, clientType, templateType);
	}

	/**
	 * 取得指定id固化数据的模板的根目录文件夹 path:{固化数据根目录}(htmls|display/pc)/{类型}/{dataId}/
	 */
	public static String getBaseCustomTemplateTypeDataFolder(String dataId, int clientType, int templateType) {
		// Unlike the runtime root, the base root does not depend on the template type.
		return getBaseCustomTemplateRootFolder(clientType) + getOnlyRelativePath(dataId, clientType, templateType);
	}

	/**
	 * 获取运行时自定义模板具体类型的根路径
	 */
	public static String getRuntimeCustomTemplateClientAndTypeFolder(int clientType, int templateType) {
		return getCustomTemplateTypeRootFolder(RUNTIME, clientType, templateType);
	}

	public static String getBaseCustomTemplateClientAndTypeFolder(int clientType, int templateType) {
		return getCustomTemplateTypeRootFolder(BASE, clientType, templateType);
	}

	/**
	 * Gives {client folder}/business/{bizId}/; the base variant below is what CAPBuildM3Util
	 * extends with a template id to reach a business index template.
	 */
	public static String getRuntimeCustomTemplateBusinessFolder(String bizId, int clientType) {
		return getCustomTemplateBusinessRootFolder(RUNTIME, clientType,
				CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()) + bizId + File.separator;
	}

	public static String getBaseCustomTemplateBusinessFolder(String bizId, int clientType) {
		return getCustomTemplateBusinessRootFolder(BASE, clientType, CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())
				+ bizId + File.separator;
	}

	/**
	 * 获取自定义模板固化数据根目录 path:cap/(template|template_mobile)/
	 */
	public static String getBaseCustomTemplateRootFolder(int clientType) {
		String folder = getBaseFolderPath() + "cap" + File.separator;
		// Mobile client types use template_mobile; every other client type uses template.
		if (CAPBusinessEnum.Platform.MOBILE.getType() == clientType) {
			folder += BASE_MOBILE_FOLDER;
		} else {
			folder += TEMPLATE_FOLDER;
		}
		return folder + File.separator;
	}

	/**
	 * 获取自定义模板初始化备份数据根目录 path:cap/initialBackup/
	 */
	public static String getBaseTemplateInitialBackupFolder() {
		return getBaseFolderPath() + "cap" + File.separator + INITIAL_BACKUP + File.separator;
	}

	/**
	 * 获取自定义模板更新插件备份根目录 path:/temp/cap/autoUpdate/
	 */
	public static String getBaseTemplateUpdateBackupFolder() {
		return SystemEnvironment.getSystemTempFolder() + File.separator + "cap" + File.separator + AUTO_UPDATE
				+ File.separator;
	}

	/**
	 * 获取集群公共目录的根路径，出错时返回空字符串
	 */
	private static String getBaseFolderPath() {
		try {
			File clusterFolder = SystemEnvironment.getClusterPublicFolder("cap");
			String path = clusterFolder.getAbsolutePath();
			// The public folder's path ends in cap, so cutting off its last three characters
			// leaves the parent with a trailing separator, e.g. /shared/cap becomes /shared/;
			// callers add cap back themselves.
			return path.substring(0, path.length() - "cap".length());
		} catch (BusinessException e) {
			// After logging, the empty result makes every base path start with cap/ instead of an
			// absolute folder.
			LOGGER.error("", e);
		}
		return "";
	}

	/**
	 * 获取运行时资源文件根目录
	 */
	public static String getRuntimeCustomTemplateRootFolder(int clientType, int templateType) {
		String folder = SystemEnvironment.getApplicationFolder() + File.separator;
		// For mobile the type folder name is part of the root, so mobile runtime roots differ per
		// template type while PC types share one root.
		if (CAPBusinessEnum.Platform.MOBILE.getType() == clientType) {
			folder += TEMPLATE_RUNTIME_MOBILE_FOLDER + getTemplateFolderNameByType(templateType);
		} else {
			folder += TEMPLATE_RUNTIME_PC_FOLDER;
		}

		return folder + File.separator;
	}

	/**
	 * 取得对应dataId的相对路径 path:(htmls|display/pc)/{类型}/{dataId}/
	 */
	public static String getOnlyRelativePath(String dataId, int clientType, int templateType) {
		String folder = "";
		// Mobile uses htmls, every other client display/pc, followed by the type name, e.g.
		// (mobile, query, "9") gives htmls/query/9/.
		if (CAPBusinessEnum.Platform.MOBILE.getType() == clientType) {
			folder += TEMPLATE_HTMLS_FOLDER;
		} else {
			folder += TEMPLATE_DISPLAY_FOLDER + File.separator + TEMPLATE_PC_FOLDER;
		}
		folder += File.separator + getTemplateFolderNameByType(templateType);

		return folder + File.separator + dataId + File.separator;
	}

	/**
	 * 获取自定义模板基本类型的父目录
	 */
	private static String getCustomTemplateTypeRootFolder(String pathType, int clientType, int templateType) {
		// Business index templates go to the business folder; the other types get {client
		// folder}/{type}/.
		if (templateType == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()) {
			return getCustomTemplateBusinessRootFolder(pathType, clientType, templateType);
		}
		String folder = "";
		if (RUNTIME.equals(pathType)) {
			folder = getRuntimeCustomTemplateClientFolder(clientType, templateType);
		} else {
			folder = getBaseCustomTemplateClientFolder(clientType, templateType);
		}
		// The client folder has no trailing separator, so one is added before the type name.
		return folder + File.separator + getTemplateFolderNameByType(templateType) + File.separator;
	}

	/**
	 * 根据模板类型返回文件夹名称 report、flow、unflow、query、business
	 */
	private static String getTemplateFolderNameByType(int templateType) {
		// A type not listed below yields an empty name, leaving an empty type segment in the paths
		// that callers build from it.
		String folder = "";
		if (templateType == CAPBusinessEnum.TemplateType.TP_CACL.getType()) {
			folder = TEMPLATE_REPORT_FOLDER;
		} else if (templateType == CAPBusinessEnum.TemplateType.TP_FLOW.getType()) {
			folder = TEMPLATE_FLOW_FOLDER;
		} else if (templateType == CAPBusinessEnum.TemplateType.TP_UNFLOW.getType()) {
			folder = TEMPLATE_UNFLOW_FOLDER;
		} else if (templateType == CAPBusinessEnum.TemplateType.TP_QUERY.getType()) {
			folder = TEMPLATE_QUERY_FOLDER;
		}else if (templateType == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()) {
			folder = TEMPLATE_BUSINESS_FOLDER;
		}
		return folder;
	}

	private static String getCustomTemplateBusinessRootFolder(String pathType, int clientType, int templateType) {
		String folder = "";
		if (RUNTIME.equals(pathType)) {
			folder = getRuntimeCustomTemplateClientFolder(clientType, templateType);
		} else {
			folder = getBaseCustomTemplateClientFolder(clientType, templateType);
		}
		return folder + File.separator + TEMPLATE_BUSINESS_FOLDER + File.separator;
	}

	/**
	 * 获取自定义模板客户端目录 path:{根目录}(htmls|display/pc)
	 */
	private static String getCustomTemplateClientFolder(String pathType, int clientType, int templateType) {
		String folder = "";
		if (RUNTIME.equals(pathType)) {
			// Runtime roots depend on the template type for mobile, base roots only on the client;
			// no separator is added after either root because both already end with one.
			folder = getRuntimeCustomTemplateRootFolder(clientType, templateType);
		} else {
			folder = getBaseCustomTemplateRootFolder(clientType);
		}

		if (CAPBusinessEnum.Platform.MOBILE.getType() == clientType) {
			folder += TEMPLATE_HTMLS_FOLDER;
		} else {
			folder += TEMPLATE_DISPLAY_FOLDER + File.separator + TEMPLATE_PC_FOLDER;
		}

		return folder;
	}

	/**
	 * 取得基础预制模板的根目录 如:/common/cap4/template/display/pc/flow/
	 */
	public static String getPresetTemplateFolder(int clientType, int templateType) {
		// Preset templates always come from the application folder's common/cap4/template/display,
		// with mobile using the folder mobile instead of htmls.
		String folder = SystemEnvironment.getApplicationFolder() + File.separator + TEMPLATE_RUNTIME_PC_FOLDER;
		folder += File.separator + TEMPLATE_DISPLAY_FOLDER + File.separator;
		if (CAPBusinessEnum.Platform.MOBILE.getType() == clientType) {
			folder += TEMPLATE_MOBILE_FOLDER;
		} else {
			folder += TEMPLATE_PC_FOLDER;
		}

		return folder + File.separator + getTemplateFolderNameByType(templateType) + File.separator;
	}

	/**
	 * 取得基础预制某一个模板的根目录 如:/common/cap4/template/display/pc/flow/{dataId}/
	 */
	public static String getPresetTemplateFolder(String dataId, int clientType, int templateType) {
		return getPresetTemplateFolder(clientType, templateType) + dataId + File.separator;
	}

    /**
     * <p>清除MacOS系统生成的文件（.DS_Store、__MACOSX）<p/>
     */
    public static void clearMacOSFile(String path) {
        clearMacOSFile(new File(path));
    }

    /**
     * <p>清除MacOS系统生成的文件（.DS_Store、__MACOSX）<p/>
     */
    public static void clearMacOSFile(File path) {
        // Only entries directly inside the given folder are removed, not those in subfolders; a
        // null or missing path does nothing.
        if (path != null && path.exists()) {
            File items = null;
            items = new File(path, ".DS_Store");
            FileUtil.deleteFile(items);
            items = new File(path, "__MACOSX");
            FileUtil.deleteDirectory(items);
        }
    }

}
