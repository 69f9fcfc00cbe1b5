/*
 * Holds one person's link to a mall account with the OAuth2 token pair issued for it, the person's
 * unit and several admin flags. It is a plain Serializable bean with its own cid key rather than a
 * BasePO subclass, read and written only through its accessor pairs. toString prints just the ids,
 * token type and timing fields, so the tokens, account names, service code and admin flags never
 * appear in its output.
 */
package com.rentedex.cap4.template.po;

import java.io.Serializable;
import java.util.Date;

/**
 * 人员绑定的商城账号（OAuth2令牌）
 */
public class CTPCloudAppData implements Serializable {

    /**
     * Keeps the stream identifier fixed, so Java serialization does not reject older streams
     * merely because the class changed; incompatible field changes still break reading them.
     */
    private static final long serialVersionUID = 1L;

    // 主键
    private Long cid;

    // 人员Id
    private Long memberId;

    // 人员所在单位Id
    private Long org_account_id;

    // 登录名
    private String ewaccount;

    // 商城用户Id
    private String mallId;

    // 商城账号
    private String mallAccount;

    // 服务号
    private String serviceCode;

    // 访问令牌
    private String accessToken;

    // 令牌类型
    private String tokenType;

    // 令牌有效时长（秒）
    private Long expiresIn;

    // 令牌获取时间
    private Date applyTime;

    // 刷新令牌
    private String refreshToken;

    // 刷新令牌过期时间
    private Date refreshTime;

    // 是否单位管理员 1/0
    private Integer isAdmin;

    // 是否管理员 1/0
    private Integer administrator;

    // 是否系统管理员 1/0
    private Integer systemadmin;

    // 扩展：是否集团管理员 1/0
    private String expandS1;

    public Long getCid() {
        return cid;
    }

    public void setCid(Long cid) {
        this.cid = cid;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    /**
     * The accessors keep the underscore, so bean tools see the property as org_account_id.
     */
    public Long getOrg_account_id() {
        return org_account_id;
    }

    public void setOrg_account_id(Long org_account_id) {
        this.org_account_id = org_account_id;
    }

    public String getEwaccount() {
        return ewaccount;
    }

    public void setEwaccount(String ewaccount) {
        this.ewaccount = ewaccount;
    }

    public String getMallId() {
        return mallId;
    }

    public void setMallId(String mallId) {
        this.mallId = mallId;
    }

    public String getMallAccount() {
        return mallAccount;
    }

    public void setMallAccount(String mallAccount) {
        this.mallAccount = mallAccount;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    /**
     * expiresIn counts seconds from applyTime; no expiry is computed here, but 7200 with an
     * applyTime of 10:00 would mean 12:00.
     */
    public Long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(Long expiresIn) {
        this.expiresIn = expiresIn;
    }

    /**
     * Date is mutable and stored by reference, so changing the passed object afterwards changes
     * this value too.
     */
    public Date getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(Date applyTime) {
        this.applyTime = applyTime;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Date getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(Date refreshTime) {
        this.refreshTime = refreshTime;
    }

    /**
     * isAdmin, administrator and systemadmin are 1/0 Integers that may be null, so compare with
     * Integer.valueOf(1).equals(...) rather than unboxing.
     */
    public Integer getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(Integer isAdmin) {
        this.isAdmin = isAdmin;
    }

    public Integer getAdministrator() {
        return administrator;
    }

    public void setAdministrator(Integer administrator) {
        this.administrator = administrator;
    }

    public Integer getSystemadmin() {
        return systemadmin;
    }

    public void setSystemadmin(Integer systemadmin) {
        this.systemadmin = systemadmin;
    }

    /**
     * Unlike the other flags this one is a String, so test it with "1".equals(getExpandS1()).
     */
    public String getExpandS1() {
        return expandS1;
    }

    public void setExpandS1(String expandS1) {
        this.expandS1 = expandS1;
    }


    @Override
    public String toString() {
        return "CTPCloudAppData{cid=" + cid + ", memberId=" + memberId + ", org_account_id=" + org_account_id
                + ", mallId=" + mallId + ", tokenType=" + tokenType + ", expiresIn=" + expiresIn
                + ", applyTime=" + applyTime + ", refreshTime=" + refreshTime + "}";
    }
}
