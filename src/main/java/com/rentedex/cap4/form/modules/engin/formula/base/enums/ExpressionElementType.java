/*
 * Names the categories of formula elements, each with a numeric id and a name. The helper methods
 * test for one specific category each. BaseBracketElement reports bracket, whose name is "()".
 */
package com.rentedex.cap4.form.modules.engin.formula.base.enums;

public enum ExpressionElementType {

    /**
     * The id does not identify a constant uniquely: numberFinal, dateFinal and dateTimeFinal all
     * use 2.
     */
    operator(1, "operator"), numberFinal(2, "numberFinal"), dateFinal(2, "dateFinal"), dateTimeFinal(2,
            "dateTimeFinal"), function(3, "function"), formField(4, "formField"), bracket(5, "()"), systemvar(
            7, "systemvar"), userField(8, "userField"), string(6, "string");
    private int id;
    private String name;

    ExpressionElementType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public boolean isField() {
        return this == formField;
    }

    public boolean isStr() {
        return this == string;
    }

    public boolean isUser() {
        return this == userField;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFunc() {
        return this == function;
    }

}
