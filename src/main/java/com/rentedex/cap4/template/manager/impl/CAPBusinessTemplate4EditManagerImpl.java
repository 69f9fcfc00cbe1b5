/*
 * Runs a per-user editing session for a business template, keeping unsaved edits apart from the
 * live template until they are saved, restored or cancelled. initForEdit must come first: it
 * copies the live runtime folder into an editable folder and puts the template config into a
 * cache. Column and element edits then live as JSON strings in four caches, all keyed
 * "<userId>_<templateId>". saveEditableTemplate swaps the editable folder into the live base and
 * runtime folders and rewrites the column and element rows. restoreEditableTemplateToInitial does
 * the same from an initial zip and JSON package, and cancelEditTemplate throws the session away.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.cache.CAPTemplateEditableColumnCache;
import com.rentedex.cap4.template.cache.CAPTemplateEditableColumnReplacedIdsCache;
import com.rentedex.cap4.template.cache.CAPTemplateEditableConfigCache;
import com.rentedex.cap4.template.cache.CAPTemplateEditablePreDataSourceCache;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.dao.CAPBusinessColumnDAO;
import com.rentedex.cap4.template.dao.CAPBusinessElementDAO;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplate4EditManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateClusterManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.po.CAPBusinessColumn;
import com.rentedex.cap4.template.po.CAPBusinessElement;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.thread.CAPBackupTemplateFileThread;
import com.rentedex.cap4.template.thread.CAPDeleteTemplateFileRunnable;
import com.rentedex.cap4.template.util.CAPBuildM3Util;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.vo.CAPBuildTemplateVO;
import com.rentedex.cap4.template.vo.config.ConfigTemplateVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.ctp.util.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Manages the editing copy of a business template. Edits are held in per-user caches and in an
 * "editable" runtime folder until they are saved or cancelled. Saving or restoring renames the
 * live base and runtime folders to "<folderId>_rename" (or a timestamped variant of that name when
 * it is still taken), copies new content into place, and then rewrites the column and element rows.
 */
public class CAPBusinessTemplate4EditManagerImpl implements CAPBusinessTemplate4EditManager {

    /**
     * Shared by every method here, including the background-thread path where no current user
     * exists.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(CAPBusinessTemplate4EditManagerImpl.class);

    /**
     * Collaborators filled in by the setter methods at the end of the class; they stay null until
     * set, and any method that reaches one before then fails.
     */
    private CAPBusinessTemplateManager capBusinessTemplateManager;
    private CAPBusinessElementManager capBusinessElementManager;
    private CAPBusinessColumnManager capBusinessColumnManager;
    private CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager;
    private CAPBusinessColumnDAO capBusinessColumnDAO;
    private CAPBusinessElementDAO capBusinessElementDAO;
    
