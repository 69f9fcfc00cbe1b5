/*
 * Exports a business's portal templates into a package and imports them back with fresh ids.
 * exportData writes a "portal" map into the root map: template rows, each with its org
 * authorizations, plus their columns, their elements and the configs of process forms, with ids
 * mapped through getRealId4Export. It then copies each template's base folder and the business's
 * frame folders under customTemplate in the package folder. importData reverses this: it gives
 * rows new ids through the old2NewIdMap held by BusinessDataBean, saves them, copies folders into
 * base, rewrites config.json and column folder names, copies base to runtime, starts initial
 * backups and notifies the cluster. The created rows stay in the bean's customTemplateMap for
 * rollBackImportData and redirectBusiness. Authorization redirect then runs in order through one
 * per-user session entry: redirectBusiness fills it, mergeRedirectData edits it, and
 * finalSaveRedirectData saves it and builds M3.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessConfigBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessOrgBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessConstant;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessConfigManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateClusterManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateOrgManager;
import com.rentedex.cap4.template.util.CAPBuildM3Util;
import com.rentedex.cap4.template.util.CAPBusinessTemplateUtil;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.cap4.template.util.FileUtil;
import com.rentedex.cap4.template.vo.config.ConfigColumnVO;
import com.rentedex.cap4.template.vo.config.ConfigTemplateVO;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * 门户模板导入导出：模板、列、元素、config 及静态文件
 */
public class BusinessModuleExportManager4Portal extends AbstractBusinessModuleExportManager {

    private static final Log LOGGER = CtpLogFactory.getLog(BusinessModuleExportManager4Portal.class);

    /**
     * Keys used both in the exported "portal" map and in the customTemplateMap of
     * BusinessDataBean. importData reads exactly the keys exportData writes, so changing one
     * breaks the reading of packages written with the old key.
     */
    private static final String ELEMENTS = "elements";
    private static final String COLUMNS = "columns";
    private static final String TEMPLATES = "templates";
    private static final String CONFIGS = "configs";
    private static final String AUTHS = "auths";
    /**
     * Used only in customTemplateMap, where it holds the new business (egg) id for rollback.
     */
    private static final String BIZ_ID = "bizId";
    /**
     * PC and MOBILE name the per-client subfolders under customTemplate in the package. FRAME is
     * appended directly to a business folder path, so that path must already end with a separator.
     */
    private static final String PC = "pc";
    private static final String MOBILE = "mobile";
    private static final String FRAME = "frame";

    /**
     * All managers below are wired through the setters at the end of the class and used without
     * null checks.
     */
    private CAPBusinessTemplateManager capBusinessTemplateManager;
    private CAPBusinessColumnManager capBusinessColumnManager;
    private CAPBusinessElementManager capBusinessElementManager;
    private CAPBusinessConfigManager capBusinessConfigManager;
    private CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager;

    /**
     * Used only to list the business's forms, so that configs can be exported for the process
     * forms among them.
     */
    private BusinessManager businessManager4;

    /**
     * Used once, at the end of importData, to announce the imported business to the cluster.
     */
    private CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager;
    @Override
    public Integer getSort() {
        return 2;
    }

