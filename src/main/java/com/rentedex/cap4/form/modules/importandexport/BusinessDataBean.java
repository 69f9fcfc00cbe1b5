package com.rentedex.cap4.form.modules.importandexport;

import java.util.ArrayList;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.ctp.form.modules.bizmap.BizMapBo;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import java.io.File;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import java.util.Map;
import java.util.Set;

public class BusinessDataBean {

    private BizConfigBean bizConfigBean;
    private Boolean resetId;
    private BusinessEnums.ExportType exportType;
    private Map<String, String> oldAndNewStringMap = new HashMap<String, String>();
    private List<FormBean> formBeanList = new ArrayList<FormBean>();
    private List<FormTriggerBean> triggerBeanList = new ArrayList<FormTriggerBean>();
    private List<FormSerialNumber> formSerialNumberList = new ArrayList<FormSerialNumber>();
    private Map<String,Object> customTemplateMap = new HashMap<String,Object>();
    private List<FormRelationshipBean> relationshipBeanList = new ArrayList<FormRelationshipBean>();
    private List<CtpEnum> ctpEnumList = new ArrayList<CtpEnum>();
    private List<Object> ctpEnumItemList = new ArrayList<Object>();
    private Map<String,Object> params = new HashMap<String,Object>();
    private List<Object> conflictMappingList = new ArrayList<Object>();
    private String zipFolder;
    private Map<Long, Long> old2NewIdMap = new HashMap<Long, Long>();
    private List<Long> importFileSet = new ArrayList<Long>();
    private Object enumMapOld2New;
    private List<BizMapBo> bizMapBoList = new ArrayList<BizMapBo>();
    private MagicImportResult magicImportResultInfo;
    private Set<Long> enumsId = new HashSet<Long>();
    private Map<String,String> attNameMapping = new HashMap<String,String>();
    private File attachmentFolder;
    private List<CtpEnumItem> imageEnumItem = new ArrayList<CtpEnumItem>();
    private String from;
    private List<FormCustomFunction> formCustomFunctionList = new ArrayList<FormCustomFunction>();
    private List<Object> formModuleAuthList = new ArrayList<Object>();
    private File customTemplateFolder;
    private List<Object> singleHandFormulaList = new ArrayList<Object>();
    private List<FormBean> upgradeFormList = new ArrayList<FormBean>();
    private List<Object> customCtrlMapList = new ArrayList<Object>();
    private Map<String, List<Long>> unifiedExportAttachment = new HashMap<String, List<Long>>();
    private int importFormType;
    private boolean mallApp;
    private List<Object> oldNoNewList = new ArrayList<Object>();
    private String setupType;
    private File viewFolder;
    private Map<String,Object> rootMap = new HashMap<String,Object>();
    private List<CapBizConfigItem> bizConfigItemList = new ArrayList<CapBizConfigItem>();
    private List<Object> ctpFormulaList = new ArrayList<Object>();
    private List<Object> ctpFormulaConditionList = new ArrayList<Object>();
    private List<Map<String,String>> needReplaceInfos = new ArrayList<Map<String,String>>();
    private List<Map<String, String>> enumDetail4Display = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> serialNumDetail4Display = new ArrayList<Map<String, String>>();

    public BizConfigBean getBizConfigBean() {
        return bizConfigBean;
    }

    public void setBizConfigBean(BizConfigBean bizConfigBean) {
        this.bizConfigBean = bizConfigBean;
    }

    public Boolean isResetId() {
        return resetId;
    }

    public void setResetId(Boolean resetId) {
        this.resetId = resetId;
    }

    public BusinessEnums.ExportType getExportType() {
        return exportType;
    }

    public void setExportType(BusinessEnums.ExportType exportType) {
        this.exportType = exportType;
    }

    public Map<String, String> getOldAndNewStringMap() {
        return oldAndNewStringMap;
    }

    public void setOldAndNewStringMap(Map<String, String> oldAndNewStringMap) {
        this.oldAndNewStringMap = oldAndNewStringMap;
    }

    public List<FormBean> getFormBeanList() {
        return formBeanList;
    }

