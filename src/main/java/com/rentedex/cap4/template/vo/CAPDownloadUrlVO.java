/*
 * Plain bean holding one mall item's download details: its id, name, key, download and info URLs,
 * client and free flag. It has no logic; each getter returns the field as it was last set.
 */
package com.rentedex.cap4.template.vo;

/**
 * 商城商品的下载信息
 */
public class CAPDownloadUrlVO {

    // 商城商品Id
    private Long goodId;

    // 商品名称
    private String goodName;

    // 商品标识
    private String goodKey;

    // 下载地址
    private String url;

    // 商品详情地址
    private String infoUrl;

    // 终端 CAPBusinessEnum.Platform
    private String client;

    // 是否免费
    private boolean free;

    /**
     * Null until it is set.
     */
    public Long getGoodId() {
        return goodId;
    }

    public void setGoodId(Long goodId) {
        this.goodId = goodId;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public String getGoodKey() {
        return goodKey;
    }

    public void setGoodKey(String goodKey) {
        this.goodKey = goodKey;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    /**
     * Defaults to false when never set.
     */
    public boolean isFree() {
        return free;
    }

    public void setFree(boolean free) {
        this.free = free;
    }
}