    /**
     * Builds the "portal" section in four passes: templates, then columns and elements of the kept
     * templates, then form configs, then static files. When the business has no templates it
     * returns before writing anything, so no "portal" key exists and importData returns early for
     * this module.
     */
    @Override
    public void exportData(BusinessDataBean businessDataBean, Map<String, Object> rootMap) throws BusinessException {
        Long bizId = businessDataBean.getBizConfigBean().getId();
        // Every id written to the package goes through getRealId4Export, so row ids and the folder
        // names rewritten in exportDataTemplateFile agree with each other.
        Long exportBizId = businessDataBean.getRealId4Export(bizId);
        // 1 获取小门户部分数据
        List<CAPBusinessTemplateBO> capBusinessTemplateBOs  = this.capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
        // Empty or absent template list: nothing is added to rootMap and no files are copied.
        if(Strings.isEmpty(capBusinessTemplateBOs)){
            return;
        }
        // 收集非编辑状态模板的id，第三步用于查询列信息
        List<Long> templateIds = new ArrayList<Long>();
        // 2 遍历 生成JSON
        Map<String,Object> capBusinessPortalMap = new HashMap<String, Object>();
        // The four lists are put into capBusinessPortalMap before they are filled. The map holds
        // the same list objects, so the later additions show up in the output without a second
        // put.
        List<Map<String,Object>> capBusinessTemplateMaps = new ArrayList<Map<String, Object>>();
        List<Map<String,Object>> capBusinessColumnMaps = new ArrayList<Map<String, Object>>();
        List<Map<String,Object>> capBusinessElementMaps = new ArrayList<Map<String, Object>>();
        List<Map<String,Object>> capBusinessConfigMaps = new ArrayList<Map<String, Object>>();
        capBusinessPortalMap.put(TEMPLATES,capBusinessTemplateMaps);
        capBusinessPortalMap.put(COLUMNS,capBusinessColumnMaps);
        capBusinessPortalMap.put(ELEMENTS,capBusinessElementMaps);
        capBusinessPortalMap.put(CONFIGS,capBusinessConfigMaps);
        for(CAPBusinessTemplateBO templateBO : capBusinessTemplateBOs){
            // Templates in EDIT state are left out of the rows, and their ids never reach
            // templateIds, so their columns and elements are not exported either. The file copy at
            // the end still receives the unfiltered list.
            if(Integer.valueOf(templateBO.getState()) == CAPBusinessEnum.State.EDIT.getState()){
                continue;
            }
            Long templateId = Long.valueOf(templateBO.getId());
            Long exportTemplateId =  businessDataBean.getRealId4Export(templateId);
            templateIds.add(templateId);
            Map<String,Object> map = templateBO.exportToJSon();
            map.put("id", String.valueOf(exportTemplateId));
            // A business index template has its path set to the business itself, so its pathId
            // becomes the export business id. Other templates map their own stored pathId. For
            // example, with export business id 900, an index template gets pathId "900".
            if(!templateBO.getTemplateType().equals(String.valueOf(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()))) {
                map.put("pathId",String.valueOf(businessDataBean.getRealId4Export(Long.parseLong(templateBO.getPathId()))));
            }else{
                map.put("pathId",String.valueOf(exportBizId));
            }
            // eggId is the same export business id on every template row, which importData relies
            // on when it keeps the last eggId it reads.
            map.put("eggId",String.valueOf(exportBizId));
            // 设置auth信息
            List<CAPBusinessOrgBO> capBusinessOrgBOS = this.capBusinessTemplateOrgManager.getCAPBusinessOrgBOsByTemplateId(templateId);
            List<Map<String,Object>> authList = new ArrayList<Map<String, Object>>();
            for(CAPBusinessOrgBO capBusinessOrgBO : capBusinessOrgBOS){
                Map<String,Object> authMap = capBusinessOrgBO.exportToJSon();
                authMap.put("templateId",String.valueOf(exportTemplateId));
                authList.add(authMap);
            }
            map.put(AUTHS,authList);
            capBusinessTemplateMaps.add(map);
        }
        // 3 列信息 和 元素
        List<CAPBusinessColumnBO> columnBOS = this.capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateIds(templateIds);
        if(Strings.isNotEmpty(columnBOS)) {
            List<Long> columnIds = new ArrayList<Long>();
            for (CAPBusinessColumnBO columnBO : columnBOS) {
                Long columnId = Long.valueOf(columnBO.getId());
                columnIds.add(columnId);
                Map<String, Object> map = columnBO.exportToJSon();
                // Only the column's template reference is mapped. The column id and the element
                // rows are written as exportToJSon gives them, and importData maps them through
                // old2NewIdMap.
                map.put("templateId", String.valueOf(businessDataBean.getRealId4Export(Long.valueOf(columnBO.getTemplateId()))));
                capBusinessColumnMaps.add(map);
            }
            List<CAPBusinessElementBO> elementBOS = this.capBusinessElementManager.getCAPBusinessElementBOsByColumnIds(columnIds);
            if (Strings.isNotEmpty(elementBOS)) {
                for (CAPBusinessElementBO elementBO : elementBOS) {
                    capBusinessElementMaps.add(elementBO.exportToJSon());
                }
            }
        }
        // 4 config数据
        List<Long> configPathIds = new ArrayList<Long>();
        // Config rows are keyed by form id: only forms whose source type is processesForm
        // contribute their id as a config pathId.
        List<FormAppBO> formAppBOS = this.businessManager4.getFormListByBizId(bizId);
        for (FormAppBO formAppBO : formAppBOS) {
            if (Enums.FormType.processesForm.getKey() == formAppBO.getSourceType()) {
                configPathIds.add(Long.valueOf(formAppBO.getId()));
            }
        }
        // The config query runs only when at least one process form was found, so configs stays an
        // empty list otherwise.
        if (configPathIds.size() > 0) {
            List<CAPBusinessConfigBO> capBusinessConfigBOs = this.capBusinessConfigManager.getCAPBusinessConfigBOsByPathIds(configPathIds);
            if (Strings.isNotEmpty(capBusinessConfigBOs)) {
                for (CAPBusinessConfigBO configBO : capBusinessConfigBOs) {
                    Map<String,Object> map = configBO.exportToJSon();
                    // The config's pathId, which is a form id, is mapped like every other exported
                    // id, so it lines up with the form ids written by the form export.
                    map.put("pathId",String.valueOf(businessDataBean.getRealId4Export(Long.valueOf(configBO.getPathId()))));
                    capBusinessConfigMaps.add(map);
                }
            }
        }
        // 放入总的map
        rootMap.put("portal",capBusinessPortalMap);
        // 5 导出静态文件
        try{
            // File copy errors become a BusinessException carrying the IOException message, which
            // stops the export after the rows were already placed in rootMap.
            exportDataTemplateFile(businessDataBean, capBusinessTemplateBOs);
        }catch (IOException e){
            this.LOGGER.error("exportData IOException ", e);
            throw new BusinessException(e.getMessage(), e);
        }

    }

