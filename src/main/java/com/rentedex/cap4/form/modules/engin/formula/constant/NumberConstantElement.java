/*
 * Numeric constant: a token counts as a number when Double.parseDouble accepts it, and the element
 * then reports result type Number and element type numberFinal.
 */
package com.rentedex.cap4.form.modules.engin.formula.constant;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.constant.BaseConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 数字-常量元素
 *
 */
public class NumberConstantElement extends BaseConstantElement {

	@Override
	public boolean is(ElementParamVO vo) throws BusinessException {
		boolean result = true;
		try {
			// Parsed only as a test and the value is discarded: "3.5", "-2" and "1e3" pass, while
			// "12a" fails. A null token makes parseDouble throw NullPointerException, which this
			// catch does not handle.
			Double.parseDouble(vo.getExp());
		} catch (NumberFormatException e) {
			result = false;
			getLOGGER().warn("根据值转换类型为数字类型时，格式错误，转换失败！"+vo.getExp());
		}
		return result;
	}
	
	@Override
	public ExpressionResultType getResultType() throws BusinessException {
		return ExpressionResultType.Number;
	}
	
	@Override
	public ExpressionElementType getElementType() {
		return ExpressionElementType.numberFinal;
	}
}
