/*
 * Constant for the literal null, matched only by the exact, case-sensitive token "null", so "NULL"
 * does not match. It reports result type NullValue and element type string, and displays a
 * localized label instead of the raw word.
 */
package com.rentedex.cap4.form.modules.engin.formula.constant;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.constant.BaseConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;

/**
 * Null值-常量元素
 *
 */
public class NullConstantElement extends BaseConstantElement {

	@Override
	public boolean is(ElementParamVO vo) throws BusinessException {
		return "null".equals(vo.getExp());
	}
	
	@Override
	public ExpressionResultType getResultType() throws BusinessException {
		return ExpressionResultType.NullValue;
	}
	
	// 页面转译（需要转为国际化的字样）
	@Override
	public String translateFormula(ElementParamVO vo) throws BusinessException {
		// The label text is looked up from the resource key, so it follows the current locale.
		return ResourceUtil.getString("form.formula.engin.null.label");
	}
	
	@Override
	public ExpressionElementType getElementType() {
		return ExpressionElementType.string;
	}
}
