/*
 * Stores one monitoring setting as a key/value string pair with a description. Per the field
 * comment, the key names a ConfigEnum entry, and the value stays unparsed text here.
 */
package com.rentedex.cap4.monitor.po;

import com.rentedex.ctp.common.po.BasePO;

/**
 * 监控配置项
 */
public class MonitorConfig extends BasePO {

    // 配置项 ConfigEnum的key
    private String key;

    // 配置值
    private String value;

    // 说明
    private String description;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
