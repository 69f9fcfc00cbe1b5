/*
 * Imports front-end form templates for a business from one of four sources (a store download by
 * goodId, a built-in preset, a copy of an existing base template, or an uploaded zip) and routes
 * all of them into analysisZipTemplate. Zip sources are unzipped, and each config.json in them is
 * parsed into a ConfigTemplateVO with freshly generated template, column and element IDs.
 * analysisZipTemplate copies the template folders into the base and runtime directories on a
 * separate thread. Meanwhile the calling thread builds and sorts the database BOs, then waits for
 * the copy, saves the BOs and deletes the record being replaced. On failure the copied folders are
 * deleted and backups of overwritten base folders are restored. On success the backups are dropped
 * and doAfterDownload runs the initial backup, the M3 package build and the cluster message.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessConstant;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.manager.CAPBusinessManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateClusterManager;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPBuildM3Util;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.vo.CAPBuildTemplateVO;
import com.rentedex.cap4.template.vo.CAPDownloadParamsVO;
import com.rentedex.cap4.template.vo.CAPDownloadUrlVO;
import com.rentedex.cap4.template.vo.config.ConfigColumnVO;
import com.rentedex.cap4.template.vo.config.ConfigElementVO;
import com.rentedex.cap4.template.vo.config.ConfigTemplateVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.commons.logging.Log;

/**
 * 表单下载接口实现，业务端使用，下载对应的模板，显示表单
 */
public class CAPDownloadManager4Template extends CAPDownloadAbstractManager{
    private static final Log LOGGER = CtpLogFactory.getLog(CAPDownloadManager4Template.class);

    /**
     * Used for the owner-permission checks in download and analysis; injected through its setter,
     * like the three managers below.
     */
    private CAPBusinessManager capBusinessManager;
    private CAPBusinessColumnManager capBusinessColumnManager;
    private CAPBusinessElementManager capBusinessElementManager;
    /**
     * Sends the cluster message listing the new template IDs at the end of doAfterDownload.
     */
    private CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager;

    /**
     * Passed as the good name for every column analysed in analysisZipColumnFromTemplate, together
     * with a goodId of "0".
     */
    private final static String DEFAULT_GOOD_NAME = "";
    /**
     * Sub-folder that is looked for only in index (TP_BIZ_INDEX) imports; when the source has it,
     * the copy thread replaces the base frame folder with it.
     */
    private final static String KEY_FRAME_FOLDER = "frame";
    /**
     * File name looked for under each template's dist folder; it is deleted before a base or
     * runtime folder is replaced and, for non-index templates, stamped by rewriteIndexFileContent.
     */
    private final static String TEMPLATE_INDEX_HTML = "index.html";

    // 异常信息，异常描述
    private final static String MESSAGE_RECOVERY_ERROR = "处理失败!!!备份恢复异常，请根据日志提示路径进行手工恢复";
    /**
     * Logged with the absolute path of each copied folder removed during rollback.
     */
    private final static String MESSAGE_DELETE_COPY = "下载模板失败!!!执行删除已复制的文件夹";
    private final static String MESSAGE_GOOD_ID_NULL = "the param goodId is null!!!";
    /**
     * Also reused when downloadType 4 has no usable fileId.
     */
    private final static String MESSAGE_PARAM_ID_OR_TYPE_NULL = "the paramId or templateType is null!!!";
    private final static String MESSAGE_PARAM_NULL = "the param is null!!!";
    private final static String MESSAGE_CONFIG_NULL = "the config is null!!!";

    /**
     * Rejects a request without dataId or templateType (1001) and any caller failing the owner
     * check on eggId (1201), then chooses the source by downloadType: 1 is a preset copy, 3 a copy
     * of an existing template, 4 an uploaded file, and any other value a store download by goodId.
     * Every branch returns the map built by analysisZipTemplate or copyPresetTemplate, holding
     * code, message and, for imports, data. The elapsed time is logged only when no exception is
     * thrown.
     */
    @Override
    public Map<String, Object> download(CAPDownloadParamsVO vo) throws BusinessException {
        long startTime = System.currentTimeMillis();
        // 1.参数校验
        if (vo.getDataId() == null || vo.getTemplateType() == null) {
            throw businessException("1001", MESSAGE_PARAM_ID_OR_TYPE_NULL);
        }
        // 2.权限校验
        if (!capBusinessManager.checkBizOwnerAuth4Template(vo.getEggId())) {
            throw businessException("1201", "this user is no auth");
        }

        Map<String, Object> result;
        switch (vo.getDownloadType()) {
            case 1:
                // 1.2 内置预置模板复制方式（必要参数：模板ID，模板类型）
                Long templateId = vo.getTemplateId() == null ? 0L : vo.getTemplateId();
                result = copyPresetTemplate(vo.getDataId(),vo.getEggId(), vo.getClientType(), vo.getTemplateType(),templateId);
                break;
            case 3:
                // 1.3 拷贝一个已经存在的模板（基准模板），进行导入（必要参数：模板ID）
                CAPBusinessTemplate capBusinessTemplate = capBusinessTemplateManager.getCAPBusinessTemplateById(vo.getTemplateId());
                // The source template's own eggId is checked too, so copying needs owner rights on
                // both the request's eggId and the source template's eggId.
                if (!capBusinessManager.checkBizOwnerAuth4Template(capBusinessTemplate.getEggId())) {
                    throw businessException("1201", "this user is no auth");
                }
                // newDataId, not dataId, becomes the pathId of the copy.
                result = copyLocalTemplate(capBusinessTemplate, vo.getNewDataId());
                break;
            case 4:
                // 1.4 导入已上传的文件（必要参数：FileId）
                if (vo.getFileId() == null || Long.valueOf(0L).equals(vo.getFileId())) {
                    throw businessException("1001", MESSAGE_PARAM_ID_OR_TYPE_NULL);
                }
                // The file is resolved through fileManager; analysis later withholds it from
                // deletion because downloadType is 4.
                File importFile = fileManager.getFile(vo.getFileId(), DateUtil.currentDate());
                result = analysis(importFile, vo, null);
                break;
            default:
                // 1.1 默认模式，从商店下载模板（必要参数：商品ID）
                if (vo.getGoodId() == null || vo.getGoodId() <= 0) {
                    throw businessException("1001", MESSAGE_GOOD_ID_NULL);
                }
                // The store lookup yields the download URL plus the good name and client that
                // analysis falls back on; the file fetched from that URL is what gets unzipped.
                CAPDownloadUrlVO capDownloadUrlVO = capDownloadBaseManager.getDownloadUrlVO(vo.getGoodId());
                File downloadFile = capDownloadBaseManager.downloadMallFile(capDownloadUrlVO.getUrl());
                result = analysis(downloadFile, vo, capDownloadUrlVO);
        }
        LOGGER.info("download template use time " + (System.currentTimeMillis() - startTime) + " ms , params " + vo.toString());
        return result;
    }