    /**
     * 导出模板的静态文件，导出目录中的id替换为导出id
     * @param businessDataBean
     * @throws BusinessException
     * @throws IOException
     */
    private void exportDataTemplateFile(BusinessDataBean businessDataBean, List<CAPBusinessTemplateBO> capBusinessTemplateBOs) throws BusinessException ,IOException{
        // Folder layout in the package: zipFolder + "customTemplate" / pc or mobile / the
        // template's base-relative path with ids replaced. zipFolder is concatenated directly, so
        // it must end with a separator.
        Long bizId = businessDataBean.getBizConfigBean().getId();
        Long exportBizId = businessDataBean.getRealId4Export(bizId);
        String copyToParentPath = businessDataBean.getZipFolder() + "customTemplate";

        for(CAPBusinessTemplateBO templateBO : capBusinessTemplateBOs){
            int client = Integer.valueOf(templateBO.getClient());
            // The source is the template's folder under base. Its path relative to the client's
            // base root is what gets reproduced in the package.
            String copyFromBaseFolder = CAPBusinessTemplateUtil.getTemplatePath("base",templateBO,false);
            String copyFromRelativePath = CAPBusinessTemplateUtil.getBaseTemplateRelativePathByPath(client,copyFromBaseFolder);
            String exportTemplateId = String.valueOf(businessDataBean.getRealId4Export(Long.valueOf(Long.parseLong(templateBO.getId()))));
            boolean isBizIndex = templateBO.getTemplateType().equals(String.valueOf(CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()));
            // Ids inside the relative path are swapped by plain text replacement. For an index
            // template both the business id and the template id are replaced, since its folder
            // sits under the business and is named by the template id. For example, with bizId 100
            // and export id 900, ".../100/55/" becomes ".../900/<export id of 55>/". Other
            // templates replace only their pathId.
            if(isBizIndex){
                copyFromRelativePath = copyFromRelativePath.replace(String.valueOf(bizId),String.valueOf(exportBizId));
                copyFromRelativePath = copyFromRelativePath.replace(templateBO.getId(),exportTemplateId);
            }else {
                copyFromRelativePath = copyFromRelativePath.replace(templateBO.getPathId(), String.valueOf(businessDataBean.getRealId4Export(Long.valueOf(Long.parseLong(templateBO.getPathId())))));
            }
            String copyTo = copyToParentPath + File.separator;
            // Clients other than PC and MOBILE get no subfolder, so their files land directly
            // under customTemplate.
            if (client == CAPBusinessEnum.Platform.PC.getType()) {
                copyTo += PC;
            } else if (client == CAPBusinessEnum.Platform.MOBILE.getType()) {
                copyTo += MOBILE;
            }
            copyTo += File.separator + copyFromRelativePath;
            // A trailing separator is forced so that the config file name appended at the config
            // write forms a path inside this folder.
            copyTo = copyTo.endsWith(File.separator) ? copyTo : copyTo + File.separator;

            File copyFromFile = new File(copyFromBaseFolder);
            // A missing source folder is logged and skipped rather than failing the export. The
            // row for that template is still in the package.
            if(!copyFromFile.exists()){
                this.LOGGER.error("export file not exits " + copyFromFile.getAbsolutePath() + " " + templateBO.exportToJSon());
                continue;
            }
            FileUtil.copyDirectory(copyFromBaseFolder,copyTo);
            // id 有变化时需要修改导出的config.json
            if(!templateBO.getId().equals(exportTemplateId)){
                String baseConfigPath = CAPBusinessTemplateUtil.getTemplateConfigPath("base",templateBO,false);
                ConfigTemplateVO configTemplateVO = this.capBusinessTemplateManager.getConfigTemplateVO(baseConfigPath);
                if(configTemplateVO == null){
                    this.LOGGER.error("exportDataTemplateFile config.json is null." + baseConfigPath);
                    throw new BusinessException("exportDataTemplateFile config.json is null." + templateBO.getId() + " " + templateBO.getName());
                }
                configTemplateVO.setTemplateFolder(exportTemplateId);
                configTemplateVO.setTemplateId(exportTemplateId);
                CAPBusinessUtil.writeConfigJSON(copyTo + CAPBusinessConstant.DIST_STATIC_CONFIG_JSON,configTemplateVO.exportToMap());
            }
        }
        // 导出业务下的frame页面
        exportDataTemplateFrame(copyToParentPath,bizId,exportBizId);
    }

    /**
     * 导出业务下各端存在的 frame 文件夹
     * @param bizId
     */
    private void exportDataTemplateFrame(String copyToParentPath,Long bizId,Long exportBizId) throws IOException {
        CAPBusinessEnum.Platform[] platforms = CAPBusinessEnum.Platform.values();
        for(int i = 0; i < platforms.length; i++){
            String businessPath = CAPBusinessTemplateUtil.getBaseCustomTemplateBusinessFolder(bizId.toString(),platforms[i].getType());
            File frameFile = new File(businessPath + FRAME);
            if(frameFile.exists()){
                String copyFromRelativePath = CAPBusinessTemplateUtil.getBaseTemplateRelativePathByPath(platforms[i].getType(),frameFile.getAbsolutePath());
                copyFromRelativePath = copyFromRelativePath.replace(String.valueOf(bizId),String.valueOf(exportBizId));
                String copyTo = copyToParentPath + File.separator;
                if(platforms[i].getType() == CAPBusinessEnum.Platform.PC.getType()){
                    copyTo += PC;
                }else if(platforms[i].getType() == CAPBusinessEnum.Platform.MOBILE.getType()){
                    copyTo += MOBILE;
                }
                // This copies into copyTo + relative path without adding a trailing separator,
                // because the File overload of copyDirectory is used.
                FileUtil.copyDirectory(frameFile,new File(copyTo + File.separator + copyFromRelativePath));
            }
        }

    }

