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
public class BizConfigBean {

    private CapBizConfig config;
    private final Map<String, Object> extraMap = new HashMap<String, Object>();
    private String authValue;
    private String authText;
    private AppInfo appInfo;
    private List<PrivMenuBO> menuList = new ArrayList<PrivMenuBO>();
    private List<CtpBizConfigItem> items = new ArrayList<CtpBizConfigItem>();
    private boolean valid;
    private boolean expire;
    private boolean expireNoStop;
    private List<Date> expDates = new ArrayList<Date>();
    private Integer total;
    private Integer rest;
    private String authto;
    private Integer authtoState;
    private Date authTime;
    private String invalidReson;
    private boolean mallApp;
    private String ownerName;
    private String createName;
    private String appSourceValue;
    private Long bizLogicImgId;
    private Map<String, String> conflictMap = new HashMap<String, String>();

    public BizConfigBean() {
        this(new CapBizConfig());
    }

    public BizConfigBean(CapBizConfig config) {
        this.config = config == null ? new CapBizConfig() : config;
        this.appInfo = new AppInfo(this.config.getId() == null ? null : String.valueOf(this.config.getId()));
    }

    public CapBizConfig getConfig() {
        return config;
    }

    public void setConfig(CapBizConfig config) {
        this.config = config;
    }

    public void setNewId() {
        config.setNewId();
    }

    public void putExtraAttr(String key, Object value) {
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap.get(key);
    }

    /** Whether the app's design is published. */
    public boolean isPublishedConfig() {
        Integer p = config.getPublishFlag();
        return p != null && p.intValue() == BizEnums.BizPublishState.published.getKey();
    }

    /** Whether the app runs as a trial. */
    public boolean isTrial() {
        Integer t = config.getTrial();
        return t != null && t.intValue() == BizEnums.BizTrial.trial.getKey();
    }

    public Integer getTrial() {
        return config.getTrial();
    }

    public void setTrial(Integer trial) {
        config.setTrial(trial);
    }

    public Date getEndDate() {
        return config.getEndDate();
    }

    /** The app's log entries, oldest first. */
    public List<Map<String, String>> getAppLogsCopy() {
        return config.getAppLogsCopy();
    }

    /** The app's attributes for an app export (read back by CapBizConfig's import constructor). */
    public Map<String, Object> getJsonMap4BizExport() {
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
        m.put("bizLogicImgId", bizLogicImgId == null ? null : String.valueOf(bizLogicImgId));
        return m;
    }

    /** The app's menu items for an app export. */
    public List<Map<String, Object>> getJsonMap4MenuExport() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (CtpBizConfigItem item : items) {
            list.add(item.toJsonMap4Export());
        }
        return list;
    }

    public Long getId() {
        return config.getId();
    }

    public void setId(Long id) {
        config.setId(id);
    }

    public String getName() {
        return config.getName();
    }

    public void setName(String name) {
        config.setName(name);
    }

    public Long getMenuId() {
        return config.getMenuId();
    }

    public void setMenuId(Long menuId) {
        config.setMenuId(menuId);
    }

    public String getBizIcon() {
        return config.getBizIcon();
    }

    public void setBizIcon(String bizIcon) {
        config.setBizIcon(bizIcon);
    }

    public Long getOwnerId() {
        return config.getOwnerId();
    }

    public void setOwnerId(Long ownerId) {
        config.setOwnerId(ownerId);
    }

    public Integer getUseFlag() {
        return config.getUseFlag();
    }

    public void setUseFlag(Integer useFlag) {
        config.setUseFlag(useFlag);
    }

    public Integer getBizMerge() {
        return config.getBizMerge();
    }

    public void setBizMerge(Integer bizMerge) {
        config.setBizMerge(bizMerge);
    }

    public String getBizMergeName() {
        return config.getBizMergeName();
    }

    public void setBizMergeName(String bizMergeName) {
        config.setBizMergeName(bizMergeName);
    }

    public Long getCreateUser() {
        return config.getCreateUser();
    }

    public void setCreateUser(Long createUser) {
        config.setCreateUser(createUser);
    }

    public Integer getBizSort() {
        return config.getBizSort();
    }

    public void setBizSort(Integer bizSort) {
        config.setBizSort(bizSort);
    }

    public String getRoleName() {
        return config.getRoleName();
    }

    public void setRoleName(String roleName) {
        config.setRoleName(roleName);
    }

    public String getBizSourceInfo() {
        return config.getBizSourceInfo();
    }

    public void setBizSourceInfo(String bizSourceInfo) {
        config.setBizSourceInfo(bizSourceInfo);
    }

    public Long getOrgAccountId() {
        return config.getOrgAccountId();
    }

    public void setOrgAccountId(Long orgAccountId) {
        config.setOrgAccountId(orgAccountId);
    }

    public Date getCreateDate() {
        return config.getCreateDate();
    }

    public void setCreateDate(Date createDate) {
        config.setCreateDate(createDate);
    }

    public Date getUpdateDate() {
        return config.getUpdateDate();
    }

    public void setUpdateDate(Date updateDate) {
        config.setUpdateDate(updateDate);
    }

    public Integer getPublishFlag() {
        return config.getPublishFlag();
    }

    public void setPublishFlag(Integer publishFlag) {
        config.setPublishFlag(publishFlag);
    }

    public Integer getBizState() {
        return config.getBizState();
    }

    public void setBizState(Integer bizState) {
        config.setBizState(bizState);
    }

    public Integer getBizCreateType() {
        return config.getBizCreateType();
    }

    public void setBizCreateType(Integer bizCreateType) {
        config.setBizCreateType(bizCreateType);
    }

    public String getBizVersion() {
        return config.getBizVersion();
    }

    public void setBizVersion(String bizVersion) {
        config.setBizVersion(bizVersion);
    }

    public String getDescription() {
        return config.getDescription();
    }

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

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public List<PrivMenuBO> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<PrivMenuBO> menuList) {
        this.menuList = menuList;
    }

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

    public List<Date> getExpDates() {
        return expDates;
    }

    public void setExpDates(List<Date> expDates) {
        this.expDates = expDates;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getRest() {
        return rest;
    }

    public void setRest(Integer rest) {
        this.rest = rest;
    }

    public String getAuthto() {
        return authto;
    }

    public void setAuthto(String authto) {
        this.authto = authto;
    }

    public Integer getAuthtoState() {
        return authtoState;
    }

    public void setAuthtoState(Integer authtoState) {
        this.authtoState = authtoState;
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

    public void setMallApp(boolean mallApp) {
        this.mallApp = mallApp;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }

    public String getAppSourceValue() {
        return appSourceValue;
    }

    public void setAppSourceValue(String appSourceValue) {
        this.appSourceValue = appSourceValue;
    }

    public Long getBizLogicImgId() {
        return bizLogicImgId;
    }

    public void setBizLogicImgId(Long bizLogicImgId) {
        this.bizLogicImgId = bizLogicImgId;
    }

    public Map<String, String> getConflictMap() {
        return conflictMap;
    }

    public void setConflictMap(Map<String, String> conflictMap) {
        this.conflictMap = conflictMap;
    }
}
