/*
 * Monitor configuration keys, each pairing a stored key string with a display name.
 */
package com.rentedex.cap4.monitor.enums;

public enum ConfigEnum {
    TriggerQueueFull("trigger_queue_full_count", "触发队列满阀值"),
    SlowSqlTime("slow_sql_time", "慢速sql阀值"),
    SlowSqlSection("slow_sql_section", "慢速sql区间"),
    NeedSqlSum("need_sql_sum", "是否需要sql汇总"),
    ;

    private String key;

    private String name;

    /**
     * Enum constants are single shared instances, so these setters change the value for every user
     * of the constant in the JVM.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    ConfigEnum(String key, String name) {
        this.key = key;
        this.name = name;
    }
}
