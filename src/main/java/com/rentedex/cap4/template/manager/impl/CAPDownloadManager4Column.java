/*
 * Imports a column package into a template under editing and puts it in place of an existing
 * column. The package comes either from the mall by goods id (downloadType 2) or from an uploaded
 * file (downloadType 4). download validates the parameters, the template and the user's owner
 * rights, and resolves the column to replace from the edit cache or the stored column. analysis
 * unzips and checks the package. analysisConfigJSON turns info/config.json into a column config
 * with fresh ids, and analysisZipColumn builds the new column and elements, copies the files into
 * the template's runtime folder, swaps the column in the template config and writes the results to
 * the edit caches held by capBusinessTemplate4EditManager. The returned map holds the new column's
 * design data and its config.
 */
package com.rentedex.cap4.template.manager.impl;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.manager.CAPBusinessManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplate4EditManager;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.vo.CAPDownloadParamsVO;
import com.rentedex.cap4.template.vo.CAPDownloadUrlVO;
import com.rentedex.cap4.template.vo.config.ConfigColumnVO;
import com.rentedex.cap4.template.vo.config.ConfigElementVO;
import com.rentedex.cap4.template.vo.config.ConfigTemplateVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public class CAPDownloadManager4Column extends  CAPDownloadAbstractManager {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPDownloadManager4Column.class);

    /**
     * These collaborators are set only through the public setters at the end of the class and must
     * be set before download is called.
     */
    private CAPBusinessManager capBusinessManager;

    private CAPBusinessColumnManager capBusinessColumnManager;
    private CAPBusinessElementManager capBusinessElementManager;
    private CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager;
    private static final String MESSAGE5 = "the column is not find!!!";

    @Override
    public Map<String, Object> download(CAPDownloadParamsVO vo) throws BusinessException {
        long startTime = System.currentTimeMillis();

        // templateId and columnId are required for every download type; the goodId named in the
        // message is checked separately below.
        if (vo.getTemplateId() == null || vo.getColumnId() == null) {
            throw businessException("1001", "the param templateId or goodId or columnId is null!!!");
        }

        // Type 2 needs a positive goodId, so 0 or -1 is rejected; type 4 needs a non-null,
        // non-zero fileId. Any other type passes these checks, matches no case in the switch below
        // and gets an empty map.
        if  (vo.getDownloadType().intValue() == 2) {
            if (vo.getGoodId() == null || vo.getGoodId() <= 0) {
                throw businessException("1001", "the param templateId or goodId or columnId is null!!!");
            }
        } else if (vo.getDownloadType().intValue() == 4) {
            if (vo.getFileId() == null || Long.valueOf(0).equals(vo.getFileId())) {
                throw businessException("1001", "the param templateId or goodId or columnId is null!!!");
            }
        }

        CAPBusinessTemplateBO capBusinessTemplateBO = capBusinessTemplateManager.getCAPBusinessTemplateBOById(vo.getTemplateId());
        if(capBusinessTemplateBO == null) {
            throw businessException("1007", "the template is not find!!!");
        }

        // The template's eggId is converted to Long for the owner permission check of the current
        // user; a failed check stops with code 1201.
        boolean checkBizOwnerAuth = capBusinessManager.checkBizOwnerAuth4Template(Long.valueOf(capBusinessTemplateBO.getEggId()));
        if (!checkBizOwnerAuth) {
            throw businessException("1201", "this user is no auth");
        }

        // The edit cache copy is preferred because it holds unsaved edits; otherwise the stored
        // column from the column cache is passed through cloneCAPBusinessColumnBOWithElementBOs.
        CAPBusinessColumnBO oldColumnBO = capBusinessTemplate4EditManager.getCacheEditableCAPBusinessColumnBO(vo.getTemplateId(), vo.getColumnId());
        if (oldColumnBO == null) {
            try {
                oldColumnBO = capBusinessTemplate4EditManager.cloneCAPBusinessColumnBOWithElementBOs(capBusinessColumnManager.getCAPBusinessColumnBOFromCacheById(vo.getTemplateId(), vo.getColumnId()));
            } catch (CloneNotSupportedException e) {
                throw businessException("1005", e.getMessage());
            }
        }

        // Reached when neither the edit cache nor the column cache had the column.
        if(oldColumnBO == null) {
            throw businessException("1007", "the column is not find!!!");
        }


        Map<String,Object> result = new HashMap<String, Object>();

        File downloadFile;
        switch (vo.getDownloadType()) {
            case 2:  //mall,
                CAPDownloadUrlVO capDownloadUrlVO = capDownloadBaseManager.getDownloadUrlVO(vo.getGoodId());
                // The URL VO is passed on so the new column records the goods id and name; imports
                // pass null, and those fields are then null.
                downloadFile = capDownloadBaseManager.downloadMallFile(capDownloadUrlVO.getUrl());
                result = analysis(downloadFile, vo, capBusinessTemplateBO, oldColumnBO, capDownloadUrlVO);
                break;
            case 4: //import ,
                File importFile = fileManager.getFile(vo.getFileId() , DateUtil.currentDate());
                result = analysis(importFile, vo, capBusinessTemplateBO, oldColumnBO, null);
                break;
        }
        LOGGER.info("download column use time " + (System.currentTimeMillis() - startTime) + " ms , params " + vo.toString());
        return result;
    }


    private Map<String,Object> analysis(File downloadFile, CAPDownloadParamsVO vo, CAPBusinessTemplateBO capBusinessTemplateBO, CAPBusinessColumnBO oldColumnBO, CAPDownloadUrlVO capDownloadUrlVO) throws BusinessException {

        // Steps run in order: unzip, check the folder layout for the zip type, parse config.json,
        // build and install the column, then delete the download and the unzip folder.
        String unzipToFolder = capDownloadBaseManager.unzipDownloadFile(downloadFile);

        boolean checkFolder = capDownloadBaseManager.checkDownloadFolder(unzipToFolder, vo.getDownloadZipType());
        if (!checkFolder) {
            LOGGER.error("method "+"download column"+" is dir error , unzipToFolder is " + unzipToFolder);
            throw businessException("1005", "处理失败!!!下载文件目录错误");
        }

        //解析栏目配置info/config.json
        ConfigColumnVO configColumnVO = analysisConfigJSON(unzipToFolder);

        CAPBusinessColumnBO capBusinessColumnBO = analysisZipColumn(capDownloadUrlVO, configColumnVO, unzipToFolder, capBusinessTemplateBO, oldColumnBO);

        // Reached only when none of the steps above throw.
        deleteFileAfterDownloaded(downloadFile, unzipToFolder);

        Map<String, Object> result = new HashMap<String,Object>();
        // "data" holds the new column in design form and "columnConfig" holds the parsed package
        // config with its fresh ids.
        result.put("data",capBusinessColumnBO.exportToMapForDesign());
        result.put("columnConfig",configColumnVO.exportToMap());
        return result;
    }

    private CAPBusinessColumnBO analysisZipColumn(CAPDownloadUrlVO downloadUrlVO, ConfigColumnVO downloadColumnVO, String srcFolder, CAPBusinessTemplateBO capBusinessTemplateBO, CAPBusinessColumnBO oldCapBusinessColumnBO) throws BusinessException {
        User user = AppContext.getCurrentUser();

        Long templateId = Long.valueOf(capBusinessTemplateBO.getId());

        // The template config must already be in the edit cache; if it or the package config is
        // missing, code 1005 is thrown.
        ConfigTemplateVO configTemplateVO = capBusinessTemplate4EditManager.getCacheEditableTemplateConfigJSON(templateId);

        if (downloadColumnVO == null || configTemplateVO == null) {
            String message = " downloadColumnVO " + (downloadColumnVO == null) + " , configTemplateVO " + (configTemplateVO == null);
            LOGGER.error("method " + "analysisZipColumn" + message);
            throw businessException("1005", "method {METHOD} error!!! ".replace("{METHOD}", "analysisZipColumn") + message);
        }

        List<CAPBusinessElementBO> oldCapBusinessElementBOS ;

        // Elements not loaded yet are read by column id and stored back on the old column, so
        // later users of that object see them.
        if(oldCapBusinessColumnBO.getCapBusinessElementBOs() == null){
            oldCapBusinessElementBOS = capBusinessElementManager.getCAPBusinessElementBOsByColumnId(Long.valueOf(oldCapBusinessColumnBO.getId()));
            oldCapBusinessColumnBO.setCapBusinessElementBOs(oldCapBusinessElementBOS);
        }else {
            oldCapBusinessElementBOS = oldCapBusinessColumnBO.getCapBusinessElementBOs();
        }


        // Builds the history data source, starting from the cached one for the old column. Each
        // old element with extendInfo, a non-blank dynamicKey and dataInfo adds its dataInfo under
        // that key. For example, key "news" with no dataInfoTime gets createDate, elementType and
        // sort stamped, then is stored as history["news"]. If two elements share a key, the later
        // one wins. When the old column has no elements, the map stays as the cache returned it,
        // possibly null.
        Map<String,Object> historyElementDataSource =  capBusinessTemplate4EditManager.getCacheEditableColumnPreDataSource(templateId, Long.valueOf(oldCapBusinessColumnBO.getId()));
        if (Strings.isNotEmpty( oldCapBusinessElementBOS) ) {
            if(historyElementDataSource == null){
                historyElementDataSource = new HashMap<String, Object>();
            }
            for(CAPBusinessElementBO capBusinessElementBO : oldCapBusinessElementBOS){
                if(capBusinessElementBO.getExtendInfo() == null){
                    continue;
                }
                String key = (String)capBusinessElementBO.getExtendInfo().get("dynamicKey");
                if(!Strings.isBlank(key) && capBusinessElementBO.getDataInfo() != null){
                    Map<String,Object> dataMap = capBusinessElementBO.getDataInfo();
                    if( dataMap.get("dataInfoTime") == null){
                        dataMap.put("dataInfoTime" , capBusinessElementBO.getCreateDate());
                        dataMap.put("dataInfoType" , capBusinessElementBO.getElementType());
                        dataMap.put("sort" , capBusinessElementBO.getSort());
                    }
                    historyElementDataSource.put(key, dataMap);
                }
            }
        }

         /*1. 先拆分线下的column元数据  */
        CAPBusinessColumnBO capBusinessColumnBO = capBusinessColumnManager.analysisDownloadColumn(downloadColumnVO,downloadUrlVO == null ? null : String.valueOf(downloadUrlVO.getGoodId()),downloadUrlVO == null ? null : downloadUrlVO.getGoodName(),String.valueOf(templateId),String.valueOf(user.getId()));

        // Elements are built from the package element configs under the new column, given the
        // history map; a null list leaves the column as analysisDownloadColumn produced it.
        List<CAPBusinessElementBO> capBusinessElementBOS = capBusinessElementManager.analysisDownloadElement(downloadColumnVO.getElements(), capBusinessColumnBO,  historyElementDataSource);
        if (capBusinessElementBOS != null) {
            capBusinessColumnBO.setCapBusinessElementBOs(capBusinessElementBOS);
        }

        /*2. 复制解压文件到runtime目录  */
        String runtimeTemplateFolder = CAPBusinessTemplateUtil.getTemplatePath("runtime", capBusinessTemplateBO, true);
        // The runtime layout is <template runtime path>columns/<new column id>/. "columns" is
        // appended directly, so the path relies on getTemplatePath ending in a separator.
        String runtimeColumnFolder = runtimeTemplateFolder + "columns" + File.separator + "";
        String runtimeCopyToFolder = runtimeColumnFolder + downloadColumnVO.getColumnId() + File.separator;
        try {
            File srcFolderFile = new File(srcFolder);
            File srcDataJson = new File(srcFolder, "info" + File.separator + "data.json");
            Map<String , Object> egDataMap =  null;
            // The sample data is read, then the whole info folder is deleted before the copy, so
            // it never reaches the runtime folder; config.json was already removed by
            // analysisConfigJSON.
            if(srcDataJson.exists()){
                egDataMap = CAPBusinessUtil.readConfigJSON(srcDataJson.getAbsolutePath());
                FileUtil.deleteDirectory(srcDataJson.getParent());
            }

            FileUtil.copyDirectory(srcFolderFile, new File(runtimeCopyToFolder));


            if (downloadColumnVO.getExtraMap() == null) {
                downloadColumnVO.setExtraMap(new HashMap<String, Object>());
            }
            // Flags the package config as a replacement before it goes into the template column
            // list.
            downloadColumnVO.getExtraMap().put("isReplaced", CAPBusinessEnum.TrueOrFalseEnum.TRUE.getKey());

            // Keeps the column order by swapping in place, e.g. [A, B, C] with B replaced gives
            // [A, new, C]. If no entry matches the old id, the new column is not added and no old
            // folder is deleted.
            List<ConfigColumnVO> exitsColumns = configTemplateVO.getColumns();
            List<ConfigColumnVO> newColumns = new ArrayList<ConfigColumnVO>();
            String oldColumnFolderName = "";
            for( ConfigColumnVO vo : exitsColumns) {
                if(oldCapBusinessColumnBO.getId().equals(vo.getColumnId())){
                    oldColumnFolderName = oldCapBusinessColumnBO.getId();
                    newColumns.add(downloadColumnVO);
                } else {
                    newColumns.add(vo);
                }
            }
            configTemplateVO.setColumns(newColumns);

            // The old runtime folder is removed after the copy; the new folder uses the fresh
            // column id, so the two paths differ.
            if(!Strings.isBlank(oldColumnFolderName)){
                String oldColumnPath = runtimeColumnFolder + oldColumnFolderName;
                FileUtil.deleteDirectory(oldColumnPath);
            }

            // The package sample data is merged into the template's eg/data.json, and package keys
            // overwrite keys of the same name; when that file reads as null, the package data
            // alone is written.
            if(egDataMap != null){
                String egPath = runtimeTemplateFolder + "eg" + File.separator + "data.json";
                 Map<String , Object> egAllMap = CAPBusinessUtil.readConfigJSON(egPath);
                 if(egAllMap == null){
                     egAllMap = egDataMap;
                 }else {
                     egAllMap.putAll(egDataMap);
                 }
                 CAPBusinessUtil.writeConfigJSON(egPath , egAllMap);
            }

        } catch (Exception e) {
            LOGGER.error("method " + "analysisZipColumn" + " Exception:" + downloadColumnVO.toString(), e);
            throw businessException("1005", "method {METHOD} error!!! ".replace("{METHOD}", "analysisZipColumn") + " Exception");
        }

        //3.configTemplateVO 放置内存
        capBusinessTemplate4EditManager.putCacheEditableTemplateConfigJSON(templateId, configTemplateVO);
        //4.capBusinessColumnBO 放置内存
        capBusinessTemplate4EditManager.putCacheEditableCAPBusinessColumnBO(capBusinessColumnBO, Long.valueOf(oldCapBusinessColumnBO.getId()));

        // Records the old column id as replaced for this template.
        capBusinessTemplate4EditManager.putCacheEditableReplacedColumnIds(templateId, Long.valueOf(oldCapBusinessColumnBO.getId()));


        // The history data source is stored under the new column id, with the old column id passed
        // as well.
        capBusinessTemplate4EditManager.putCacheEditableColumnPreDataSource(templateId, Long.valueOf(capBusinessColumnBO.getId()), historyElementDataSource, Long.valueOf(oldCapBusinessColumnBO.getId()));


        return capBusinessColumnBO;
    }


    @Override
    public Integer getType() {
        return CAPBusinessEnum.DownloadZipType.COLUMN.getType();
    }

    /**
     * Reads info/config.json from the unzip folder and throws code 1005 when it parses to null.
     */
    private ConfigColumnVO analysisConfigJSON(String configJSONFolder) throws BusinessException {
        String configJSON = configJSONFolder + File.separator + "info" + File.separator + "config.json";

        Map<String, Object> businessConfigJson = CAPBusinessUtil.readConfigJSON(configJSON);
        if (businessConfigJson == null) {
            LOGGER.error("method " + "analysisConfigJSON" + " config.json parse is null ");
            throw businessException("1005", "method {METHOD} error!!! ".replace("{METHOD}", "analysisConfigJSON") + "config.json parse is null");
        }

        ConfigColumnVO configColumnVO = new ConfigColumnVO();
        configColumnVO.importFromMap(businessConfigJson);

        // Ids from UUIDLong.longUUID replace the column and element ids carried in the package, so
        // importing the same package twice yields distinct ids.
        configColumnVO.setColumnId(String.valueOf(UUIDLong.longUUID()));
        List<ConfigElementVO> configElementVOS = configColumnVO.getElements();
        if(configElementVOS != null){
            for(ConfigElementVO configElementVO : configElementVOS){

                configElementVO.setElementId(String.valueOf(UUIDLong.longUUID()));
            }
        }

        // config.json is deleted here so it is not copied into the runtime folder by
        // analysisZipColumn.
        FileUtil.deleteFile(configJSON);
        return configColumnVO;
    }

    /**
     * These setters are the only way the collaborator fields get set.
     */
    public void setCapBusinessColumnManager(CAPBusinessColumnManager capBusinessColumnManager) {
        this.capBusinessColumnManager = capBusinessColumnManager;
    }

    public void setCapBusinessElementManager(CAPBusinessElementManager capBusinessElementManager) {
        this.capBusinessElementManager = capBusinessElementManager;
    }

    public void setCapBusinessTemplate4EditManager(CAPBusinessTemplate4EditManager capBusinessTemplate4EditManager) {
        this.capBusinessTemplate4EditManager = capBusinessTemplate4EditManager;
    }

    public void setCapBusinessManager(CAPBusinessManager capBusinessManager) {
        this.capBusinessManager = capBusinessManager;
    }
}
