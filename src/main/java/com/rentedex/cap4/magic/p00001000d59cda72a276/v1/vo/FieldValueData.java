/*
 * Pairs a field name with an untyped value and a detail row id. This lets a value taken out of its
 * map still identify its field and the row it came from.
 */
package com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo;

import java.io.Serializable;

/**
 * 表单数据服务：一个字段的值
 */
public class FieldValueData implements Serializable {

    private static final long serialVersionUID = 1L;

    // 字段名
    private String fieldName;

    // 值
    private Object value;

    // 明细行Id（主表字段为空）
    private Long subDataId;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * Null for a master-table value, so callers should test it before unboxing.
     */
    public Long getSubDataId() {
        return subDataId;
    }

    public void setSubDataId(Long subDataId) {
        this.subDataId = subDataId;
    }
}