    /**
     * 重命名 导出文件夹中columns路径
     * @param businessDataBean
     * @param columnIds
     * @param configTemplateVO
     * @param copyTo
     */
    @Deprecated
    private void exportDataRenameColumnFolder(BusinessDataBean businessDataBean,Set<String> columnIds,ConfigTemplateVO configTemplateVO,String copyTo){
        if(Strings.isEmpty(configTemplateVO.getColumns())){
            return;
        }
        File columnFolder = new File(copyTo + COLUMNS);
        // list() is called again below, so the folder content is read twice. A folder that is
        // empty or missing returns without renaming.
        if(columnFolder.exists() && columnFolder.list().length > 0){
            String[] fileNames = columnFolder.list();
            for(int i = 0; i < fileNames.length; i++){
                if(columnIds.contains(fileNames[i])){
                    String exportId = businessDataBean.getRealId4Export(Long.parseLong(fileNames[i])).toString();
                    if(!fileNames[i].equals(exportId)){
                        File columnFile = new File(columnFolder,fileNames[i]);
                        columnFile.renameTo(new File(columnFolder,exportId));
                    }
                }
            }
        }
    }
    /**
     * Reads the "portal" section written by exportData and recreates it with new ids in four
     * stages: build BOs and ids, save rows, copy and rewrite static files, then copy to runtime,
     * back up and notify. Order matters throughout, because columns look up template ids, elements
     * look up column ids, and the file steps use the saved BOs and the filled id map.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void importData(BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException {
        //1 获取资源包和数据包的BO,还有所有者引用关系
        Map<String,Object> capBusinessPortalMap = (Map<String,Object>)dataMap.get("portal");
        // A package with no portal section leaves customTemplateMap untouched, so
        // rollBackImportData finds nothing to undo for this module.
        if(capBusinessPortalMap == null){
            return;
        }
        // Each of the four lists is expected to be present once "portal" exists, as exportData
        // always writes all four keys.
        List<Map<String,Object>> capBusinessTemplateMaps = (List<Map<String,Object>>)capBusinessPortalMap.get(TEMPLATES);
        List<Map<String,Object>> capBusinessColumnMaps = (List<Map<String,Object>>)capBusinessPortalMap.get(COLUMNS);
        List<Map<String,Object>> capBusinessElementMaps = (List<Map<String,Object>>)capBusinessPortalMap.get(ELEMENTS);
        List<Map<String,Object>> capBusinessConfigMaps = (List<Map<String,Object>>)capBusinessPortalMap.get(CONFIGS);
        // 2 生成新的ID
        Map<Long,Long> old2NewIdMap = businessDataBean.getOld2NewIdMap();
        // 构建 bo map为了以后回退
        List<CAPBusinessTemplateBO> capBusinessTemplateBOs = new ArrayList<CAPBusinessTemplateBO>();
        // Both hold the values of the last template processed. That is enough because export
        // writes one eggId for all templates. With no templates they stay null.
        Long newEggId = null;
        Long oldEggId = null;
        // 记录新的path和未做id变更的老pathid
        Map<String,Long> newPath2OldMap = new HashMap<String, Long>();
        User currentUser = AppContext.getCurrentUser();
        // One timestamp string and one user are used for every row created by this import.
        String nowDate = DateUtil.getDate(new Date(), "yyyy-MM-dd HH:mm:ss");
        for(Map<String,Object> map : capBusinessTemplateMaps){
            CAPBusinessTemplateBO capBusinessTemplateBO = new CAPBusinessTemplateBO();
            capBusinessTemplateBO.importFromJSon(map);
            Long oldTemplateId = Long.valueOf(capBusinessTemplateBO.getId());
            if(!businessDataBean.isExistIdMap(oldTemplateId)){
                old2NewIdMap.put(oldTemplateId, UUIDLong.longUUID());
            }
            // The new template id is set before newPath2OldMap is filled, so its key uses the new
            // template id, matching the key rebuilt in the file copy stage.
            capBusinessTemplateBO.setId(String.valueOf(old2NewIdMap.get(oldTemplateId)));
            Long eggId = Long.valueOf(capBusinessTemplateBO.getEggId());
            if(!businessDataBean.isExistIdMap(eggId)){
                old2NewIdMap.put(eggId,UUIDLong.longUUID());
            }
            newEggId = old2NewIdMap.get(eggId);
            oldEggId = eggId;
            capBusinessTemplateBO.setEggId(String.valueOf(old2NewIdMap.get(eggId)));
            Long oldPathId = Long.valueOf(capBusinessTemplateBO.getPathId());
            if(!businessDataBean.isExistIdMap(oldPathId)){
                old2NewIdMap.put(oldPathId,UUIDLong.longUUID());
            }
            newPath2OldMap.put(old2NewIdMap.get(oldPathId) + "_" + capBusinessTemplateBO.getId(),Integer.valueOf(capBusinessTemplateBO.getTemplateType()) == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType() ? oldTemplateId : oldPathId);
            capBusinessTemplateBO.setPathId(String.valueOf(old2NewIdMap.get(oldPathId)));
            capBusinessTemplateBO.setCreateMemberId(String.valueOf(currentUser.getId()));
            capBusinessTemplateBO.setModifyMemberId(String.valueOf(currentUser.getId()));
            capBusinessTemplateBO.setCreateDate(nowDate);
            capBusinessTemplateBO.setModifyDate(nowDate);

            // Authorization rows get fresh ids and point at the new template id. They travel on
            // the template BO, where redirectBusiness later picks them up.
            List<Map<String,Object>> authList = map.get(AUTHS) == null ? null :(List<Map<String,Object>>)map.get(AUTHS);
            if(Strings.isNotEmpty(authList)){
                List<CAPBusinessOrgBO> templateOrgs = new ArrayList<CAPBusinessOrgBO>();
                for(Map<String,Object> authMap : authList){
                    CAPBusinessOrgBO capBusinessOrgBO = new CAPBusinessOrgBO();
                    capBusinessOrgBO.importFromJSon(authMap);
                    capBusinessOrgBO.setId(String.valueOf(UUIDLong.longUUID()));
                    capBusinessOrgBO.setTemplateId(capBusinessTemplateBO.getId());
                    capBusinessOrgBO.setCreateMemberId(String.valueOf(currentUser.getId()));
                    capBusinessOrgBO.setCreateDate(nowDate);
                    templateOrgs.add(capBusinessOrgBO);
                }
                capBusinessTemplateBO.setCapBusinessOrgBOs(templateOrgs);
            }
            capBusinessTemplateBOs.add(capBusinessTemplateBO);
        }
        List<CAPBusinessColumnBO> capBusinessColumnBOs = new ArrayList<CAPBusinessColumnBO>();
        // Columns must come after templates: their templateId is looked up in old2NewIdMap, which
        // the template loop filled.
        for(Map<String,Object> map : capBusinessColumnMaps){
            CAPBusinessColumnBO capBusinessColumnBO = new CAPBusinessColumnBO();
            capBusinessColumnBO.importFromJSon(map);
            Long id = Long.valueOf(capBusinessColumnBO.getId());
            if(!businessDataBean.isExistIdMap(id)){
                old2NewIdMap.put(id,UUIDLong.longUUID());
            }
            old2NewIdMap.put(id,old2NewIdMap.get(id));
            capBusinessColumnBO.setId(String.valueOf(old2NewIdMap.get(id)));
            Long templateId = Long.valueOf(capBusinessColumnBO.getTemplateId());
            // The column's template reference is mapped through the entries created in the
            // template loop.
            capBusinessColumnBO.setTemplateId(String.valueOf(old2NewIdMap.get(templateId)));
            capBusinessColumnBO.setCreateMemberId(String.valueOf(currentUser.getId()));
            capBusinessColumnBO.setModifyMemberId(String.valueOf(currentUser.getId()));
            capBusinessColumnBO.setCreateDate(nowDate);
            capBusinessColumnBO.setModifyDate(nowDate);
            capBusinessColumnBOs.add(capBusinessColumnBO);
        }
        List<CAPBusinessElementBO> capBusinessElementBOs = new ArrayList<CAPBusinessElementBO>();
        // Each element always gets a fresh id, even if its old id was already mapped, and the
        // mapping is overwritten with that fresh id. Its columnId is mapped through the entries
        // made by the column loop.
        for(Map<String,Object> map : capBusinessElementMaps){
            CAPBusinessElementBO capBusinessElementBO = new CAPBusinessElementBO();
            capBusinessElementBO.importFromJSon(map);
            Long id = Long.valueOf(capBusinessElementBO.getId());
            Long newId = UUIDLong.longUUID();
            capBusinessElementBO.setId(String.valueOf(newId));
            old2NewIdMap.put(id,newId);
            Long columnId = Long.valueOf(capBusinessElementBO.getColumnId());
            capBusinessElementBO.setColumnId(String.valueOf(old2NewIdMap.get(columnId)));
            capBusinessElementBO.setCreateMemberId(String.valueOf(currentUser.getId()));
            capBusinessElementBO.setModifyMemberId(String.valueOf(currentUser.getId()));
            capBusinessElementBO.setCreateDate(nowDate);
            capBusinessElementBO.setModifyDate(nowDate);
            Map<String, Object> dataInfo = capBusinessElementBO.getDataInfo();
            // Long ids nested in the element's dataInfo are swapped for new ones as well, so that
            // data sources keep pointing at the imported objects.
            resetElementDataSource(dataInfo,businessDataBean);
            capBusinessElementBO.setDataInfo(dataInfo);
            capBusinessElementBOs.add(capBusinessElementBO);
        }
        List<CAPBusinessConfigBO> capBusinessConfigBOs = new ArrayList<CAPBusinessConfigBO>();
        // Config rows get fresh ids. Their pathId (a form id) follows an existing mapping when
        // another module already mapped that form; otherwise a new id is made.
        for(Map<String,Object> map : capBusinessConfigMaps){
            CAPBusinessConfigBO capBusinessConfigBO = new CAPBusinessConfigBO();
            capBusinessConfigBO.importFromJSon(map);
            capBusinessConfigBO.setId(String.valueOf(UUIDLong.longUUID()));
            Long pathId = Long.valueOf(capBusinessConfigBO.getPathId());
            if(!businessDataBean.isExistIdMap(pathId)){
                old2NewIdMap.put(pathId,UUIDLong.longUUID());
            }
            capBusinessConfigBO.setPathId(String.valueOf(old2NewIdMap.get(pathId)));
            capBusinessConfigBO.setCreateMemberId(String.valueOf(currentUser.getId()));
            capBusinessConfigBO.setModifyMemberId(String.valueOf(currentUser.getId()));
            capBusinessConfigBO.setCreateDate(nowDate);
            capBusinessConfigBO.setModifyDate(nowDate);
            capBusinessConfigBOs.add(capBusinessConfigBO);
        }
        // The BOs are recorded before they are saved, so a failure in any save below still leaves
        // rollBackImportData with the full list to delete.
        if(businessDataBean.getCustomTemplateMap() == null){
            businessDataBean.setCustomTemplateMap(new HashMap<String, Object>());
        }
        businessDataBean.getCustomTemplateMap().put(BIZ_ID,newEggId);
        businessDataBean.getCustomTemplateMap().put(TEMPLATES,capBusinessTemplateBOs);
        businessDataBean.getCustomTemplateMap().put(COLUMNS,capBusinessColumnBOs);
        businessDataBean.getCustomTemplateMap().put(ELEMENTS,capBusinessElementBOs);
        businessDataBean.getCustomTemplateMap().put(CONFIGS,capBusinessConfigBOs);
        // 3 入库
        this.capBusinessTemplateManager.saveCAPBusinessTemplateBOs(capBusinessTemplateBOs);
        this.capBusinessColumnManager.saveCAPBusinessColumnBOs(capBusinessColumnBOs);
        this.capBusinessElementManager.saveCAPBusinessElementBOs(capBusinessElementBOs);
        this.capBusinessConfigManager.insertCAPBusinessConfigBOs(capBusinessConfigBOs);
        this.LOGGER.info("ImportCustomTemplate info , templates size " + capBusinessTemplateBOs.size() + " , columns size " + capBusinessColumnBOs.size() + " , elements size "+capBusinessElementBOs.size() + " , configs size " + capBusinessConfigBOs.size());
        // 4 静态文件导入
        List<Long> needInitBackUpTemplateIds = new ArrayList<Long>();

        // hasCopyFrame makes sure the business frame folder is copied at most once, from the first
        // PC index template.
        String copyToPath = "";
        String copyFromRelativePath = "";
        boolean hasCopyFrame = false;
        for(CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOs){
            int templateType = Integer.valueOf(capBusinessTemplateBO.getTemplateType());
            int client = Integer.valueOf(capBusinessTemplateBO.getClient());
            // A blank frame type counts as NEED_FRAME, so such a template is not queued for the
            // initial backup.
            int frameType = Strings.isBlank(capBusinessTemplateBO.getFrameType()) ? CAPBusinessEnum.TemplateFrameType.NEED_FRAME.getType() : Integer.valueOf(capBusinessTemplateBO.getFrameType());
            copyToPath = "";
            // Any client that is not MOBILE reads from the pc folder of the package.
            copyFromRelativePath =  (client == CAPBusinessEnum.Platform.MOBILE.getType() ? MOBILE : PC) + File.separator;
            String pathIdKey = capBusinessTemplateBO.getPathId() + "_" + capBusinessTemplateBO.getId();
            String bizBase = CAPBusinessTemplateUtil.getBaseCustomTemplateTypeDataFolder(capBusinessTemplateBO.getEggId(),client,templateType);
            boolean isBizIndex = templateType == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType();
            // An index template is copied to the business's type folder plus its new id. Its
            // source is the old business path plus the old template id taken from newPath2OldMap.
            // Other templates go to the folder of their new pathId and are read from the folder of
            // the old pathId.
            if(isBizIndex){
                // 业务首页模板按模板id建立目录
                copyToPath =  bizBase + capBusinessTemplateBO.getId() + File.separator;
                copyFromRelativePath +=  CAPBusinessTemplateUtil.getOnlyRelativePath(String.valueOf(oldEggId),client,templateType) + newPath2OldMap.get(pathIdKey) + File.separator;
            }else{
                copyToPath =  CAPBusinessTemplateUtil.getBaseCustomTemplateTypeDataFolder(capBusinessTemplateBO.getPathId(),client,templateType);
                copyFromRelativePath +=  CAPBusinessTemplateUtil.getOnlyRelativePath(String.valueOf(newPath2OldMap.get(pathIdKey)),client,templateType);
            }
            // 从业务数据包的pc or mobile文件夹复制到静态文件夹中
            File srcFile = new File(businessDataBean.getCustomTemplateFolder(),copyFromRelativePath);
            File destFile = new File(copyToPath);
            try {
                // 复制业务门户模板的frame页面到base中
                if(!hasCopyFrame
                        && client == CAPBusinessEnum.Platform.PC.getType()
                        && templateType == CAPBusinessEnum.TemplateType.TP_BIZ_INDEX.getType()){
                    String frameFromRelativePath = (PC + File.separator) + CAPBusinessTemplateUtil.getOnlyRelativePath(String.valueOf(oldEggId),client,templateType) + FRAME;
                    File srcFrame = new File(businessDataBean.getCustomTemplateFolder(),frameFromRelativePath);
                    if(srcFrame.exists()){
                        FileUtil.copyDirectory(srcFrame,new File(bizBase + FRAME));
                    }
                    hasCopyFrame = true;
                }
                // A template whose folder is missing from the package is logged and skipped. Its
                // config is not rewritten and it is not queued for backup, but it is still in the
                // list copied to runtime.
                if(!srcFile.exists()){
                    this.LOGGER.error("ImportCustomTemplate src file is not exits " + capBusinessTemplateBO.getId() + " " + capBusinessTemplateBO.getName() + " " + srcFile.getAbsolutePath());
                    continue;
                }
                FileUtil.copyDirectory(srcFile,destFile);
                this.LOGGER.info("ImportCustomTemplate copy to base , src " + srcFile.getAbsolutePath());
                this.LOGGER.info("ImportCustomTemplate copy to base , dest "+ destFile.getAbsolutePath());
            }catch (IOException e){
                this.LOGGER.error("ImportCustomTemplate IOException ",e);
                throw new BusinessException(e.getMessage(),e);
            }
            // 导入后用新的id修改base中的config.json，之后再复制到runtime
            String baseConfigPath = CAPBusinessTemplateUtil.getTemplateConfigPath("base",capBusinessTemplateBO,false);
            ConfigTemplateVO configTemplateVO = this.capBusinessTemplateManager.getConfigTemplateVO(baseConfigPath);
            if(configTemplateVO == null){
                this.LOGGER.error("ImportCustomTemplate config.json is null." + baseConfigPath );
                continue;
            }
            // 修改文件名称也就是columnId
            // 添加json中的columnId
            Set<String> oldColumnIds = new HashSet<String>();
            if(Strings.isNotEmpty(configTemplateVO.getColumns())){
                for(ConfigColumnVO columnVO : configTemplateVO.getColumns()){
                    if(Strings.isNotBlank(columnVO.getColumnId())) {
                        oldColumnIds.add(columnVO.getColumnId());
                    }
                }
            }
            // Folders are renamed before the config ids are reset, so both the folder names and
            // the config end up using the same new column ids.
            importDataRenameColumnFolder(oldColumnIds,old2NewIdMap,copyToPath);
            this.capBusinessTemplateManager.resetTemplateConfigJSONIds(configTemplateVO,old2NewIdMap);
            CAPBusinessUtil.writeConfigJSON(baseConfigPath,configTemplateVO.exportToMap());
            // Templates marked NO_NEED_FRAME are gathered for the initial backup after the runtime
            // copy.
            if(frameType == CAPBusinessEnum.TemplateFrameType.NO_NEED_FRAME.getType()){
                needInitBackUpTemplateIds.add(Long.valueOf(capBusinessTemplateBO.getId()));
            }
        }
        try{
            // 复制所有的文件到运行时文件夹
            Long copyStartTime = System.currentTimeMillis();
            // One copy moves all imported templates from base to runtime for the new business id.
            // A failure there throws, which stops the backup and the cluster notice.
            CAPBusinessUtil.copyTemplatesFromBaseToRuntime(newEggId,capBusinessTemplateBOs,true);
            this.LOGGER.info("ImportCustomTemplate copy base files to runtime use time " + (System.currentTimeMillis() - copyStartTime) + " MS ,eggId " + newEggId + " , template size " + capBusinessTemplateBOs.size());
        }catch (IOException e){
            this.LOGGER.error("ImportCustomTemplate IOException . copy base to runtime .",e);
            throw new BusinessException(e.getMessage(),e);
        }
        // 5.backups首次生成
        capBusinessTemplateManager.execTemplateInitialBackup(needInitBackUpTemplateIds);
        // 通知集群业务导入事件
        capBusinessTemplateClusterManager.sendImportBusiness(newEggId);
    }

    /**
     * 按新的列id重命名columns下的列文件夹
     * @param oldColumnIds
     * @param old2NewIdMap
     * @param copyToPath
     */
    private void importDataRenameColumnFolder(Set<String> oldColumnIds,Map<Long,Long> old2NewIdMap,String copyToPath){
        if(Strings.isEmpty(oldColumnIds)){
            return;
        }
        File columnFolder = new File(copyToPath + (copyToPath.endsWith(File.separator) ? "" : File.separator) + COLUMNS);
        if(columnFolder.exists() && columnFolder.list().length > 0){
            String[] fileNames = columnFolder.list();
            for(int i = 0; i < fileNames.length; i++){
                if(oldColumnIds.contains(fileNames[i])){
                    Long newId = old2NewIdMap.get(Long.valueOf(fileNames[i]));
                    if(newId != null && !fileNames[i].equals(String.valueOf(newId))){
                        File columnFile = new File(columnFolder,fileNames[i]);
                        columnFile.renameTo(new File(columnFolder,String.valueOf(newId)));
                    }
                }
            }
        }
    }

