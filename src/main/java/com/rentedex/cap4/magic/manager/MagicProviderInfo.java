/*
 * Bean describing one implementation that an external service package registers: its own id, the
 * id and version of the service it implements, a name and description, the implementing class name
 * and its type, and an on/off status. Every field is a string kept exactly as given, with no
 * parsing or checks.
 */
package com.rentedex.cap4.magic.manager;

/**
 * 外部服务注册的实现信息（由生成的MagicProviderRegisterImpl返回）
 */
public class MagicProviderInfo {

    // 实现Id
    private String providerId;

    // 服务Id
    private String businessId;

    // 服务版本
    private String version;

    // 实现名称
    private String name;

    // 说明
    private String des;

    // 实现类名
    private String source;

    // 实现类型
    private String sourceType;

    // 状态：on/off
    private String status;

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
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

    /**
     * Returned as stored; the field comment expects on or off, but any string, or null, may be
     * set.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
