/*
 * Persistent record of one implementation of a data service method. It names the implementation's
 * source, source type and status, keeps a JSON method mapping in ext1 and a third-party token in
 * ext4. Two export methods build fresh maps from these fields: getExportJSON copies most of them
 * for an application package. getExportJSONFormPublish builds the publish view, turning the status
 * code into a ProviderStatus name and guaranteeing a list for the method mapping.
 */
package com.rentedex.cap4.magic.po;

import com.alibaba.fastjson.JSON;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.po.BasePO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据服务的实现
 */
public class MagicServiceProviderPO extends BasePO {

    // 服务Id
    private String businessId;

    // 服务版本
    private String versionId;

    // 方法名
    private String methodName;

    // 实现名称
    private String displayName;

    // 说明
    private String comment;

    // 实现：表单Id、类名或扩展文件
    private String source;

    // 实现类型 ProviderType/ServiceOwnerType/ArticulatedType
    private String sourceType;

    // 状态 MagicEnums.ProviderStatus
    private Integer status;

    // 扩展1：方法映射（JSON）
    private String ext1;

    // 扩展2
    private String ext2;

    // 扩展3
    private String ext3;

    // 扩展4：第三方业务标识
    private String ext4;

    // 创建人
    private Long creater;

    // 创建时间
    private Date createDate;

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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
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

    public String getExt4() {
        return ext4;
    }

    public void setExt4(String ext4) {
        this.ext4 = ext4;
    }

    public Long getCreater() {
        return creater;
    }

    public void setCreater(Long creater) {
        this.creater = creater;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }


    /**
     * 导出（应用包）：实现的全部信息
     */
    public Map<String, Object> getExportJSON() {
        // Each call builds a new map, independent of this object.
        Map<String, Object> map = new HashMap<String, Object>();
        // id and creater become decimal strings, and createDate becomes epoch milliseconds, each
        // null when unset. ext2 and ext3 are not exported.
        map.put("id", id == null ? null : String.valueOf(id));
        map.put("businessId", businessId);
        map.put("versionId", versionId);
        map.put("methodName", methodName);
        map.put("displayName", displayName);
        map.put("comment", comment);
        map.put("source", source);
        map.put("sourceType", sourceType);
        map.put("status", status);
        map.put("ext1", ext1);
        map.put("ext4", ext4);
        map.put("creater", creater == null ? null : String.valueOf(creater));
        map.put("createDate", createDate == null ? null : Long.valueOf(createDate.getTime()));
        return map;
    }

    /**
     * 发布（服务包）时的实现信息：uniqueToken（ext4）、状态名称（ON/OFF）、方法映射（ext1）
     */
    public Map<String, Object> getExportJSONFormPublish() {
        Map<String, Object> map = new HashMap<String, Object>();
        // The publish view exposes ext4 under the key uniqueToken and omits the record id, service
        // id, version, method name, creator and date.
        map.put("uniqueToken", ext4);
        map.put("sourceType", sourceType);
        map.put("source", source);
        map.put("comment", comment);
        map.put("displayName", displayName);
        // When valueOfType resolves nothing and returns null, the status is published as OFF
        // instead of failing.
        MagicEnums.ProviderStatus providerStatus = MagicEnums.ProviderStatus.valueOfType(status);
        map.put("status", providerStatus == null ? MagicEnums.ProviderStatus.OFF.name() : providerStatus.name());
        Object methodMapping = null;
        // A null or blank ext1 skips parsing and leaves the mapping null.
        if (ext1 != null && ext1.trim().length() > 0) {
            try {
                methodMapping = JSON.parse(ext1);
            } catch (RuntimeException e) {
                methodMapping = null;
            }
        }
        // Only a parsed JSON array, which fastjson returns as a List, is kept. An object, scalar,
        // null or unparsable value becomes an empty list, so methodMapping is a list in every
        // case.
        map.put("methodMapping", methodMapping instanceof List ? methodMapping : new ArrayList<Object>());
        return map;
    }
}
