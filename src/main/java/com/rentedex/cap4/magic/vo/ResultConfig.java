/*
 * Holds the attribute list that describes a data service method's return value.
 */
package com.rentedex.cap4.magic.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据服务方法的返回值配置
 */
public class ResultConfig {

    // 返回值的属性
    private List<AttributeType> attrs = new ArrayList<AttributeType>();

    public List<AttributeType> getAttrs() {
        return attrs;
    }

    /**
     * Stores the given list by reference, so a null argument leaves attrs null until addAttr
     * recreates it.
     */
    public void setAttrs(List<AttributeType> attrs) {
        this.attrs = attrs;
    }


    /**
     * Appends one attribute, creating a new list first when attrs is null.
     */
    public void addAttr(AttributeType attr) {
        if (attrs == null) {
            attrs = new ArrayList<AttributeType>();
        }
        attrs.add(attr);
    }
}
