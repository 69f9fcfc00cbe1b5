/*
 * Wraps a stored app record (the config field) and forwards the persisted attributes' getters and
 * setters to it, so values read or written through this bean live on the wrapped object, not on
 * the fields inherited from CapBizConfig. Beside it the bean keeps in-memory state that is never
 * forwarded: extra attributes, authorisation labels, menus and items, licence-check flags, a
 * conflict map and cloud store details. Both constructors leave config non-null and build appInfo
 * from its id once. The two export methods read config and the items list to build ordered maps
 * for an app export.
 */
package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.vo.AppInfo;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An app as the module works with it: the stored app (CapBizConfig), whose attributes it reads and
 * writes, with its menus and items, its authorisation, and what the licence check found
 * (validity, expiry, trial).
 */
public class BizConfigBean extends CapBizConfig {

    private static final long serialVersionUID = 6020513938390914622L;

    /**
     * The wrapped record is never null: both constructors put a new CapBizConfig in place of a
     * missing one, and no setter replaces it.
     */
    private CapBizConfig config;
    /**
     * Extra attributes are held only by this bean, because the putExtraAttr and getExtraAttr
     * overrides use this map and nothing here reaches config. Putting an existing key replaces its
     * value, and an absent key reads as null.
     */
    private final Map<String, Object> extraMap = new HashMap<String, Object>();
    private String authValue;
    private String authText;
    /**
     * Built only in the constructor from config's id at that moment; setId, setNewId and
     * setIdIfNew change config alone and leave this id as it was.
     */
    private AppInfo appInfo;
    /**
     * Starts empty; setMenuList stores the given list itself rather than a copy.
     */
    private List<PrivMenuBO> menuList = new ArrayList<PrivMenuBO>();
    /**
     * Starts empty; setItems stores the given list itself and accepts null, and a null list makes
     * getJsonMap4MenuExport throw NullPointerException when it loops.
     */
    private List<CtpBizConfigItem> items = new ArrayList<CtpBizConfigItem>();
    /**
     * These three flags default to false and change only through their setters; nothing in this
     * class derives them from config's end date or trial flag.
     */
    private boolean valid;
    private boolean expire;
    private boolean expireNoStop;
    /** Days left until the app expires. */
    private Integer expDates;
    private Integer total;
    private Integer rest;
    private String authto;
    private Integer authtoState;
    private Date authTime;
    private String invalidReson;
    private boolean mallApp;
    private String ownerName;
    private String appSourceValue;
    /**
     * Starts empty; setConflictMap stores the given map itself, and getConflictMap hands out that
     * same map, so callers' changes show here.
     */
    private Map<String, String> conflictMap = new HashMap<String, String>();

    /**
     * Delegates with a fresh record, so config is empty and appInfo is created with a null id.
     */
    public BizConfigBean() {
        this(new CapBizConfig());
    }

    public BizConfigBean(CapBizConfig config) {
        // A null argument is replaced by an empty record, keeping config non-null for every
        // forwarding method.
        this.config = config == null ? new CapBizConfig() : config;
        // The null check keeps a missing id as null rather than the text "null" that
        // String.valueOf gives for a null reference; an id of 42 gives "42".
        this.appInfo = new AppInfo(this.config.getId() == null ? null : String.valueOf(this.config.getId()));
    }

    public CapBizConfig getConfig() {
        return config;
    }

    @Override
    public void setNewId() {
        // The new id goes to config only; appInfo keeps the id it was built with.
        config.setNewId();
    }

    @Override
    public void putExtraAttr(String key, Object value) {
        extraMap.put(key, value);
    }

    @Override
    public Object getExtraAttr(String key) {
        return extraMap.get(key);
    }

    /** Whether the app's design is published. */
    public boolean isPublishedConfig() {
        // A null flag counts as unpublished. Only the key of BizPublishState.published (1) gives
        // true; 0 (initState) or any other number gives false.
        Integer p = config.getPublishFlag();
        return p != null && p.intValue() == BizEnums.BizPublishState.published.getKey();
    }

    /** Whether the app runs as a trial. */
    public boolean isTrial() {
        // Same pattern with BizTrial.trial (key 1): null, 0 or any other key gives false.
        Integer t = config.getTrial();
        return t != null && t.intValue() == BizEnums.BizTrial.trial.getKey();
    }

    @Override
    public Integer getTrial() {
        return config.getTrial();
    }

    @Override
    public void setTrial(Integer trial) {
        config.setTrial(trial);
    }

    @Override
    public Date getEndDate() {
        return config.getEndDate();
    }

    /** The app's log entries, oldest first. */
    @Override
    public List<Map<String, String>> getAppLogsCopy() {
        return config.getAppLogsCopy();
    }