    private Map<String, Object> analysis(File downloadFile, CAPDownloadParamsVO vo, CAPDownloadUrlVO capDownloadUrlVO) throws BusinessException {
        // Index templates are keyed by dataId, which becomes the eggId below, so owner rights on
        // dataId are checked as well.
        if (vo.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())
                && !capBusinessManager.checkBizOwnerAuth4Template(vo.getDataId())) {
            throw businessException("1201", "this user is no auth");
        }
        // 1.解压下载的模板文件
        String unzipToFolder = capDownloadBaseManager.unzipDownloadFile(downloadFile);

        // 2.对下载文件进行校验
        boolean checkFolder = capDownloadBaseManager.checkDownloadFolder(unzipToFolder, vo.getDownloadZipType());
        // A folder that fails the layout check for the requested downloadZipType stops the import
        // with 1005 before any config is read.
        if (!checkFolder) {
            LOGGER.error("method download template is dir error , unzipToFolder is " + unzipToFolder);
            throw businessException("1005", "处理失败!!!下载文件目录错误");
        }
        // 3.动态超宽表分析
        CAPBusinessCustomTemplateVO capBusinessTemplateVO = new CAPBusinessCustomTemplateVO();
        capBusinessTemplateVO.setGoodId( vo.getGoodId() == null ? 0L : vo.getGoodId());
        capBusinessTemplateVO.setGoodName(capDownloadUrlVO == null ? "" : capDownloadUrlVO.getGoodName());
        // Client is resolved in this order: the request's clientType, else the store's client
        // string parsed as an int, else 0. For example, a null clientType with a store client of
        // "2" gives 2, and an uploaded file with no clientType gives 0.
        int urlClient = capDownloadUrlVO != null ? Integer.valueOf(capDownloadUrlVO.getClient()) : 0;
        capBusinessTemplateVO.setClient(vo.getClientType() == null ? urlClient : vo.getClientType());
        capBusinessTemplateVO.setTemplateType(vo.getTemplateType());
        capBusinessTemplateVO.setPathId(vo.getDataId());
        // Index templates use dataId as eggId and skip the copy-thread pause; other types keep the
        // request's eggId and pause 2500 ms after copying.
        if (CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType() == vo.getTemplateType()) {
            capBusinessTemplateVO.setEggId(vo.getDataId());
            capBusinessTemplateVO.setSleepTime(0);
        } else {
            capBusinessTemplateVO.setEggId(vo.getEggId());
            capBusinessTemplateVO.setSleepTime(2500);
        }
        // Parses each config.json, assigning fresh IDs, and sets noParentFolder on the VO, which
        // the copy thread needs to locate the source folders; throws 1005 when no template was
        // found.
        List<ConfigTemplateVO> configTemplateVOS = analysisConfigJSON(unzipToFolder, capBusinessTemplateVO);
        capBusinessTemplateVO.setZipConfig(configTemplateVOS);

        // 4.分析前端模板内容
        Map<String, Object> result = analysisZipTemplate(unzipToFolder, capBusinessTemplateVO);