    @SuppressWarnings("unchecked")
    @Override
    public void saveEditableTemplate(Long templateId, ConfigTemplateVO inputCTVO) throws BusinessException {
        // Start of the whole save; the final log line reports the elapsed milliseconds from here.
        long saveStartTime = System.currentTimeMillis();
        
        //获取编辑缓存的配置信息
        ConfigTemplateVO sessCTVO = getCacheEditableTemplateConfigJSON(templateId);
        // Only the presence of the cached config is checked: it shows that initForEdit (or an
        // earlier save) opened a session for this user and template. The config that gets written
        // comes from inputCTVO, not from this cached copy.
        if (sessCTVO == null) {
            throw new BusinessException("缓存未找到配置信息，请重新打开编辑");
        }
        
        // The stored template row is reloaded so that name, state, paths and type come from the
        // database rather than from the client.
        CAPBusinessTemplate template = capBusinessTemplateManager.getCAPBusinessTemplateById(templateId);
        if (template == null) {
            throw new BusinessException("模板已被删除，请确认！");
        }
        
        User currentUser = AppContext.getCurrentUser();
        // Logging uses the PO overload, which also works when no current user is set.
        loggerEditableTemplate(template, "开始保存");
        
        //备份文件，开始保存
        doBeforeSaveOrRestoreTemplate(template);
        
        // Read now, before the caches are cleared at the end; a null id list means every cached
        // column for this user and template.
        List<CAPBusinessColumnBO> editableColumnBOS = getCacheEditableCAPBusinessColumnBOs(templateId, null, false);
        
        // Name and state from the stored template overwrite whatever the client sent, so these two
        // fields cannot be changed through the config JSON.
        inputCTVO.setName(template.getName());
        inputCTVO.setState(String.valueOf(template.getState()));
        
        // The submitted config is written before the folder copies below, so the edited config is
        // in place before the live folders are replaced.
        String runtimeConfigPath = CAPBusinessTemplateUtil.getTemplateConfigPath("runtime", template, true);
        CAPBusinessUtil.writeConfigJSON(runtimeConfigPath, inputCTVO.exportToMap());
        
        //模板编辑缓存路径
        String editableRuntimePath = CAPBusinessTemplateUtil.getTemplatePath("runtime", template, true);
        //index 模板用模板id，否则用pathId
        String dataFolderId = String.valueOf(template.getId());
        // Index templates name their backup folder by template id and other types by path id. For
        // example, a non-index template with id 12 and pathId 7 is renamed to "7_rename".
        if (CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType() != template.getTemplateType().intValue()) {
            dataFolderId = String.valueOf(template.getPathId());
        }
        long copyStartTime = System.currentTimeMillis();
        // Declared outside the try so that the database rollback and the delayed delete further
        // down can reach the same four folders.
        File oldBaseFile = null, oldRuntimeFile = null;
        File oldBaseFileRenameTo = null, oldRuntimeFileRenameTo = null;
        File editableRuntimeFile = null;
        // Base is handled first: the live folder is moved aside and the editable runtime folder is
        // copied into its place.
        try {
            //新文件路径文件夹
            editableRuntimeFile = new File(editableRuntimePath);
            //基础数据文件路径
            String oldBasePath = CAPBusinessTemplateUtil.getTemplatePath("base", template, false);
            //原文件夹
            oldBaseFile = new File(oldBasePath);
            //原文件夹备份文件夹
            oldBaseFileRenameTo = getRenameToFile(oldBaseFile, dataFolderId);
            //将原文件夹变成原文件夹重命名文件夹
            oldBaseFile.renameTo(oldBaseFileRenameTo);
            //将新文件夹拷贝都老文件夹
            FileUtil.copyDirectory(editableRuntimeFile, oldBaseFile);
            
            //运行态文件路径
            oldRuntimeFile = new File(CAPBusinessTemplateUtil.getTemplatePath("runtime", template, false));
            // Runtime goes through the same rename-then-copy as base. Both copies come from the
            // one editable runtime folder, so after this step base and runtime hold the same
            // content.
            oldRuntimeFileRenameTo = getRenameToFile(oldRuntimeFile, dataFolderId);
            oldRuntimeFile.renameTo(oldRuntimeFileRenameTo);
            //将新文件夹拷贝都老文件夹
            FileUtil.copyDirectory(editableRuntimeFile, oldRuntimeFile);            
        } catch (IOException e) {
            // Any folders already renamed stay where they are; the user message refers to the log
            // for manual recovery.
            loggerEditableTemplate(template, "保存模板 copyFolder is exception " + e.getMessage(), e);
            throw new BusinessException("拷贝目录失败，请手动操作恢复！备份文件地址请参考日志！");
        }
        loggerEditableTemplate(template, "保存模板 copy file use time " + (System.currentTimeMillis() - copyStartTime));
        
        // Ids of the column rows this template has now, used below to tell updated columns from
        // new ones.
        List<CAPBusinessColumn> dbColumns = capBusinessColumnManager.getCAPBusinessColumnsByTemplateId(templateId);
        Set<Long> dbColumnIds = new HashSet<Long>();
        for (CAPBusinessColumn column : dbColumns) {
            dbColumnIds.add(column.getId());
        }
        
        List<CAPBusinessElementBO> insertElementBOS = new ArrayList<CAPBusinessElementBO>();
        List<CAPBusinessColumnBO> insertColumnBOS = new ArrayList<CAPBusinessColumnBO>();
        List<Long> deleteElementByColumnIds = new ArrayList<Long>();
        List<Long> deleteColumnIds = new ArrayList<Long>();
        // Every cached column is re-inserted with its elements. A cached column that already has a
        // row is first queued for deletion, along with its elements. For example, if the cache
        // holds columns 5 and 9 and only 5 is stored, column 5 is deleted and inserted again,
        // while 9 is only inserted.
        for (CAPBusinessColumnBO columnBO : editableColumnBOS) {
            Long columnId = Long.valueOf(columnBO.getId());
            if (dbColumnIds.contains(columnId)) {
                deleteElementByColumnIds.add(columnId);
                deleteColumnIds.add(columnId);
            }
            columnBO.setModifyMemberId(String.valueOf(currentUser.getId()));
            insertColumnBOS.add(columnBO);
            insertElementBOS.addAll(columnBO.getCapBusinessElementBOs());
        }
        
        // Each element gets the saving user as modifier, covering elements inside both new and
        // updated columns.
        for (CAPBusinessElementBO elementBO : insertElementBOS) {
            elementBO.setModifyMemberId(String.valueOf(currentUser.getId()));
        }
        
        // Columns that putCacheEditableReplacedColumnIds recorded as replaced are deleted with
        // their elements. They are re-inserted only if they are also in the column cache, and an
        // id can then sit in the delete lists twice.
        List<String> replacedColumnIds = getCacheEditableReplacedColumnIds(templateId);
        if (Strings.isNotEmpty(replacedColumnIds)) {
            for (String replacedColumnId : replacedColumnIds) {
                deleteElementByColumnIds.add(Long.valueOf(replacedColumnId));
                deleteColumnIds.add(Long.valueOf(replacedColumnId));
            }
        }
        
        long saveDbStartTime = System.currentTimeMillis();
        try {
            // The template's modifier is set here, before the template row is updated below.
            template.setModifyMember(currentUser.getId());
            List<CAPBusinessColumn> columns = null;
            List<CAPBusinessElement> elements = null;
            // The rows to delete are loaded as entities first, because the DAO delete calls take
            // row objects rather than ids.
            if (Strings.isNotEmpty(deleteColumnIds)) {
                //查询要删除的数据库数据
                columns = capBusinessColumnManager.getCAPBusinessColumnsByColumnIds(deleteColumnIds);
            }
            
            if (Strings.isNotEmpty(deleteElementByColumnIds)) {
                elements = capBusinessElementManager.getCAPBusinessElementsByColumnIds(deleteElementByColumnIds);
            }
            //更新模板
            capBusinessTemplateManager.updateCAPBusinessTemplate(template);

            // Order inside this try: update the template, delete old columns, delete their
            // elements, then insert the new columns and their elements.
            if (columns != null) {
                capBusinessColumnDAO.deleteCAPBusinessColumns(columns);
            }
            if (elements != null) {
                capBusinessElementDAO.deleteCAPBusinessElements(elements);
            }

            //存数据库
            capBusinessColumnManager.saveCAPBusinessColumnBOs(insertColumnBOS);
            capBusinessElementManager.saveCAPBusinessElementBOs(insertElementBOS);
        } catch (BusinessException e) {
            // Only a BusinessException leads here. The rollback puts the renamed folders back into
            // the live paths and the save then fails; the delayed delete below is never scheduled
            // on this path.
            loggerEditableTemplate(template, "保存模板 save db exception " + e.getMessage(), e);
            rollbackSaveOrRestoreWhenDbException(oldBaseFile, oldRuntimeFile, oldBaseFileRenameTo, oldRuntimeFileRenameTo);
            throw new BusinessException("入库失败");
        }
        long saveDbEndTime = System.currentTimeMillis();
        loggerEditableTemplate(template, "保存模板 save db use time " + (saveDbEndTime - saveDbStartTime));
        
        // delete删除列ID ,column ids
        LOGGER.info("saveEditableTemplate delete columnIds " + deleteColumnIds.toString());
        //延时删除重命名的旧模板文件
        List<File> deleteFiles = new ArrayList<File>();
        // Both renamed folders stay on disk until the delayed task removes them, so a rollback is
        // still possible right up to this point.
        deleteFiles.add(oldBaseFileRenameTo);
        deleteFiles.add(oldRuntimeFileRenameTo);
        // The renamed old folders are only removed by a delayed task. Until it runs, a second save
        // renames to a timestamped "_rename" name instead.
        capBusinessTemplateManager.addDelayTask(new CAPDeleteTemplateFileRunnable(deleteFiles), 10);
        
        // Ordinary completion: after this, doAfterSaveOrRestoreTemplate notifies the cluster and
        // deletes the per-user backup. The edit caches are then cleared and the saved config is
        // cached again, so the session stays open on the new state.
        loggerEditableTemplate(template, "保存成功 db end to use time " + (System.currentTimeMillis() - saveDbEndTime));
        
        //集群通知，M3构建（如果是移动端模板）
        doAfterSaveOrRestoreTemplate(template);
        
        //清除编辑缓存
        clearEditableCache(template);
        
        //重新设置缓存
        //并且将文件保存到模板备份目录
        putCacheEditableTemplateConfigJSON(templateId, inputCTVO);
        
        // A fresh backup is then written under the same "<userId>_<templateId>" name in the temp
        // folder, replacing the one that doAfterSaveOrRestoreTemplate just deleted; the thread
        // runs after this method returns.
        String savePath = CAPBusinessTemplateUtil.getTemplateTempFolder();
        String saveFileName = getEditableCacheKey(templateId);
        CAPBackupTemplateFileThread thread = new CAPBackupTemplateFileThread(templateId, savePath, saveFileName);
        
        thread.start();
        loggerEditableTemplate(template, "保存全部 use time " + (System.currentTimeMillis() - saveStartTime));
    }
    
