/*
 * Date constant that only overrides the element type, reporting dateFinal; matching, result type
 * and display come from BaseConstantElement.
 */
package com.rentedex.cap4.form.modules.engin.formula.constant;

import com.rentedex.cap4.form.modules.engin.formula.base.constant.BaseConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;

/**
 * 日期-常量元素
 *
 */
public class TimestampConstantElement extends BaseConstantElement {

	@Override
	public ExpressionElementType getElementType() {
		return ExpressionElementType.dateFinal;
	}
}
