/*
 * Carries one page of query results from the form data service. Each list entry is a row that maps
 * field names to PageDataItem values, alongside the overall total and the target form type.
 */
package com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表单数据服务：分页查询结果
 */
public class DataPageList implements Serializable {

    private static final long serialVersionUID = 1L;

    // 当前页数据：字段名-值
    private List<Map<String, PageDataItem>> data = new ArrayList<Map<String, PageDataItem>>();

    // 总条数
    private Integer total = 0;

    // 目标表单类型
    private Integer targetFormType;

    public List<Map<String, PageDataItem>> getData() {
        return data;
    }

    /**
     * Replaces the list reference as given, so passing null discards the empty default and later
     * getData callers must handle null.
     */
    public void setData(List<Map<String, PageDataItem>> data) {
        this.data = data;
    }

    /**
     * Returns 0 rather than null until it is set, because the field is initialised to zero.
     */
    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getTargetFormType() {
        return targetFormType;
    }

    public void setTargetFormType(Integer targetFormType) {
        this.targetFormType = targetFormType;
    }
}