    /**
     * 递归导入的dataInfo数据json
     * @param dataInfo
     * @param businessDataBean
     */
    private void resetElementDataSource(Map<String, Object> dataInfo, BusinessDataBean businessDataBean){
        if(dataInfo == null){
            return;
        }
        Iterator<String> iterator = dataInfo.keySet().iterator();
        while(iterator.hasNext()){
            String key = iterator.next();
            Object value = dataInfo.get(key);
            if(value == null){
                continue;
            }
            if(value instanceof String || value instanceof Long){
                Long oldId = null;
                if(value instanceof Long){
                    oldId = (Long)value;
                }else{
                    String valueStr = String.valueOf(value);
                    // Strings shorter than 15 characters are taken not to be ids, so small numbers
                    // such as counts or sizes are not remapped.
                    if(Strings.isBlank(valueStr) || valueStr.length() < 15){
                        continue;
                    }
                    try{
                        oldId = Long.parseLong(valueStr);
                    }catch (Exception e){
                        // 非数字的值不做替换
                    }
                }
                if(oldId != null && !oldId.equals(0L)){
                    Long newId = businessDataBean.genNewIdByOldId(oldId);
                    // put only replaces the value of a key that is already present. The new id is
                    // stored as a String even when the old value was a Long.
                    dataInfo.put(key,String.valueOf(newId));
                }
            }else if(value instanceof Map){
                resetElementDataSource((Map<String, Object>)value,businessDataBean);
            }
        }
    }

