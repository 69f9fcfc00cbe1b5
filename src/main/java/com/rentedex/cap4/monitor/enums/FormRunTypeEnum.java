/*
 * Form run types, each with an integer key and a display name, plus a lookup from key back to
 * constant.
 */
package com.rentedex.cap4.monitor.enums;

import com.rentedex.ctp.common.code.KeyEnum;

/**
 * 3	触发
 * 4	查询
 * 5	统计
 * 6	打开
 * 7	无分类
 * 7	无应用
 */
public enum FormRunTypeEnum implements KeyEnum {
    SAVE(0, "表单保存"),
    NEW(1, "表单新建"),
    DELETE(2, "删除"),
    TRGGER(3, "触发"),
    QUERY(4, "查询"),
    REPORT(5, "统计"),
    OPEN(6, "打开表单"),
    NO_CATEGORY(7, "无分类"),
    NO_BUSINESS(7, "无应用"),
    ;

    private int key;
    private String name;

    public void setKey(int key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Scans the constants in declaration order and returns the first match, so with the declared
     * keys 7 gives NO_CATEGORY rather than NO_BUSINESS; an unmatched key returns null.
     */
    public static FormRunTypeEnum getEnumByKey(int key) {
        for (FormRunTypeEnum e : FormRunTypeEnum.values()) {
            if (e.getKey() == key) return e;
        }
        return null;
    }

    public int getKey() {
        return key;
    }

    FormRunTypeEnum(int key, String name) {
        this.key = key;
        this.name = name;
    }
}
