/*
 * Enumerates the token kinds that formula validation works with; each constant carries a numeric
 * id, a count and a name, where the name of an operator or bracket is its literal symbol. The
 * counts are 2 for binary operators, 1 for '!', literals and form fields, 0 for the single '=',
 * '&' and '|', and -1 for function and the brackets. ElementTypeUtil.getElementType maps token
 * text to these constants.
 */
package com.rentedex.cap4.form.modules.engin.formula.validate;

public enum ElementType {
    stringFinal(1, 1, "stringFinal"),
    numberFinal(2, 1, "numberFinal"),

    plus(3, 2, "+"),// 数据运算符
    minus(4, 2, "-"),// 数据运算符
    multiplication(5, 2, "*"),// 数据运算符
    division(6, 2, "/"),// 数据运算符

    greaterThan(7, 2, ">"),
    greaterThanOrEqual(8, 2, ">="),
    lessThan(9, 2, "<"),
    lessThanOrEqual(10, 2, "<="),
    equal(11, 2, "=="),
    notEqual(12, 2, "!="),
    equalSingle(13, 0, "="),// 赋值

    and(14, 2, "&&"),// 逻辑运算符
    andSingle(15, 0, "&"),// 逻辑运算符
    or(16, 2, "||"),// 逻辑运算符
    orSingle(17, 0, "|"),// 逻辑运算符
    xor(18, 2, "^"),
    not(19, 1, "!"),// 逻辑运算符
    function(20, -1, "function"),
    formField(21, 1, "formField"),// 字段

    startBracket(22, -1, "("),
    endBracket(23, -1, ")");

    private int id;
    // 使用的数量
    private int count;
    private String name;

    ElementType(int id, int count, String name) {
        this.id = id;
        this.count = count;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    /**
     * Enum constants are single shared instances, so any setter call changes the value seen by
     * every user of that constant in the JVM.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
