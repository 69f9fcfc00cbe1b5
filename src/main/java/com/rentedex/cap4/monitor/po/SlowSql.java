/*
 * Records one slow SQL execution for monitoring. It holds the indicator and alarm level it hit,
 * the SQL text with its parameters, when it started and how many milliseconds it took, and the
 * application, form and other entity it ran under. Ids are paired with display names so a record
 * can be shown without further lookups. Indicator, alarm level and entity type are Integer codes
 * whose meanings come from the enums named in the field comments. Every field is nullable and the
 * class only stores values.
 */
package com.rentedex.cap4.monitor.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * 慢速SQL记录
 */
public class SlowSql extends BasePO {

    // 监控指标 IndicatorEnum
    private Integer indicatorId;

    // 指标名称
    private String indicatorName;

    // 告警级别 AlarmLevelEnum
    private Integer alarmLevel;

    // SQL及参数
    private String sqlText;

    // SQL开始执行的时间
    private Date createTime;

    // 耗时（毫秒）
    private Long timeUsed;

    // 所属应用
    private Long appId;

    // 应用名称
    private String appName;

    // 所属表单
    private Long formId;

    // 表单名称
    private String formName;

    // 其他对象Id
    private Long entityId;

    // 其他对象名称
    private String entityName;

    // 其他对象类型
    private Integer entityType;

    // 执行的操作
    private String actionName;

    public Integer getIndicatorId() {
        return indicatorId;
    }

    public void setIndicatorId(Integer indicatorId) {
        this.indicatorId = indicatorId;
    }

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public Integer getAlarmLevel() {
        return alarmLevel;
    }

    public void setAlarmLevel(Integer alarmLevel) {
        this.alarmLevel = alarmLevel;
    }

    public String getSqlText() {
        return sqlText;
    }

    public void setSqlText(String sqlText) {
        this.sqlText = sqlText;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * createTime marks the start of execution, so the end is createTime plus timeUsed. For
     * example, a start at 1,000,000 ms with timeUsed 1500 ends at 1,001,500 ms.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getTimeUsed() {
        return timeUsed;
    }

    public void setTimeUsed(Long timeUsed) {
        this.timeUsed = timeUsed;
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

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * entityType is a raw Integer code, and nothing here checks it against a known set.
     */
    public Integer getEntityType() {
        return entityType;
    }

    public void setEntityType(Integer entityType) {
        this.entityType = entityType;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }
}
