/*
 * Lists the kinds of condition expression, each with a lookup key and a display name. getTypeByKey
 * maps a stored key back to its constant.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.enums;

import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;

public enum ExpressionConditionType implements ExpressionComponentType {
    BizCheck("conditionType_BizCheck", "表单校验规则"), NoFunction("conditionType_noFunction", "无函数条件式"), All(
            "conditionType_all", "所有函数条件式"), FormulaCondition("conditionType_formula_sub", "计算式条件式"), SqlCondition(
            "conditionType_sql", "sql条件式"), HighAuthCondition("conditionType_hign_auth", "高级权限条件式");
    private String key;
    private String name;

    private ExpressionConditionType(String key, String name) {

        this.key = key;
        this.name = name;
    }

    /**
     * Linear scan using exact, case-sensitive equals on the key. An unknown key or a null argument
     * matches nothing, so the method returns null.
     */
    public static ExpressionComponentType getTypeByKey(String key) {
        ExpressionConditionType[] types = ExpressionConditionType.values();
        for (ExpressionComponentType ty : types) {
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

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
