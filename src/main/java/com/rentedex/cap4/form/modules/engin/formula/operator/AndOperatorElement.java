/*
 * Recognises the logical and operator: is() stores the token as the element's value, then matches
 * the word and or the symbol && case-sensitively, so AND is not matched.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseLogicOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 运算符 与、且
 */
public class AndOperatorElement extends BaseLogicOperatorElement {

	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		setValue(param.getExp());
		String str = param.getExp();
		return "and".equals(str)||"&&".equals(str);
	}

}
