/*
 * Carries the shared context of a monitoring log entry: who acted, in which unit, from which IP,
 * when, and in which application. User, unit and application are each kept as an id plus a display
 * name. It extends BasePO and adds only plain accessors, so any defaulting of these fields happens
 * outside this class.
 */
package com.rentedex.cap4.monitor.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * 监控日志的公共信息（操作人、单位、IP、时间、应用）
 */
public class CapLog extends BasePO {

    // 操作人
    private Long userId;

    // 操作人名称
    private String userName;

    // 操作人单位
    private Long unitId;

    // 单位名称
    private String unitName;

    // 操作IP
    private String operIp;

    // 操作时间
    private Date operTime;

    // 所属应用
    private Long appId;

    // 应用名称
    private String appName;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public String getOperIp() {
        return operIp;
    }

    public void setOperIp(String operIp) {
        this.operIp = operIp;
    }

    public Date getOperTime() {
        return operTime;
    }

    /**
     * The Date is stored and returned as the same reference, so a caller that mutates it later
     * changes this entry too.
     */
    public void setOperTime(Date operTime) {
        this.operTime = operTime;
    }

    public Long getAppId() {
        return appId;
    }

    public void setAppId(Long appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
