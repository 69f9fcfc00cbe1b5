/*
 * Persistent summary of one data service version. It holds the service id and version, business
 * type, display name, owner and owner type, and certificate and authorization codes with JSON
 * authorization data. It also keeps the JSON service definition, the publish signature and status,
 * the creator and two timestamps. It is a plain bean: every accessor reads or writes one field,
 * with no defaults, conversion or validation, so JSON stays raw text and codes are stored as
 * given.
 */
package com.rentedex.cap4.magic.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * 数据服务的概要
 */
public class MagicServiceSummary extends BasePO {

    // 服务Id
    private String businessId;

    // 服务版本
    private String businessVersion;

    // 业务类型 MagicEnums.BusinessType
    private String businessType;

    // 服务名称
    private String nameDisplay;

    // 说明
    private String description;

    // 归属对象（表单Id、应用Id等）
    private String owner;

    // 归属类型 MagicEnums.ServiceOwnerType
    private String ownerType;

    // 证书类型 MagicEnums.CertificateType
    private Integer certificateType;

    // 授权方式 MagicEnums.ServiceAuthType
    private Integer authorizationType;

    // 授权信息（JSON）
    private String authorizationInfo;

    // 服务定义（JSON）
    private String metadata;

    // 发布签名
    private String publicSign;

    // 发布状态
    private Integer publishStatus;

    // 创建人
    private Long createId;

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

    /**
     * The version is named businessVersion here, while MagicInterfaceDefineEntity and
     * MagicServiceProviderPO name it versionId.
     */
    public String getBusinessVersion() {
        return businessVersion;
    }

    public void setBusinessVersion(String businessVersion) {
        this.businessVersion = businessVersion;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getNameDisplay() {
        return nameDisplay;
    }

    public void setNameDisplay(String nameDisplay) {
        this.nameDisplay = nameDisplay;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * owner is a String even when it holds a form id, unlike the Long formId used by the other
     * records in this package.
     */
    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * ownerType is a String code, while certificateType and authorizationType are Integer codes,
     * so each must be compared using its own type.
     */
    public String getOwnerType() {
        return ownerType;
    }

    public void setOwnerType(String ownerType) {
        this.ownerType = ownerType;
    }

    public Integer getCertificateType() {
        return certificateType;
    }

    public void setCertificateType(Integer certificateType) {
        this.certificateType = certificateType;
    }

    public Integer getAuthorizationType() {
        return authorizationType;
    }

    public void setAuthorizationType(Integer authorizationType) {
        this.authorizationType = authorizationType;
    }

    public String getAuthorizationInfo() {
        return authorizationInfo;
    }

    public void setAuthorizationInfo(String authorizationInfo) {
        this.authorizationInfo = authorizationInfo;
    }

    /**
     * Returned as raw JSON text, and nothing here parses or checks it.
     */
    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getPublicSign() {
        return publicSign;
    }

    public void setPublicSign(String publicSign) {
        this.publicSign = publicSign;
    }

    public Integer getPublishStatus() {
        return publishStatus;
    }

    public void setPublishStatus(Integer publishStatus) {
        this.publishStatus = publishStatus;
    }

    /**
     * The creator is createId here, whereas MagicServiceProviderPO calls it creater.
     */
    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * Setting other fields does not touch modifyDate, which changes only through its own setter.
     */
    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }
}
