/*
 * An operator contract on top of ExpressionElement: a priority that decides where addElement
 * places the operator in the tree, and a single-operand flag.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElementExtend;

public interface ExpressionOperatorElement extends ExpressionElement,ExpressionElementExtend{

	public int getPriority();
	
	public boolean isSingle();

}
