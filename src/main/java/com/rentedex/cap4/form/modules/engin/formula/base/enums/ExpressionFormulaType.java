/*
 * Lists the result types a formula component can have, each pairing a designer key with a display
 * name, and maps a key back to its constant.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.enums;

import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;

/**
 * Result kinds of a formula component; the keys are the formula types the designer sends
 * (formulaType_number, formulaType_varchar …).
 */
public enum ExpressionFormulaType implements ExpressionComponentType {
    DECIMAL("formulaType_number", "数字"), VARCHAR("formulaType_varchar", "文本"), DATETIME("formulaType_date", "日期"), TIMESTAMP(
            "formulaType_datetime", "日期时间");
    private String key;
    private String name;

    private ExpressionFormulaType(String key, String name) {
        this.key = key;
        this.name = name;
    }

    /**
     * Linear scan over the four constants comparing keys; an unknown or null key gives null,
     * because equals never matches null.
     */
    public static ExpressionComponentType getTypeByKey(String key) {
        for (ExpressionFormulaType ty : ExpressionFormulaType.values()) {
            if (ty.getKey().equals(key)) {
                return ty;
            }
        }
        return null;
    }

    @Override
    public String getKey() {
        return key;
    }

    /**
     * The display name fixed in the constant, not resolved through resources.
     */
    public String getName() {
        return name;
    }
}
