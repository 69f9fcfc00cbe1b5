/*
 * Handles + in formulas at priority 2 like minus, serving as both numeric addition and text
 * joining. getResultType reports StringValue when either side is a string and otherwise defers to
 * the base class, and validate applies target-type rules only after the base checks pass.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionFormulaType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseFormulaOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class PlusOperatorElement extends BaseFormulaOperatorElement {
	
	@Override
	public int getPriority() {
		return 2;
	}

	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		setValue(param.getExp());
		String str = param.getExp();
		return "+".equals(str);
	}
	
	@Override
	public ResultVO validate(ElementParamVO param, ExpressionType expType, ExpressionComponentType type) throws BusinessException {
		 ResultVO result = super.validate(param, expType, type);
		 if(!result.isSuccess()){
		 	return result;
		 }
		 
		 // For a decimal target both operands must be numeric; text plus a number fails with 00016
		 // even though it would type as a string.
		 if(type.getKey().equals(ExpressionFormulaType.DECIMAL.getKey())){//计算数字类型值控件值
		 	if(!getRightChild().getResultType().isNum() || !getLeftChild().getResultType().isNum()){//任一不是数字，则返回校验失败
		 		return new ResultVO(false,"form.baseinfo.formula.validate.00016",this.toString());
		 	}
		 }else if(type.getKey().equals(ExpressionFormulaType.VARCHAR.getKey()) ){//计算文本类型值控件值
		 	// For a text target only a pair of date or datetime operands is refused; one date
		 	// joined with text is allowed.
		 	if(getRightChild().getResultType().isDateOrDateTime() 
		 			&& getLeftChild().getResultType().isDateOrDateTime()){
		 		return new ResultVO(false,"form.baseinfo.formula.validate.00018",this.toString());
		 	}			
		 }
		 return result;
	}
	
	/**
	 * Always succeeds, so the base no-argument check is not applied to plus; its rules live in the
	 * three-argument validate above.
	 */
	@Override
	protected ResultVO validate() throws BusinessException{
		return new ResultVO(true);
	}
	
	@Override
	public ExpressionResultType getResultType() throws BusinessException{
		// One string side is enough: text plus a number types as StringValue, so the result is
		// joined text rather than a sum.
		if(getRightChild().getResultType().isStr()
				|| getLeftChild().getResultType().isStr()){
			return ExpressionResultType.StringValue;
		}
		
		return super.getResultType();
	}
}
