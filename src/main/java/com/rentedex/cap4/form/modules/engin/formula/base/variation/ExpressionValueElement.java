package com.rentedex.cap4.form.modules.engin.formula.base.variation;

import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElement;

/**
 * 公式元素值，即非运算符公式元素
 */
public interface ExpressionValueElement extends ExpressionElement {
	
}
