/*
 * Recognises the * operator in arithmetic formulas; is() stores and matches the token, and
 * getPriority returns 1, the same rank as division, against 2 for plus and minus.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseFormulaOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class MultiplicationOperatorElement extends BaseFormulaOperatorElement {
	
	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		setValue(param.getExp());
		String str = param.getExp();
		return "*".equals(str);
	}

	@Override
	public int getPriority() {
		return 1;
	}
}
