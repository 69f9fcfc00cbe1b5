/*
 * Alarm levels for slow SQL, each pairing a numeric key with a display name; getEnumByKey converts
 * the key back to a level.
 */
package com.rentedex.cap4.monitor.enums;

/**
 * 慢速SQL的告警级别，key为耗时所在的区间序号（区间见监控配置slow_sql_section）
 */
public enum AlarmLevelEnum {
    /**
     * Keys run from 0 to 3 in increasing severity.
     */
    Tip(0, "提示"),
    Normal(1, "普通"),
    Important(2, "重要"),
    Urgent(3, "紧急");

    private final int key;
    private final String name;

    AlarmLevelEnum(int key, String name) {
        this.key = key;
        this.name = name;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /**
     * 按key取，不存在时返回null
     */
    public static AlarmLevelEnum getEnumByKey(int key) {
        // Takes a primitive int, so there is no null case; a key outside 0 to 3, such as 4,
        // returns null.
        for (AlarmLevelEnum item : values()) {
            if (item.key == key) {
                return item;
            }
        }
        return null;
    }
}
