/*
 * Manages CAP business templates: it stores template rows with their column, element and org rows
 * through DAOs, upgrades template files from an auto-update folder at startup, rewrites each
 * template's JSON config from database names, and zips templates for backup. Background work runs
 * on thread pools. A single-thread scheduled executor handles delayed jobs such as file deletion.
 * Short-lived pools are created for each startup or upgrade pass, and their tasks are not awaited.
 * Startup calls updateTemplateFile first and passes the per-platform folder names it returns into
 * the init tasks. Deletes and config rewrites change the database first, then files, then notify
 * the cluster manager.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessOrgBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessConstant;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.dao.CAPBusinessColumnDAO;
import com.rentedex.cap4.template.dao.CAPBusinessElementDAO;
import com.rentedex.cap4.template.dao.CAPBusinessTemplateDAO;
import com.rentedex.cap4.template.dao.CAPBusinessTemplateOrgDAO;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplate4EditManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateClusterManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateOrgManager;
import com.rentedex.cap4.template.po.CAPBusinessColumn;
import com.rentedex.cap4.template.po.CAPBusinessElement;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.thread.CAPAutoUpdateFrameRunnable;
import com.rentedex.cap4.template.thread.CAPAutoUpdateTemplateRunnable;
import com.rentedex.cap4.template.thread.CAPDeleteTemplateRunnable;
import com.rentedex.cap4.template.thread.CAPSystemInitTemplateRunnable;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.util.mall.MallUtil;
import com.rentedex.cap4.template.vo.config.ConfigColumnVO;
import com.rentedex.cap4.template.vo.config.ConfigElementVO;
import com.rentedex.cap4.template.vo.config.ConfigTemplateVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;

/**
 * Apart from its injected collaborators, the only state held here is the delayed-task executor and
 * the thread counters inside its thread factories.
 */