    public void setFormBeanList(List<FormBean> formBeanList) {
        this.formBeanList = formBeanList;
    }

    public List<FormTriggerBean> getTriggerBeanList() {
        return triggerBeanList;
    }

    public void setTriggerBeanList(List<FormTriggerBean> triggerBeanList) {
        this.triggerBeanList = triggerBeanList;
    }

    public List<FormSerialNumber> getFormSerialNumberList() {
        return formSerialNumberList;
    }

    public void setFormSerialNumberList(List<FormSerialNumber> formSerialNumberList) {
        this.formSerialNumberList = formSerialNumberList;
    }

    public Map<String,Object> getCustomTemplateMap() {
        return customTemplateMap;
    }

    public void setCustomTemplateMap(Map<String,Object> customTemplateMap) {
        this.customTemplateMap = customTemplateMap;
    }

    public List<FormRelationshipBean> getRelationshipBeanList() {
        return relationshipBeanList;
    }

    public void setRelationshipBeanList(List<FormRelationshipBean> relationshipBeanList) {
        this.relationshipBeanList = relationshipBeanList;
    }

    public List<CtpEnum> getCtpEnumList() {
        return ctpEnumList;
    }

    public void setCtpEnumList(List<CtpEnum> ctpEnumList) {
        this.ctpEnumList = ctpEnumList;
    }

    public List<Object> getCtpEnumItemList() {
        return ctpEnumItemList;
    }

    public void setCtpEnumItemList(List<Object> ctpEnumItemList) {
        this.ctpEnumItemList = ctpEnumItemList;
    }

    public Map<String,Object> getParams() {
        return params;
    }

    public void setParams(Map<String,Object> params) {
        this.params = params;
    }

    public List<Object> getConflictMappingList() {
        return conflictMappingList;
    }

    public void setConflictMappingList(List<Object> conflictMappingList) {
        this.conflictMappingList = conflictMappingList;
    }

    public String getZipFolder() {
        return zipFolder;
    }

    public void setZipFolder(String zipFolder) {
        this.zipFolder = zipFolder;
    }

    public Map<Long, Long> getOld2NewIdMap() {
        return old2NewIdMap;
    }

    public void setOld2NewIdMap(Map<Long, Long> old2NewIdMap) {
        this.old2NewIdMap = old2NewIdMap;
    }

    public List<Long> getImportFileSet() {
        return importFileSet;
    }

    public void setImportFileSet(List<Long> importFileSet) {
        this.importFileSet = importFileSet;
    }

    public Object getEnumMapOld2New() {
        return enumMapOld2New;
    }

    public void setEnumMapOld2New(Object enumMapOld2New) {
        this.enumMapOld2New = enumMapOld2New;
    }

    public List<BizMapBo> getBizMapBoList() {
        return bizMapBoList;
    }

    public void setBizMapBoList(List<BizMapBo> bizMapBoList) {
        this.bizMapBoList = bizMapBoList;
    }

    public MagicImportResult getMagicImportResultInfo() {
        return magicImportResultInfo;
    }

    public void setMagicImportResultInfo(MagicImportResult magicImportResultInfo) {
        this.magicImportResultInfo = magicImportResultInfo;
    }

    public Set<Long> getEnumsId() {
        return enumsId;
    }

    public void setEnumsId(Set<Long> enumsId) {
        this.enumsId = enumsId;
    }

    public Map<String,String> getAttNameMapping() {
        return attNameMapping;
    }

    public void setAttNameMapping(Map<String,String> attNameMapping) {
        this.attNameMapping = attNameMapping;
    }

    public File getAttachmentFolder() {
        return attachmentFolder;
    }

    public void setAttachmentFolder(File attachmentFolder) {
        this.attachmentFolder = attachmentFolder;
    }

    public List<CtpEnumItem> getImageEnumItem() {
        return imageEnumItem;
    }

