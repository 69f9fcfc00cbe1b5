/*
 * Describes one condition of a form data service query, and a list of these is what
 * MagicRelationInvoker.getRelationDatas receives. Each condition names a table alias and field, an
 * operator and a value, optional bracket strings, and a connector to the following condition.
 * Because the connector points forward, the order of conditions in that list matters. Accessors
 * only read or write their field, so malformed operators, unbalanced brackets and unknown
 * connectors are not caught here.
 */
package com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo;

import java.io.Serializable;

/**
 * 表单数据服务：查询条件
 */
public class QueryCondition implements Serializable {

    /**
     * A fixed serial version lets serialized conditions be read back only while the field set
     * stays compatible.
     */
    private static final long serialVersionUID = 1L;

    // 表别名
    private String aliasTableName;

    // 字段名
    private String fieldName;

    // 比较符，如=、like
    private String operation;

    // 值
    private Object fieldValue;

    // 左括号
    private String leftChar;

    // 右括号
    private String rightChar;

    // 与下一条件的连接：and、or
    private String rowOperation;

    public String getAliasTableName() {
        return aliasTableName;
    }

    public void setAliasTableName(String aliasTableName) {
        this.aliasTableName = aliasTableName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Object getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(Object fieldValue) {
        // Accepts any object, and converting it for the query is left to the code that consumes
        // the condition.
        this.fieldValue = fieldValue;
    }

    public String getLeftChar() {
        return leftChar;
    }

    public void setLeftChar(String leftChar) {
        this.leftChar = leftChar;
    }

    public String getRightChar() {
        return rightChar;
    }

    public void setRightChar(String rightChar) {
        this.rightChar = rightChar;
    }

    public String getRowOperation() {
        return rowOperation;
    }

    public void setRowOperation(String rowOperation) {
        this.rowOperation = rowOperation;
    }
}
