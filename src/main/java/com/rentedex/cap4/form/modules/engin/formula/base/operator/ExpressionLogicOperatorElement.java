package com.rentedex.cap4.form.modules.engin.formula.base.operator;

/**
 * 逻辑运算符
 */
public interface ExpressionLogicOperatorElement extends ExpressionOperatorElement {

	
}