    public void setImageEnumItem(List<CtpEnumItem> imageEnumItem) {
        this.imageEnumItem = imageEnumItem;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public List<FormCustomFunction> getFormCustomFunctionList() {
        return formCustomFunctionList;
    }

    public void setFormCustomFunctionList(List<FormCustomFunction> formCustomFunctionList) {
        this.formCustomFunctionList = formCustomFunctionList;
    }

    public List<Object> getFormModuleAuthList() {
        return formModuleAuthList;
    }

    public void setFormModuleAuthList(List<Object> formModuleAuthList) {
        this.formModuleAuthList = formModuleAuthList;
    }

    public File getCustomTemplateFolder() {
        return customTemplateFolder;
    }

    public void setCustomTemplateFolder(File customTemplateFolder) {
        this.customTemplateFolder = customTemplateFolder;
    }

    public List<Object> getSingleHandFormulaList() {
        return singleHandFormulaList;
    }

    public void setSingleHandFormulaList(List<Object> singleHandFormulaList) {
        this.singleHandFormulaList = singleHandFormulaList;
    }

    public List<FormBean> getUpgradeFormList() {
        return upgradeFormList;
    }

    public void setUpgradeFormList(List<FormBean> upgradeFormList) {
        this.upgradeFormList = upgradeFormList;
    }

    public List<Object> getCustomCtrlMapList() {
        return customCtrlMapList;
    }

    public void setCustomCtrlMapList(List<Object> customCtrlMapList) {
        this.customCtrlMapList = customCtrlMapList;
    }

    public Map<String, List<Long>> getUnifiedExportAttachment() {
        return unifiedExportAttachment;
    }

    public void setUnifiedExportAttachment(Map<String, List<Long>> unifiedExportAttachment) {
        this.unifiedExportAttachment = unifiedExportAttachment;
    }

    public int getImportFormType() {
        return importFormType;
    }

    public void setImportFormType(int importFormType) {
        this.importFormType = importFormType;
    }

    public boolean isMallApp() {
        return mallApp;
    }

    public void setMallApp(boolean mallApp) {
        this.mallApp = mallApp;
    }

    public List<Object> getOldNoNewList() {
        return oldNoNewList;
    }

    public void setOldNoNewList(List<Object> oldNoNewList) {
        this.oldNoNewList = oldNoNewList;
    }

    public String getSetupType() {
        return setupType;
    }

    public void setSetupType(String setupType) {
        this.setupType = setupType;
    }

    public File getViewFolder() {
        return viewFolder;
    }

    public void setViewFolder(File viewFolder) {
        this.viewFolder = viewFolder;
    }

    public Map<String,Object> getRootMap() {
        return rootMap;
    }

    public void setRootMap(Map<String,Object> rootMap) {
        this.rootMap = rootMap;
    }

    public List<CapBizConfigItem> getBizConfigItemList() {
        return bizConfigItemList;
    }

    public void setBizConfigItemList(List<CapBizConfigItem> bizConfigItemList) {
        this.bizConfigItemList = bizConfigItemList;
    }

    public List<Object> getCtpFormulaList() {
        return ctpFormulaList;
    }

    public void setCtpFormulaList(List<Object> ctpFormulaList) {
        this.ctpFormulaList = ctpFormulaList;
    }

    public List<Object> getCtpFormulaConditionList() {
        return ctpFormulaConditionList;
    }

    public void setCtpFormulaConditionList(List<Object> ctpFormulaConditionList) {
        this.ctpFormulaConditionList = ctpFormulaConditionList;
    }

    public List<Map<String,String>> getNeedReplaceInfos() {
        return needReplaceInfos;
    }

    public void setNeedReplaceInfos(List<Map<String,String>> needReplaceInfos) {
        this.needReplaceInfos = needReplaceInfos;
    }

    public List<Map<String, String>> getEnumDetail4Display() {
        return enumDetail4Display;
    }

    public void setEnumDetail4Display(List<Map<String, String>> enumDetail4Display) {
        this.enumDetail4Display = enumDetail4Display;
    }

    public List<Map<String, String>> getSerialNumDetail4Display() {
        return serialNumDetail4Display;
    }

    public void setSerialNumDetail4Display(List<Map<String, String>> serialNumDetail4Display) {
        this.serialNumDetail4Display = serialNumDetail4Display;
    }
}
