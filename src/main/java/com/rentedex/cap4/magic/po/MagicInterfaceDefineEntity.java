/*
 * Persistent definition of one method of a data service, identified by service id, version and
 * method name. It holds a display name, type and certificate codes, an owning form, and JSON text
 * for arguments, results, metadata and extra attributes. Apart from plain accessors,
 * getName(Locale) resolves a name stored as a multilingual JSON array into the text for a locale.
 * All other JSON fields stay raw strings that nothing here parses.
 */
package com.rentedex.cap4.magic.po;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;
import java.util.Locale;

/**
 * 数据服务的方法定义
 */
public class MagicInterfaceDefineEntity extends BasePO {

    // 服务Id
    private String businessId;

    // 服务版本
    private String versionId;

    // 方法名
    private String methodName;

    // 方法显示名称
    private String name;

    // 说明
    private String description;

    // 方法类型 MagicEnums.BusinessMethodType
    private Integer serviceType;

    // 归属 MagicEnums.ServiceOwnerType
    private String subType;

    // 证书类型 MagicEnums.CertificateType
    private Integer category;

    // 所属表单
    private Long formId;

    // 参数配置（JSON）
    private String argsConfig;

    // 参数向导（JSON）
    private String argsConfigGuide;

    // 返回值配置（JSON）
    private String resultConfig;

    // 返回值向导（JSON）
    private String resultConfigGuide;

    // 元数据（JSON）
    private String metadataConfig;

    // 其他属性（JSON）
    private String otherAttr;

    // 扩展1：方法的其他属性（JSON）
    private String ext1;

    // 扩展2
    private String ext2;

    // 扩展3：写入时的升级版本
    private String ext3;

    // 创建时间
    private Date createDate;

    // 修改时间
    private Date modifyDate;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * Returns the stored value unprocessed, which may be a JSON array, so use getName(Locale) when
     * text for display is needed.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getServiceType() {
        return serviceType;
    }

    public void setServiceType(Integer serviceType) {
        this.serviceType = serviceType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getArgsConfig() {
        return argsConfig;
    }

    public void setArgsConfig(String argsConfig) {
        this.argsConfig = argsConfig;
    }

    public String getArgsConfigGuide() {
        return argsConfigGuide;
    }

    public void setArgsConfigGuide(String argsConfigGuide) {
        this.argsConfigGuide = argsConfigGuide;
    }

    public String getResultConfig() {
        return resultConfig;
    }

    public void setResultConfig(String resultConfig) {
        this.resultConfig = resultConfig;
    }

    public String getResultConfigGuide() {
        return resultConfigGuide;
    }

    public void setResultConfigGuide(String resultConfigGuide) {
        this.resultConfigGuide = resultConfigGuide;
    }

    public String getMetadataConfig() {
        return metadataConfig;
    }

    public void setMetadataConfig(String metadataConfig) {
        this.metadataConfig = metadataConfig;
    }

    public String getOtherAttr() {
        return otherAttr;
    }

    public void setOtherAttr(String otherAttr) {
        this.otherAttr = otherAttr;
    }

    public String getExt1() {
        return ext1;
    }

    public void setExt1(String ext1) {
        this.ext1 = ext1;
    }

    public String getExt2() {
        return ext2;
    }

    public void setExt2(String ext2) {
        this.ext2 = ext2;
    }

    public String getExt3() {
        return ext3;
    }

    public void setExt3(String ext3) {
        this.ext3 = ext3;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }


    /**
     * 按语言取名称：名称为多语言JSON（[{language,country,text}]）时取对应语言，取不到时取第一个；否则原样返回
     */
    public String getName(Locale locale) {
        // Only a value whose trimmed form starts with '[' is treated as JSON, so null or any plain
        // name comes back unchanged, surrounding whitespace included.
        if (name == null || !name.trim().startsWith("[")) {
            return name;
        }
        // Any parse failure falls through to the catch below, which means malformed JSON behaves
        // like a plain name.
        try {
            JSONArray array = JSON.parseArray(name.trim());
            // An empty array yields an empty string rather than the raw text.
            if (array == null || array.isEmpty()) {
                return "";
            }
            // With a null locale the search is skipped and the first entry's text is used.
            if (locale != null) {
                for (int i = 0; i < array.size(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    // Matching is case-sensitive against Locale's lowercase language and uppercase
                    // country, and the country is checked only when the locale has one. For
                    // example, zh_CN needs language "zh" and country "CN", while a bare zh locale
                    // takes the first "zh" entry of any country. Null entries are skipped.
                    if (item != null && locale.getLanguage().equals(item.getString("language"))
                            && (locale.getCountry().isEmpty() || locale.getCountry().equals(item.getString("country")))) {
                        // The first match in array order wins, and its text is null if the entry
                        // has no "text" key.
                        return item.getString("text");
                    }
                }
            }
            // When nothing matches, the fallback is the first entry's text, or an empty string if
            // that entry is null.
            JSONObject first = array.getJSONObject(0);
            return first == null ? "" : first.getString("text");
        } catch (RuntimeException e) {
            return name;
        }
    }
}
