/*
 * String constant: a token matches when it is wrapped in single or double quotes, and the element
 * reports result type StringValue and element type string. The display text is built by
 * FormulaFunctionUitl.getIdOrNameFromFormula from the stored value rather than the raw literal.
 */
package com.rentedex.cap4.form.modules.engin.formula.constant;

import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionUtil;
import com.rentedex.cap4.form.modules.engin.formula.base.constant.BaseConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 字符串-常量元素
 *
 */
public class StringConstantElement extends BaseConstantElement {

	@Override
	public boolean is(ElementParamVO vo) throws BusinessException {
		// Each quote style is checked with the same character at both ends, so 'abc' and "abc"
		// both pass; either check succeeding is enough.
		return ExpressionUtil.isStartsAndEndWithStr(vo.getExp(), "'", "'")||ExpressionUtil.isStartsAndEndWithStr(vo.getExp(), "\"", "\"");
	}
	
	@Override
	public ExpressionResultType getResultType() throws BusinessException {
		return ExpressionResultType.StringValue;
	}
	
	@Override
	public ExpressionElementType getElementType() {
		return ExpressionElementType.string;
	}
	
	@Override
	public String translateFormula(ElementParamVO vo) throws BusinessException {
		return FormulaFunctionUitl.getIdOrNameFromFormula(this.getValue(), true);
	}
}