public class CAPBusinessTemplateManagerImpl implements CAPBusinessTemplateManager {
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBusinessTemplateManagerImpl.class);

    /**
     * These collaborators are assigned through the setters at the end of the class. The DAOs read
     * and write the template, column, element and template-org tables. The managers supply BO
     * lookups, edit-side startup work and cluster notifications.
     */
    private CAPBusinessTemplateDAO capBusinessTemplateDAO;
    private CAPBusinessColumnDAO capBusinessColumnDAO;
    private CAPBusinessElementDAO capBusinessElementDAO;
    private CAPBusinessTemplateOrgDAO capBusinessTemplateOrgDAO;
    private CAPBusinessColumnManager capBusinessColumnManager;
    private CAPBusinessElementManager capBusinessElementManager;
    private CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager;
    private CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager;
    private CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager;

    /**
     * Sizes both the startup init pool and the upgrade pool at twice the processor count, e.g. 4
     * processors give 8 threads.
     */
    private final int coreThreadSize = Runtime.getRuntime().availableProcessors() * 2;
    /**
     * Has one worker thread, so delayed tasks run one at a time in the order they fall due.
     */
    private ScheduledExecutorService delayExecutor = new ScheduledThreadPoolExecutor(1,new CAPTemplateThreadFactory("Scheduled"));

    /**
     * Gives pool threads names of the form CAPTemplate-label-n. Each factory instance counts from
     * 0 on its own, so the init pool's threads are CAPTemplate-init-0, CAPTemplate-init-1 and so
     * on, independent of the update pool's numbering.
     */
    private class CAPTemplateThreadFactory implements ThreadFactory {
        private AtomicInteger tag = new AtomicInteger(0);
        private String threadName;
        public CAPTemplateThreadFactory(String threadName){
            this.threadName = threadName;
        }
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("CAPTemplate-"+threadName+"-"+tag.getAndIncrement());
            return thread;
        }
    }

    /**
     * Runs a task on the single delayed executor. A positive delay schedules it that many seconds
     * later. Zero or a negative value submits it at once, though it still waits behind any task
     * already running on that one thread.
     */
    @Override
    public void addDelayTask(Runnable runnable,int delaySeconds){
        if(delaySeconds>0){
            delayExecutor.schedule(runnable,delaySeconds,TimeUnit.SECONDS);
        }else{
            delayExecutor.submit(runnable);
        }
    }

    /**
     * Returns null rather than an empty list when Strings.isEmpty reports no ids, and then the DAO
     * is not queried. updateTemplateFile checks the result with Strings.isEmpty again, so the null
     * means nothing to upgrade.
     */
    @Override
    public List<CAPBusinessTemplate> getCAPBusinessTemplatesByGoodId(List<Long> goodIds) throws BusinessException {
        return Strings.isEmpty(goodIds)?null:capBusinessTemplateDAO.getCAPBusinessTemplatesByGoodId(goodIds);
    }

    /**
     * Order matters: the temp folder is created, then files are upgraded, then a legacy folder is
     * migrated, and only then are the init tasks submitted with the folder names that the upgrade
     * step collected.
     */
    @Override
    public void systemStartInitialize() {
        // 初始化模板临时目录
        try {
            // mkdirs creates any missing parents and just returns false when the folder already
            // exists, so repeated startups need no existence check.
            File tempFile = new File(CAPBusinessTemplateUtil.getTemplateTempFolder());
            tempFile.mkdirs();
            // 复制模板
            Map<String,Set<String>> updateMap = updateTemplateFile(true);
            // When updateTemplateFile skips (no config file or an empty config) it returns null,
            // and null folder sets are then handed to every init task below.
            Set<String> pcFolderNames = updateMap==null?null:updateMap.get("pc");
            Set<String> mobileFolderNames = updateMap==null?null:updateMap.get("mobile");

            // 处理老资源文件夹到cluster的复制
            String oldBasePath = SystemEnvironment.getBaseFolder()+File.separator+"cap";
            // A legacy cap folder under the base folder is copied into the cluster public cap
            // folder and then deleted. If the copy throws BusinessException the delete is skipped,
            // so the old folder stays for the next startup to try again.
            File oldBaseFile = new File(oldBasePath);
            if(oldBaseFile.exists()){
                try {
                    File clusterFolder = SystemEnvironment.getClusterPublicFolder("cap");
                    FileUtil.copyFile(oldBaseFile,clusterFolder);
                    // 复制完成后删除老目录
                    FileUtil.deleteDirectory(oldBaseFile);
                } catch (BusinessException e){
                    LOGGER.error("copy old base to cluster share error",e);
                }
            }


            // Five template types, each for both PC and mobile, give ten init tasks.
            List<Integer> needDealTypes = new ArrayList<>();
            needDealTypes.add(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType());
            needDealTypes.add(CAPBusinessEnum.TemplateType.TP_CACL.getType());
            needDealTypes.add(CAPBusinessEnum.TemplateType.TP_FLOW.getType());
            needDealTypes.add(CAPBusinessEnum.TemplateType.TP_UNFLOW.getType());
            needDealTypes.add(CAPBusinessEnum.TemplateType.TP_QUERY.getType());

            // Fixed pool of coreThreadSize threads with a ten-slot queue. Even the smallest pool
            // of two threads can hold the ten tasks (two running, eight queued), but adding more
            // types or platforms could exceed the threads-plus-queue capacity and make submit
            // throw RejectedExecutionException.
            ExecutorService templateInitPool = new ThreadPoolExecutor(coreThreadSize,coreThreadSize,0, TimeUnit.SECONDS,new ArrayBlockingQueue<Runnable>(10),new CAPTemplateThreadFactory("init"));
            // 复制和统计文件
            for(Integer templateType: needDealTypes){
                templateInitPool.submit(new CAPSystemInitTemplateRunnable(CAPBusinessEnum.Platform.PC.getType(),templateType,pcFolderNames));
                templateInitPool.submit(new CAPSystemInitTemplateRunnable(CAPBusinessEnum.Platform.MOBILE.getType(),templateType,mobileFolderNames));
            }

            // shutdown only blocks new submissions. Queued and running tasks finish in the
            // background, and this method returns without waiting for them.
            templateInitPool.shutdown();
        } catch (IOException e){
            // Only an IOException is handled here, and the edit manager's initializeStart below
            // still runs after it.
            LOGGER.error("初始化CAP自定义模板失败",e);
        }
        // 处理编辑模板的一些初始化需求
        capBusinessTemplate4EditManager.initializeStart();
    }

    /**
     * 更新模板文件，返回各平台涉及的模板目录
     * @param copyToRuntime 是否复制到运行目录
     * @return
     */
    @Override
    public Map<String,Set<String>> updateTemplateFile(boolean copyToRuntime) {
        long startTime = System.currentTimeMillis();
        // 从自动升级目录, 获取所有自动升级目录
        String autoPath = CAPBusinessTemplateUtil.getRuntimeAutoUpdatePath();
        File autoFolder = new File(autoPath);
        // 获取云上配置信息
        File configFile = new File(autoFolder, MallUtil.CLOUD_APP_URL.indexOf("test")>0?"config_test.json":"config.json");
        if (!configFile.exists()) {
            LOGGER.info("CAP4升级模板，跳过：无配置文件");
            return null;
        }
        // 商品id -> 配置信息
        Map<String, Object> folderMap = CAPBusinessUtil.readConfigJSON(configFile.getAbsolutePath());
        if(folderMap==null||folderMap.size()==0){
            LOGGER.info("CAP4升级模板，跳过：配置文件Map为空");
            return null;
        }
        // 查询云商品对应的模板
        List<Long> goodIds = new ArrayList<Long>();
        // Every key other than frame must parse as a long. Otherwise Long.valueOf throws
        // NumberFormatException, which this method does not catch.
        for (String id : folderMap.keySet()){
            if (!"frame".equals(id)) {
                goodIds.add(Long.valueOf(id));
            }
        }
        List<CAPBusinessTemplate> capBusinessTemplates = null;
        // A failed lookup is logged and leaves the list null, so only the frame entry, if present,
        // is processed.
        try {
            capBusinessTemplates = this.getCAPBusinessTemplatesByGoodId(goodIds);
        } catch (BusinessException e) {
            LOGGER.error("CAP4升级模板",e);
        }
        // 清理之前的更新记录
        // 清理目录config.json以及自动获取的eg数据
        File autoUpdateBackFolder = new File(CAPBusinessTemplateUtil.getBaseTemplateUpdateBackupFolder(), DateUtil.currentDateString("yyyy-MM-dd"));
        autoUpdateBackFolder.mkdirs();

        // Old per-folder config and eg/data.json files are removed before any update task is
        // submitted.
        clearAutoUpdateConfig(autoFolder, folderMap);
        LOGGER.info("CAP4升级模板 updateTemplateFile 开始，启动线程...");
        // 启动线程处理需要更新的部分
        Set<String> pcFolders = new HashSet<>();
        Set<String> mobileFolders = new HashSet<>();

        // A new pool is created on each call and shut down below without waiting. The returned
        // folder sets therefore describe the work submitted, not work completed.
        ScheduledExecutorService templateUpdatePool = new ScheduledThreadPoolExecutor(coreThreadSize,new CAPTemplateThreadFactory("update"));
        // Whenever the config lists frame, it is recorded in both platform sets.
        if(folderMap.get("frame")!=null){
            // 处理 frame 信息
            templateUpdatePool.submit(new CAPAutoUpdateFrameRunnable(folderMap,copyToRuntime,autoFolder));

            pcFolders.add("frame");
            mobileFolders.add("frame");
        }
        // 处理后台管理平台复制模板操作
        if(!Strings.isEmpty(capBusinessTemplates)){
            for(CAPBusinessTemplate template : capBusinessTemplates){
                templateUpdatePool.submit(new CAPAutoUpdateTemplateRunnable(template,folderMap,copyToRuntime,autoFolder));
                // 处理模板文件的统计和复制
                //统计  当前执行的升级模板任务的 模板数量。（同一个模板，只会计 1 个数）
                String folderName = template.getTemplateType().equals(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType())?String.valueOf(template.getId()):String.valueOf(template.getPathId());
                // Any client value other than PC counts as mobile.
                if(template.getClient().equals(CAPBusinessEnum.Platform.PC.getType())){
                    pcFolders.add(folderName);
                }else{
                    mobileFolders.add(folderName);
                }
            }
        }
        templateUpdatePool.shutdown();

        // 删除config.json
        FileUtil.deleteFile(configFile);
        LOGGER.info("CAP4升级门户模板 updateTemplateFile config " + JSONUtil.toJSONString(folderMap));
        // 整个处理耗时
        LOGGER.info("CAP4升级门户模板 updateTemplateFile " + (System.currentTimeMillis() - startTime) + " MS");
        // The keys pc and mobile are exactly what systemStartInitialize reads back.
        Map<String, Set<String>> dataMap = new HashMap<>();
        dataMap.put("pc", pcFolders);
        dataMap.put("mobile", mobileFolders);
        return dataMap;
    }

    /**
     * 清理之前的更新记录，删除 config.json 以及自动获取的eg数据.json
     * @param autoFolder
     * @param folderMap
     */
    private static void clearAutoUpdateConfig(File autoFolder, Map<String, Object> folderMap) {
        // Visits every entry, including frame, and resolves its folder value under autoFolder,
        // e.g. folder abc gives autoFolder/abc. A missing folder is skipped. Otherwise the static
        // config JSON named by CAPBusinessConstant and eg/data.json are each deleted if present.
        Iterator<String> iterator = folderMap.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Map<String, Object> map = (Map<String, Object>) folderMap.get(key);
            File folder = new File(autoFolder, String.valueOf(map.get("folder")));
            if (folder.isDirectory() && folder.exists()) {
                File configFile = new File(folder, CAPBusinessConstant.DIST_STATIC_CONFIG_JSON);
                if (configFile.exists()) {
                    FileUtil.deleteFile(configFile);
                }
                File egFile = new File(folder, "eg" + File.separator + "data.json");
                if (egFile.exists()) {
                    FileUtil.deleteFile(egFile);
                }
            }

        }
    }

    @Override
    public boolean saveCAPBusinessTemplate(CAPBusinessTemplate capBusinessTemplate) {
        // Stamps identical create and modify times, then inserts. A BusinessException is logged
        // and reported as false instead of being thrown.
        boolean result = false;
        try {
            Timestamp timestamp = DateUtil.currentTimestamp();
            capBusinessTemplate.setCreateDate(timestamp);
            capBusinessTemplate.setModifyDate(timestamp);
            capBusinessTemplateDAO.insertCAPBusinessTemplate(capBusinessTemplate);
            result = true;
        } catch (BusinessException e) {
            LOGGER.error("method insertCAPBusinessTemplate is error", e);
        }
        return result;
    }

    @Override
    public boolean updateCAPBusinessTemplate(CAPBusinessTemplate capBusinessTemplate) throws BusinessException {

        // Only the modify time is refreshed; the create time on the passed object is not touched
        // here. The method either returns true or throws.
        Timestamp timestamp = DateUtil.currentTimestamp();
        capBusinessTemplate.setModifyDate(timestamp);
        capBusinessTemplateDAO.updateCAPBusinessTemplate(capBusinessTemplate);
        return true;
    }

    @Override
    public boolean updateCAPBusinessTemplates(List<CAPBusinessTemplate> capBusinessTemplates) throws BusinessException {

        // One timestamp is shared by the whole batch, so every row gets the same modify time.
        Timestamp timestamp = DateUtil.currentTimestamp();
        for (CAPBusinessTemplate capBusinessTemplate : capBusinessTemplates) {
            capBusinessTemplate.setModifyDate(timestamp);
        }
        capBusinessTemplateDAO.updateCAPBusinessTemplates(capBusinessTemplates);
        return true;
    }

    @Override
    public CAPBusinessTemplateBO getCAPBusinessTemplateBOById(Long templateId) {
        // Null both when the id has no row and when the lookup throws BusinessException, so
        // callers cannot tell the two apart.
        CAPBusinessTemplateBO capBusinessTemplateBO = null;
        try {
            CAPBusinessTemplate template = getCAPBusinessTemplateById(templateId);
            if(template!=null){
                capBusinessTemplateBO = new CAPBusinessTemplateBO();
                capBusinessTemplateBO.importFromPO(template);
            }
        } catch (BusinessException e) {
            LOGGER.error("method getCAPBusinessTemplateBOById is error ", e);
        }
        return capBusinessTemplateBO;
    }

    /**
     * 根据 ID 映射 PO 类
     *
     * @param templateId
     * @return
     * @throws BusinessException
     */
    @Override
    public CAPBusinessTemplate getCAPBusinessTemplateById(Long templateId) throws BusinessException {
        return capBusinessTemplateDAO.getCAPBusinessTemplateById(templateId);
    }

    /**
     * 根据 bizIndex 查询绑定主模板
     *
     * @param bizId
     * @return
     */
    @Override
    public List<CAPBusinessTemplateBO> getCAPBusinessTemplatesByBizId(Long bizId) {
        // The list is created before the query, so a BusinessException yields an empty or partly
        // filled list rather than null. getCustomTemplateBO and getCAPBusinessTemplatesForMenu
        // treat an empty list as no templates.
        List<CAPBusinessTemplateBO> listBo = new ArrayList<CAPBusinessTemplateBO>();
        try {
            List<CAPBusinessTemplate> list = capBusinessTemplateDAO.getCAPBusinessTemplatesByBizId(bizId);

            for (CAPBusinessTemplate capBusinessTemplate : list) {
                CAPBusinessTemplateBO capBusinessTemplateBO = new CAPBusinessTemplateBO();
                capBusinessTemplateBO.importFromPO(capBusinessTemplate);
                listBo.add(capBusinessTemplateBO);

            }
        } catch (BusinessException e) {
            LOGGER.error("method getCAPBusinessTemplatesByBizId is error", e);
        }

        return listBo;
    }

    /**
     * 根据路径ID和类型查询详情
     *
     * @param pathId
     * @param templateType
     * @return
     */
    @Override
    public CAPBusinessTemplate getCAPBusinessTemplateByPathIdAndTypeAndClient(Long pathId, Integer templateType, Integer client) {
        try {

            // Errors are logged and turned into null, the same result as a missing row.
            return capBusinessTemplateDAO.getCAPBusinessTemplateByPathIdAndTypeAndClient(pathId, templateType, client);
        } catch (BusinessException e) {
            LOGGER.error("method getCAPBusinessTemplateByTemplateId is error", e);
        }
        return null;
    }

    @Override
    public List<CAPBusinessTemplate> getCAPBusinessTemplatesByIds(List<Long> templateIds) {
        try {
            // A BusinessException is logged and turned into null.
            return capBusinessTemplateDAO.getCAPBusinessTemplatesByIds(templateIds);
        } catch (BusinessException e) {
            LOGGER.error("method getCAPBusinessTemplatesByIds is error", e);
        }
        return null;
    }

    @Override
    public List<CAPBusinessTemplateBO> getCAPBusinessTemplateBOsByIds(List<Long> templateIds) {
        try {
            // Yields one BO per PO in the order the query returns them. It returns null when a
            // BusinessException is caught.
            List<CAPBusinessTemplateBO> capBusinessTemplateBOs = new ArrayList<>();
            List<CAPBusinessTemplate> capBusinessTemplates = getCAPBusinessTemplatesByIds(templateIds);
            for (CAPBusinessTemplate capBusinessTemplate : capBusinessTemplates) {
                CAPBusinessTemplateBO capBusinessTemplateBO = new CAPBusinessTemplateBO();
                capBusinessTemplateBO.importFromPO(capBusinessTemplate);
                capBusinessTemplateBOs.add(capBusinessTemplateBO);
            }
            return capBusinessTemplateBOs;
        } catch (BusinessException e) {
            LOGGER.error("getCAPBusinessTemplateBOsByIds method is error", e);
        }
        return null;
    }

    /**
     * 根据 PO 类的id 对数据库记录进行删除
     *
     * @param templateIds
     */
    @Override
    public boolean deleteCAPBusinessTemplatesByTemplateIds(List<Long> templateIds) throws BusinessException {

        // Rows are removed parent first: templates, then their columns, then those columns'
        // elements, then template-org links. Column ids are collected before the columns are
        // deleted because the element lookup needs them. With no columns the element step is
        // skipped entirely. A BusinessException from any step propagates and the later steps do
        // not run.
        capBusinessTemplateDAO.deleteCAPBusinessTemplatesByTemplateIds(templateIds);
        List<CAPBusinessColumn> capBusinessColumns = capBusinessColumnDAO.getCAPBusinessColumnsByTemplateIds(templateIds);
        if (Strings.isNotEmpty(capBusinessColumns)) {
            List<Long> columnIds = new ArrayList<Long>();
            for (CAPBusinessColumn capBusinessColumn : capBusinessColumns) {
                columnIds.add(capBusinessColumn.getId());
            }
            capBusinessColumnDAO.deleteCAPBusinessColumns(capBusinessColumns);
            List<CAPBusinessElement> elements = capBusinessElementDAO.getCAPBusinessElementsByColumnIds(columnIds);
            if (Strings.isNotEmpty(elements)) {
                capBusinessElementDAO.deleteCAPBusinessElements(elements);
            }
        }
        capBusinessTemplateOrgDAO.deleteCAPBusinessTemplateOrgsByTemplateIds(templateIds);
        return true;
    }

    /**
     * 根据 bizIndex id 删除主模板对象
     *
     * @param bizId
     */
    @Override
    public boolean deleteCAPBusinessTemplatesByBizId(Long bizId) throws BusinessException {
        // The rows are loaded first, because the file-deletion task and the cluster message take
        // the template objects, not just their ids.
        List<CAPBusinessTemplate> capBusinessTemplates = capBusinessTemplateDAO.getCAPBusinessTemplatesByBizId(bizId);

        return deleteCAPBusinessTemplates(bizId, capBusinessTemplates);
    }

    /**
     * 根据范例对象进行模板的清除
     *
     * @param bizId
     * @param capBusinessTemplates
     */
    @Override
    public boolean deleteCAPBusinessTemplates(Long bizId, List<CAPBusinessTemplate> capBusinessTemplates) {
        // Defaults to deleting files and notifying the cluster as well.
        return deleteCAPBusinessTemplates(bizId, capBusinessTemplates, true);
    }

    @Override
    public void deleteCAPBusinessTemplatesByBO(Long bizId, List<CAPBusinessTemplateBO> capBusinessTemplateBOS) throws BusinessException {

        // BOs are converted to POs first. A ParseException from exportToPO is wrapped in
        // BusinessException and aborts before any row is deleted.
        List<CAPBusinessTemplate> capBusinessTemplates = new ArrayList<CAPBusinessTemplate>();


        try {
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS) {
                capBusinessTemplates.add(capBusinessTemplateBO.exportToPO());
            }
        } catch (ParseException e) {
            LOGGER.error("deleteCAPBusinessTemplatesByBO is error", e);
            throw new BusinessException(e.getMessage(), e);
        }


        // The boolean result is discarded, so callers cannot see whether anything was deleted.
        deleteCAPBusinessTemplates(bizId, capBusinessTemplates, true);
    }

    /**
     * 根据范例对象进行模板的清除
     *
     * @param bizId
     * @param capBusinessTemplates
     * @param deleteFile           是否执行删除文件操作
     */
    @Override
    public boolean deleteCAPBusinessTemplates(Long bizId, List<CAPBusinessTemplate> capBusinessTemplates, boolean deleteFile) {
        // An empty list returns false without touching the database.
        boolean deleteResult = false;
        // 获取模板ID
        if(Strings.isEmpty(capBusinessTemplates)){
            return deleteResult;
        }
        List<Long> templateIds = new ArrayList<Long>();
        for (CAPBusinessTemplate template : capBusinessTemplates) {
            templateIds.add(template.getId());
        }
        //删除
        try {
            // A BusinessException is logged and leaves the result false, which also suppresses
            // file deletion and the cluster message.
            deleteResult = deleteCAPBusinessTemplatesByTemplateIds(templateIds);
        } catch (BusinessException e) {
            LOGGER.error("deleteCAPBusinessTemplates is error"+e.getMessage()+" AND param bizId is"+bizId+" AND param capBusinessTemplates is "+capBusinessTemplates.toString());
        }
        // Files are handled only after the rows are gone, and the file task runs 10 seconds later
        // via addDelayTask. The cluster message is sent right away, before the local files are
        // removed.
        if(deleteResult&&deleteFile){
            // 强制延迟 10秒 删除文件
            addDelayTask(new CAPDeleteTemplateRunnable(capBusinessTemplates,bizId),10);
            // 发送集群命令刷新
            capBusinessTemplateClusterManager.sendDeleteTemplate(bizId,capBusinessTemplates);
        }
        return deleteResult;
    }

    /**
     * 根据模板信息导入的主体，查询对应的三个模板的信息持久化至数据库，并保存
     *
     * @param capBusinessTemplateBOS
     * @param deleteTemplateIds
     * @param bizId
     */
    @Override
    public boolean saveCAPBusinessTemplatesByImport(List<CAPBusinessTemplateBO> capBusinessTemplateBOS, List<Long> deleteTemplateIds, Long bizId) {
        try {
            // Deletions run before inserts, so replaced templates are cleared before the new rows
            // go in.
            if (deleteTemplateIds != null && deleteTemplateIds.size() > 0) {

                deleteCAPBusinessTemplatesByTemplateIds(deleteTemplateIds);
            }
            if (capBusinessTemplateBOS != null) {
                List<CAPBusinessTemplate> capBusinessTemplates = new ArrayList<CAPBusinessTemplate>();
                List<CAPBusinessColumn> capBusinessColumns = new ArrayList<CAPBusinessColumn>();
                List<CAPBusinessElement> capBusinessElements = new ArrayList<CAPBusinessElement>();

                // One timestamp, converted to a string, is applied to every template, column and
                // element, so the whole import shares one create and modify time.
                Timestamp timestamp = DateUtil.currentTimestamp();
                // Flattens the BO tree (templates holding columns holding elements) into three
                // lists, which are then inserted in that order.
                for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS) {
                    capBusinessTemplateBO.setModifyDate(String.valueOf(timestamp));
                    capBusinessTemplateBO.setCreateDate(String.valueOf(timestamp));
                    capBusinessTemplates.add(capBusinessTemplateBO.exportToPO());
                    List<CAPBusinessColumnBO> capBusinessColumnBOS = capBusinessTemplateBO.getCapBusinessColumnBOs();
                    if (capBusinessColumnBOS != null) {
                        for (CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOS) {
                            capBusinessColumnBO.setModifyDate(String.valueOf(timestamp));
                            capBusinessColumnBO.setCreateDate(String.valueOf(timestamp));
                            capBusinessColumns.add(capBusinessColumnBO.exportToPO());
                            List<CAPBusinessElementBO> capBusinessElementBOS = capBusinessColumnBO.getCapBusinessElementBOs();
                            if (capBusinessElementBOS != null) {
                                for (CAPBusinessElementBO capBusinessElementBO : capBusinessElementBOS) {
                                    capBusinessElementBO.setModifyDate(String.valueOf(timestamp));
                                    capBusinessElementBO.setCreateDate(String.valueOf(timestamp));
                                    capBusinessElements.add(capBusinessElementBO.exportToPO());
                                }
                            }
                        }
                    }
                }
                // 插入模板主表信息
                capBusinessTemplateDAO.insertCAPBusinessTemplates(capBusinessTemplates);
                // 页面布局信息
                capBusinessColumnDAO.insertCAPBusinessColumns(capBusinessColumns);
                // 字段信息
                capBusinessElementDAO.insertCAPBusinessElements(capBusinessElements);
            }
            // Returns true also when capBusinessTemplateBOS is null and only deletions ran. Any
            // BusinessException or ParseException gives false.
            return true;
        } catch (BusinessException e) {
            LOGGER.error("method saveCAPBusinessTemplatesByImport is error", e);
        } catch (ParseException e) {
            LOGGER.error("method saveCAPBusinessTemplatesByImport is error", e);
        }
        return false;
    }

    /**
     * Gives a template config new ids in place. With no map, every template, column and element id
     * becomes a fresh UUIDLong. With a map, each old id is looked up, so every id in the config
     * must be a key. The folder follows the template id, e.g. old id 10 mapped to 20 sets both
     * templateId and templateFolder to "20".
     */
    @Override
    public void resetTemplateConfigJSONIds(ConfigTemplateVO configTemplateVO, Map<Long, Long> oldId2NewIdMap) throws BusinessException {

        if(configTemplateVO==null){
            return;
        }

        Long newTemplateId = oldId2NewIdMap == null ? UUIDLong.longUUID() : oldId2NewIdMap.get(Long.valueOf(configTemplateVO.getTemplateId())).longValue();
        configTemplateVO.setTemplateId(String.valueOf(newTemplateId));
        configTemplateVO.setTemplateFolder(String.valueOf(newTemplateId));

        // 修改Column和Element的id
        List<ConfigColumnVO> configColumnVOS = configTemplateVO.getColumns();
        if (configColumnVOS != null) {
            for (ConfigColumnVO configColumnVO : configColumnVOS) {
                Long newColumnId = oldId2NewIdMap == null ? UUIDLong.longUUID() : oldId2NewIdMap.get(Long.valueOf(configColumnVO.getColumnId())).longValue();
                configColumnVO.setColumnId(String.valueOf(newColumnId));
                List<ConfigElementVO> configElementVOS = configColumnVO.getElements();
                if (configElementVOS != null) {
                    for (ConfigElementVO configElementVO : configElementVOS) {
                        Long newElementId = oldId2NewIdMap == null ? UUIDLong.longUUID() : oldId2NewIdMap.get(Long.valueOf(configElementVO.getElementId())).longValue();
                        configElementVO.setElementId(String.valueOf(newElementId));
                    }
                }
            }
        }
    }
    /**
     * 保存模板信息
     *
     * @param capBusinessTemplateBOS
     */
    @Override
    public void saveCAPBusinessTemplateBOs(List<CAPBusinessTemplateBO> capBusinessTemplateBOS) throws BusinessException {
        // Only template rows are stored; any column and element BOs attached to them are not
        // inserted here. A ParseException from exportToPO is logged and rethrown as
        // BusinessException.
        try {
            List<CAPBusinessTemplate> capBusinessTemplates = new ArrayList<CAPBusinessTemplate>();

            Timestamp timestamp = DateUtil.currentTimestamp();
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS) {
                capBusinessTemplateBO.setModifyDate(String.valueOf(timestamp));
                capBusinessTemplateBO.setCreateDate(String.valueOf(timestamp));
                capBusinessTemplates.add(capBusinessTemplateBO.exportToPO());
            }
            // 插入模板主表信息
            capBusinessTemplateDAO.insertCAPBusinessTemplates(capBusinessTemplates);

        } catch (ParseException e) {
            LOGGER.error("method saveCAPBusinessTemplateBOs is error AND param capBusinessTemplateBOS is" + capBusinessTemplateBOS.toString(), e);
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * 通过业务 id 和模板类型查询排列顺序的最大值
     *
     * @param eggId
     * @return 返回最大的排序值
     */
    @Override
    public int getMaxSortByBizIdAndTemplateType(Long eggId, Integer templateType) {
        try {
            // A BusinessException is logged and 0 is returned in place of a result.
            return capBusinessTemplateDAO.getMaxSortByBizIdAndTemplateType(eggId, templateType);
        } catch (BusinessException e) {
            LOGGER.error("method getMaxSortByTemplateType is error ", e);
        }
        return 0;
    }

    @Override
    public boolean isUseCustomTemplate(Long bizId, Long pathId, int templateType) {
        // Defaults to PC and switches to mobile only when the current user's login sign equals the
        // phone value, so AppContext must have a current user.
        int clientType = CAPBusinessEnum.Platform.PC.getType();
        // 获取运行环境平台状态
        int userAgent = AppContext.getCurrentUser().getLoginSign();
        if (userAgent == Constants.login_sign.phone.value()) {
            clientType = CAPBusinessEnum.Platform.MOBILE.getType();
        }
        return isUseCustomTemplate(bizId,pathId,templateType,clientType);
    }
    /**
     * 是否启用了自定义模板
     *
     * @param bizId
     * @param templateType
     * @return
     */
    @Override
    public boolean isUseCustomTemplate(Long bizId, Long pathId, int templateType, int clientType) {
        // True exactly when getCustomTemplateBO finds a match.
        return (getCustomTemplateBO(bizId,pathId,templateType,clientType))!=null;
    }

    @Override
    public CAPBusinessTemplateBO getCustomTemplateBO(Long bizId, Long pathId, int templateType, int clientType){
        // Null if either id is null or nothing matches. Matching is by strings: pathId 5,
        // templateType 2 and clientType 1 need a BO whose pathId is "5", templateType "2", client
        // "1" and state "1". The first such BO in list order wins.
        CAPBusinessTemplateBO bo = null;
        if (pathId != null && bizId != null) {
            List<CAPBusinessTemplateBO> capBusinessTemplateBOs = getCAPBusinessTemplatesByBizId(bizId);
            if(capBusinessTemplateBOs==null||capBusinessTemplateBOs.size()==0){
                return bo;
            }
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOs) {
                if ((capBusinessTemplateBO.getPathId().equals(String.valueOf(pathId))) && (capBusinessTemplateBO.getTemplateType().equals(String.valueOf(templateType))) && String.valueOf(clientType).equals(capBusinessTemplateBO.getClient()) && "1".equals(capBusinessTemplateBO.getState())) {
                    bo = capBusinessTemplateBO;
                    break;
                }
            }
        }
        return bo;
    }

    /**
     * 获取最后显示在菜单上的模板
     *
     * @return
     */
    @Override
    public List<CAPBusinessTemplateBO> getCAPBusinessTemplatesForMenu(Long bizId) {
        // Keeps only business index templates and attaches each one's org BOs, with one org lookup
        // per kept template.
        List<CAPBusinessTemplateBO> capBusinessTemplateBOs = getCAPBusinessTemplatesByBizId(bizId);
        List<CAPBusinessTemplateBO> bos = new ArrayList<CAPBusinessTemplateBO>();
        if (capBusinessTemplateBOs != null && capBusinessTemplateBOs.size() > 0) {
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOs) {
                if (String.valueOf(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()).equals(capBusinessTemplateBO.getTemplateType())) {
                    List<CAPBusinessOrgBO> capBusinessOrgBOS = capBusinessTemplateOrgManager.getCAPBusinessOrgBOsByTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
                    capBusinessTemplateBO.setCapBusinessOrgBOs(capBusinessOrgBOS);
                    bos.add(capBusinessTemplateBO);
                }
            }
        }
        return bos;

    }

    /**
     * 获取配置信息传输模型
     * @param templateId
     * @return
     */
    @Override
    public ConfigTemplateVO getConfigTemplateVO(Long templateId) throws BusinessException {
        // Reads the base copy of the template's config; a null id gives null.
        if(templateId!=null){
            CAPBusinessTemplateBO bo = getCAPBusinessTemplateBOById(templateId);
            String configPath = CAPBusinessTemplateUtil.getTemplateConfigPath("base",bo,false);
            return getConfigTemplateVO(configPath);
        }
        return null;
    }

    /**
     * 获取配置信息传输模型
     * @param configPath
     * @return
     */
    @Override
    public ConfigTemplateVO getConfigTemplateVO(String configPath) throws BusinessException {
        ConfigTemplateVO configTemplateVO = null;
        // A blank path, or a null map from readConfigJSON, gives null.
        if(Strings.isNotBlank(configPath)){
            Map<String,Object> configMap = CAPBusinessUtil.readConfigJSON(configPath);
            if(configMap!=null){
                configTemplateVO = new ConfigTemplateVO();
                configTemplateVO.importFromMap(configMap);
            }
        }
        return configTemplateVO;
    }

    /**
     * 重新写入 模板配置文件
     *
     * @param templateIds
     * @return
     */
    @Override
    public boolean rewriteTemplateConfig(List<Long> templateIds,boolean updateColumn,boolean updateElement) {
        // Defaults notifyCluster to true.
        return rewriteTemplateConfig(templateIds,updateColumn,updateElement,true);
    }

    @Override
    public boolean rewriteTemplateConfig(List<Long> templateIds, boolean updateColumn, boolean updateElement,boolean notifyCluster) {
        // Rebuilds each template's config from its base JSON file, overlays the database name and
        // state, and writes the result. No ids, or a BusinessException, give false.
        if (templateIds == null || templateIds.size() == 0) {
            return false;
        }
        try{
            List<CAPBusinessTemplateBO> capBusinessTemplateBOs = getCAPBusinessTemplateBOsByIds(templateIds);
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOs) {
                String baseConfigPath = CAPBusinessTemplateUtil.getTemplateConfigPath("base", capBusinessTemplateBO, false);
                ConfigTemplateVO configTemplateVO = new ConfigTemplateVO();
                configTemplateVO.importFromMap(CAPBusinessUtil.readConfigJSON(baseConfigPath));
                configTemplateVO.setName(capBusinessTemplateBO.getName());
                configTemplateVO.setState(capBusinessTemplateBO.getState());
                if (updateColumn) {
                    // 替换 Column 名
                    List<ConfigColumnVO> configColumns = configTemplateVO.getColumns();
                    List<CAPBusinessColumnBO> capBusinessColumnBOs = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
                    // If either side is missing, both become empty lists, so the column loop below
                    // does nothing.
                    if(capBusinessColumnBOs==null||configColumns==null){
                        capBusinessColumnBOs = new ArrayList<>();
                        configColumns = new ArrayList<>();
                    }
                    // Columns are matched by id string, e.g. config column "42" takes name and
                    // state from the BO whose id is "42". Config columns with no matching BO keep
                    // their current values.
                    Map<String,Object> columnIdToColumnBO = new HashMap<>();
                    for(CAPBusinessColumnBO capBusinessColumnBO:capBusinessColumnBOs){
                        columnIdToColumnBO.put(capBusinessColumnBO.getId(),capBusinessColumnBO);
                    }
                    for (ConfigColumnVO configColumn : configColumns) {
                        CAPBusinessColumnBO capBusinessColumnBO = (CAPBusinessColumnBO) columnIdToColumnBO.get(configColumn.getColumnId());
                        if(capBusinessColumnBO==null){
                            continue;
                        }
                        configColumn.setName(capBusinessColumnBO.getName());
                        configColumn.setState(capBusinessColumnBO.getState());
                        // Elements have only their name refreshed, not their state.
                        if (updateElement) {
                            // 替换 Element 名
                            List<ConfigElementVO> configElements = configColumn.getElements();
                            List<CAPBusinessElementBO> capBusinessElementBOS = capBusinessElementManager.getCAPBusinessElementBOsByColumnId(Long.valueOf(capBusinessColumnBO.getId()));
                            // continue moves on to the next column. That column keeps its
                            // refreshed name and state, but its elements are left as they were.
                            if(capBusinessElementBOS==null || configElements==null){
                                continue;
                            }
                            Map<String,Object> elementIdToElementBO = new HashMap<>();
                            for(CAPBusinessElementBO capBusinessElementBO:capBusinessElementBOS){
                                elementIdToElementBO.put(capBusinessElementBO.getId(),capBusinessElementBO);
                            }
                            for (ConfigElementVO configElement : configElements) {
                                CAPBusinessElementBO capBusinessElementBO = (CAPBusinessElementBO) elementIdToElementBO.get(configElement.getElementId());
                                if(capBusinessElementBO==null){
                                    continue;
                                }
                                configElement.setName(capBusinessElementBO.getName());
                            }
                        }
                    }
                }
                // 导出配置信息
                Map<String, Object> configMap = configTemplateVO.exportToMap();

                // The shared base copy is written only when notifyCluster is true; the runtime
                // copy below is written in every pass. A call with notifyCluster false therefore
                // refreshes only the runtime file from the existing base file.
                if(notifyCluster){
                    LOGGER.info("rewriteTemplateConfig base : " + baseConfigPath);
                    CAPBusinessUtil.writeConfigJSON(baseConfigPath, configMap);
                }

                String runtimeConfigPath = CAPBusinessTemplateUtil.getTemplateConfigPath("runtime", capBusinessTemplateBO, false);
                LOGGER.info("rewriteTemplateConfig runtime : " + runtimeConfigPath);
                CAPBusinessUtil.writeConfigJSON(runtimeConfigPath, configMap);


            }
            // The cluster is told once for the whole id list, after every file here has been
            // written.
            if(notifyCluster){
                capBusinessTemplateClusterManager.sendModifyConfig(templateIds,updateColumn,updateElement);
            }
        } catch (BusinessException e){
            // A failure on one template stops the loop, so templates after it are not rewritten
            // and no cluster message is sent.
            LOGGER.error("rewriteTemplateConfig is exception "+e.getMessage()+" , templateIds "+templateIds.toString(),e);
            return false;
        }
        return true;
    }

    @Override
    public void execTemplateInitialBackup(List<Long> templateIds) throws BusinessException {
        // Does nothing for an empty list. Otherwise each template is zipped into the initial
        // backup folder under its own id, e.g. id 123 gives 123.zip and 123.json.
        if(Strings.isEmpty(templateIds)){
            return;
        }
        // 生成备份目录
        com.rentedex.ctp.util.FileUtil.makeDir(CAPBusinessTemplateUtil.getBaseTemplateInitialBackupFolder());
        List<CAPBusinessTemplateBO> templateBOs = getCAPBusinessTemplateBOsByIds(templateIds);
        for(CAPBusinessTemplateBO templateBO : templateBOs){
            zipTemplateFileWithData(templateBO,CAPBusinessTemplateUtil.getBaseTemplateInitialBackupFolder(),templateBO.getId());
        }
    }

    /**
     * 生成模板压缩包
     *
     * @param templateId
     */
    @Override
    public void zipTemplateFileWithData(Long templateId,String savePath, String fileName) throws BusinessException{
        // Loads the BO and delegates. The output name comes from fileName, not from the template
        // id.
        CAPBusinessTemplateBO capBusinessTemplateBO = this.getCAPBusinessTemplateBOById(templateId);
        this.zipTemplateFileWithData(capBusinessTemplateBO,savePath,fileName);
    }

    /**
     * 生成模板压缩包及数据文件
     *
     * @param templateBO
     */
    private void zipTemplateFileWithData(CAPBusinessTemplateBO templateBO,String savePath, String fileName) throws BusinessException {
        try {
            // 导出文件
            savePath = savePath.endsWith(File.separator)?savePath:(savePath+File.separator);
            File srcFile = new File(CAPBusinessTemplateUtil.getTemplatePath("base", templateBO, false));
            String zipFilePath = savePath+fileName+".zip";
            String dataFilePath = savePath+fileName+".json";
            // Zips the template's base folder. The JSON file written beside it holds the template
            // row together with its column and element rows.
            ZipUtil.zip(srcFile,new File(zipFilePath),false);
            LOGGER.info("zipTemplateFileWithData templateFile "+zipFilePath);
            // 数据抽取
            Map<String,Object> map = new HashMap<>();
            List<Map<String,Object>> columnMaps = new ArrayList<>();
            List<Map<String,Object>> elementMaps = new ArrayList<>();
            map.put("template",templateBO.exportToJSon());
            map.put("columns",columnMaps);
            map.put("elements",elementMaps);

            // 查询布局
            List<CAPBusinessColumnBO> columnBOS = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(Long.valueOf(templateBO.getId()));
            List<Long> columnIds = new ArrayList<>();
            for(CAPBusinessColumnBO columnBO : columnBOS){
                columnMaps.add(columnBO.exportToJSon());

                columnIds.add(Long.valueOf(columnBO.getId()));
            }

            // 查询字段
            Map<String,List<CAPBusinessElementBO>> columnId2ElementBos = capBusinessElementManager.getCAPBusinessElementBOsMapByColumnIds(columnIds);
            Iterator<String> iterator = columnId2ElementBos.keySet().iterator();
            while(iterator.hasNext()){
                String columnId = iterator.next();
                List<CAPBusinessElementBO> elementBOS = columnId2ElementBos.get(columnId);
                for (CAPBusinessElementBO elementBO : elementBOS){
                    elementMaps.add(elementBO.exportToJSon());
                }
            }

            // The data file is written only after the zip call returns. An IOException in this
            // method is logged and rethrown as BusinessException.
            FileUtil.writeFile(new File(dataFilePath),JSONUtil.toJSONString(map));
            LOGGER.info("zipTemplateFileWithData dataFile "+dataFilePath);
        } catch (IOException e){
            LOGGER.error("zipTemplateFileWithData is exception "+e.getMessage(),e);
            throw new BusinessException(e);
        }
    }


    /**
     * Collaborators are assigned only through these setters. Each one must be set before any
     * method that uses it is called.
     */
    public void setCapBusinessTemplateDAO(CAPBusinessTemplateDAO capBusinessTemplateDAO) {
        this.capBusinessTemplateDAO = capBusinessTemplateDAO;
    }

    public void setCapBusinessColumnDAO(CAPBusinessColumnDAO capBusinessColumnDAO) {
        this.capBusinessColumnDAO = capBusinessColumnDAO;
    }

    public void setCapBusinessElementDAO(CAPBusinessElementDAO capBusinessElementDAO) {
        this.capBusinessElementDAO = capBusinessElementDAO;
    }

    public void setCapBusinessTemplateOrgDAO(CAPBusinessTemplateOrgDAO capBusinessTemplateOrgDAO) {
        this.capBusinessTemplateOrgDAO = capBusinessTemplateOrgDAO;
    }

    public void setCapBusinessColumnManager(CAPBusinessColumnManager capBusinessColumnManager) {
        this.capBusinessColumnManager = capBusinessColumnManager;
    }

    public void setCapBusinessElementManager(CAPBusinessElementManager capBusinessElementManager) {
        this.capBusinessElementManager = capBusinessElementManager;
    }

    public void setCapBusinessTemplateOrgManager(CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager) {
        this.capBusinessTemplateOrgManager = capBusinessTemplateOrgManager;
    }

    public void setCapBusinessTemplate4EditManager(CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager) {
        this.capBusinessTemplate4EditManager = capBusinessTemplate4EditManager;
    }

    public void setCapBusinessTemplateClusterManager(CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager) {
        this.capBusinessTemplateClusterManager = capBusinessTemplateClusterManager;
    }
}
