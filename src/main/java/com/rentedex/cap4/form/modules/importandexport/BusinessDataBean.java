/*
 * Holds the shared working state of one business package export or import. This covers the app,
 * its forms, triggers, enums, formulas and serial numbers, the folders and flags, and the maps
 * that turn old ids, texts, enum ids and file ids into the ones this system uses. Managers pass
 * one instance from step to step. Every collection starts empty, and its getter returns the live
 * object, so steps fill it in place. An id must be given through genNewIdByOldId or
 * addOldAndNewIdMap before getNewIdByOldId, isExistIdMap or getRealId4Export read it; otherwise
 * those readers simply return the old id.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.po.CapConflictMapping;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.form.modules.bizmap.BizMapBo;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.po.CtpFormulaCondition;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.util.UUIDLong;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BusinessDataBean {

    private BizConfigBean bizConfigBean;
    /**
     * Chooses the conflict flag that the one-argument genNewIdByOldId passes on. When true, each
     * old id that has no mapping yet gets a generated id; when false, it keeps its own id.
     */
    private boolean resetId;
    /**
     * Holds a BusinessEnums.ExportType constant, APPLICATION or FORM, and stays null until a step
     * sets it.
     */
    private BusinessEnums.ExportType exportType;
    /**
     * Maps old text to new text. The lookup getOldAndNewStringMap(String) returns the old text
     * when there is no entry, so a missing entry means the text is unchanged. The overload with no
     * argument returns the map itself.
     */
    private Map<String, String> oldAndNewStringMap = new HashMap<String, String>();
    /**
     * Has no setter, so steps add to the list the getter returns, or call addFormBean, which drops
     * nulls.
     */
    private List<FormBean> formBeanList = new ArrayList<FormBean>();
    private List<FormTriggerBean> triggerBeanList = new ArrayList<FormTriggerBean>();
    private List<FormSerialNumber> formSerialNumberList = new ArrayList<FormSerialNumber>();
    private Map<String,Object> customTemplateMap = new HashMap<String,Object>();
    private List<FormRelationshipBean> relationshipBeanList = new ArrayList<FormRelationshipBean>();
    private List<CtpEnum> ctpEnumList = new ArrayList<CtpEnum>();
    private List<CtpEnumItem> ctpEnumItemList = new ArrayList<CtpEnumItem>();
    private Map<String,Object> params = new HashMap<String,Object>();
    private List<CapConflictMapping> conflictMappingList = new ArrayList<CapConflictMapping>();
    private String zipFolder;
    /**
     * Maps each old id to the id it was given. Only genNewIdByOldId and addOldAndNewIdMap write to
     * it, and several lookups read it back.
     */
    private Map<Long, Long> old2NewIdMap = new HashMap<Long, Long>();
    private Set<Long> importFileSet = new HashSet<Long>();
    /**
     * Maps old enum ids to new ones. There is no lookup that falls back to the old id, so readers
     * go to the map from getEnumMapOld2New directly.
     */
    private Map<String, String> enumMapOld2New = new HashMap<String, String>();
    private List<BizMapBo> bizMapBoList = new ArrayList<BizMapBo>();
    private MagicImportResult magicImportResultInfo;
    /**
     * addEnumsId skips null ids, and being a set it keeps each enum id only once.
     */
    private Set<Long> enumsId = new HashSet<Long>();
    private Map<String,String> attNameMapping = new HashMap<String,String>();
    private File attachmentFolder;
    private List<CtpEnumItem> imageEnumItem = new ArrayList<CtpEnumItem>();
    private String from;
    private List<FormCustomFunction> formCustomFunctionList = new ArrayList<FormCustomFunction>();
    private List<FormModuleAuth> formModuleAuthList = new ArrayList<FormModuleAuth>();
    private File customTemplateFolder;
    private List<CtpFormula> singleHandFormulaList = new ArrayList<CtpFormula>();
    private List<FormBean> upgradeFormList = new ArrayList<FormBean>();
    private List<Map<String, Object>> customCtrlMapList = new ArrayList<Map<String, Object>>();
    /**
     * Maps a file kind to its file ids. Each list holds no duplicates and exists only once it has
     * at least one id.
     */
    private Map<String, List<Long>> unifiedExportAttachment = new HashMap<String, List<Long>>();
    private int importFormType;
    private boolean mallApp;
    private List<Long> oldNoNewList = new ArrayList<Long>();
    private String setupType;
    private File viewFolder;
    private Map<String,Object> rootMap = new HashMap<String,Object>();
    private List<CapBizConfigItem> bizConfigItemList = new ArrayList<CapBizConfigItem>();
    private List<CtpFormula> ctpFormulaList = new ArrayList<CtpFormula>();
    private List<CtpFormulaCondition> ctpFormulaConditionList = new ArrayList<CtpFormulaCondition>();
    /**
     * Like the two display lists below, it keeps entries in the order they were added, duplicates
     * included.
     */
    private List<Map<String,String>> needReplaceInfos = new ArrayList<Map<String,String>>();
    private List<Map<String, String>> enumDetail4Display = new ArrayList<Map<String, String>>();
    private List<Map<String, String>> serialNumDetail4Display = new ArrayList<Map<String, String>>();

    public BizConfigBean getBizConfigBean() {
        return bizConfigBean;
    }

    public void setBizConfigBean(BizConfigBean bizConfigBean) {
        this.bizConfigBean = bizConfigBean;
    }

    public boolean isResetId() {
        return resetId;
    }

    public void setResetId(boolean resetId) {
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

    public List<FormBean> getFormBeanList() {
        return formBeanList;
    }

    public List<FormTriggerBean> getTriggerBeanList() {
        return triggerBeanList;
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

    public List<CtpEnum> getCtpEnumList() {
        return ctpEnumList;
    }

    public List<CtpEnumItem> getCtpEnumItemList() {
        return ctpEnumItemList;
    }

    public Map<String,Object> getParams() {
        return params;
    }

    public void setParams(Map<String,Object> params) {
        this.params = params;
    }

    public List<CapConflictMapping> getConflictMappingList() {
        return conflictMappingList;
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

    public Set<Long> getImportFileSet() {
        return importFileSet;
    }

    public Map<String, String> getEnumMapOld2New() {
        return enumMapOld2New;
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

    public List<FormModuleAuth> getFormModuleAuthList() {
        return formModuleAuthList;
    }

    public File getCustomTemplateFolder() {
        return customTemplateFolder;
    }

    public void setCustomTemplateFolder(File customTemplateFolder) {
        this.customTemplateFolder = customTemplateFolder;
    }

    public List<CtpFormula> getSingleHandFormulaList() {
        return singleHandFormulaList;
    }

    public List<FormBean> getUpgradeFormList() {
        return upgradeFormList;
    }

    public List<Map<String, Object>> getCustomCtrlMapList() {
        return customCtrlMapList;
    }

    public Map<String, List<Long>> getUnifiedExportAttachment() {
        return unifiedExportAttachment;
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

    public List<Long> getOldNoNewList() {
        return oldNoNewList;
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

    public void setRootMap(Map<String,Object> rootMap) {
        this.rootMap = rootMap;
    }

    public List<CapBizConfigItem> getBizConfigItemList() {
        return bizConfigItemList;
    }

    public void setBizConfigItemList(List<CapBizConfigItem> bizConfigItemList) {
        this.bizConfigItemList = bizConfigItemList;
    }

    public List<CtpFormula> getCtpFormulaList() {
        return ctpFormulaList;
    }

    public void setCtpFormulaList(List<CtpFormula> ctpFormulaList) {
        this.ctpFormulaList = ctpFormulaList;
    }

    public List<CtpFormulaCondition> getCtpFormulaConditionList() {
        return ctpFormulaConditionList;
    }

    public void setCtpFormulaConditionList(List<CtpFormulaCondition> ctpFormulaConditionList) {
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

    public List<Map<String, String>> getSerialNumDetail4Display() {
        return serialNumDetail4Display;
    }

    /**
     * Is final and is written only by addNewFileId and read only by getNewFileID.
     */
    private final Map<String, String> fileIdMap = new HashMap<String, String>();
    private final Map<String, String> fieldBeanMap = new HashMap<String, String>();

    /**
     * The id the import gives an object of the package: a new one when ids are reset, else the
     * old one; the same every time for the same old id.
     */
    public Long genNewIdByOldId(Long oldId) {
        // Passes resetId as the conflict flag and never renews, so the first call for an old id
        // fixes the mapping. With resetId true, two calls for id 5 both return the same generated
        // id.
        return genNewIdByOldId(oldId, resetId, false);
    }

    /**
     * The id the import gives an object: a new one when it {@code conflict}s with an object of this
     * system, else the old one. Once given, the id stays the same, unless {@code renew} asks for
     * the mapping to be made again.
     */
    public Long genNewIdByOldId(Long oldId, boolean conflict, boolean renew) {
        // A null old id gives null and records nothing.
        if (oldId == null) {
            return null;
        }
        // An existing mapping wins unless renew is set. With renew and conflict both true, an old
        // id already mapped gets a new generated id that replaces the earlier one.
        if (!renew && old2NewIdMap.containsKey(oldId)) {
            return old2NewIdMap.get(oldId);
        }
        // Without a conflict the old id maps to itself, and that mapping is still stored. For
        // example, 42 becomes 42 → 42, so isExistIdMap(42) returns true afterwards.
        Long newId = conflict ? Long.valueOf(UUIDLong.longUUID()) : oldId;
        // Replaces any earlier entry, which is how renew takes effect.
        old2NewIdMap.put(oldId, newId);
        return newId;
    }

    /** The id given to an old id, or the old id when none was given. */
    public Long getNewIdByOldId(Long oldId) {
        if (oldId == null) {
            return null;
        }
        // Never generates an id. It only reads what genNewIdByOldId or addOldAndNewIdMap stored
        // earlier.
        Long newId = old2NewIdMap.get(oldId);
        // Falls back to the old id. For example, 7 with no mapping gives 7, and 7 mapped to 9
        // gives 9.
        return newId == null ? oldId : newId;
    }

    /** Whether an id was given to the old id. */
    public boolean isExistIdMap(Long oldId) {
        // Tests for the key only, so an id that genNewIdByOldId mapped to itself counts as mapped.
        return oldId != null && old2NewIdMap.containsKey(oldId);
    }

    /** Records the id given to an old id. */
    public void addOldAndNewIdMap(Long oldId, Long newId) {
        // Overwrites any mapping given before, and a null old id is ignored. Unlike
        // genNewIdByOldId, this stores the new id exactly as the caller gives it.
        if (oldId != null) {
            old2NewIdMap.put(oldId, newId);
        }
    }

    /**
     * The id an object is exported under: the mapped id when one was recorded (the package
     * keeps the ids the objects were given), else the id itself.
     */
    public Long getRealId4Export(Long id) {
        // Shares the same fallback as getNewIdByOldId, so an id that was never mapped is exported
        // unchanged.
        return getNewIdByOldId(id);
    }

    public void addOldAndNewStringMap(String oldValue, String newValue) {
        // A later call with the same old text replaces the new text recorded before.
        oldAndNewStringMap.put(oldValue, newValue);
    }

    /** The new text for an old one (table names, variable names …), or the old one. */
    public String getOldAndNewStringMap(String oldValue) {
        // A lookup of "T1" with no entry returns "T1". After addOldAndNewStringMap("T1", "T2"),
        // the same lookup returns "T2".
        String v = oldAndNewStringMap.get(oldValue);
        return v == null ? oldValue : v;
    }

    public void addEnumMapOld2New(String oldId, String newId) {
        enumMapOld2New.put(oldId, newId);
    }

    public void addCapConflictMapping(CapConflictMapping mapping) {
        // Mappings are kept in order, duplicates included. Their bizId is filled in only by
        // refreshConfigId4ConflictMapping.
        conflictMappingList.add(mapping);
    }

    /** Gives every conflict mapping the (final) id of the imported app. */
    public void refreshConfigId4ConflictMapping() {
        // Reads the app id at the moment of the call, so call this after the app's final id is set
        // on bizConfigBean. With no app set, every mapping gets a null bizId.
        Long bizId = bizConfigBean == null ? null : bizConfigBean.getId();
        for (CapConflictMapping m : conflictMappingList) {
            m.setBizId(bizId);
        }
    }

    public void addCtpEnumList(CtpEnum ctpEnum) {
        ctpEnumList.add(ctpEnum);
    }

    /** The enum of the package with the given id, or null. */
    public CtpEnum getCtpEnumById(long enumId) {
        // Scans the list in order and returns the first enum whose id equals enumId. Enums with no
        // id are skipped, so unboxing them cannot throw.
        for (CtpEnum e : ctpEnumList) {
            if (e.getId() != null && e.getId().longValue() == enumId) {
                return e;
            }
        }
        return null;
    }

    public void addEnumsId(Long enumId) {
        if (enumId != null) {
            enumsId.add(enumId);
        }
    }

    /** Records a file (attachment, image) of the given kind that the package must carry. */
    public void addUnifiedExportAttachment(String type, Long fileId) {
        // A null file id is dropped before any list is created for its kind.
        if (fileId == null) {
            return;
        }
        List<Long> ids = unifiedExportAttachment.get(type);
        // Creates the list for a kind on first use and stores it in the map, so later adds for
        // that kind go to the same list.
        if (ids == null) {
            ids = new ArrayList<Long>();
            unifiedExportAttachment.put(type, ids);
        }
        // Keeps each list free of duplicates with a linear search per add. Adding file 7 twice
        // under one kind leaves [7].
        if (!ids.contains(fileId)) {
            ids.add(fileId);
        }
    }

    public void addNewFileId(String oldId, String newId) {
        fileIdMap.put(oldId, newId);
    }

    /** The id the import gave a file of the package, or null. */
    public String getNewFileID(String oldId) {
        // Unlike getNewIdByOldId, there is no fallback here: an unknown file id gives null.
        return fileIdMap.get(oldId);
    }

    public void addEnumDetail4Display(Map<String, String> detail) {
        enumDetail4Display.add(detail);
    }

    public void addSerialNumDetail4Display(Map<String, String> detail) {
        serialNumDetail4Display.add(detail);
    }

    /** Records the field name of a field id (mapping key). */
    public void addFieldBeanMap(String key, String fieldName) {
        // A later call with the same key replaces the field name recorded before.
        fieldBeanMap.put(key, fieldName);
    }

    public void addFormModuleAuth(FormModuleAuth moduleAuth) {
        formModuleAuthList.add(moduleAuth);
    }

    public void addFormBean(FormBean formBean) {
        // Null forms are skipped, so formBeanList never holds null through this method.
        if (formBean != null) {
            formBeanList.add(formBean);
        }
    }
}