    @Override
    public void restoreEditableTemplateToInitial(Long templateId) throws BusinessException {
        // Start time for the final "restore all" log line.
        long restoreStartTime = System.currentTimeMillis();
        
        // Looked up only to confirm that the template exists and to supply paths, type and pathId;
        // the row written later comes from the package data.
        CAPBusinessTemplate template = capBusinessTemplateManager.getCAPBusinessTemplateById(templateId);
        if (template == null) {
            throw new BusinessException("模板已被删除，请确认！");
        }
        
        User currentUser = AppContext.getCurrentUser();
        // As with save, a backup zip of the current state is made first if this user has none yet.
        loggerEditableTemplate(template, "开始恢复初始");
        //备份文件，开始恢复
        doBeforeSaveOrRestoreTemplate(template);
        
        // The initial package is two files named by template id in the initial backup folder,
        // joined without a separator. For template 42 they are "42.zip" and "42.json", and both
        // must exist or nothing is changed.
        long unzipStartTime = System.currentTimeMillis();
        String initPath = CAPBusinessTemplateUtil.getBaseTemplateInitialBackupFolder();
        File initZipFile = new File(initPath + templateId + ".zip");
        File initDataFile = new File(initPath + templateId + ".json");
        if (!initZipFile.exists() || !initDataFile.exists()) {
            loggerEditableTemplate(template, "恢复初始文件或数据不存在 " + initZipFile.exists() + " " + initZipFile.getAbsolutePath() + " , " + initDataFile.exists() + " " + initDataFile.getAbsolutePath());
            throw new BusinessException("初始包文件或数据不存在，无法操作！");
        }
        
        // The zip is unpacked into a folder named by the template id, beside the two package
        // files.
        File unzipFile = new File(initPath + templateId);
        //解析初始数据json信息
        @SuppressWarnings("unchecked")
        Map<String, Object> initDataMap = (Map<String, Object>) JSONUtil.parseJSONString(FileUtil.readFile(initDataFile));
        // The JSON has already been parsed; if unzipping then fails, no live folder or row has
        // been touched yet.
        try {
            ZipUtil.unzip(initZipFile, unzipFile);
        } catch (IOException e) {
            loggerEditableTemplate(template, "恢复初始解压失败 " + unzipFile.getAbsolutePath() + e.getMessage(), e);
            throw new BusinessException("初始包解压失败");
        }
        loggerEditableTemplate(template, "恢复模板 unzip file use time " + (System.currentTimeMillis() - unzipStartTime));  
        
        //组装基础信息
        String memberId = String.valueOf(currentUser.getId());
        
        //组装模板信息
        CAPBusinessTemplateBO fileTemplateBO = new CAPBusinessTemplateBO();
        // The template fields come from the package's "template" entry, and the current user
        // becomes both creator and modifier of the restored row.
        fileTemplateBO.importFromJSon((Map<String, Object>) initDataMap.get("template"));
        fileTemplateBO.setCreateMemberId(memberId);
        fileTemplateBO.setModifyMemberId(memberId);
        
        //Map 转为 PO
        CAPBusinessTemplate fileTemplate = null;
        try {
            // A ParseException while building the PO stops the restore before any file is renamed.
            fileTemplate = fileTemplateBO.exportToPO();
        } catch (ParseException e) {
            loggerEditableTemplate(template, "恢复初始模板数据组装错误 " + fileTemplateBO.exportToJSon(), e);
            throw new BusinessException("模板数据组装错误！");
        }
        
        //组装栏目和元素信息
        List<CAPBusinessColumnBO> fileColumnBOS = new ArrayList<CAPBusinessColumnBO>();
        List<CAPBusinessElementBO> fileElementBOS = new ArrayList<CAPBusinessElementBO>();
        // Unlike save, the package keeps columns and elements in two separate top-level lists,
        // "columns" and "elements", and both are inserted as they are.
        List<Map<String, Object>> columnMaps = CAPParamUtil.getParamsListByKey(initDataMap, "columns");
        List<Map<String, Object>> elementMaps = CAPParamUtil.getParamsListByKey(initDataMap, "elements");
        
        for (Map<String, Object> map : columnMaps) {
            //CAPBusinessColumnBO有序列化、反序列化处理
            CAPBusinessColumnBO bo = new CAPBusinessColumnBO();
            bo.importFromJSon(map);
            bo.setCreateMemberId(memberId);
            bo.setModifyMemberId(memberId);
            
            fileColumnBOS.add(bo);	
        }
        
        for(Map<String, Object> map : elementMaps){
            //CAPBusinessElementBO有序列化、反序列化处理
            CAPBusinessElementBO bo = new CAPBusinessElementBO();
            bo.importFromJSon(map);
            bo.setCreateMemberId(memberId);
            bo.setModifyMemberId(memberId);
            
            fileElementBOS.add(bo);
        }
        
        //原有栏目ID
        List<Long> dbColumnIds = new ArrayList<Long>();
        //根据template_id查询所有的栏目
        List<CAPBusinessColumn> dbColunms= capBusinessColumnManager.getCAPBusinessColumnsByTemplateId(templateId);	
        // Every column the template has now is deleted later, whether or not the package contains
        // it.
        for(CAPBusinessColumn column : dbColunms){
            dbColumnIds.add(column.getId());
        }
        
        String basePath = CAPBusinessTemplateUtil.getTemplatePath("base", template, false);
        String runtimePath = CAPBusinessTemplateUtil.getTemplatePath("runtime", template, false);
        
        // Uses the same id rule as save, so both operations share the "_rename" folder names.
        String dataFolderId = String.valueOf(template.getId());
        if (CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType() != template.getTemplateType().intValue()) {
            dataFolderId = String.valueOf(template.getPathId());
        }
        
        long copyStartTime = System.currentTimeMillis();
        File oldBaseFile = null, oldRuntimeFile = null;
        File oldBaseFileRenameTo = null, oldRuntimeFileRenameTo = null;
        //重命名原目录，并将解压后的初始包复制过去
        try {
            // Both live folders are renamed before anything is copied. Base is then filled from
            // the unpacked package, and runtime is rebuilt from base by
            // copyTemplateFromBaseToRuntime.
            oldBaseFile = new File(basePath);
            oldBaseFileRenameTo = getRenameToFile(oldBaseFile, dataFolderId);
            oldBaseFile.renameTo(oldBaseFileRenameTo);
            
            oldRuntimeFile = new File(runtimePath);
            oldRuntimeFileRenameTo =  getRenameToFile(oldRuntimeFile, dataFolderId);
            //先重命名然后拷贝
            oldRuntimeFile.renameTo(oldRuntimeFileRenameTo);
            // The unpacked package becomes the new base folder.
            FileUtil.copyDirectory(unzipFile, oldBaseFile);
            // Runtime is derived from the new base here instead of being copied from the package.
            CAPBusinessUtil.copyTemplateFromBaseToRuntime(template, false);
        } catch (IOException e) {
            // As in save, renamed folders are not moved back on this path.
            loggerEditableTemplate(template, "恢复初始拷贝失败 " + unzipFile.getAbsolutePath() + e.getMessage(), e);
            throw new BusinessException("拷贝目录失败，请手动操作恢复！备份文件地址请参考日志！");
        }
        
        long saveDbStartTime = System.currentTimeMillis();
        loggerEditableTemplate(template, "恢复初始 copy use time " + (saveDbStartTime - copyStartTime));
        // All current columns and their elements are removed. When the template has no columns,
        // both lists stay null and no delete runs.
        try {
            List<CAPBusinessColumn> columns = null;
            List<CAPBusinessElement> elements = null;
            if (Strings.isNotEmpty(dbColumnIds)) {
                columns = capBusinessColumnManager.getCAPBusinessColumnsByColumnIds(dbColumnIds);
                elements = capBusinessElementManager.getCAPBusinessElementsByColumnIds(dbColumnIds);
            }
            if(columns != null){
                //删除原来关联关系信息
                capBusinessColumnDAO.deleteCAPBusinessColumns(columns);
            }
            if(elements != null){
                capBusinessElementDAO.deleteCAPBusinessElements(elements);
            }
            
            // The template row is overwritten with the PO built from the package JSON, so the
            // template fields return to their initial values.
            capBusinessTemplateManager.updateCAPBusinessTemplate(fileTemplate);
            capBusinessColumnManager.saveCAPBusinessColumnBOs(fileColumnBOS);
            capBusinessElementManager.saveCAPBusinessElementBOs(fileElementBOS);
        } catch (BusinessException e) {
            loggerEditableTemplate(template, "恢复初始 save db exception " + e.getMessage(), e);
            // Same rollback as save: the renamed folders go back into the live paths, and the
            // delayed delete is never scheduled.
            rollbackSaveOrRestoreWhenDbException(oldBaseFile, oldRuntimeFile, oldBaseFileRenameTo, oldRuntimeFileRenameTo);
            throw new BusinessException("入库失败");
        }
        long saveDbEndTime = System.currentTimeMillis();
        loggerEditableTemplate(template, "恢复初始 save db use time " + (saveDbEndTime - saveDbStartTime));
        
        //延时删除重命名的旧模板文件
        List<File> deleteFiles = new ArrayList<File>();
        // The renamed folders are removed later by the same delayed task as in save.
        deleteFiles.add(oldBaseFileRenameTo);
        deleteFiles.add(oldRuntimeFileRenameTo);
        capBusinessTemplateManager.addDelayTask(new CAPDeleteTemplateFileRunnable(deleteFiles), 10);
        // The steps after this use fileTemplate, so cluster notice, mobile build and cache keys
        // follow the restored template's id and client.
        loggerEditableTemplate(template, "恢复初始成功 db end to use time " + (System.currentTimeMillis() - saveDbEndTime));
        
        //集群通知，M3构建（如果是移动端模板）
        doAfterSaveOrRestoreTemplate(fileTemplate);
        
        //清除编辑缓存、编辑文件
        clearEditableCache(fileTemplate);
        // Unlike save, restore also deletes the editable folder, which ends the session;
        // initForEdit must be called again before further edits.
        clearEditableFile(fileTemplate);
        loggerEditableTemplate(template, "恢复初始全部 use time " + (System.currentTimeMillis() - restoreStartTime));
    }
    
