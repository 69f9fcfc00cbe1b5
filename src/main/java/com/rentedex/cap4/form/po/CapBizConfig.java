/*
 * Holds one app's settings, and its second constructor builds a new app from an import map. Beyond
 * plain accessors it carries two extra pieces. The first is a transient extraMap of free
 * attributes. The second is the appLog text, a JSON list that getAppLogsCopy parses into string
 * maps and addAppLog rewrites after appending. getBizMerge reads 0 for a null value, which covers
 * the import constructor setting bizMerge straight to null when the map lacks it.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An app (cap_biz_config): its menu, owner, state, version and attributes, and the log of its
 * life (installs, upgrades …) as JSON text.
 */
public class CapBizConfig extends BasePO {

    private static final long serialVersionUID = 693582692326018933L;

    private String name;
    private Long menuId;
    private String bizIcon;
    private Long ownerId;
    private Long orgAccountId;
    private Long createUser;
    private Date createDate;
    private Date updateDate;
    private Date endDate;
    private Integer useFlag;
    private Integer bizState;
    private Integer publishFlag;
    private Integer trial;
    private Integer bizCreateType;
    /** 1 when the app's forms are merged into one list, else 0 (never null: the module unboxes it). */
    private Integer bizMerge = 0;
    private String bizMergeName;
    private Integer bizSort;
    private String bizSourceInfo;
    private String bizVersion;
    private String description;
    private String appLog;
    private String createName;
    private Long bizDashboardId;
    private Long bizLogicImgId;
    private Date licenseUpdateDate;


    public CapBizConfig() {
    }

    /**
     * An app from its export map (see BizConfigBean.getJsonMap4BizExport) for an import: the ids
     * are the import's new ids, the signed-in member owns and creates it, it starts enabled and
     * unpublished.
     */
    public CapBizConfig(BusinessDataBean businessDataBean, Map<String, Object> map) {
        Long oldId = longOf(map.get("id"));
        // A map with an id takes the id that the import bean assigns to that old id; a map without
        // one gets a fresh id from UUIDLong.
        this.id = oldId == null ? UUIDLong.longUUID() : businessDataBean.genNewIdByOldId(oldId);
        // The null check avoids storing the text "null", which String.valueOf gives for a null
        // value.
        this.name = map.get("name") == null ? null : String.valueOf(map.get("name"));
        // The menu id is always freshly made and never read from the map.
        this.menuId = UUIDLong.longUUID();
        this.bizIcon = map.get("bizIcon") == null ? null : String.valueOf(map.get("bizIcon"));
        // longOf accepts both numbers and numeric text, so 1 and "1" both give 1, while a Double
        // 1.7 becomes 1.
        Long merge = longOf(map.get("bizMerge"));
        this.bizMerge = merge == null ? null : Integer.valueOf(merge.intValue());
        this.bizMergeName = map.get("bizMergeName") == null ? null : String.valueOf(map.get("bizMergeName"));
        Long sort = longOf(map.get("bizSort"));
        this.bizSort = sort == null ? null : Integer.valueOf(sort.intValue());
        this.bizVersion = map.get("bizVersion") == null ? null : String.valueOf(map.get("bizVersion"));
        this.description = map.get("description") == null ? null : String.valueOf(map.get("description"));
        // With no signed-in member, createUser, ownerId and orgAccountId all stay null.
        User user = AppContext.getCurrentUser();
        if (user != null) {
            this.createUser = user.getId();
            this.ownerId = user.getId();
            this.orgAccountId = user.getLoginAccount();
        }
        // A single Date instance is shared, so createDate and updateDate start out equal.
        Date now = new Date();
        this.createDate = now;
        this.updateDate = now;
        // useFlag, bizState and publishFlag come from BizEnums whatever the map holds; the map is
        // not read for them.
        this.useFlag = BizEnums.BizUseFlag.enable.getKey();
        this.bizState = BizEnums.BizState.Activated.getKey();
        this.publishFlag = BizEnums.BizPublishState.initState.getKey();
    }

