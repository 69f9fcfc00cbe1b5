/*
 * Persistent record of one calling relation. It links a caller service and version, bound to a
 * form and a calling point, to the callee service and version it invokes, with a type code,
 * status, invocation order and JSON parameter mapping. Besides plain accessors, getExportData
 * flattens the record into a map for an application package export, leaving the cache identifier
 * and creation date out.
 */
package com.rentedex.cap4.magic.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 表单（关联、触发）与数据服务的调用关系
 */
public class MagicReflectionRelationPO extends BasePO {

    // 调用方服务Id
    private String businessId;

    // 调用方服务版本
    private String versionId;

    // 被调用服务Id
    private String calleeBusinessId;

    // 被调用服务版本
    private String calleeVersionId;

    // 调用方表单
    private Long formId;

    // 调用点：关联/触发Id_动作Id...
    private String callingPoint;

    // 调用类型 MagicEnums.BusinessMethodType
    private Integer callingType;

    // 状态
    private Integer status;

    // 调用顺序
    private Integer invokeSort;

    // 参数映射（JSON）
    private String mappingConfig;

    // 标识：生成的调用类的缓存key，重新生成时更换
    private String identifier;

    // 动态调用标识
    private String dynamicInvokeToken;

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

    public String getCalleeBusinessId() {
        return calleeBusinessId;
    }

    public void setCalleeBusinessId(String calleeBusinessId) {
        this.calleeBusinessId = calleeBusinessId;
    }

    public String getCalleeVersionId() {
        return calleeVersionId;
    }

    public void setCalleeVersionId(String calleeVersionId) {
        this.calleeVersionId = calleeVersionId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getCallingPoint() {
        return callingPoint;
    }

    public void setCallingPoint(String callingPoint) {
        this.callingPoint = callingPoint;
    }

    public Integer getCallingType() {
        return callingType;
    }

    public void setCallingType(Integer callingType) {
        this.callingType = callingType;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getInvokeSort() {
        return invokeSort;
    }

    public void setInvokeSort(Integer invokeSort) {
        this.invokeSort = invokeSort;
    }

    public String getMappingConfig() {
        return mappingConfig;
    }

    public void setMappingConfig(String mappingConfig) {
        this.mappingConfig = mappingConfig;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDynamicInvokeToken() {
        return dynamicInvokeToken;
    }

    public void setDynamicInvokeToken(String dynamicInvokeToken) {
        this.dynamicInvokeToken = dynamicInvokeToken;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }


    /**
     * 导出（应用包）：导入时按这些key还原
     */
    public Map<String, Object> getExportData() {
        // A new HashMap is built on every call, so changing the result does not touch this object.
        Map<String, Object> map = new HashMap<String, Object>();
        // The inherited id and formId are written as decimal strings, or null when unset, so 123
        // exports as "123". The Integer codes stay numeric.
        map.put("id", id == null ? null : String.valueOf(id));
        map.put("businessId", businessId);
        map.put("versionId", versionId);
        map.put("calleeBusinessId", calleeBusinessId);
        map.put("calleeVersionId", calleeVersionId);
        map.put("formId", formId == null ? null : String.valueOf(formId));
        map.put("callingPoint", callingPoint);
        map.put("callingType", callingType);
        map.put("status", status);
        map.put("invokeSort", invokeSort);
        map.put("mappingConfig", mappingConfig);
        // identifier and createDate are never put in the map, so they do not travel with an
        // export.
        map.put("dynamicInvokeToken", dynamicInvokeToken);
        return map;
    }
}