    /**
     * 回滚，删除导入的业务数据
     *
     * @param businessDataBean
     * @param directDeleteList
     * @throws BusinessException
     */
    @Override
    public void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException {
        if(businessDataBean.getCustomTemplateMap() == null || businessDataBean.getCustomTemplateMap().size() == 0){
            this.LOGGER.info("ImportCustomTemplate rollBackImportData , custom template is not do , continue other roolback");
            return;
        }
        Map<String, Object> map = businessDataBean.getCustomTemplateMap();
        Long bizId = map.get(BIZ_ID) == null ? null : (Long)map.get(BIZ_ID);
        List<CAPBusinessTemplateBO> capBusinessTemplateBOs = map.get(TEMPLATES) == null ? null : (List<CAPBusinessTemplateBO>)map.get(TEMPLATES);
        if(bizId == null || capBusinessTemplateBOs == null){
            this.LOGGER.info("ImportCustomTemplate rollBackImportData , custom template is null , continue other roolback");
            return;
        }
        this.capBusinessTemplateManager.deleteCAPBusinessTemplatesByBO(bizId,capBusinessTemplateBOs);
        // 删除 config数据
        List<CAPBusinessConfigBO> capBusinessConfigBOS = map.get(CONFIGS) == null ? null : (List<CAPBusinessConfigBO>)map.get(CONFIGS);
        if(capBusinessConfigBOS != null){
            CAPBusinessConfigManager capBusinessConfigManager = (CAPBusinessConfigManager)AppContext.getBean("capBusinessConfigManager");
            capBusinessConfigManager.deleteCAPBusinessConfigBOs(capBusinessConfigBOS);
        }
    }

