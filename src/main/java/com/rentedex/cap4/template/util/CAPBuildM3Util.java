/*
 * Packages the mobile templates of a business into zip archives and hands them to the M3 build
 * service. buildM3AppsByBizId loads every template of a business, keeps the mobile ones as
 * CAPBuildTemplateVO entries and passes them to buildMobileCAPTemplatePackage. That method either
 * starts a CAPBuildMobileTemplatePackageThread or calls buildCAPTemplate on the calling thread.
 * buildCAPTemplate writes a manifest.json, built from getMobileManifestForBuild, into each
 * template's base folder and zips the folder into a timestamped temp folder. It then submits all
 * zips in one M3Api.buildCap4App call and removes the zips, and the temp folder if it is left
 * empty. Results are maps with a code and a message: "1000" success, "1004" nothing to build,
 * "1006" build failure.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.apps.m3.api.M3Api;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.thread.CAPBuildMobileTemplatePackageThread;
import com.rentedex.cap4.template.vo.CAPBuildTemplateVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 功能描述：提供M3构建相关功能函数
 */
public class CAPBuildM3Util {

    private static final Log logger = CtpLogFactory.getLog(CAPBuildM3Util.class);

    /**
     * Result code set by buildCAPTemplate when submitting to M3, or the cleanup after it, throws;
     * buildM3AppsByBizId passes such a result straight back to its caller.
     */
    private static final String CODE_EXCEPTION = "1006";

    /**
     * Result code for an empty template list, used both for a business without templates and for
     * an empty list given to buildCAPTemplate.
     */
    private static final String CODE_NOT_EXITS_ERROR = "1004";

    // 根据业务的标识（集成易、格式表单）
    public static Map<String, Object> buildM3AppsByBizId(Long bizId, boolean isAsync) {
        // Returns "1004" only when the business has no templates at all, and the build's "1006"
        // result when a synchronous build throws. Otherwise it reports "1000" with the handed-on
        // list, even when no mobile template qualifies.
        Map<String, Object> result = new HashMap<String, Object>();
        logger.info("buildM3AppsByBizId begin build m3 , bizId " + bizId);
        // 1、根据业务ID查询出所有模板（pc、mobile）
        CAPBusinessTemplateManager capBusinessTemplateManager = (CAPBusinessTemplateManager) AppContext.getBean("capBusinessTemplateManager");
        // PC and mobile templates both come back here; the client type is filtered in the loop
        // below.
        List<CAPBusinessTemplateBO> capBusinessTemplateBOS = capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
        if (Strings.isEmpty(capBusinessTemplateBOS)) {
            logger.info("buildM3AppsByBizId build m3 templates is empty, bizId " + bizId);
            result.put("code", CODE_NOT_EXITS_ERROR);
            result.put("message", "templates is empty");
            return result;
        }

        // 2、为移动端模板构建CAPBuildTemplateVO
        List<CAPBuildTemplateVO> waitBuildTemplates = new ArrayList<CAPBuildTemplateVO>();
        // 只构建移动端的模板
        for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS) {
            // Only mobile templates are queued; PC templates of the same business are skipped
            // without any log entry.
            Integer clientType = Integer.valueOf(capBusinessTemplateBO.getClient());
            if (clientType.equals(CAPBusinessEnum.Platform.MOBILE.getType())) {
                // Templates without a path id fall back to the business id, e.g. bizId 7 with a
                // null pathId gives pathId 7, which buildCAPTemplate then uses as folder and zip
                // name for non-business templates.
                Long pathId = capBusinessTemplateBO.getPathId() == null ? bizId : Long.valueOf(capBusinessTemplateBO.getPathId());
                CAPBuildTemplateVO capBuildTemplateVO = new CAPBuildTemplateVO(bizId, Long.valueOf(capBusinessTemplateBO.getId()), Integer.valueOf(capBusinessTemplateBO.getTemplateType()), clientType, pathId);
                waitBuildTemplates.add(capBuildTemplateVO);
            }
        }

        if (waitBuildTemplates.size() > 0) {
            // An asynchronous build returns an empty map, so for isAsync the check below never
            // matches and the caller sees "1000" before the build has run.
            Map<String, Object> buildResult = buildMobileCAPTemplatePackage(waitBuildTemplates, isAsync);
            if (CODE_EXCEPTION.equals(buildResult.get("code"))) {
                return buildResult;
            }
        }

