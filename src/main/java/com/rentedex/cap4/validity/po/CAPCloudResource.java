/*
 * Holds the description of one cloud resource as plain string properties on top of the common
 * fields from BasePO. The setters store whatever they are given with no checks, so null and empty
 * values are kept as they are. The properties are the service and goods names, the type, the size,
 * the version and two addresses.
 */
package com.rentedex.cap4.validity.po;

import com.rentedex.ctp.common.po.BasePO;

/**
 * 云端资源（应用包、控件、模板、按钮）的信息
 */
public class CAPCloudResource extends BasePO {

    // 云端服务名称
    private String serviceName;

    // 商品名称
    private String goodsName;

    // 资源类型 ValidityEnum.ResourceType
    private String resourceType;

    // 资源包大小
    private String size;

    // 版本
    private String appVersion;

    // 商城地址
    private String mallUrl;

    // 下载地址
    private String downloadUrl;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        // Any string is accepted here. Nothing checks that the value is one of the resource type
        // keys.
        this.resourceType = resourceType;
    }

    /**
     * The size is kept as text in whatever unit and format the producer used, so parse it before
     * comparing or adding sizes.
     */
    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getMallUrl() {
        return mallUrl;
    }

    public void setMallUrl(String mallUrl) {
        this.mallUrl = mallUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
}
