/*
 * Recognises equality in conditions, matching either == or =, and overrides the null-right-type
 * hook of BaseConditionOperatorElement to report success, so an equality test is not rejected at
 * that check.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseConditionOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 条件运算符： ==、=号可以表示等于关系
 */
public class EqualOperatorElement extends BaseConditionOperatorElement {

	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		setValue(param.getExp());
		String str = param.getExp();
		return "==".equals(str)||"=".equals(str);
	}

	@Override
	protected ResultVO validate4RightTypeNull() throws BusinessException {
	    return new ResultVO(true);
	}
}
