/*
 * Node for a closing bracket, matched only when the token is exactly ")". It always validates and
 * displays as the full-width 】 that pairs with LeftBracketElement's 【.
 */
package com.rentedex.cap4.form.modules.engin.formula.bracket;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.bracket.BaseBracketElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class RightBracketElement  extends BaseBracketElement{

	@Override
	public boolean is(ElementParamVO vo) throws BusinessException {
		return ")".equals(vo.getExp());
	}
	
	@Override
	public ResultVO validate(ElementParamVO vo, ExpressionType rType, ExpressionComponentType eType) throws BusinessException {
		// Has no children to check, so the closing bracket itself never fails validation.
		return new ResultVO(true);
	}
	
	@Override
	public String translateFormula(ElementParamVO vo) throws BusinessException {
		return "】";
	}

}
