/*
 * Bean for one implementation entry of a service package (provider.json): the service id and
 * version, the implementer type, a signature, and two nested info objects, one for an external and
 * one for an internal implementation. The two nested objects are separate fields; nothing here
 * requires that only one is set or that the set one matches providerType.
 */
package com.rentedex.cap4.magic.business.importandexport.vo;

/**
 * 服务包中的实现信息（provider.json）
 */
public class MagicExportProvider {

    // 服务Id
    private String businessId;

    // 服务版本
    private String version;

    // 实现方 MagicEnums.BusinessType
    private String providerType;

    // 签名
    private String sign;

    // 外部业务的实现
    private MagicExternalProviderInfo externalProviderInfo;

    // 内部业务的实现
    private MagicInternalProviderInfo internalProviderInfo;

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

    public String getProviderType() {
        return providerType;
    }

    public void setProviderType(String providerType) {
        this.providerType = providerType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Returns the field as stored, so it is null unless setExternalProviderInfo was called;
     * callers that branch on providerType should still check for null.
     */
    public MagicExternalProviderInfo getExternalProviderInfo() {
        return externalProviderInfo;
    }

    public void setExternalProviderInfo(MagicExternalProviderInfo externalProviderInfo) {
        this.externalProviderInfo = externalProviderInfo;
    }

    public MagicInternalProviderInfo getInternalProviderInfo() {
        return internalProviderInfo;
    }

    public void setInternalProviderInfo(MagicInternalProviderInfo internalProviderInfo) {
        this.internalProviderInfo = internalProviderInfo;
    }
}
