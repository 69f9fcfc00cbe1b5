/*
 * Monitoring indicators, each with a numeric id and a display name; the only constant is SlowSql,
 * with id 1.
 */
package com.rentedex.cap4.monitor.enums;

/**
 * 监控指标
 */
public enum IndicatorEnum {
    SlowSql(1, "慢速SQL");

    private final int id;
    private final String name;

    IndicatorEnum(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