    private static Long longOf(Object o) {
        // Null, blank text or the exact text "null" gives null.
        if (o == null || String.valueOf(o).trim().isEmpty() || "null".equals(String.valueOf(o))) {
            return null;
        }
        // A Number keeps its whole part through longValue; other values are trimmed and parsed, so
        // " 7 " gives 7, while non-numeric text throws NumberFormatException.
        return o instanceof Number ? ((Number) o).longValue() : Long.valueOf(String.valueOf(o).trim());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getMenuId() {
        return menuId;
    }

    public void setMenuId(Long menuId) {
        this.menuId = menuId;
    }

    public String getBizIcon() {
        return bizIcon;
    }

    public void setBizIcon(String bizIcon) {
        this.bizIcon = bizIcon;
    }

    public Long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    public Long getOrgAccountId() {
        return orgAccountId;
    }

    public void setOrgAccountId(Long orgAccountId) {
        this.orgAccountId = orgAccountId;
    }

    public Long getCreateUser() {
        return createUser;
    }

    public void setCreateUser(Long createUser) {
        this.createUser = createUser;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Integer getUseFlag() {
        return useFlag;
    }

    public void setUseFlag(Integer useFlag) {
        this.useFlag = useFlag;
    }

    public Integer getBizState() {
        return bizState;
    }

    public void setBizState(Integer bizState) {
        this.bizState = bizState;
    }

    public Integer getPublishFlag() {
        return publishFlag;
    }

    public void setPublishFlag(Integer publishFlag) {
        this.publishFlag = publishFlag;
    }

    public Integer getTrial() {
        return trial;
    }

    public void setTrial(Integer trial) {
        this.trial = trial;
    }

    public Integer getBizCreateType() {
        return bizCreateType;
    }

    public void setBizCreateType(Integer bizCreateType) {
        this.bizCreateType = bizCreateType;
    }

    public Integer getBizMerge() {
        // A null bizMerge reads as 0.
        return bizMerge == null ? Integer.valueOf(0) : bizMerge;
    }

    public void setBizMerge(Integer bizMerge) {
        // A null argument is stored as 0, so setBizMerge(null) followed by getBizMerge() gives 0.
        this.bizMerge = bizMerge == null ? Integer.valueOf(0) : bizMerge;
    }

    public String getBizMergeName() {
        return bizMergeName;
    }

    public void setBizMergeName(String bizMergeName) {
        this.bizMergeName = bizMergeName;
    }

    public Integer getBizSort() {
        return bizSort;
    }

    public void setBizSort(Integer bizSort) {
        this.bizSort = bizSort;
    }

    public String getBizSourceInfo() {
        return bizSourceInfo;
    }

    public void setBizSourceInfo(String bizSourceInfo) {
        this.bizSourceInfo = bizSourceInfo;
    }

    /** The name of the app's role: the app's own name. */
    public String getRoleName() {
        return name;
    }

    public String getBizVersion() {
        return bizVersion;
    }

    public void setBizVersion(String bizVersion) {
        this.bizVersion = bizVersion;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppLog() {
        return appLog;
    }

    public void setAppLog(String appLog) {
        this.appLog = appLog;
    }

    /** The name of the member who created the app. */
    public String getCreateName() {
        return createName;
    }

    public void setCreateName(String createName) {
        this.createName = createName;
    }

    /** The app's dashboard (portal page) id, when it has one. */
    public Long getBizDashboardId() {
        return bizDashboardId;
    }

    public void setBizDashboardId(Long bizDashboardId) {
        this.bizDashboardId = bizDashboardId;
    }

    public Long getBizLogicImgId() {
        return bizLogicImgId;
    }

    public void setBizLogicImgId(Long bizLogicImgId) {
        this.bizLogicImgId = bizLogicImgId;
    }

    /** When the app's licence was last uploaded. */
    public Date getLicenseUpdateDate() {
        return licenseUpdateDate;
    }

    public void setLicenseUpdateDate(Date licenseUpdateDate) {
        this.licenseUpdateDate = licenseUpdateDate;
    }

    /**
     * transient, so Java serialization leaves this map out; its contents live only in memory.
     */
    private transient Map<String, Object> extraMap = new HashMap<String, Object>();

    /** Attributes that travel with the app but are not stored. */
    public void putExtraAttr(String key, Object value) {
        // HashMap accepts a null key and null values, and a repeated key replaces the earlier
        // value.
        extraMap.put(key, value);
    }

    public Object getExtraAttr(String key) {
        return extraMap.get(key);
    }

    public Map<String, Object> getExtraMap() {
        // This returns the live map, so changes made through it show up in getExtraAttr.
        return extraMap;
    }

    public void setExtraMap(Map<String, Object> extraMap) {
        // A null argument is replaced by a new empty map, so putExtraAttr always has a map to
        // write to; a non-null map is kept as given and shared with the caller.
        this.extraMap = extraMap == null ? new HashMap<String, Object>() : extraMap;
    }

    /** Whether the app is activated. */
    public boolean isActivatedConfig() {
        // A null bizState counts as not activated.
        return bizState != null && bizState.intValue() == BizEnums.BizState.Activated.getKey();
    }

    /** A copy of the app's log entries, oldest first. */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getAppLogsCopy() {
        // A new list is built on every call, so changing it leaves appLog as it is until addAppLog
        // writes it back.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // A null or blank log gives an empty list.
        if (appLog != null && appLog.trim().length() > 0) {
            Object parsed = JSONUtil.parseJSONString(appLog);
            // Text that does not parse to a list gives an empty list, and entries that are not
            // maps are skipped.
            if (parsed instanceof List) {
                for (Object o : (List<Object>) parsed) {
                    if (o instanceof Map) {
                        Map<String, String> entry = new HashMap<String, String>();
                        for (Map.Entry<Object, Object> e : ((Map<Object, Object>) o).entrySet()) {
                            // Keys and non-null values are turned into text, e.g. a number 3
                            // becomes "3"; null values stay null.
                            entry.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                        }
                        list.add(entry);
                    }
                }
            }
        }
        return list;
    }

    /** Appends an entry to the app's log. */
    public void addAppLog(Map<String, String> log) {
        // The whole log is parsed, appended to and written back as JSON, so any non-map entries in
        // the old text are dropped on rewrite.
        List<Map<String, String>> list = getAppLogsCopy();
        list.add(log);
        this.appLog = JSONUtil.toJSONString(list);
    }

    /** Replaces the app's log with the given JSON text (a list of log entries). */
    public void setMobileBizConfig(String appLogJson) {
        // The text is stored without being checked; it is only parsed on the next getAppLogsCopy
        // or addAppLog.
        this.appLog = appLogJson;
    }
}
