/*
 * Recognises the two-character <= token as a whole; is() stores the tested token as the value even
 * when it does not match, leaving condition logic to the base class.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseConditionOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 条件运算符： <=
 */
public class LessThanOrEqualOperatorElement extends BaseConditionOperatorElement {

	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		setValue(param.getExp());
		String str = param.getExp();
		return "<=".equals(str);
	}

}
