/*
 * Recognises the logical or operator: is() stores the token as the element's value, then matches
 * the word or or the symbol || case-sensitively, so OR is not matched.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseLogicOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 运算符   或、或者
 */
public class OrOperatorElement extends BaseLogicOperatorElement {

	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		setValue(param.getExp());
		String str = param.getExp();
		return "or".equals(str)||"||".equals(str);
	}
}
