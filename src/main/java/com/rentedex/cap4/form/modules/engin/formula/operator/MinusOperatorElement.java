/*
 * Recognises the - operator in arithmetic formulas; is() stores and matches the token, and
 * getPriority returns 2, the same rank as plus, against 1 for multiplication and division.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseFormulaOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 运算符   -
 */
public class MinusOperatorElement extends BaseFormulaOperatorElement {
	
	@Override
	public int getPriority() {
		return 2;
	}

	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		setValue(param.getExp());
		String str = param.getExp();
		return "-".equals(str);
	}
}