        logger.info("buildM3AppsByBizId end build m3 , eggId " + bizId + " , build size " + waitBuildTemplates.toString());
        result.put("code", "1000");
        result.put("message", waitBuildTemplates.toString());
        return result;
    }

    /**
     * In async mode the returned map is always empty, and an empty list starts no thread; in sync
     * mode buildCAPTemplate fills the map with its code and message.
     */
    public static Map<String, Object> buildMobileCAPTemplatePackage(List<CAPBuildTemplateVO> waitBuildTemplates, boolean isAsync) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (isAsync) {
            if (Strings.isNotEmpty(waitBuildTemplates)) {
                CAPBuildMobileTemplatePackageThread thread = new CAPBuildMobileTemplatePackageThread(waitBuildTemplates);
                thread.start();
            }
        } else {
            buildCAPTemplate(waitBuildTemplates, result);
        }
        return result;
    }

    /**
     * 某些参数使用M3默认值，不支持自定义
     */
    private static Map<String, Object> getMobileManifestForBuild() {
        // A new map is built per call because buildCAPTemplate writes per-template keys into it;
        // every other entry is a fixed default shared by all packages of one build.
        Map<String, Object> map = new HashMap<String, Object>();

        Map<String, Object> iconFiles = new HashMap<String, Object>();
        iconFiles.put("default", "");
        iconFiles.put("multi", new ArrayList<Object>());
        Map<String, String> update = new HashMap<String, String>();
        update.put("checkUpdateUrl", "");
        Map<String, String> cmpShellVersion = new HashMap<String, String>();
        cmpShellVersion.put("ios", "1.0.0");
        cmpShellVersion.put("android", "1.0.0");
        List<String> compatibleVersion = new ArrayList<String>();
        compatibleVersion.add("1.0.0");
        compatibleVersion.add("1.0.1");
        compatibleVersion.add("2.0.0");
        List<String> supportedPlatforms = new ArrayList<String>();
        supportedPlatforms.add("iOS_6.0");
        supportedPlatforms.add("android_4.0");
        Map<String, String> entry = new HashMap<String, String>();
        // The entry point inside each package is dist/index.html for phones.
        entry.put("phone", "dist/index.html");

        map.put("buildVersion", "1.0.0");
        map.put("iconFiles", iconFiles);
        map.put("splashscreen", new ArrayList<Object>());
        map.put("update", update);
        map.put("serviceProvidear", "rentedex");
        map.put("team", "v5");
        map.put("cmpShellVersion", cmpShellVersion);
        map.put("packageType", "APP");
        map.put("version", "1.0.0");
        map.put("entry", entry);
        map.put("compatibleVersion", compatibleVersion);
        map.put("appType", "default");
        map.put("supportedPlatforms", supportedPlatforms);
        map.put("desc", "cap4 custom template");
        return map;
    }

    /**
     * Zips and submits on the calling thread; a null result map is replaced by a new one, and the
     * map that was filled is the one returned.
     */
    public static Map<String, Object> buildCAPTemplate(List<CAPBuildTemplateVO> waitBuildTemplates, Map<String, Object> result) {
        if (result == null) {
            result = new HashMap<String, Object>();
        }
        long startTime = System.currentTimeMillis();
        // The unique id only ties together the start and end log lines of one run.
        String unique = String.valueOf(UUIDLong.longUUID());

        logger.info("buildCAPTemplate 构建m3 template zips start. " + unique + " " + waitBuildTemplates.toString());

        if (Strings.isNotEmpty(waitBuildTemplates)) {
            // Success is set up front; only an exception while submitting or cleaning up replaces
            // it, so templates skipped in the loop below still leave "1000".
            result.put("code", "1000");
            result.put("message", "the operation is success!!!");

            // The folder name carries a timestamp to the second (m3capyyyyMMddHHmmss); mkdirs
            // returns false when the folder already exists or cannot be made, and that result is
            // only logged.
            String waitDelFolder = CAPBusinessTemplateUtil.getTemplateTempFolder() + File.separator + "m3cap" + DateUtil.currentDateString("yyyyMMddHHmmss");
            boolean mkdirResult = new File(waitDelFolder).mkdirs();
            logger.info("buildCAPTemplate 构建m3 mkdirResult. " + mkdirResult + " " + waitDelFolder);

            // Sized for every template but filled only by zips that succeed; i advances only after
            // a successful zip, so skipped templates leave the trailing slots null.
            File[] buildAppFiles = new File[waitBuildTemplates.size()];
            // One manifest map is reused for all templates; the five per-template keys are
            // overwritten each iteration before the map is serialised.
            Map<String, Object> manifestMap = getMobileManifestForBuild();
            String tempZipFilePath;
            String waitZipBaseFolder;
            int i = 0;
            for (CAPBuildTemplateVO vo : waitBuildTemplates) {
                long zipStartTime = System.currentTimeMillis();
                waitZipBaseFolder = "";
                tempZipFilePath = waitDelFolder + File.separator;
                String tempId = String.valueOf(vo.getTemplateId());
                // Business index templates are zipped from {base business
                // folder}/{eggId}/{templateId} and named after the template id; other types are
                // zipped from the base type data folder of the path id and named after it, the
                // same folders CAPBusinessTemplateUtil.getTemplatePath gives for base paths.
                if (vo.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
                    waitZipBaseFolder = CAPBusinessTemplateUtil.getBaseCustomTemplateBusinessFolder(String.valueOf(vo.getEggId()), vo.getClient()) + vo.getTemplateId();
                } else {
                    waitZipBaseFolder = CAPBusinessTemplateUtil.getBaseCustomTemplateTypeDataFolder(String.valueOf(vo.getPathId()), vo.getClient(), vo.getTemplateType());
                    tempId = String.valueOf(vo.getPathId());
                }

                tempZipFilePath = tempZipFilePath + tempId + ".zip";

                // For tempId 123: appId "123", bundleIdentifier "com.rentedex.v5.123", urlSchemes
                // "123.v5.cmp", zip file "123.zip".
                manifestMap.put("appName", tempId);
                manifestMap.put("bundleIdentifier", "com.rentedex.v5." + tempId);
                manifestMap.put("appId", tempId);
                manifestMap.put("urlSchemes", tempId + ".v5.cmp");
                manifestMap.put("bundleName", tempId);

                File waitZipFolderFile = new File(waitZipBaseFolder);
                // A missing source folder skips this template without failing the run; no manifest
                // is written and no array slot is used.
                if (!waitZipFolderFile.exists()) {
                    logger.error("buildCAPTemplate zip error template file not exits " + vo.toString() + " " + waitZipBaseFolder);
                    continue;
                }

                File tempManifest = new File(waitZipFolderFile, "manifest.json");
                // The manifest goes into the template's own folder so the zip includes it, and it
                // is removed again after a successful zip.
                FileUtil.writeFile(tempManifest, JSONUtil.toJSONString(manifestMap));

                File tempZipFile = new File(tempZipFilePath);
                try {
                    // An IOException skips only this template; the loop continues with the next
                    // one.
                    ZipUtil.zip(waitZipFolderFile, tempZipFile, false);
                } catch (IOException e) {
                    logger.error("buildCAPTemplate zip error template " + vo.toString(), e);
                    continue;
                }
                logger.info("buildCAPTemplate zip templateId " + vo.getTemplateId() + " file length:" + tempZipFile.length() + ", use time:" + (System.currentTimeMillis() - zipStartTime) + " MS");
                buildAppFiles[i] = tempZipFile;
                FileUtil.deleteFile(tempManifest);
                i++;
            }

            try {
                long buildStartTime = System.currentTimeMillis();
                M3Api m3Api = (M3Api) AppContext.getBean("m3Api");
                // All successful zips go to M3 in one call; an exception here or in the cleanup
                // below sets "1006" with the exception message and skips the remaining cleanup
                // steps.
                m3Api.buildCap4App(buildAppFiles);
                logger.info("buildCAPTemplate build use time:" + (System.currentTimeMillis() - buildStartTime) + " MS");

                //删除构建的文件
                for (int j = 0; j < buildAppFiles.length; j++) {
                    FileUtil.deleteFile(buildAppFiles[j]);
                }

                //文件清理
                CAPBusinessTemplateUtil.clearMacOSFile(waitDelFolder);

                //判断临时目录是否为空
                File waitDelFolderFile = new File(waitDelFolder);
                // The temp folder is deleted only when nothing is left in it; any remaining entry
                // keeps the folder on disk.
                if (waitDelFolderFile.list().length == 0) {
                    FileUtil.deleteDirectory(waitDelFolderFile);
                }
            } catch (Exception e) {
                logger.error("buildCAPTemplate is error " + e.getMessage(), e);
                result.put("code", CODE_EXCEPTION);
                result.put("message", e.getMessage());
            }
        } else {
            // Reached for an empty list; no folder is created and nothing is sent to M3.
            result.put("code", CODE_NOT_EXITS_ERROR);
            result.put("message", "templates is null");
        }
        logger.info("buildCAPTemplate 构建m3 template zips end. " + unique + " use " + (System.currentTimeMillis() - startTime) + " MS. result:" + result.toString());
        return result;
    }
}