    /**
     * 直接删除掉已经在导入过程中入库的业务数据
     *
     * @param bizConfigBean
     */
    @Override
    public void clearBusinessData(BizConfigBean bizConfigBean) {
        List<CAPBusinessTemplateBO> capBusinessTemplateBOs = this.capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizConfigBean.getId());
        try {
            this.capBusinessTemplateManager.deleteCAPBusinessTemplatesByBO(bizConfigBean.getId(), capBusinessTemplateBOs);
        }catch (BusinessException e){
            this.LOGGER.error("ImportCustomTemplate clearBusinessData is error ", e);
        }
    }

    /**
     * 判断数据 设置当前缓存业务对象 重定向单位ID，部门ID等的替换数据
     *
     * @param businessRedirectDataBean
     * @param businessDataBean
     * @throws BusinessException
     */
    @Override
    public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean) throws BusinessException {
        List<CAPBusinessTemplateBO> capBusinessTemplateBOS = (List<CAPBusinessTemplateBO>) businessDataBean.getCustomTemplateMap().get(TEMPLATES);
        Map<String,CAPBusinessOrgBO> idToOrgBos = new HashMap<String,CAPBusinessOrgBO>();
        if (Strings.isNotEmpty(capBusinessTemplateBOS)) {
            OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS) {
                List<CAPBusinessOrgBO> capBusinessOrgBOS = capBusinessTemplateBO.getCapBusinessOrgBOs();
                if (Strings.isNotEmpty(capBusinessOrgBOS)) {
                    for (CAPBusinessOrgBO capBusinessOrgBO : capBusinessOrgBOS) {
                        String orgType = capBusinessOrgBO.getOrgType();
                        String orgId = capBusinessOrgBO.getOrgId();
                        String orgName = capBusinessOrgBO.getOrgName();
                        // 判断是否存在当前系统中存在
                        V3xOrgEntity v3xOrgEntity = orgManager.getEntity(orgType, Long.valueOf(orgId));
                        if (v3xOrgEntity != null) {
                            // 如果不用显示给用户
                            idToOrgBos.put(capBusinessOrgBO.getId(),capBusinessOrgBO);
                            continue;
                        }
                        String key = BusinessRedirectDataBean.createKey(orgType, orgName);
                        BusinessRedirectResultBean4Authorization authorization = new BusinessRedirectResultBean4Authorization();
                        authorization.setAuthorizationType(BusinessRedirectResultBean4Authorization.AuthorizationType.CUSTOM_TEMPLATE.name());
                        authorization.setTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
                        // sourceId is the new authorization row id, which is the same key used in
                        // idToOrgBos, so mergeRedirectData can find the row again.
                        authorization.setSourceId(Long.valueOf(capBusinessOrgBO.getId()));
                        authorization.setOldValue4Show(orgName);
                        authorization.setOldValue4System(orgId);
                        authorization.setOrgType(orgType);
                        businessRedirectDataBean.addResultBean(key, authorization);
                        // 添加重定向说明
                        Map<String, String> valueMap = new HashMap<String, String>();
                        valueMap.put(BusinessEnums.AuthorizationDetailKey.LOCATION.getKey(), "授权明细");
                        valueMap.put(BusinessEnums.AuthorizationDetailKey.TYPE.getKey(), "门户模板");
                        valueMap.put(BusinessEnums.AuthorizationDetailKey.AUTH_ITEM.getKey(), capBusinessTemplateBO.getName());
                        // The detail map carries fixed labels for location and type plus the
                        // template name, shown to the user for this redirect key.
                        businessRedirectDataBean.addRedirectDetail(key, authorization.getCategory(), valueMap);
                        idToOrgBos.put(capBusinessOrgBO.getId(),capBusinessOrgBO);
                    }
                }
            }
        }
        // 缓存数据中信息
        AppContext.putSessionContext(AppContext.currentUserId() + "_import_custom_template_orgs",idToOrgBos);
    }

    /**
     * 将重定向结果中门户模板授权的新值写回缓存的授权对象
     *
     * @param redirectData
     * @param bizConfigBean
     * @throws BusinessException
     */
    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean) throws BusinessException {
        List<Map<String, Object>> authList = redirectData.get("authorization");
        Map<String,CAPBusinessOrgBO> idToOrgBos = (Map<String,CAPBusinessOrgBO>)AppContext.getSessionContext(AppContext.currentUserId() + "_import_custom_template_orgs");
        if(Strings.isNotEmpty(authList) && idToOrgBos != null){
            for(Map<String, Object> authMap : authList){
                String authorizationType = CAPParamUtil.getString(authMap,"authorizationType");
                if(BusinessRedirectResultBean4Authorization.AuthorizationType.CUSTOM_TEMPLATE.name().equals(authorizationType)){
                    String newValue4Show = CAPParamUtil.getString(authMap,"newValue4Show");
                    String newValue4System = CAPParamUtil.getString(authMap,"newValue4System");
                    String sourceId = CAPParamUtil.getString(authMap,"sourceId");
                    String orgType = CAPParamUtil.getString(authMap,"orgType");
                    CAPBusinessOrgBO capBusinessOrgBO = idToOrgBos.get(sourceId);
                    if(capBusinessOrgBO != null){
                        capBusinessOrgBO.setOrgId(newValue4System);
                        capBusinessOrgBO.setOrgType(orgType);
                        capBusinessOrgBO.setOrgName(newValue4Show);
                    }
                }
            }
        }
    }

    /**
     * 完成重定向，保存授权信息并构建M3
     *
     * @param bizConfigBean
     * @throws BusinessException
     */
    @Override
    public void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException {
        String sessionKey = AppContext.currentUserId() + "_import_custom_template_orgs";
        Map<String,CAPBusinessOrgBO> idToOrgBos = (Map<String,CAPBusinessOrgBO>)AppContext.getSessionContext(sessionKey);
        if(idToOrgBos != null){
            List<CAPBusinessOrgBO> capBusinessOrgBOS = new ArrayList<CAPBusinessOrgBO>();
            if(idToOrgBos.values() != null) {
                capBusinessOrgBOS.addAll(idToOrgBos.values());
            }
            if(capBusinessOrgBOS.size() > 0) {
                this.LOGGER.info("ImportCustomTemplate auth bo size " + capBusinessOrgBOS.size());
                this.capBusinessTemplateOrgManager.saveCAPBusinessTemplateOrgs(capBusinessOrgBOS);
                AppContext.removeSessionArrribute(sessionKey);
            }
        }
        buildM3(bizConfigBean.getId());
    }

    /**
     * Builds the M3 apps of the given business, logging before and after so the build time can be
     * read from the log.
     */
    private void buildM3(Long bizId){
        // 按业务构建M3应用
        this.LOGGER.info("ImportCustomTemplate begin build m3 , eggId " + bizId);
        CAPBuildM3Util.buildM3AppsByBizId(bizId,true);
        this.LOGGER.info("ImportCustomTemplate end build m3 , eggId " + bizId);
    }

    /**
     * Setters used to wire the managers. Every method above reads these fields without checking
     * for null.
     */
    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setCapBusinessColumnManager(CAPBusinessColumnManager capBusinessColumnManager) {
        this.capBusinessColumnManager = capBusinessColumnManager;
    }

    public void setCapBusinessElementManager(CAPBusinessElementManager capBusinessElementManager) {
        this.capBusinessElementManager = capBusinessElementManager;
    }

    public void setCapBusinessConfigManager(CAPBusinessConfigManager capBusinessConfigManager) {
        this.capBusinessConfigManager = capBusinessConfigManager;
    }

    public void setCapBusinessTemplateOrgManager(CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager) {
        this.capBusinessTemplateOrgManager = capBusinessTemplateOrgManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setCapBusinessTemplateClusterManager(CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager) {
        this.capBusinessTemplateClusterManager = capBusinessTemplateClusterManager;
    }

}
