package com.rentedex.cap4.form.modules.business;

import com.rentedex.cap4.form.vo.AppInfo;
import java.util.ArrayList;
import com.rentedex.cap4.form.po.CapBizConfig;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.rentedex.ctp.privilege.bo.PrivMenuBO;

public class BizConfigBean {

    private boolean id;
    private String name;
    private long menuId;
    private String authValue;
    private AppInfo appInfo;
    private boolean ownerId;
    private CapBizConfig config;
    private List<PrivMenuBO> menuList = new ArrayList<PrivMenuBO>();
    private int useFlag;
    private String authText;
    private boolean valid;
    private List<CtpBizConfigItem> items = new ArrayList<CtpBizConfigItem>();
    private List<Object> expDates = new ArrayList<Object>();
    private Object bizCreateType;
    private String bizIcon;
    private boolean publishedConfig;
    private Date updateDate;
    private boolean invalidReson;
    private boolean bizMergeName;
    private boolean mallApp;
    private Integer bizMerge;
    private Long createUser;
    private Integer bizSort;
    private boolean expire;
    private Object total;
    private Object rest;
    private String authto;
    private Date authTime;
    private String roleName;
    private String ownerName;
    private boolean expireNoStop;
    private String appSourceValue;
    private Object authtoState;
    private String createName;
    private String bizSourceInfo;
    private Long orgAccountId;
    private Long bizLogicImgId;
    private boolean trial;
    private Date createDate;
    private List<Map<String, String>> appLogsCopy = new ArrayList<Map<String, String>>();
    private Map<String,String> conflictMap = new HashMap<String,String>();
    private Map<String, Object> jsonMap4BizExport = new HashMap<String, Object>();
    private List<Map<String, Object>> jsonMap4MenuExport = new ArrayList<Map<String, Object>>();

    public boolean getId() {
        return id;
    }

    public void setId(boolean id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public String getAuthValue() {
        return authValue;
    }

    public void setAuthValue(String authValue) {
        this.authValue = authValue;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public boolean getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(boolean ownerId) {
        this.ownerId = ownerId;
    }

    public CapBizConfig getConfig() {
        return config;
    }

    public void setConfig(CapBizConfig config) {
        this.config = config;
    }

    public List<PrivMenuBO> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<PrivMenuBO> menuList) {
        this.menuList = menuList;
    }

    public int getUseFlag() {
        return useFlag;
    }

    public void setUseFlag(int useFlag) {
        this.useFlag = useFlag;
    }

    public String getAuthText() {
        return authText;
    }

    public void setAuthText(String authText) {
        this.authText = authText;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public List<CtpBizConfigItem> getItems() {
        return items;
    }

    public void setItems(List<CtpBizConfigItem> items) {
        this.items = items;
    }

    public List<Object> getExpDates() {
        return expDates;
    }

    public void setExpDates(List<Object> expDates) {
        this.expDates = expDates;
    }

    public Object getBizCreateType() {
        return bizCreateType;
    }

    public void setBizCreateType(Object bizCreateType) {
        this.bizCreateType = bizCreateType;
    }

    public String getBizIcon() {
        return bizIcon;
    }

    public void setBizIcon(String bizIcon) {
        this.bizIcon = bizIcon;
    }

    public boolean isPublishedConfig() {
        return publishedConfig;
    }

    public void setPublishedConfig(boolean publishedConfig) {
        this.publishedConfig = publishedConfig;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public boolean getInvalidReson() {
        return invalidReson;
    }

    public void setInvalidReson(boolean invalidReson) {
        this.invalidReson = invalidReson;
    }

    public boolean getBizMergeName() {
        return bizMergeName;
    }

    public void setBizMergeName(boolean bizMergeName) {
        this.bizMergeName = bizMergeName;
    }

    public boolean isMallApp() {
        return mallApp;
    }

    public void setMallApp(boolean mallApp) {
        this.mallApp = mallApp;
    }

    public Integer getBizMerge() {
        return bizMerge;
    }

    public void setBizMerge(Integer bizMerge) {
        this.bizMerge = bizMerge;
    }

    public Long getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Long createUser) {
        this.createUser = createUser;
    }

    public Integer getBizSort() {
        return bizSort;
    }

    public void setBizSort(Integer bizSort) {
        this.bizSort = bizSort;
    }

    public boolean isExpire() {
        return expire;
    }

    public void setExpire(boolean expire) {
        this.expire = expire;
    }

    public Object getTotal() {
        return total;
    }

    public void setTotal(Object total) {
        this.total = total;
    }

    public Object getRest() {
        return rest;
    }

    public void setRest(Object rest) {
        this.rest = rest;
    }

    public String getAuthto() {
        return authto;
    }

    public void setAuthto(String authto) {
        this.authto = authto;
    }

    public Date getAuthTime() {
        return authTime;
    }

    public void setAuthTime(Date authTime) {
        this.authTime = authTime;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public boolean isExpireNoStop() {
        return expireNoStop;
    }

    public void setExpireNoStop(boolean expireNoStop) {
        this.expireNoStop = expireNoStop;
    }

    public String getAppSourceValue() {
        return appSourceValue;
    }

    public void setAppSourceValue(String appSourceValue) {
        this.appSourceValue = appSourceValue;
    }

    public Object getAuthtoState() {
        return authtoState;
    }

    public void setAuthtoState(Object authtoState) {
        this.authtoState = authtoState;
    }

    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }

    public String getBizSourceInfo() {
        return bizSourceInfo;
    }

    public void setBizSourceInfo(String bizSourceInfo) {
        this.bizSourceInfo = bizSourceInfo;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Long getBizLogicImgId() {
        return bizLogicImgId;
    }

    public void setBizLogicImgId(Long bizLogicImgId) {
        this.bizLogicImgId = bizLogicImgId;
    }

    public boolean isTrial() {
        return trial;
    }

    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public List<Map<String, String>> getAppLogsCopy() {
        return appLogsCopy;
    }

    public void setAppLogsCopy(List<Map<String, String>> appLogsCopy) {
        this.appLogsCopy = appLogsCopy;
    }

    public Map<String,String> getConflictMap() {
        return conflictMap;
    }

    public void setConflictMap(Map<String,String> conflictMap) {
        this.conflictMap = conflictMap;
    }

    public Map<String, Object> getJsonMap4BizExport() {
        return jsonMap4BizExport;
    }

    public void setJsonMap4BizExport(Map<String, Object> jsonMap4BizExport) {
        this.jsonMap4BizExport = jsonMap4BizExport;
    }

    public List<Map<String, Object>> getJsonMap4MenuExport() {
        return jsonMap4MenuExport;
    }

    public void setJsonMap4MenuExport(List<Map<String, Object>> jsonMap4MenuExport) {
        this.jsonMap4MenuExport = jsonMap4MenuExport;
    }

    private String publishFlag;
    private String bizState;

    public String getPublishFlag() {
        return publishFlag;
    }

    public void setPublishFlag(String publishFlag) {
        this.publishFlag = publishFlag;
    }

    public String getBizState() {
        return bizState;
    }

    public void setBizState(String bizState) {
        this.bizState = bizState;
    }
}
