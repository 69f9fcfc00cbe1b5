/*
 * Base for option data sources: a subclass returns render data built from a params map and names
 * its class id, reusing the shared error codes and messages.
 */
package com.rentedex.cap4.template.manager;

import java.util.Map;

/**
 * 字段数据源option抽象类
 */
public abstract class AbstractColumnElementDataManager {

    /**
     * MESSAGE1 and MESSAGE2 each hold one %s placeholder, while MESSAGE4 has none.
     */
    protected static final String CODE1 = "1001";
    protected static final String MESSAGE1 = "this param %s is null!";

    protected static final String CODE2 = "1002";
    protected static final String MESSAGE2 = "%s option exception!";

    protected static final String CODE4 = "1004";
    protected static final String MESSAGE4 = "this option not auth or not exist!";

    /**
     * 获取目标数据渲染options数据
     * @param params
     * @return
     */
    public abstract Map<String, Object> getColumnElementData(Map<String, Object> params);

    /**
     * 获取option class id
     * @return
     */
    public abstract String getClassId();

}
