/*
 * Handles the / operator: is() stores the token and matches only "/", getPriority returns 1 like
 * multiplication, and validate adds a divide-by-zero check on top of the base formula checks.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseFormulaOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class DivisionOperatorElement extends BaseFormulaOperatorElement {
	
	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		setValue(param.getExp());
		String str = param.getExp();
		return "/".equals(str);
	}

	@Override
	public int getPriority() {
		return 1;
	}
	
	/**
	 * 在除法运算中，不能将0作为除数
	 */
	@Override
	public ResultVO validate(ElementParamVO param, ExpressionType expType, ExpressionComponentType type) throws BusinessException {
		ResultVO result= super.validate(param, expType, type);
		// The zero check runs only after the base validation passes, so its message can only
		// replace a success.
		if(result.isSuccess()){
			String rightVal = getRightChild().getValue();
			// The right child's text is tested: "0", "000" and "0.00" are rejected, while "0.5"
			// and "10" pass.
			if(rightVal.matches("^0+(.0+)?$")) {
				result.setSuccess(false);
				result.setMsg("form.baseinfo.formula.validate.0002");
			}
		}
		return result;
	}

}
