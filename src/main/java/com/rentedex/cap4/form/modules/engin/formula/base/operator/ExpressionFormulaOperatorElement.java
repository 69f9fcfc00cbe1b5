/*
 * A subtype of ExpressionOperatorElement with an empty body, so it adds no methods.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.operator;

public interface ExpressionFormulaOperatorElement extends ExpressionOperatorElement {

	
}
