package com.rentedex.cap4.form.modules.engin.formula.base;

/**
 * Kind of an expression component (condition or formula sub-type); each implementation is an enum
 * whose key identifies it.
 */
public interface ExpressionComponentType {

    /**
     * The text getTypeByKey and the designer use to name this kind.
     */
    String getKey();
}