    /** The app's attributes for an app export (read back by CapBizConfig's import constructor). */
    public Map<String, Object> getJsonMap4BizExport() {
        // LinkedHashMap keeps the keys in insertion order for the export. Long ids become strings,
        // so menuId 1001 is written as "1001", while a null menuId or bizLogicImgId is written as
        // null.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", String.valueOf(config.getId()));
        m.put("name", config.getName());
        m.put("menuId", config.getMenuId() == null ? null : String.valueOf(config.getMenuId()));
        m.put("bizIcon", config.getBizIcon());
        m.put("bizMerge", config.getBizMerge());
        m.put("bizMergeName", config.getBizMergeName());
        m.put("bizSort", config.getBizSort());
        m.put("roleName", config.getRoleName());
        m.put("bizVersion", config.getBizVersion());
        m.put("description", config.getDescription());
        m.put("bizLogicImgId", config.getBizLogicImgId() == null ? null : String.valueOf(config.getBizLogicImgId()));
        return m;
    }

    /** The app's menu items for an app export. */
    public List<Map<String, Object>> getJsonMap4MenuExport() {
        // Builds one map per item, in the order of the items list; with no items the result is an
        // empty list.
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (CtpBizConfigItem item : items) {
            list.add(item.toJsonMap4Export());
        }
        return list;
    }

    /**
     * Like each override that follows, this reads from config rather than from the inherited
     * field.
     */
    @Override
    public Long getId() {
        return config.getId();
    }

    @Override
    public void setId(Long id) {
        config.setId(id);
    }

    @Override
    public String getName() {
        return config.getName();
    }

    @Override
    public void setName(String name) {
        config.setName(name);
    }

    @Override
    public Long getMenuId() {
        return config.getMenuId();
    }

    @Override
    public void setMenuId(Long menuId) {
        config.setMenuId(menuId);
    }

    @Override
    public String getBizIcon() {
        return config.getBizIcon();
    }

    @Override
    public void setBizIcon(String bizIcon) {
        config.setBizIcon(bizIcon);
    }

    @Override
    public Long getOwnerId() {
        return config.getOwnerId();
    }

    @Override
    public void setOwnerId(Long ownerId) {
        config.setOwnerId(ownerId);
    }

    @Override
    public Integer getUseFlag() {
        return config.getUseFlag();
    }

    @Override
    public void setUseFlag(Integer useFlag) {
        config.setUseFlag(useFlag);
    }

    @Override
    public Integer getBizMerge() {
        return config.getBizMerge();
    }

    @Override
    public void setBizMerge(Integer bizMerge) {
        config.setBizMerge(bizMerge);
    }

    @Override
    public String getBizMergeName() {
        return config.getBizMergeName();
    }

    @Override
    public void setBizMergeName(String bizMergeName) {
        config.setBizMergeName(bizMergeName);
    }

    @Override
    public Long getCreateUser() {
        return config.getCreateUser();
    }

    @Override
    public void setCreateUser(Long createUser) {
        config.setCreateUser(createUser);
    }

    @Override
    public Integer getBizSort() {
        return config.getBizSort();
    }

    @Override
    public void setBizSort(Integer bizSort) {
        config.setBizSort(bizSort);
    }

    @Override
    public String getRoleName() {
        return config.getRoleName();
    }

    @Override
    public String getBizSourceInfo() {
        return config.getBizSourceInfo();
    }

    @Override
    public void setBizSourceInfo(String bizSourceInfo) {
        config.setBizSourceInfo(bizSourceInfo);
    }

    @Override
    public Long getOrgAccountId() {
        return config.getOrgAccountId();
    }

    @Override
    public void setOrgAccountId(Long orgAccountId) {
        config.setOrgAccountId(orgAccountId);
    }

    @Override
    public Date getCreateDate() {
        return config.getCreateDate();
    }

    @Override
    public void setCreateDate(Date createDate) {
        config.setCreateDate(createDate);
    }

    @Override
    public Date getUpdateDate() {
        return config.getUpdateDate();
    }

    @Override
    public void setUpdateDate(Date updateDate) {
        config.setUpdateDate(updateDate);
    }

    @Override
    public Integer getPublishFlag() {
        return config.getPublishFlag();
    }

    @Override
    public void setPublishFlag(Integer publishFlag) {
        config.setPublishFlag(publishFlag);
    }

    @Override
    public Integer getBizState() {
        return config.getBizState();
    }

    @Override
    public void setBizState(Integer bizState) {
        config.setBizState(bizState);
    }

    @Override
    public Integer getBizCreateType() {
        return config.getBizCreateType();
    }

    @Override
    public void setBizCreateType(Integer bizCreateType) {
        config.setBizCreateType(bizCreateType);
    }

    @Override
    public String getBizVersion() {
        return config.getBizVersion();
    }