    /**
     * Creates the per-user backup zip in the temp folder only when none is there yet, so a backup
     * made earlier in the session is kept and not overwritten by a later save or restore.
     */
    private void doBeforeSaveOrRestoreTemplate(CAPBusinessTemplate template) throws BusinessException {
        long startTime = System.currentTimeMillis();
        String backEditPath = CAPBusinessTemplateUtil.getTemplateTempFolder();
        String fileName = getEditableCacheKey(template.getId());
        File backFile = new File(backEditPath + File.separator + fileName + ".zip");
        if (!backFile.exists()) {
            capBusinessTemplateManager.zipTemplateFileWithData(template.getId(), backEditPath, fileName);
            loggerEditableTemplate(template, " 备份路径:" + backEditPath + " , 文件名:" + fileName);
        }
        loggerEditableTemplate(template, "doBeforeSaveOrRestoreTemplate use time " + (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Runs only after the database work has succeeded: it notifies the cluster, builds the mobile
     * package when the client is mobile, and deletes the per-user backup files.
     */
    private void doAfterSaveOrRestoreTemplate(CAPBusinessTemplate template) {
        long startTime = System.currentTimeMillis();
        //集群通知
        capBusinessTemplateClusterManager.sendSaveEditableTemplate(template.getId(), false);
        loggerEditableTemplate(template, "集群通知, use time " + (System.currentTimeMillis() - startTime));
        
        //M3构建（如果是移动端模板）
        if(CAPBusinessEnum.Platform.MOBILE.getType() == template.getClient().intValue()){
            long buildStartTime = System.currentTimeMillis();
            // The mobile build step takes a list, so this single template is wrapped in a list of
            // one.
            List<CAPBuildTemplateVO> waitBuildTemplates = new ArrayList<CAPBuildTemplateVO>();
            CAPBuildTemplateVO vo = new CAPBuildTemplateVO(template.getEggId(), template.getId(), template.getTemplateType(), template.getClient(), template.getPathId());
            waitBuildTemplates.add(vo);
            CAPBuildM3Util.buildMobileCAPTemplatePackage(waitBuildTemplates, true);
            loggerEditableTemplate(template, "M3构建, use time " + (System.currentTimeMillis() - buildStartTime));
        }
        
        //清除备份文件
        clearEditableBackupFile(template);
        // Because the backup is deleted here, a failure after this point cannot fall back to the
        // per-user backup zip.
        loggerEditableTemplate(template, "doAfterSaveOrRestoreTemplate use time " + (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Returns "<folderId>_rename" beside the given folder, or a timestamped variant when that name
     * is still taken by an earlier save or restore.
     */
    private File getRenameToFile(File file, String dataFolderId) {
        // For parent "/data/base" and folder id "7" the result is "/data/base/7_rename". If that
        // folder still exists, for example while an earlier delayed delete is pending, the name
        // becomes "/data/base/7_<currentMillis>_rename".
        File renameTo = new File(file.getParent() + File.separator + dataFolderId + "_" + "rename");
        if (renameTo.exists()) {
            renameTo = new File(file.getParent() + File.separator + dataFolderId + "_" + System.currentTimeMillis() + "_" + "rename");
        }
        return renameTo;
    }
    
    /**
     * 当保存DB时出现异常，回滚缓存模板文件
     */
    private void rollbackSaveOrRestoreWhenDbException(File oldBaseFile, File oldRuntimeFile, File oldBaseFileRenameTo, File oldRuntimeFileRenameTo) throws BusinessException {
        // The freshly copied live folders are deleted first, so the copy back starts from empty
        // paths. The renamed folders are left in place afterwards.
        FileUtil.deleteDirectory(oldBaseFile);
        FileUtil.deleteDirectory(oldRuntimeFile);
        try {
            FileUtil.copyDirectory(oldBaseFileRenameTo, oldBaseFile);
            FileUtil.copyDirectory(oldRuntimeFileRenameTo, oldRuntimeFile);
        } catch (IOException e) {
            // If the copy back fails, the live paths may be empty; the log entry holds the error
            // and the message asks for manual recovery.
            LOGGER.error("rollbackSaveOrRestoreWhenDbException is error " + e.getMessage(), e);
            throw new BusinessException("入库失败，恢复模板文件失败，请手动操作恢复！备份文件地址请参考日志！");
        }
    }
    
    /**
     * BO overload without an exception; logs at info level.
     */
    private void loggerEditableTemplate(CAPBusinessTemplateBO templateBO, String message) {
        loggerEditableTemplate(templateBO, message, null);
    }
    
    private void loggerEditableTemplate(CAPBusinessTemplate template, String message) {
        loggerEditableTemplate(template, message, null);
    }
    
    /**
     * Unlike the PO overload, this one reads the user's id and name without a null check, so it
     * needs a current user.
     */
    private void loggerEditableTemplate(CAPBusinessTemplateBO templateBO, String message, Exception e) {
        User currentUser = AppContext.getCurrentUser();
        String logMessage = currentUser.getId() + "," + currentUser.getName() + ",模板:" + templateBO.getId() + "," + templateBO.getName() + ",message:" + message;
        if (e == null) {
            LOGGER.info(logMessage);
        } else {
            LOGGER.error(logMessage, e);
        }
    }
    
    /**
     * With no current user, as when called from a background thread, the user part of the line is
     * replaced by a fixed marker. A non-null exception switches the line from info to error level.
     */
    private void loggerEditableTemplate(CAPBusinessTemplate template, String message, Exception e) {
        User currentUser = AppContext.getCurrentUser();
        String logMessage = "";
        if (currentUser == null) {
            logMessage += "user is null, delete by thread ";
        } else {
            logMessage += currentUser.getId() + "," + currentUser.getName();
        }
        logMessage += ",模板:" + template.getId() + "," + template.getName() + ",message:" + message;
        if (e == null) {
            LOGGER.info(logMessage);
        } else {
            LOGGER.error(logMessage, e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean initForEdit(CAPBusinessTemplateBO templateBO) throws BusinessException {
        long startTime = System.currentTimeMillis();

        //通过templateBO转为模板PO
        CAPBusinessTemplate template = null;
        // A ParseException is only logged; template then stays null and the check below turns it
        // into a BusinessException.
        try {
            template = templateBO.exportToPO();
        } catch (ParseException e) {
            loggerEditableTemplate(templateBO, e.getMessage(), e);
        }

        if (template == null) {
            throw new BusinessException("无法找到模板");
        }
        // 判断缓存里面是否有数据
        ConfigTemplateVO cacheCTVO = getCacheEditableTemplateConfigJSON(template.getId());
        // No cached config means no session is open, so a backup of the current files and data is
        // started on a separate thread. Reopening an open session keeps its earlier backup.
        if (cacheCTVO == null) {
            // 备份文件到模板备份位置
            String savePath = CAPBusinessTemplateUtil.getTemplateTempFolder();
            String saveFileName = getEditableCacheKey(template.getId());
            //备份当时的模板文件，用于还原操作
            CAPBackupTemplateFileThread thread = new CAPBackupTemplateFileThread(template.getId(), savePath, saveFileName);
            thread.start();
        }
        
        // 清除残留的模板编辑文件和缓存
        clearEditableCache(template);
        // Any leftover cache and editable folder are wiped before the fresh copy, so reopening
        // discards unsaved edits for this user.
        clearEditableFile(template);
        
        // 拷贝模板运行态文件到运行态编辑文件目录
        copyTemplateFilesForEdit(template.getId());

        //记录配置文件信息到缓存
        ConfigTemplateVO configTemplateVO = capBusinessTemplateManager.getConfigTemplateVO(template.getId());
        if (configTemplateVO == null) {
            throw new BusinessException("无法读取配置文件");
        }
        //将配置信息放入缓存中
        putCacheEditableTemplateConfigJSON(template.getId(), configTemplateVO);

        loggerEditableTemplate(templateBO, "打开编辑 use time " + (System.currentTimeMillis() - startTime));
        return false;
    }
    
    @Override
    public void copyTemplateFilesForEdit(Long templateId) throws BusinessException {
        // Single-id wrapper around the list version.
        List<Long> list = new ArrayList<Long>(1);
        list.add(templateId);
        copyTemplatesFilesForEdit(list);
    }
    
    @Override
    public void copyTemplatesFilesForEdit(List<Long> templateIds) throws BusinessException {
        // For each template found, the live runtime folder is copied into its editable runtime
        // folder. The first IOException stops the loop, and copies already made stay in place.
        long startTime = System.currentTimeMillis();
        List<CAPBusinessTemplateBO> capBusinessTemplateBOS = capBusinessTemplateManager.getCAPBusinessTemplateBOsByIds(templateIds);
        try {
            for (CAPBusinessTemplateBO bo : capBusinessTemplateBOS) {
                String srcPath = CAPBusinessTemplateUtil.getTemplatePath("runtime", bo, false);
                String destPath = CAPBusinessTemplateUtil.getTemplatePath("runtime", bo, true);
                FileUtil.copyDirectory(srcPath, destPath);
            }
        } catch (IOException e) {
            LOGGER.error("copyTemplatesFileForEdit is exception " + e.getMessage(), e);
            throw new BusinessException(e);
        }
        LOGGER.info("copyTemplatesFilesForEdit use time " + (System.currentTimeMillis() - startTime));
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public ConfigTemplateVO getCacheEditableTemplateConfigJSON(Long templateId) throws BusinessException {
        // A null id or a missing entry gives null. Each call parses a new VO, so changes to it
        // reach the cache only through putCacheEditableTemplateConfigJSON.
        ConfigTemplateVO configTemplateVO = null;
        if (templateId != null) {
            String dataKey = getEditableCacheKey(templateId);
            
            String data = CAPTemplateEditableConfigCache.instance.get(dataKey);
            if (data != null) {
                Map<String, Object> map = (Map<String, Object>) JSONUtil.parseJSONString(data);
                configTemplateVO = new ConfigTemplateVO();
                configTemplateVO.importFromMap(map);
            }
        }
        return configTemplateVO;
    }
    
    @Override
    public void putCacheEditableTemplateConfigJSON(Long templateId, ConfigTemplateVO configTemplateVO) throws BusinessException {
        // Passing null removes the entry, so this method can also end the config part of a
        // session.
        String dataKey = getEditableCacheKey(templateId);
        if (configTemplateVO == null) {
            LOGGER.info("putCacheEditableTemplateConfigJSON clear " + dataKey);
            CAPTemplateEditableConfigCache.instance.remove(dataKey);
        } else {
            CAPTemplateEditableConfigCache.instance.set(dataKey, JSONUtil.toJSONString(configTemplateVO.exportToMap()));
        }
    }
    
    @Override
    public void cancelEditTemplate(Long templateId) throws BusinessException {
        // Cancel touches only this user's caches, editable folder and backup files; the live
        // folders and database rows stay as they are.
        CAPBusinessTemplate template = capBusinessTemplateManager.getCAPBusinessTemplateById(templateId);
        if (template == null) {
            throw new BusinessException("模板已被删除，请确认！");
        }

        clearEditableCache(template);
        clearEditableFile(template);
        clearEditableBackupFile(template);
    }
    
    /**
     * Deletes the editable runtime folder for this template; a blank path skips the delete.
     */
    private void clearEditableFile(CAPBusinessTemplate template) {
        long startTime = System.currentTimeMillis();
        String editRuntimePath = CAPBusinessTemplateUtil.getTemplatePath("runtime", template, true);
        if (Strings.isNotBlank(editRuntimePath)) {
            FileUtil.deleteDirectory(editRuntimePath);
        }
        loggerEditableTemplate(template, "清除模板编辑文件 use time " + (System.currentTimeMillis() - startTime));
    }

    @Override
	public void clearEditableBackupFile(CAPBusinessTemplate template) {
		// The two backup files are named by the same "<userId>_<templateId>" rule as the cache
		// keys.
		long startTime = System.currentTimeMillis();
		String backEditPath = CAPBusinessTemplateUtil.getTemplateTempFolder();
		
		Long userId = AppContext.currentUserId();
		// Without a current user, as on a background thread, the template's last modifier stands
		// in for the user. For user 5 and template 12 the files are "5_12.zip" and "5_12.json".
		userId = (AppContext.getCurrentUser() == null ? template.getModifyMember() : userId);
		String fileName = getEditableCacheKey(template.getId(), userId);
		
		FileUtil.deleteFile(backEditPath + File.separator + fileName + ".zip");
		FileUtil.deleteFile(backEditPath + File.separator + fileName + ".json");
		loggerEditableTemplate(template, "clearEditableBackupFile use time " + (System.currentTimeMillis() - startTime) + " 删除备份路径:" + backEditPath + " , 文件名:"  + fileName);
	}

	/**
	 * Logging wrapper; the actual removal is done by the id overload.
	 */
	private void clearEditableCache(CAPBusinessTemplate template) {
        long startTime = System.currentTimeMillis();
        clearEditableCache(template.getId());
        loggerEditableTemplate(template, "清除模板编辑cache use time " + (System.currentTimeMillis() - startTime));
    }
    
    /**
     * Removes the entry for this user and template from all four edit caches: config, columns,
     * pre-datasource and replaced ids.
     */
    private void clearEditableCache(Long templateId) {
        String key = getEditableCacheKey(templateId);
        CAPTemplateEditableConfigCache.instance.remove(key);
        CAPTemplateEditableColumnCache.instance.remove(key);
        CAPTemplateEditablePreDataSourceCache.instance.remove(key);
        CAPTemplateEditableColumnReplacedIdsCache.instance.remove(key);
    }
    
    private String getEditableCacheKey(Long templateId) {
        // Every key is per user: user 5 editing template 12 uses "5_12", so two users editing the
        // same template keep separate cache entries.
        return getEditableCacheKey(templateId, Long.valueOf(AppContext.currentUserId()));
    }
    
    /**
     * Also used directly when the user id has to come from the template rather than from the
     * current session.
     */
    private String getEditableCacheKey(Long templateId, Long userId) {
        return userId + "_" + templateId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public CAPBusinessColumnBO getCacheEditableCAPBusinessColumnBO(Long templateId, Long columnId) throws BusinessException {
        // The column cache holds one JSON string per key, mapping column id to column JSON; the
        // whole map is parsed on each lookup.
        String key = getEditableCacheKey(templateId);
        Map<String, Object> allMap = getCacheEditableColumnMap(key);
        CAPBusinessColumnBO bo = null;
        if (allMap.get(String.valueOf(columnId)) != null) {
            bo = new CAPBusinessColumnBO();
            bo.importFromJSon((Map<String, Object>) allMap.get(String.valueOf(columnId)));
        }
        return bo;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public List<CAPBusinessColumnBO> getCacheEditableCAPBusinessColumnBOs(Long templateId, List<String> columnIds, boolean clearColumnIdsIfHas) throws BusinessException {
        // With null ids, every cached column is returned in map order. Otherwise only the listed
        // ids found in the cache are returned, in list order.
        String key = getEditableCacheKey(templateId);
        Map<String, Object> allMap = getCacheEditableColumnMap(key);
        List<CAPBusinessColumnBO> bos = null;
        if (columnIds == null) {
            bos = new ArrayList<CAPBusinessColumnBO>(allMap.size());
            Iterator<String> iterator = allMap.keySet().iterator();
            while (iterator.hasNext()) {
                String columnKey = iterator.next();
                CAPBusinessColumnBO bo = new CAPBusinessColumnBO();
                bo.importFromJSon((Map<String, Object>) allMap.get(columnKey));
                bos.add(bo);
            }
        } else {
            bos = new ArrayList<CAPBusinessColumnBO>(columnIds.size());
            Iterator<String> iterator = columnIds.iterator();
            while (iterator.hasNext()) {
                String columnId = iterator.next();
                if (allMap.get(columnId) != null) {
                    CAPBusinessColumnBO bo = new CAPBusinessColumnBO();
                    bo.importFromJSon((Map<String, Object>) allMap.get(columnId));
                    bos.add(bo);
                    //已在缓存中找到的栏目id，按需从传入列表中移除
                    if (clearColumnIdsIfHas) {
                        // With clearColumnIdsIfHas, the caller's list is changed in place, so it
                        // must be mutable. For example, ["1","2","3"] with only "2" cached returns
                        // column 2 and leaves ["1","3"], the ids still to be read from the
                        // database.
                        iterator.remove();
                    }
                }
            }
        }
        return bos;
    }
    
    /**
     * Returns the merged view: cached columns first, then stored columns that are neither cached
     * nor marked as replaced. For example, cached 5 plus stored 5, 6 and 7 with 7 replaced gives 5
     * from the cache and 6 from the database.
     */
    @Override
    public List<CAPBusinessColumnBO> getAllCAPBusinessColumnBOs(Long templateId) throws BusinessException {
        //缓存栏目
        List<CAPBusinessColumnBO> editableBos = getCacheEditableCAPBusinessColumnBOs(templateId, null, false);
        Set<String> editableIds = new HashSet<String>();
        if (editableBos != null) {
            for (CAPBusinessColumnBO bo : editableBos) {
                editableIds.add(bo.getId());
            }
        }
        //数据库栏目
        List<CAPBusinessColumnBO> dbColumnBos = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(templateId);
        //获取被替换的栏目
        List<String> replacedIds = getCacheEditableReplacedColumnIds(templateId);
        
        if (dbColumnBos != null) {
            if (editableBos == null) {
                editableBos = new ArrayList<CAPBusinessColumnBO>();
            }
            for (CAPBusinessColumnBO bo : dbColumnBos) {
                if (!editableIds.contains(bo.getId())) {
                    boolean isReplaced = (replacedIds == null ? false : replacedIds.contains(bo.getId()));
                    if (!isReplaced) {
                        editableBos.add(bo);
                    }
                }
            }
        }
        
        return editableBos;
    }
    
    @Override
    public void putCacheEditableCAPBusinessColumnBO(CAPBusinessColumnBO capBusinessColumnBO, Long oldColumnId) throws BusinessException {
        // When a column is replaced by one with a new id, oldColumnId drops the old entry so that
        // only the new one stays. The whole map is then serialized back under the key.
        String key = getEditableCacheKey(Long.valueOf(capBusinessColumnBO.getTemplateId()));
        Map<String, Object> allMap = getCacheEditableColumnMap(key);
        
        allMap.remove(capBusinessColumnBO.getId());
        if (oldColumnId != null) {
            allMap.remove(String.valueOf(oldColumnId));
        }
        allMap.put(capBusinessColumnBO.getId(), capBusinessColumnBO.exportToJSon());
        CAPTemplateEditableColumnCache.instance.set(key, JSONUtil.toJSONString(allMap));
    }
    
    private void putCacheEditableCAPBusinessColumnBOs(Long templateId, List<CAPBusinessColumnBO> capBusinessColumnBOS) throws BusinessException {
        // A null or empty list writes nothing. Otherwise listed columns overwrite entries with the
        // same id, and all other cached columns are kept.
        if (Strings.isNotEmpty(capBusinessColumnBOS)) {
            String key = getEditableCacheKey(templateId);
            Map<String, Object> allMap = getCacheEditableColumnMap(key);
            
            for (CAPBusinessColumnBO bo : capBusinessColumnBOS) {
                allMap.put(bo.getId(), bo.exportToJSon());
            }
            CAPTemplateEditableColumnCache.instance.set(key, JSONUtil.toJSONString(allMap));
        }
    }
    
    @Override
    public void updateCacheEditableColumns(Long templateId, List<Long> columnIds, Map<String, Object> operation2Value) throws BusinessException {
        // Columns not yet cached are cloned from the database together with their elements, so
        // changes go to copies and are written only to the cache.
        List<CAPBusinessColumnBO> capBusinessColumnBOS = new ArrayList<CAPBusinessColumnBO>();
        try {
            List<Long> dbColumnIds = new ArrayList<Long>();
            for (Long columnId : columnIds) {
                CAPBusinessColumnBO columnBO = getCacheEditableCAPBusinessColumnBO(templateId, columnId);
                if (columnBO == null) {
                    dbColumnIds.add(columnId);
                } else {
                    capBusinessColumnBOS.add(columnBO);
                }
            }

            if (!dbColumnIds.isEmpty()) {
                List<CAPBusinessColumnBO> dbColumnBOs = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(templateId);
                Map<String, CAPBusinessColumnBO> dbColumnId2BoMap = new HashMap<String, CAPBusinessColumnBO>();
                for (CAPBusinessColumnBO bo : dbColumnBOs) {
                    dbColumnId2BoMap.put(bo.getId(), bo);
                }
                for (Long columnId : dbColumnIds) {
                    CAPBusinessColumnBO columnBO = cloneCAPBusinessColumnBOWithElementBOs(dbColumnId2BoMap.get(String.valueOf(columnId)));
                    capBusinessColumnBOS.add(columnBO);
                }
            }

        } catch (CloneNotSupportedException e) {
            LOGGER.error("updateCacheEditableCAPBusinessColumnBOs is clone exception " + e.getMessage(), e);
            throw new BusinessException(e);
        }

        // Only the keys "name" and "state" are applied and any other key is ignored. Values go
        // through String.valueOf, so {"state": 0} becomes state "0".
        for (CAPBusinessColumnBO bo : capBusinessColumnBOS) {
            Iterator<String> iterator = operation2Value.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if ("name".equals(key)) {
                    bo.setName(String.valueOf(operation2Value.get(key)));
                } else if ("state".equals(key)) {
                    bo.setState(String.valueOf(operation2Value.get(key)));
                }
            }
        }
        putCacheEditableCAPBusinessColumnBOs(templateId, capBusinessColumnBOS);
    }
    
    @Override
    public void removeCacheEditableCAPBusinessColumnBO(Long templateId, Long columnId) {
        // The rest of the map is written back even when the id was not in it.
        String key = getEditableCacheKey(templateId);
        Map<String, Object> allMap = getCacheEditableColumnMap(key);
        allMap.remove(String.valueOf(columnId));
        CAPTemplateEditableColumnCache.instance.set(key, JSONUtil.toJSONString(allMap));
    }
    
    @SuppressWarnings("unchecked")
    private Map<String, Object> getCacheEditableColumnMap(String key) {
        // A missing entry gives a new empty map, so callers can add to it and write it back
        // without a null check.
        String allStr = CAPTemplateEditableColumnCache.instance.get(key);
        Map<String, Object> allMap = allStr == null ? new HashMap<String, Object>() : (Map<String, Object>) JSONUtil.parseJSONString(allStr);
        return allMap;
    }
    
    @Override
    public List<CAPBusinessElementBO> getEditableCAPBusinessElementBOs(Long templateId, Long columnId, boolean nullWhenQuery) throws BusinessException {
        List<CAPBusinessElementBO> capBusinessElementBOS = null;
        CAPBusinessColumnBO capBusinessColumnBO = getCacheEditableCAPBusinessColumnBO(templateId, columnId);
        if (capBusinessColumnBO == null) {
            if (nullWhenQuery) {
                capBusinessElementBOS = capBusinessElementManager.getCAPBusinessElementBOsByColumnId(columnId);
            }
        } else {
            capBusinessElementBOS = capBusinessColumnBO.getCapBusinessElementBOs();
        }
        return capBusinessElementBOS;
    }
    
    @Override
    public List<CAPBusinessElementBO> updateCacheEditableElement(Long templateId, Long columnId, Map<String, Object> elementMap) throws BusinessException {
        // A column missing from the cache is cloned from the template's stored columns, so the
        // edit below never changes database-loaded objects.
        CAPBusinessColumnBO cacheColumnBO = getCacheEditableCAPBusinessColumnBO(templateId, columnId);
        if (cacheColumnBO == null) {
            //缓存不存在，直接读取数据库（如果存在），并放入缓存
            try {
                List<CAPBusinessColumnBO> capBusinessColumnBOS = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(templateId);
                for (CAPBusinessColumnBO columnBO : capBusinessColumnBOS) {
                    if (columnBO.getId().equals(String.valueOf(columnId))) {
                        cacheColumnBO = cloneCAPBusinessColumnBOWithElementBOs(columnBO);
                        break;
                    }
                }
            } catch (CloneNotSupportedException e) {
                LOGGER.error("putCacheEditableElementDataSource is exception " + e.getMessage(), e);
                throw new BusinessException(e);
            }
        }
        
        if (cacheColumnBO == null) {
            LOGGER.error("putCacheEditableElementDataSource column is null " + columnId);
            throw new BusinessException("无法找到栏目！");
        }
        
        List<CAPBusinessElementBO> elementBOS = cacheColumnBO.getCapBusinessElementBOs();
        if (elementBOS == null) {
            LOGGER.error("putCacheEditableElementDataSource 没有元素可用于配置数据源");
            throw new BusinessException("没有元素可用于配置数据源");
        }
        
        // The timestamp format is fixed, for example "2020-01-31 14:05:00", and the same value is
        // stamped on every matching element in this call.
        String time = DateUtil.currentDateString("yyyy-MM-dd HH:mm:ss");
        for (CAPBusinessElementBO elementBO : elementBOS) {
            // Elements are matched by comparing their id to the "id" value in elementMap. A null
            // "dataInfo" clears the element's data source; otherwise type, sort and the time are
            // added to it.
            if (elementBO.getId().equals(elementMap.get("id"))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> dataInfo = (elementMap.get("dataInfo") == null ? null : (Map<String, Object>) elementMap.get("dataInfo"));
                if (dataInfo != null) {
                    dataInfo.put("dataInfoTime", time);
                    dataInfo.put("dataInfoType", elementBO.getElementType());
                    dataInfo.put("sort", elementBO.getSort());
                }
                elementBO.setDataInfo(dataInfo);
                
                elementBO.setName((String) elementMap.get("name"));
            }
        }
        // The whole column, not only the changed element, goes back into the cache under its own
        // id.
        putCacheEditableCAPBusinessColumnBO(cacheColumnBO, null);
        
        return elementBOS;
    }
    
    @Override
    public void autoMatchEditableElementDataSource(Long bizId, Long templateId) throws BusinessException {
        List<CAPBusinessTemplateBO> capBusinessTemplateBOList = capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
        Set<Long> rangeColumnIds = new HashSet<Long>();
        CAPBusinessTemplateBO nowTemplateBO = null;
        for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOList) {
            if (templateId.equals(Long.valueOf(capBusinessTemplateBO.getId()))) {
                nowTemplateBO = capBusinessTemplateBO;
            } else {
                List<CAPBusinessColumnBO> capBusinessColumnBOs = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
                for (CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOs) {
                    rangeColumnIds.add(Long.valueOf(capBusinessColumnBO.getId()));
                }
            }
        }

        // With no other template columns there is nothing to match against, so the cache is left
        // unchanged.
        if (rangeColumnIds.isEmpty()) {
            loggerEditableTemplate(nowTemplateBO, "rangeColumnIds is empty , can't do auto match");
        } else {
            //栏目信息从缓存获取
            Set<String> editableColumnIds = new HashSet<String>();
            List<CAPBusinessColumnBO> editableColumnBOs = getCacheEditableCAPBusinessColumnBOs(templateId, null, false);
            for (CAPBusinessColumnBO bo : editableColumnBOs) {
                editableColumnIds.add(bo.getId());
            }

            //获取模板下所有栏目，数据库中存在但编辑缓存中不存在、且有元素未配置数据源的栏目，
            //需要从数据库中查询得出栏目信息，并且放入缓存中
            List<CAPBusinessColumnBO> needPutToEditable = new ArrayList<CAPBusinessColumnBO>();
            // Stored columns already in the cache are skipped. The rest are picked only if at
            // least one of their stored elements has no data source.
            List<CAPBusinessColumnBO> allDbColumnBOs = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(templateId);
            for (CAPBusinessColumnBO capBusinessColumnBO : allDbColumnBOs) {
                if (editableColumnIds.contains(capBusinessColumnBO.getId())) {
                    continue;
                }
                boolean needPut = false;
                List<CAPBusinessElementBO> capBusinessElementBOs = capBusinessElementManager.getCAPBusinessElementBOsByColumnId(Long.valueOf(capBusinessColumnBO.getId()));
                for (CAPBusinessElementBO elementBO : capBusinessElementBOs) {
                    if (elementBO.getDataInfo() == null && !needPut) {
                        needPut = true;
                        break;
                    }
                }
                if (needPut) {
                    needPutToEditable.add(capBusinessColumnBO);
                }
            }
            
            // Columns marked as replaced in this session are not brought back into the cache by
            // the auto-match.
            List<String> replacedColumnIds = getCacheEditableReplacedColumnIds(templateId);
            try {
                //克隆需要放入缓存的数据库栏目
                for (CAPBusinessColumnBO bo : needPutToEditable) {
                    if (Strings.isNotEmpty(replacedColumnIds) && replacedColumnIds.contains(bo.getId())) {
                        //跳过被替换的栏目
                        continue;
                    }
                    editableColumnBOs.add(cloneCAPBusinessColumnBOWithElementBOs(bo));
                }
            } catch (CloneNotSupportedException e) {
                LOGGER.error("autoMatchEditableElementDataSource is clone exception " + templateId, e);
                throw new BusinessException(e);
            }

            if (Strings.isEmpty(editableColumnBOs)) {
                loggerEditableTemplate(nowTemplateBO, "无栏目需要自动匹配数据源");
            } else {
                //key 为 元素类型_元素名称_栏目名称，value 为查询到的dataInfo
                Map<String, Map<String, Object>> queryedDataSource = new HashMap<String, Map<String, Object>>();
                String time = DateUtil.currentDateString("yyyy-MM-dd HH:mm:ss");            
                Set<String> configedColumnIds = new HashSet<String>();
                for (CAPBusinessColumnBO columnBO : editableColumnBOs) {
                    if (columnBO.getCapBusinessElementBOs() != null) {
                        for (CAPBusinessElementBO elementBO : columnBO.getCapBusinessElementBOs()) {
                            if (elementBO.getDataInfo() == null) {
                                String key = elementBO.getElementType() + "_" + elementBO.getName() + "_" + columnBO.getName();
                                Map<String, Object> info = null;
                                if (queryedDataSource.containsKey(key)) {
                                    info = queryedDataSource.get(key);
                                } else {
                                    info = queryElementDataSource(elementBO.getElementType(), elementBO.getName(), columnBO.getName(), rangeColumnIds);
                                    queryedDataSource.put(key, info);
                                }

                                if (info != null) {
                                    info.put("dataInfoTime", time);
                                    info.put("dataInfoType", elementBO.getElementType());
                                    info.put("sort", elementBO.getSort());
                                    elementBO.setDataInfo(info);
                                    configedColumnIds.add(columnBO.getId());
                                }
                            }
                        }
                    }
                }
                
                // Only columns that gained at least one data source are written back. Cached
                // columns with no match are dropped from this list but stay in the cache, since
                // the bulk put never deletes entries.
                Iterator<CAPBusinessColumnBO> iterator = editableColumnBOs.iterator();
                while (iterator.hasNext()) {
                    CAPBusinessColumnBO bo = iterator.next();
                    if (!configedColumnIds.contains(bo.getId())) {
                        iterator.remove();
                    }
                }
                putCacheEditableCAPBusinessColumnBOs(templateId, editableColumnBOs);
            }
        }        
    }

    @Override
    public CAPBusinessColumnBO cloneCAPBusinessColumnBOWithElementBOs(CAPBusinessColumnBO bo) throws BusinessException, CloneNotSupportedException {
        // The column is cloned through clone(), and its element list is then replaced with fresh
        // clones of the stored elements. Element edits held on the passed object are not carried
        // over.
        CAPBusinessColumnBO cloneBo = (CAPBusinessColumnBO) bo.clone();
        
        List<CAPBusinessElementBO> cloneElementBOs = new ArrayList<CAPBusinessElementBO>();
        List<CAPBusinessElementBO> capBusinessElementBOs = capBusinessElementManager.getCAPBusinessElementBOsByColumnId(Long.valueOf(bo.getId()));
        for (CAPBusinessElementBO elementBO : capBusinessElementBOs) {
            CAPBusinessElementBO cloneElementBO = (CAPBusinessElementBO) elementBO.clone();
            cloneElementBOs.add(cloneElementBO);
        }
        
        cloneBo.setCapBusinessElementBOs(cloneElementBOs);
        
        return cloneBo;
    }
    
    @Override
    public void putCacheEditableColumnPreDataSource(Long templateId, Long columnId, Map<String, Object> lastDataSourceMap, Long removeColumnId) throws BusinessException {
        // Keeps each column's previous data source for this user and template; removeColumnId
        // drops the entry of a column that is being replaced.
        String key = getEditableCacheKey(templateId);
        Map<String, Object> allMap = getCacheEditableColumnPreDataSourceAllMap(key);
        
        if (allMap == null) {
            allMap = new HashMap<String, Object>();
        }
        
        if (removeColumnId != null) {
            allMap.remove(String.valueOf(removeColumnId));
        }
        allMap.put(String.valueOf(columnId), lastDataSourceMap);
        CAPTemplateEditablePreDataSourceCache.instance.set(key, JSONUtil.toJSONString(allMap));
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getCacheEditableColumnPreDataSource(Long templateId, Long columnId) throws BusinessException {
        // Returns null both when nothing is cached for this key and when the column has no entry.
        String key = getEditableCacheKey(templateId);
        Map<String, Object> allMap = getCacheEditableColumnPreDataSourceAllMap(key);
        
        Map<String, Object> map = null;
        if (allMap != null && allMap.get(String.valueOf(columnId)) != null) {
            map = (Map<String, Object>) allMap.get(String.valueOf(columnId));
        }
        return map;
    }
    
    @SuppressWarnings("unchecked")
    private Map<String, Object> getCacheEditableColumnPreDataSourceAllMap(String key) {
        // Unlike the column map helper, this one returns null rather than an empty map when
        // nothing is cached, so callers must check for null.
        String allStr = CAPTemplateEditablePreDataSourceCache.instance.get(key);
        Map<String, Object> allMap = null;
        if (allStr != null) {
            allMap = (Map<String, Object>) JSONUtil.parseJSONString(allStr, Map.class);
        }
        return allMap;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void putCacheEditableReplacedColumnIds(Long templateId, Long columnId) throws BusinessException {
        // Ids are appended without a duplicate check and stored as a JSON list of strings. Both
        // save and getAllCAPBusinessColumnBOs read the list back.
        List<String> list = getCacheEditableReplacedColumnIds(templateId);
        if (list == null) {
            list = new LinkedList<String>();
        }
        list.add(String.valueOf(columnId));
        CAPTemplateEditableColumnReplacedIdsCache.instance.set(getEditableCacheKey(templateId), JSONUtil.toJSONString(list));
    }
    
    @SuppressWarnings("unchecked")
    private List<String> getCacheEditableReplacedColumnIds(Long templateId) {
        // A missing entry gives null rather than an empty list.
        String key = getEditableCacheKey(templateId);
        String allStr = CAPTemplateEditableColumnReplacedIdsCache.instance.get(key);
        List<String> replacedColumnIds = null;
        if (allStr != null) {
            replacedColumnIds = (List<String>) JSONUtil.parseJSONString(allStr);
        }
        return replacedColumnIds;
    }

    @Override
    public void initializeStart() {
        // Initializes the four edit caches that every session method reads and writes; it uses
        // none of the injected collaborators.
        long startTime = System.currentTimeMillis();
        CAPTemplateEditableConfigCache.instance.init();
        CAPTemplateEditableColumnCache.instance.init();
        CAPTemplateEditablePreDataSourceCache.instance.init();
        CAPTemplateEditableColumnReplacedIdsCache.instance.init();
        LOGGER.info("初始化CAP自定义编辑态缓存，耗时：" + (System.currentTimeMillis() - startTime) + " MS");
    }
    
    /**
     * 在同一个业务下的元素中查询，如果元素类型、名字和栏目名称相同，则取第一个元素的dataInfo内容作为数据源
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> queryElementDataSource(String elementType, String elementName, String columnName, Set<Long> rangeColumnIds) throws BusinessException {
        // Searches configured elements that match type, name and column name, limited to the given
        // column ids. The element type must be a numeric string, because Integer.valueOf throws on
        // anything else.
        Map<String, Object> queryParams = new HashMap<String, Object>(3);
        queryParams.put("elementType", Integer.valueOf(elementType));
        queryParams.put("name", elementName);
        queryParams.put("columnName", columnName);
        //同一业务下其他模板的栏目id
        queryParams.put("columnId", rangeColumnIds);
        
        List<CAPBusinessElement> queryedElements = capBusinessElementDAO.getConfigedCAPBusinessElementsByParams(queryParams);
        String dataInfo = null;
        // Only the first returned element counts, so which one wins depends on the order the DAO
        // returns. A missing or null first element gives null.
        if (queryedElements != null && queryedElements.size() != 0 && queryedElements.get(0) != null) {
            dataInfo = queryedElements.get(0).getDataInfo();
        }
        return dataInfo == null ? null : (Map<String, Object>) JSONUtil.parseJSONString(dataInfo);
    }

    /**
     * Setter injection with no checks; it must run before any method that uses the template
     * manager.
     */
    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setCapBusinessElementManager(CAPBusinessElementManager capBusinessElementManager) {
        this.capBusinessElementManager = capBusinessElementManager;
    }

    public void setCapBusinessColumnManager(CAPBusinessColumnManager capBusinessColumnManager) {
        this.capBusinessColumnManager = capBusinessColumnManager;
    }

    public void setCapBusinessTemplateClusterManager(CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager) {
        this.capBusinessTemplateClusterManager = capBusinessTemplateClusterManager;
    }

    public void setCapBusinessColumnDAO(CAPBusinessColumnDAO capBusinessColumnDAO) {
        this.capBusinessColumnDAO = capBusinessColumnDAO;
    }

    public void setCapBusinessElementDAO(CAPBusinessElementDAO capBusinessElementDAO) {
        this.capBusinessElementDAO = capBusinessElementDAO;
    }
	
}