        // 5.删除下载文件
        deleteFileAfterDownloaded(vo.getDownloadType() == 4 ? null : downloadFile, unzipToFolder);
        return result;
    }

    /**
     * 拷贝本地已经存在的前端模板
     * @param pathId
     * @param eggId
     * @param clientType
     * @param templateType
     * @return
     * @throws BusinessException
     */
    private Map<String, Object> copyPresetTemplate(Long pathId, Long eggId, Integer clientType, Integer templateType, Long presetTemplateId) throws BusinessException {
        // 远程调用返回前端的结果
        Map<String, Object> result = new HashMap<String, Object>();
        // All five arguments are required; download passes presetTemplateId as 0 rather than null,
        // so a missing preset ID leads to the clear branch instead of this error.
        if (eggId == null || pathId == null || templateType == null || clientType == null || presetTemplateId == null) {
            throw businessException("1001", MESSAGE_PARAM_NULL);
        }
        // Index templates cannot be cleared or copied from a preset, so they are rejected with
        // 1005 before any lookup.
        if (templateType.equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
            // 首页没有导入为空的状态
            throw businessException("1005", "the template is not find!!!");
        }
        // Preset ID 0 means clear: the existing template for this pathId, type and client is
        // deleted and no files are copied. When nothing exists to delete, the call still reports
        // success with 1000.
        if (presetTemplateId.intValue() == 0) {
            // 清空模板内容：删除已有的模板，只返回是否删除成功
            CAPBusinessTemplate oldCapBusinessTemplate = capBusinessTemplateManager.getCAPBusinessTemplateByPathIdAndTypeAndClient(pathId, templateType, clientType);
            boolean deleteResult = true;
            if (oldCapBusinessTemplate != null) {
                List<CAPBusinessTemplate> capBusinessTemplates = new ArrayList<CAPBusinessTemplate>();
                capBusinessTemplates.add(oldCapBusinessTemplate);
                deleteResult = capBusinessTemplateManager.deleteCAPBusinessTemplates(eggId, capBusinessTemplates, false);
            }
            result.put("code", deleteResult ? "1000" : "1005");
            result.put("message", deleteResult ? "the operation is success!!!" : "method {METHOD} error!!! ".replace("{METHOD}", "COPY"));
        } else {
            // Otherwise the preset's folder, chosen by preset ID, client and type, is both the
            // config source and the copy source; its config.json must parse into a map or the call
            // fails with 1005.
            String defaultPath = CAPBusinessTemplateUtil.getPresetTemplateFolder(String.valueOf(presetTemplateId), clientType, templateType);
            Map<String, Object> configMap = CAPBusinessUtil.readConfigJSON(defaultPath + CAPBusinessConstant.DIST_STATIC_CONFIG_JSON);
            if (configMap == null) {
                LOGGER.error("copyDefaultTemplate configMap is null ,  path is " + defaultPath);
                throw businessException("1005", MESSAGE_CONFIG_NULL);
            }
            List<ConfigTemplateVO> configTemplateVOS = new ArrayList<ConfigTemplateVO>();
            try {
                ConfigTemplateVO configTemplateVO = this.analysisTemplateConfig(configMap);
                configTemplateVOS.add(configTemplateVO);
            } catch (BusinessException e) {
                LOGGER.error("copyDefaultTemplate analysisTemplateConfig error " + e.getMessage(), e);
                throw businessException("1005", MESSAGE_CONFIG_NULL);
            }
            CAPBusinessCustomTemplateVO capBusinessTemplateVO = new CAPBusinessCustomTemplateVO();
            capBusinessTemplateVO.setZipConfig(configTemplateVOS);
            capBusinessTemplateVO.setClient(clientType);
            capBusinessTemplateVO.setTemplateType(templateType);
            // The preset ID is stored as the goodId of the new template.
            capBusinessTemplateVO.setGoodId(presetTemplateId);
            capBusinessTemplateVO.setGoodName("");
            capBusinessTemplateVO.setEggId(eggId);
            capBusinessTemplateVO.setPathId(pathId);
            // The preset folder is itself the template folder, so the copy thread copies it whole
            // instead of looking for a named sub-folder.
            capBusinessTemplateVO.setNoParentFolder(true);
            // 复制预置模板，停留4秒
            capBusinessTemplateVO.setSleepTime(4000L);

            result = analysisZipTemplate(defaultPath, capBusinessTemplateVO);
        }
        return result;
    }
    /**
     * 基准模板复制
     * @param oldCapBusinessTemplate 基准模板
     * @param newPathId
     * @throws BusinessException
     */
    private Map<String, Object> copyLocalTemplate(CAPBusinessTemplate oldCapBusinessTemplate, Long newPathId) throws BusinessException {
        // The source folder and config path are derived from the existing template with the "base"
        // selector; the parsed config gets fresh template, column and element IDs, so the copy
        // never shares IDs with its source.
        String baseTemplatePath = CAPBusinessTemplateUtil.getTemplatePath("base", oldCapBusinessTemplate, false);
        String baseConfigPath = CAPBusinessTemplateUtil.getTemplateConfigPath("base", oldCapBusinessTemplate, false);

        Map<String, Object> configMap = CAPBusinessUtil.readConfigJSON(baseConfigPath);
        if (configMap == null) {
            LOGGER.error("copyReportTemplate configMap is null,  path is " + baseConfigPath);
            throw businessException("1005", MESSAGE_CONFIG_NULL);
        }
        List<ConfigTemplateVO> configTemplateVOS = new ArrayList<ConfigTemplateVO>();
        try {
            ConfigTemplateVO configTemplateVO = this.analysisTemplateConfig(configMap);
            configTemplateVOS.add(configTemplateVO);
        } catch (BusinessException e) {
            LOGGER.error("copyReportTemplate analysisTemplateConfig error " + e.getMessage(), e);
            throw businessException("1005", MESSAGE_CONFIG_NULL);
        }
        // Everything except pathId is taken from the source template, so the copy lands under
        // newPathId with the same owner, client, type, goodId and name, and no pause is requested.
        CAPBusinessCustomTemplateVO vo = new CAPBusinessCustomTemplateVO();
        vo.setZipConfig(configTemplateVOS);
        vo.setClient(oldCapBusinessTemplate.getClient());
        vo.setTemplateType(oldCapBusinessTemplate.getTemplateType());
        vo.setGoodId(oldCapBusinessTemplate.getGoodId());
        vo.setGoodName(oldCapBusinessTemplate.getName());
        vo.setEggId(oldCapBusinessTemplate.getEggId());
        vo.setPathId(newPathId);
        vo.setNoParentFolder(true);
        vo.setSleepTime(0);

        return analysisZipTemplate(baseTemplatePath, vo);
    }

    /**
     * 以上接口最终统一调用此方法进行处理
     *
     * @param copyFromFolder 解压zip的文件夹
     * @param capBusinessTemplateVO vo
     * @throws BusinessException 异常
     */
    private Map<String, Object> analysisZipTemplate(String copyFromFolder, CAPBusinessCustomTemplateVO capBusinessTemplateVO) throws BusinessException {
        // 远程调用返回前端的结果
        Map<String, Object> result = new HashMap<String, Object>();
        // Steps must run in this order: look up the record being replaced, start the file copy,
        // build and sort the BOs, wait for the copy, save, then delete the old record. Saving
        // before deleting keeps the old record when the save fails, and waiting on the future
        // before saving means no record is stored while its files are still being copied.
        List<ConfigTemplateVO> configTemplateVOS = capBusinessTemplateVO.getZipConfig();

        Integer clientType = capBusinessTemplateVO.getClient();
        // 1. 记录旧的数据库模板内容（用于后面删除使用）
        CAPBusinessTemplate oldCapBusinessTemplate = null;
        // Index templates are appended rather than replaced, so only other types look up an
        // existing record for this pathId, type and client.
        if (!capBusinessTemplateVO.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
            oldCapBusinessTemplate = capBusinessTemplateManager.getCAPBusinessTemplateByPathIdAndTypeAndClient(
                    capBusinessTemplateVO.getPathId(), capBusinessTemplateVO.getTemplateType(), clientType);
        }
        List<CAPBusinessTemplateBO> waitCapBusinessTemplateBOS = null;
        CAPTemplateFileFuture fileFuture = null;
        CAPTemplateFileCallable templateFileCallable = null;
        FutureTask<CAPTemplateFileFuture> futureTask = null;
        try {
            // 2. 处理前端文件
            templateFileCallable = new CAPTemplateFileCallable(copyFromFolder, capBusinessTemplateVO, configTemplateVOS);
            futureTask = new FutureTask<CAPTemplateFileFuture>(templateFileCallable);
            // File copying runs on a new, unpooled thread so that BO construction and sorting
            // overlap with it.
            new Thread(futureTask).start();

            // 3. 保存模板数据
            waitCapBusinessTemplateBOS = this.getTemplateBOSFromConfigVOS(configTemplateVOS, capBusinessTemplateVO);

            // 3.1 排序列表模式的模板，调整排序
            this.setTemplateSort(waitCapBusinessTemplateBOS, capBusinessTemplateVO.getTemplateType(), capBusinessTemplateVO.getEggId());

            // Blocks until copying finishes; if call threw, get throws ExecutionException and
            // control moves to the catch block with fileFuture still null.
            fileFuture = futureTask.get();

            // 3.2 保存入库
            boolean queryResult = capBusinessTemplateManager.saveCAPBusinessTemplatesByImport(waitCapBusinessTemplateBOS, null, capBusinessTemplateVO.getEggId());
            if (!queryResult) {
                LOGGER.error("method analysisZipTemplate is error AND queryResult is false");
                throw businessException("1005", "method {METHOD} error!!! ".replace("{METHOD}", "analysisZipTemplate") + " query error");
            }

            // 3.3 删除之前的模板数据
            if (!capBusinessTemplateVO.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())
                    && oldCapBusinessTemplate != null) {
                List<CAPBusinessTemplate> capBusinessTemplates = new ArrayList<CAPBusinessTemplate>();
                capBusinessTemplates.add(oldCapBusinessTemplate);
                // 再调用删除接口，将旧的数据库模板进行删除
                capBusinessTemplateManager.deleteCAPBusinessTemplates(capBusinessTemplateVO.getEggId(), capBusinessTemplates, false);
            }

            LOGGER.info("downloadTemplate remove cache " + capBusinessTemplateVO.getEggId());

            // data holds the design-time view of the saved templates: each template map with its
            // nested columns and elements.
            result.put("data", getDownloadTemplatesMap(waitCapBusinessTemplateBOS));
            result.put("code", "1000");
            result.put("message", "the operation is success!!!");

            // 4. 删除备份文件夹
            if (Strings.isNotEmpty(fileFuture.getBakBaseFiles())) {
                for (CAPBusinessCustomFileVO vo : fileFuture.getBakBaseFiles()) {
                    FileUtil.deleteDirectory(vo.getCopyFromFile());
                }
            }

        } catch (Exception e) {
            // Any failure, including the save error above, rolls back the files. Copied folders
            // are deleted first and backups are restored afterwards, so the restore writes into
            // emptied locations.
            LOGGER.error("method analysisZipTemplate is Exception AND param copyFromFolder is " + copyFromFolder
                    + " AND param businessConfigList is " + JSONUtil.toJSONString(configTemplateVOS)
                    + " AND capBusinessTemplateVO is " + capBusinessTemplateVO, e);
            // If the failure came from the calling thread before get, this waits for the copy to
            // finish so the rollback does not run alongside it. If the copy itself failed, get
            // throws again, and the partial lists the callable recorded are used instead.
            if (fileFuture == null && futureTask != null) {
                try {
                    fileFuture = futureTask.get();
                } catch (Exception e2) {
                    fileFuture = templateFileCallable.getCapTemplateFileFuture();
                }
            }
            // 回滚：删除基准目录和运行时目录中已复制的文件夹
            deleteCopyTemplateWhenFailed(fileFuture == null ? null :fileFuture.getFailDeleteFiles());
            // 回滚：从备份还原文件夹
            try {
                downloadFailRecoveryTemplateFolder(clientType, capBusinessTemplateVO.getTemplateType()
                        , fileFuture == null ? null : fileFuture.getBakBaseFiles());
            } catch (IOException e1) {
                // A failed restore replaces the original error with the recovery message, which
                // asks for a manual restore using the logged paths.
                throw businessException("1005", MESSAGE_RECOVERY_ERROR + " " + e1.getMessage());
            }
            throw businessException("1005", "method {METHOD} error!!! ".replace("{METHOD}", "analysisZipTemplate") + " Exception" + e.getMessage());
        }

        // 5. 下载成功后的处理：初始化备份、生成M3模板包、发送集群消息
        this.doAfterDownload(capBusinessTemplateVO.getEggId(), waitCapBusinessTemplateBOS);
        return result;
    }

    /**
     * 拷贝模板线程类
     */
    private class CAPTemplateFileCallable implements Callable<CAPTemplateFileFuture> {
        private String copyFromFolder;
        private CAPBusinessCustomTemplateVO capBusinessTemplateVO;
        private List<ConfigTemplateVO> configTemplateVOS;
        /**
         * Created with the callable and filled during call, so its backup and fail-delete lists
         * stay readable through getCapTemplateFileFuture even when call throws.
         */
        private final CAPTemplateFileFuture capTemplateFileFuture = new CAPTemplateFileFuture();

        private CAPTemplateFileFuture getCapTemplateFileFuture() {
            return capTemplateFileFuture;
        }

        public CAPTemplateFileCallable(String copyFromFolder, CAPBusinessCustomTemplateVO capBusinessTemplateVO, List<ConfigTemplateVO> configTemplateVOS) {
            this.copyFromFolder = copyFromFolder;
            this.capBusinessTemplateVO = capBusinessTemplateVO;
            this.configTemplateVOS = configTemplateVOS;
        }

        /**
         * Runs on the copy thread. For every parsed template it backs up and replaces the base
         * folder (backups only for non-index types), stamps the index pages, and writes the base
         * config.json; it then mirrors all copied base folders into the runtime root. Each folder
         * joins the fail-delete list right after it is copied, and each backup joins the backup
         * list right after it is made, so a failure leaves a rollback record of the work done so
         * far.
         */
        @Override
        public CAPTemplateFileFuture call() throws IOException, BusinessException, InterruptedException {
            List<CAPBusinessCustomFileVO> filesCopyToRuntime = new ArrayList<CAPBusinessCustomFileVO>();

            // Base folders are keyed by eggId for index templates and by pathId for all other
            // types.
            Long folderId = capBusinessTemplateVO.getEggId();
            // 非首页模板按pathId存放，首页按eggId存放
            if (!capBusinessTemplateVO.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
                folderId = capBusinessTemplateVO.getPathId();
            }
            // 基准模式文件总路径
            String copyToRootBaseFolder = CAPBusinessTemplateUtil.getBaseCustomTemplateTypeDataFolder(String.valueOf(folderId),
                    capBusinessTemplateVO.getClient(), capBusinessTemplateVO.getTemplateType());

            // 1. 首页：更新复制frame文件夹到基准文件夹
            if (capBusinessTemplateVO.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
                // Only index imports handle a frame folder. The old base frame is deleted and
                // replaced with no backup and no fail-delete entry. It is queued for runtime with
                // deleteToFile false, so the runtime frame is overlaid rather than cleared.
                File fromFrameFolder = new File(copyFromFolder + File.separator + KEY_FRAME_FOLDER);
                if (fromFrameFolder.exists()) {
                    File toFrameFolder = new File(copyToRootBaseFolder + KEY_FRAME_FOLDER);
                    // 删除原来的
                    FileUtil.deleteDirectory(toFrameFolder);
                    FileUtil.copyDirectory(fromFrameFolder, toFrameFolder, false);

                    filesCopyToRuntime.add(new CAPBusinessCustomFileVO(toFrameFolder, false));
                }
            }

            // 2. 备份原来的基准目录到缓存目录一份，便于恢复
            // 3. 更新复制本次的文件夹到基准文件夹
            // 4. 复制本次的模板文件到当前运行时的模板文件夹
            // 遍历所有的配置文件夹，将前端文件拷贝过来，构建模板内容方便后续执行
            for (ConfigTemplateVO configTemplateVO : configTemplateVOS) {
                // The template ID assigned in analysisTemplateConfig.
                Long templateId = Long.valueOf(configTemplateVO.getTemplateId());
                File copyFromTemplate, copyToBaseTemplate;

                String copyToBaseTemplateFolder = copyToRootBaseFolder;
                // Each index template gets its own sub-folder named after its new template ID and
                // is read from its named source sub-folder; other types copy into the root base
                // folder itself.
                if (capBusinessTemplateVO.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
                    copyToBaseTemplateFolder += String.valueOf(templateId);
                    copyFromTemplate = new File(copyFromFolder + File.separator + configTemplateVO.getTemplateFolder());
                } else {
                    // noParentFolder was set by analysisConfigJSON, or forced to true by the
                    // preset and local-copy flows, whose source folder is the template itself.
                    if (capBusinessTemplateVO.getNoParentFolder()) {
                        // 无父级文件夹，直接使用传入的文件夹
                        copyFromTemplate = new File(copyFromFolder);
                    } else {
                        // 用于获取同级文件夹情况的复制
                        copyFromTemplate = new File(copyFromFolder + File.separator + configTemplateVO.getTemplateFolder());
                    }
                }
                copyToBaseTemplate = new File(copyToBaseTemplateFolder);

                // 先删除dist/index.html以及wap.html，再删除需要覆盖的目录，然后重新复制进去
                File indexHtmlFile = new File(copyToBaseTemplate, "dist" + File.separator + TEMPLATE_INDEX_HTML);
                File indexWapFile = new File(copyToBaseTemplate, "dist" + File.separator + "wap.html");
                // Only an existing folder is backed up and removed; index targets use a freshly
                // generated ID, and backups are taken only for other types.
                if (copyToBaseTemplate.exists()) {
                    // 1. 备份原来的基准模板文件夹
                    if (!capBusinessTemplateVO.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
                        // The backup lands in the temp folder as folderId_uniqueId and records the
                        // original absolute path, so downloadFailRecoveryTemplateFolder knows
                        // where to put it back.
                        File bakFile = new File(CAPBusinessTemplateUtil.getTemplateTempFolder() + File.separator + folderId
                                + "_" + String.valueOf(UUIDLong.longUUID()));
                        FileUtil.copyDirectory(copyToBaseTemplate, bakFile);
                        capTemplateFileFuture.getBakBaseFiles().add(new CAPBusinessCustomFileVO(bakFile, copyToBaseTemplate.getAbsolutePath(), true));
                    }
                    // The dist index.html and wap.html are removed explicitly before the whole
                    // directory is deleted.
                    FileUtil.deleteFile(indexHtmlFile);
                    FileUtil.deleteFile(indexWapFile);
                    FileUtil.deleteDirectory(copyToBaseTemplate);
                }
                // 2. 复制到基准目录
                FileUtil.copyDirectory(copyFromTemplate, copyToBaseTemplate, false);
                // 3. 将要复制到运行时文件夹的保存到内存中，并在ConfigJSON中保存文件夹名称为模板ID
                filesCopyToRuntime.add(new CAPBusinessCustomFileVO(copyToBaseTemplate, true));
                // 失败后需要删除
                capTemplateFileFuture.getFailDeleteFiles().add(copyToBaseTemplate);

                // From here on, templateFolder holds the template ID, which is the folder name
                // stored in the written config.
                configTemplateVO.setTemplateFolder(configTemplateVO.getTemplateId());
                // Index configs are written per template ID under folderId; other types write a
                // single config for folderId itself.
                if (capBusinessTemplateVO.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
                    CAPBusinessUtil.writeBaseTemplateConfigJSON(capBusinessTemplateVO.getClient(), capBusinessTemplateVO.getTemplateType()
                            ,String.valueOf(templateId), configTemplateVO.exportToMap(), folderId);
                } else {
                    CAPBusinessUtil.writeBaseTemplateConfigJSON(capBusinessTemplateVO.getClient(), capBusinessTemplateVO.getTemplateType()
                            ,String.valueOf(folderId), configTemplateVO.exportToMap(), null);
                    // The stamp goes into the base copy before the runtime mirror is made, so the
                    // runtime pages carry it too.
                    this.rewriteIndexFileContent(indexHtmlFile);
                    this.rewriteIndexFileContent(indexWapFile);
                }
            }
            // 5. 复制到运行时文件夹
            List<File> runtimeFiles = this.copyBaseToRuntime(capBusinessTemplateVO.getClient(), capBusinessTemplateVO.getTemplateType(), filesCopyToRuntime);
            // 5.1 失败后需要删除
            capTemplateFileFuture.getFailDeleteFiles().addAll(runtimeFiles);
            // 5.2 复制列表用完即清空
            filesCopyToRuntime.clear();

            // 非首页模板复制完成后停留一段时间，再执行后面的入库步骤
            if (capBusinessTemplateVO.getSleepTime() > 0 && !capBusinessTemplateVO.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())) {
                Thread.sleep(capBusinessTemplateVO.getSleepTime());
            }

            return capTemplateFileFuture;
        }

        /**
         * 在index文件的body结尾写入下载时间标记
         * @param indexFile 文件
         */
        private void rewriteIndexFileContent(File indexFile) {
            // Missing files are skipped. A comment holding the current 14-digit yyyyMMddHHmmss
            // time is inserted before every </body> in the page; a page without </body> is written
            // back unchanged.
            if (indexFile.exists()) {
                String rnd = DateUtil.currentDateString("yyyyMMddHHmmss");
                String fileContent = FileUtil.readFile(indexFile);
                fileContent = fileContent.replace("</body>", "<!-- rentedex downtime " + rnd + " --></body>");
                FileUtil.writeFile(indexFile, fileContent);
            }
        }

        /**
         * 将基准目录复制到运行时文件夹
         * @param clientType 移动M3还是电脑
         * @param baseFiles 基准文件夹来源
         * @return 目标文件夹list
         * @throws IOException
         */
        private List<File> copyBaseToRuntime(int clientType, int templateType, List<CAPBusinessCustomFileVO> baseFiles) throws IOException {
            // The runtime path is the base path with every occurrence of baseRoot replaced by
            // runtimeRoot; for example, with baseRoot /b and runtimeRoot /r, /b/12/dist becomes
            // /r/12/dist. A null or empty list returns an empty list.
            List<File> runtimeFiles = new ArrayList<File>();
            if (baseFiles != null && !baseFiles.isEmpty()) {
                String baseRoot = CAPBusinessTemplateUtil.getBaseCustomTemplateRootFolder(clientType);
                String runtimeRoot = CAPBusinessTemplateUtil.getRuntimeCustomTemplateRootFolder(clientType, templateType);
                for (CAPBusinessCustomFileVO vo : baseFiles) {
                    String runtimePath = vo.getCopyFromFile().getAbsolutePath().replace(baseRoot, runtimeRoot);
                    File runtimeFile = new File(runtimePath);
                    // Only deleteToFile entries get their runtime folder cleared first
                    // (index.html, then the directory) and are returned for rollback; the frame
                    // entry is copied over the existing content.
                    if (vo.getDeleteToFile() && runtimeFile.exists()) {
                        FileUtil.deleteFile(new File(runtimeFile,"dist"+File.separator+TEMPLATE_INDEX_HTML));
                        FileUtil.deleteDirectory(runtimeFile);
                    }
                    FileUtil.copyDirectory(vo.getCopyFromFile(), runtimeFile, false);
                    // 记录当前复制到运行时的中的模板成功的文件夹，为了失败后的删除
                    if (vo.getDeleteToFile()) {
                        runtimeFiles.add(runtimeFile);
                    }
                }
                return runtimeFiles;
            }
            return runtimeFiles;
        }

    }

    /**
     * 模板文件拷贝之后Callable返回的结果对象
     */
    private class CAPTemplateFileFuture {
        /**
         * Backups of base folders that were overwritten, each with its original path; restored on
         * failure and deleted on success.
         */
        private List<CAPBusinessCustomFileVO> bakBaseFiles;
        /**
         * Base and runtime folders created by this import; deleted on failure.
         */
        private List<File> failDeleteFiles;

        public  CAPTemplateFileFuture() {
            bakBaseFiles = new ArrayList<CAPBusinessCustomFileVO>();
            failDeleteFiles = new ArrayList<File>();
        }

        public List<CAPBusinessCustomFileVO> getBakBaseFiles() {
            return bakBaseFiles;
        }

        public List<File> getFailDeleteFiles() {
            return failDeleteFiles;
        }
    }

    /**
     * 从配置对象中获取保存数据库的模板对象
     *
     * @param configTemplateVOS 配置对象
     * @param capBusinessTemplateVO 业务对象
     * @return 待保存的模板对象列表
     */
    private List<CAPBusinessTemplateBO> getTemplateBOSFromConfigVOS(List<ConfigTemplateVO> configTemplateVOS, CAPBusinessCustomTemplateVO capBusinessTemplateVO) {
        // Builds one BO per parsed template. Owner, client, good and path fields are copied from
        // the shared VO as strings, while templateType comes from each config's own type; the
        // current user is set as creator and modifier. A null column list in a config leaves that
        // BO's columns unset.
        List<CAPBusinessTemplateBO> waitCapBusinessTemplateBOS = new ArrayList<CAPBusinessTemplateBO>();
        Long userId = AppContext.currentUserId();
        for (ConfigTemplateVO configTemplateVO : configTemplateVOS) {
            CAPBusinessTemplateBO capBusinessTemplateBO = new CAPBusinessTemplateBO();
            capBusinessTemplateBO.setId(configTemplateVO.getTemplateId());
            capBusinessTemplateBO.setName(configTemplateVO.getName());
            capBusinessTemplateBO.setClient(String.valueOf(capBusinessTemplateVO.getClient()));
            capBusinessTemplateBO.setGoodId(String.valueOf(capBusinessTemplateVO.getGoodId()));
            capBusinessTemplateBO.setGoodName(capBusinessTemplateVO.getGoodName());
            capBusinessTemplateBO.setEggId(String.valueOf(capBusinessTemplateVO.getEggId()));
            capBusinessTemplateBO.setPathId(String.valueOf(capBusinessTemplateVO.getPathId()));
            capBusinessTemplateBO.setState(String.valueOf(CAPBusinessEnum.State.ENABLE.getState()));
            capBusinessTemplateBO.setTemplateType(configTemplateVO.getType());
            capBusinessTemplateBO.setCreateMemberId(String.valueOf(userId));
            capBusinessTemplateBO.setModifyMemberId(String.valueOf(userId));
            capBusinessTemplateBO.setFrameType(configTemplateVO.getFrameType());
            List<CAPBusinessColumnBO> columnBOS = analysisZipColumnFromTemplate(configTemplateVO.getColumns(), capBusinessTemplateBO);
            if (columnBOS != null) {
                capBusinessTemplateBO.setCapBusinessColumnBOs(columnBOS);
            }
            waitCapBusinessTemplateBOS.add(capBusinessTemplateBO);
        }
        return waitCapBusinessTemplateBOS;
    }

    /**
     * 给多模板的进行排序，默认+10的排序，首页进行追加模式，其他的从0开始
     * 界面列表显示时通过sort进行排序
     *
     * @param waitCapBusinessTemplateBOS 待保存列表
     * @param inputTemplateType 输入的模板类型
     * @param bizId 业务ID
     */
    private void setTemplateSort(List<CAPBusinessTemplateBO> waitCapBusinessTemplateBOS, Integer inputTemplateType, Long bizId) {
        // 追加模式，需要排好序的
        Integer startSort = 0;
        // Index templates are appended after the current maximum sort for this bizId, starting at
        // the next multiple of 10 above it. For example, max 30 gives 3.0, a whole number, so the
        // start is 40; max 35 gives 3.5, rounded up to 4, so the start is 40; max 0 gives 10.
        // Other types start at 0.
        if (CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType() == inputTemplateType) {
            double maxSort = Double.valueOf(capBusinessTemplateManager.getMaxSortByBizIdAndTemplateType(bizId, inputTemplateType));
            double maxSort10 = maxSort / 10;
            if (Double.valueOf(0).equals(maxSort10 % 1)) {
                startSort = new Double(maxSort).intValue() + 10;
            } else {
                startSort = new Double(Math.ceil(maxSort10) * 10).intValue();
            }
        }

        int loopKey = 0;
        for (CAPBusinessTemplateBO capBusinessTemplateBO : waitCapBusinessTemplateBOS) {
            // Templates are spaced 10 apart in list order, so a start of 40 gives 40, 50, 60; any
            // value above 9999 is clamped to 9999, so a long tail can share 9999.
            int sort = startSort + loopKey * 10;
            if (sort > 9999) {
                // 最大的排序值
                sort = 9999;
            }
            capBusinessTemplateBO.setSort(String.valueOf(sort));
            loopKey++;
        }
    }

    /**
     * 下载成功之后做初始化备份、生成M3模板包并发送集群消息
     *
     * @param bizId 业务ID
     * @param waitSaveTemplates 模板BO列表
     * @throws BusinessException BusinessException
     */
    private void doAfterDownload(Long bizId, List<CAPBusinessTemplateBO> waitSaveTemplates) throws BusinessException {
        // Does nothing for a null or empty list. It runs after the try block in
        // analysisZipTemplate, so an exception here propagates after the data is saved and no file
        // rollback runs.
        if (Strings.isNotEmpty(waitSaveTemplates)) {
            List<CAPBuildTemplateVO> waitBuildTemplates = new ArrayList<CAPBuildTemplateVO>();
            List<String> clusterTemplateIds = new ArrayList<String>();
            List<Long> waitBackInit = new ArrayList<Long>();
            for (CAPBusinessTemplateBO bo : waitSaveTemplates) {
                clusterTemplateIds.add(bo.getId());
                // Only mobile-client templates are queued for the M3 package build.
                if (Integer.valueOf(bo.getClient()).equals(CAPBusinessEnum.Platform.MOBILE.getType())) {
                    waitBuildTemplates.add(new CAPBuildTemplateVO(Long.valueOf(bo.getEggId()), Long.valueOf(bo.getId()), Integer.valueOf(bo.getTemplateType())
                            , Integer.valueOf(bo.getClient()), Long.valueOf(bo.getPathId())));
                }
                // Templates whose frame type is NO_NEED_FRAME are queued for the initial backup.
                if (Integer.valueOf(bo.getFrameType()) == CAPBusinessEnum.TemplateFrameType.NO_NEED_FRAME.getType()) {
                    waitBackInit.add(Long.valueOf(bo.getId()));
                }
            }
            // 1. 做初始化的备份
            capBusinessTemplateManager.execTemplateInitialBackup(waitBackInit);
            // 2. 生成M3模板包
            if (Strings.isNotEmpty(waitBuildTemplates)) {
                CAPBuildM3Util.buildMobileCAPTemplatePackage(waitBuildTemplates, true);
            }
            // 3. 集群消息
            capBusinessTemplateClusterManager.sendDownloadTemplate(bizId, clusterTemplateIds);
        }
    }

    /**
     * 获取返回给前端的设计态模板内容
     * @param waitCapBusinessTemplateBOS
     * @return
     */
    private List<Map<String, Object>> getDownloadTemplatesMap(List<CAPBusinessTemplateBO> waitCapBusinessTemplateBOS) {
        // Builds the response data: each template's design map gets a columns list, and each
        // column's map gets an elements list, mirroring the BO tree.
        List<Map<String, Object>> templates = new ArrayList<Map<String, Object>>();
        for (CAPBusinessTemplateBO capBusinessTemplateBO : waitCapBusinessTemplateBOS) {
            Map<String, Object> template = capBusinessTemplateBO.exportToMapForDesign();
            List<Map<String, Object>> columns = new ArrayList<Map<String, Object>>();
            for (CAPBusinessColumnBO capBusinessColumnBO : capBusinessTemplateBO.getCapBusinessColumnBOs()) {
                Map<String, Object> column = capBusinessColumnBO.exportToMapForDesign();
                List<Map<String, Object>> elements = new ArrayList<Map<String, Object>>();
                for (CAPBusinessElementBO capBusinessElementBO : capBusinessColumnBO.getCapBusinessElementBOs()) {
                    elements.add(capBusinessElementBO.exportToMapForDesign());
                }
                column.put("elements", elements);
                columns.add(column);
            }
            template.put("columns", columns);
            templates.add(template);
        }
        return templates;
    }

    @Override
    public Integer getType() {
        // Identifies this manager with the TEMPLATE download-zip type.
        return CAPBusinessEnum.DownloadZipType.TEMPLATE.getType();
    }

    /**
     * 失败后从备份文件夹恢复
     *
     * @param bakBaseFiles 备份文件信息列表
     * @throws IOException IO异常
     */
    private void downloadFailRecoveryTemplateFolder(int clientType, int templateType, List<CAPBusinessCustomFileVO> bakBaseFiles) throws IOException {
        // For each backup, the base target is cleared and refilled from the backup; call makes
        // every backup with deleteToFile true. The same content is then copied to the runtime
        // path, derived by replacing baseRoot with runtimeRoot, and the backup is deleted. An
        // exception stops the loop and leaves later backups in the temp folder.
        if (Strings.isNotEmpty(bakBaseFiles)) {
            String baseRoot = CAPBusinessTemplateUtil.getBaseCustomTemplateRootFolder(clientType);
            String runtimeRoot = CAPBusinessTemplateUtil.getRuntimeCustomTemplateRootFolder(clientType, templateType);
            for (CAPBusinessCustomFileVO vo : bakBaseFiles) {
                String runtimePath = vo.getCopyToPath().replace(baseRoot, runtimeRoot);
                LOGGER.info("下载模板备份恢复" + "from folder : " + vo.getCopyFromFile().getAbsolutePath()
                        + " , to base folder : " + vo.getCopyToPath()
                        + " , to runtime folder : " + runtimePath);
                File baseFile = new File(vo.getCopyToPath());
                if (vo.getDeleteToFile() && baseFile.exists()) {
                    FileUtil.deleteDirectory(baseFile);
                }
                FileUtil.copyDirectory(vo.getCopyFromFile(), baseFile);
                // 复制到运行时去
                FileUtil.copyDirectory(vo.getCopyFromFile(), new File(runtimePath));
                // 把缓存文件夹删除
                FileUtil.deleteDirectory(vo.getCopyFromFile());
            }
        }
    }

    /**
     * 动态超宽表字段分析，构建模板对象
     *
     * @param configColumnVOS 解析前台模板生成的对象
     * @param capBusinessTemplateBO 对象BO
     * @return 模板BO
     */
    private List<CAPBusinessColumnBO> analysisZipColumnFromTemplate(List<ConfigColumnVO> configColumnVOS, CAPBusinessTemplateBO capBusinessTemplateBO) {
        // Returns null rather than an empty list when the config has no column list, which the
        // caller uses to leave the BO's columns unset. Each column is built with goodId "0" and
        // DEFAULT_GOOD_NAME, linked to the BO's template ID and creator, and then given its
        // elements.
        List<CAPBusinessColumnBO> capBusinessColumnBOS = null;
        if (configColumnVOS != null) {
            capBusinessColumnBOS = new ArrayList<CAPBusinessColumnBO>();
            for (ConfigColumnVO vo : configColumnVOS) {
                CAPBusinessColumnBO capBusinessColumnBO = capBusinessColumnManager.analysisDownloadColumn(vo, String.valueOf(0L), DEFAULT_GOOD_NAME
                        , capBusinessTemplateBO.getId(), capBusinessTemplateBO.getCreateMemberId());
                List<CAPBusinessElementBO> elementBOS = capBusinessElementManager.analysisDownloadElement(vo.getElements(), capBusinessColumnBO, null);
                capBusinessColumnBO.setCapBusinessElementBOs(elementBOS);
                capBusinessColumnBOS.add(capBusinessColumnBO);
            }
        }
        return capBusinessColumnBOS;
    }


    /**
     * 获取每个文件夹里面config.json文件的内容，进行解析，模板文件解析
     * @param configJSONFolder  存在config.json的文件夹
     * @param capBusinessTemplateVO 返回的vo，主要是有是否需要父级文件夹
     * @return 文件夹list
     * @throws BusinessException
     */
    private List<ConfigTemplateVO> analysisConfigJSON(String configJSONFolder, CAPBusinessCustomTemplateVO capBusinessTemplateVO) throws BusinessException {
        // Two layouts are accepted. If the folder itself holds config.json, it is one template
        // with no parent folder; otherwise every entry in the folder is tried as a template
        // sub-folder. Each config that parses is deleted from disk, and a result with no templates
        // raises 1005.
        List<ConfigTemplateVO> list = new ArrayList<ConfigTemplateVO>();

        // 0. 特殊处理：传入的文件夹本身就是一个模板文件夹（直接含有config.json）
        String oneConfigJSON = configJSONFolder + File.separator + CAPBusinessConstant.DIST_STATIC_CONFIG_JSON;
        File fileOneConfigJSON = new File(oneConfigJSON);
        // A blank or unparseable root config is only logged; the list stays empty and the check at
        // the end throws.
        if (fileOneConfigJSON.exists()) {
            String config = FileUtil.readFile(fileOneConfigJSON);
            if (Strings.isBlank(config)) {
                LOGGER.error("method analysisConfigJSON config.json is empty:" + oneConfigJSON);
            } else {
                Map<String, Object> businessConfigJson = (Map<String, Object>)JSONUtil.parseJSONString(config);
                if (businessConfigJson == null) {
                    LOGGER.error("method analysisConfigJSON config.json is parse error");
                } else {
                    ConfigTemplateVO configTemplateVO = this.analysisTemplateConfig(businessConfigJson);
                    // Parsed configs are removed from the source; the copy thread later writes a
                    // fresh config.json for the saved template.
                    fileOneConfigJSON.delete();
                    list.add(configTemplateVO);
                }
            }
            // 只有一个模板，没有父级文件夹
            capBusinessTemplateVO.setNoParentFolder(true);
        } else {
            // 1. 正常解析一个父文件夹的
            File fileTempFolder = new File(configJSONFolder);
            String[] fileTempList = fileTempFolder.list();
            // Entries whose config.json cannot be read as a map are logged and skipped; the rest
            // keep their entry name as templateFolder.
            for (int i = 0; i < fileTempList.length; i++) {
                String configJSON = configJSONFolder + File.separator + fileTempList[i]
                        + File.separator + CAPBusinessConstant.DIST_STATIC_CONFIG_JSON;
                Map<String, Object> businessConfigJson = CAPBusinessUtil.readConfigJSON(configJSON);
                if (businessConfigJson == null) {
                    LOGGER.error("method analysisConfigJSON config.json is parse error");
                    continue;
                } else {
                    ConfigTemplateVO configTemplateVO = this.analysisTemplateConfig(businessConfigJson);
                    configTemplateVO.setTemplateFolder(fileTempList[i]);
                    list.add(configTemplateVO);
                    // 解析成功后移除config.json
                    FileUtil.deleteFile(configJSON);
                }
            }
            // false tells the copy thread to read each template from its named sub-folder.
            capBusinessTemplateVO.setNoParentFolder(false);
        }

        if (list.size() == 0) {
            LOGGER.error("method analysisConfigJSON config.json's is all empty:" + configJSONFolder);
            throw businessException("1005", "method {METHOD} error!!! ".replace("{METHOD}", "analysisConfigJSON") + "config.json is error");
        }
        return list;
    }

    /**
     * 分析模板内容，并给模板、字段、组件重新生成ID
     *
     * @param businessConfigJson 配置文件内容
     * @return 模板VO
     * @throws BusinessException BusinessException
     */
    private ConfigTemplateVO analysisTemplateConfig(Map<String, Object> businessConfigJson) throws BusinessException {
        // Loads the config map and replaces every ID in it with a new UUIDLong value: the
        // template's, each column's and each element's. Each call yields fresh IDs, so importing
        // the same package twice produces distinct template IDs.
        ConfigTemplateVO configTemplateVO = new ConfigTemplateVO();
        configTemplateVO.importFromMap(businessConfigJson);
        // 1. 给新增的模板赋值模板ID
        String templateId = String.valueOf(UUIDLong.longUUID());
        configTemplateVO.setTemplateId(templateId);
        if (configTemplateVO.getColumns() != null) {
            // 2. 重新赋值字段ID和组件ID
            for (ConfigColumnVO column : configTemplateVO.getColumns()) {
                column.setColumnId(String.valueOf(UUIDLong.longUUID()));
                if (column.getElements() != null) {
                    for (ConfigElementVO element : column.getElements()) {
                        element.setElementId(String.valueOf(UUIDLong.longUUID()));
                    }
                }
            }
        }
        return configTemplateVO;
    }

    /**
     * 解析失败时需要删除的基准目录和文件夹
     *
     * @param copyedFile 复制的文件夹
     * @return 是否有需要删除的文件夹
     */
    private boolean  deleteCopyTemplateWhenFailed(List<File> copyedFile) {
        // Returns false for null or empty input and true otherwise; null entries and folders that
        // no longer exist are skipped. The caller ignores the result.
        if (copyedFile == null || copyedFile.size() == 0) {
            return false;
        }
        for (File file : copyedFile) {
            if (file != null && file.exists()) {
                LOGGER.info(MESSAGE_DELETE_COPY + file.getAbsolutePath());
                FileUtil.deleteDirectory(file);
            }
        }
        return true;
    }

    /**
     * Injection point for one of the four managers declared above; all four must be set before
     * download is called.
     */
    public void setCapBusinessColumnManager(CAPBusinessColumnManager capBusinessColumnManager) {
        this.capBusinessColumnManager = capBusinessColumnManager;
    }

    public void setCapBusinessElementManager(CAPBusinessElementManager capBusinessElementManager) {
        this.capBusinessElementManager = capBusinessElementManager;
    }

    public void setCapBusinessManager(CAPBusinessManager capBusinessManager) {
        this.capBusinessManager = capBusinessManager;
    }

    public void setCapBusinessTemplateClusterManager(CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager) {
        this.capBusinessTemplateClusterManager = capBusinessTemplateClusterManager;
    }

    /**
     * 模板拷贝辅助类
     */
    private class CAPBusinessCustomFileVO {
        /**
         * Original base path that a backup must be restored to; set only for backup entries and
         * null for runtime-copy entries.
         */
        private String copyToPath;
        /**
         * The backup folder for backup entries, and the base folder for runtime-copy entries.
         */
        private File copyFromFile;
        /**
         * For runtime-copy entries, whether the runtime folder is cleared first and tracked for
         * rollback; for backups, whether the base target is cleared before the restore.
         */
        private boolean deleteToFile = false;

        public  CAPBusinessCustomFileVO(File copyFromFile, String copyToPath, boolean deleteToFile) {
            this.copyToPath = copyToPath;
            this.copyFromFile = copyFromFile;
            this.deleteToFile = deleteToFile;
        }

        public CAPBusinessCustomFileVO(File copyFromFile, boolean deleteToFile) {
            this.copyFromFile = copyFromFile;
            this.deleteToFile = deleteToFile;
        }

        public File getCopyFromFile() {
            return copyFromFile;
        }

        public boolean getDeleteToFile() {
            return deleteToFile;
        }

        public String getCopyToPath() {
            return copyToPath;
        }
    }

    /**
     * 业务类的取数对象私有类
     */
    private class CAPBusinessCustomTemplateVO{
        /**
         * Stored as the template's goodId: a store download's good, the preset ID, the source
         * template's goodId, or 0.
         */
        private Long goodId;
        private String goodName;
        private Integer client;
        private Integer templateType;
        /**
         * Record key for non-index templates and the key of their base folder.
         */
        private Long pathId;
        /**
         * Owner ID, which is also the folder key for index templates.
         */
        private Long eggId;
        /**
         * Parsed templates; the copy thread rewrites their templateFolder.
         */
        private List<ConfigTemplateVO> zipConfig;
        /**
         * True when the source folder is the template itself, false when templates sit in named
         * sub-folders.
         */
        private boolean noParentFolder = false;
        /**
         * Milliseconds the copy thread waits after copying, applied only to non-index types: 2500
         * for zip imports, 4000 for presets, and 0 for local copies and index imports.
         */
        private long sleepTime = 0;

        public Long getGoodId() {
            return goodId;
        }

        public void setGoodId(Long goodId) {
            this.goodId = goodId;
        }

        public String getGoodName() {
            return goodName;
        }

        public void setGoodName(String goodName) {
            this.goodName = goodName;
        }

        public Integer getClient() {
            return client;
        }

        public void setClient(Integer client) {
            this.client = client;
        }

        public Integer getTemplateType() {
            return templateType;
        }

        public void setTemplateType(Integer templateType) {
            this.templateType = templateType;
        }

        public Long getPathId() {
            return pathId;
        }

        public void setPathId(Long pathId) {
            this.pathId = pathId;
        }

        public Long getEggId() {
            return eggId;
        }

        public void setEggId(Long eggId) {
            this.eggId = eggId;
        }

        public List<ConfigTemplateVO> getZipConfig() {
            return zipConfig;
        }

        public void setZipConfig(List<ConfigTemplateVO> zipConfig) {
            this.zipConfig = zipConfig;
        }

        public boolean getNoParentFolder() {
            return noParentFolder;
        }

        public void setNoParentFolder(boolean noParentFolder) {
            this.noParentFolder = noParentFolder;
        }

        public long getSleepTime() {
            return sleepTime;
        }

        public void setSleepTime(long sleepTime) {
            this.sleepTime = sleepTime;
        }

        /**
         * Used in the analysisZipTemplate error log; zipConfig is printed through each
         * ConfigTemplateVO's own toString.
         */
        @Override
        public String toString() {
            return "CAPBusinessCustomTemplateVO{" +
                    "goodId=" + goodId +
                    ", goodName='" + goodName + '\'' +
                    ", client=" + client +
                    ", templateType=" + templateType +
                    ", pathId=" + pathId +
                    ", eggId=" + eggId +
                    ", zipConfig=" + zipConfig +
                    ", noParentFolder=" + noParentFolder +
                    ", sleepTime=" + sleepTime +
                    '}';
        }
    }

}