    @Override
    public void setBizVersion(String bizVersion) {
        config.setBizVersion(bizVersion);
    }

    @Override
    public String getDescription() {
        return config.getDescription();
    }

    @Override
    public void setDescription(String description) {
        config.setDescription(description);
    }

    public String getAuthValue() {
        return authValue;
    }

    public void setAuthValue(String authValue) {
        this.authValue = authValue;
    }

    public String getAuthText() {
        return authText;
    }

    public void setAuthText(String authText) {
        this.authText = authText;
    }

    /**
     * There is no setter, so this is always the instance created in the constructor.
     */
    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * Returns the list itself, so callers that add or remove menus change this bean's list.
     */
    public List<PrivMenuBO> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<PrivMenuBO> menuList) {
        this.menuList = menuList;
    }

    /**
     * Also returns the live list, the same one getJsonMap4MenuExport walks.
     */
    public List<CtpBizConfigItem> getItems() {
        return items;
    }

    public void setItems(List<CtpBizConfigItem> items) {
        this.items = items;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isExpire() {
        return expire;
    }

    public void setExpire(boolean expire) {
        this.expire = expire;
    }

    public boolean isExpireNoStop() {
        return expireNoStop;
    }

    public void setExpireNoStop(boolean expireNoStop) {
        this.expireNoStop = expireNoStop;
    }

    public Integer getExpDates() {
        return expDates;
    }

    public void setExpDates(Integer expDates) {
        this.expDates = expDates;
    }

    public Integer getTotal() {
        return total;
    }

    public Integer getRest() {
        return rest;
    }

    public String getAuthto() {
        return authto;
    }

    public Integer getAuthtoState() {
        return authtoState;
    }

    public Date getAuthTime() {
        return authTime;
    }

    public void setAuthTime(Date authTime) {
        this.authTime = authTime;
    }

    public String getInvalidReson() {
        return invalidReson;
    }

    public void setInvalidReson(String invalidReson) {
        this.invalidReson = invalidReson;
    }

    public boolean isMallApp() {
        return mallApp;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    @Override
    public String getCreateName() {
        return config.getCreateName();
    }

    @Override
    public void setCreateName(String createName) {
        config.setCreateName(createName);
    }

    @Override
    public Long getBizDashboardId() {
        return config.getBizDashboardId();
    }

    @Override
    public void setBizDashboardId(Long bizDashboardId) {
        config.setBizDashboardId(bizDashboardId);
    }

    @Override
    public Date getLicenseUpdateDate() {
        return config.getLicenseUpdateDate();
    }

    @Override
    public void setLicenseUpdateDate(Date licenseUpdateDate) {
        config.setLicenseUpdateDate(licenseUpdateDate);
    }

    public String getAppSourceValue() {
        return appSourceValue;
    }

    public Long getBizLogicImgId() {
        return config.getBizLogicImgId();
    }

    public void setBizLogicImgId(Long bizLogicImgId) {
        config.setBizLogicImgId(bizLogicImgId);
    }

    public Map<String, String> getConflictMap() {
        return conflictMap;
    }

    public void setConflictMap(Map<String, String> conflictMap) {
        this.conflictMap = conflictMap;
    }

    /**
     * Cloud app store details are plain holders kept only on this bean and not forwarded to
     * config.
     */
    private String size;
    private String version;
    private String detailUrl;
    private String downloadUrl;

    /** Size of the app's package in the cloud app store. */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    /** Version of the app in the cloud app store. */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** The app's page in the cloud app store. */
    public String getDetailUrl() {
        return detailUrl;
    }

    public void setDetailUrl(String detailUrl) {
        this.detailUrl = detailUrl;
    }

    /** Where the app's package is downloaded from the cloud app store. */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void setEndDate(Date endDate) {
        config.setEndDate(endDate);
    }

    @Override
    public String getAppLog() {
        return config.getAppLog();
    }

    @Override
    public void setAppLog(String appLog) {
        config.setAppLog(appLog);
    }

    /**
     * Activation is answered by config, so it reflects the wrapped record's state, not this bean's
     * valid or expire flags.
     */
    @Override
    public boolean isActivatedConfig() {
        return config.isActivatedConfig();
    }

    @Override
    public void setMobileBizConfig(String appLogJson) {
        config.setMobileBizConfig(appLogJson);
    }

    @Override
    public void setIdIfNew() {
        // Both this and isNew act on config, so newness and any id assigned belong to the wrapped
        // record; appInfo is not rebuilt.
        config.setIdIfNew();
    }

    @Override
    public boolean isNew() {
        return config.isNew();
    }

    @Override
    public void addAppLog(Map<String, String> log) {
        // The entry is handed to config, which also backs getAppLog and getAppLogsCopy.
        config.addAppLog(log);
    }
}
