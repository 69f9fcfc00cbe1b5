/*
 * Handles the unary ! operator in logic expressions: isSingle marks it as taking only a right
 * operand, and getPriority returns 0, below the 1 and 2 used by the arithmetic operators. is()
 * matches only the exact token "!" and stores nothing. getResultType and validate work together:
 * the type is Boolean only when a right child exists and reports a bool type, otherwise NullValue.
 */
package com.rentedex.cap4.form.modules.engin.formula.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseLogicOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 运算符   反、非
 */
public class NotOperatorElement extends BaseLogicOperatorElement {

	
	@Override
	public int getPriority() {
		return 0;
	}
	
	@Override
	public boolean isSingle() {
		return true;
	}
	
	
	@Override
	public ResultVO validate(ElementParamVO param, ExpressionType expType, ExpressionComponentType type) throws BusinessException {
		ExpressionElement child = this.getRightChild();
		if(child==null){
			return new ResultVO(false,"form.baseinfo.formula.validate.0007",this.getValue());
		}
		// The child must report the same type this operator computes: a number child makes this
		// NullValue, so the mismatch yields 0003, while a child typed Boolean goes on to its own
		// validation.
		if(child.getResultType()!=this.getResultType()){
			return new ResultVO(false,"form.baseinfo.formula.validate.0003",child.toString());
		}
		return getRightChild().validate(param,expType,type);
	}
	
	@Override
	public boolean is(ElementParamVO param) throws BusinessException {
		String str = param.getExp();
		if("!".equals(str)){
			return true;
		}
		return false;
	}
	
	@Override
	public ExpressionResultType getResultType() throws BusinessException{
		if(getRightChild()==null){
			return ExpressionResultType.NullValue;
		}
		if(!getRightChild().getResultType().isBool()){
			return ExpressionResultType.NullValue;
		}
		return ExpressionResultType.Boolean;
	}
	
	 /**
     * 将运算符与右侧元素的翻译结果组合成国际化文本
     */
	@Override
	public String translateFormula(ElementParamVO param) throws BusinessException{
		// The operator text and the child's translated text are passed together to getI18nString
		// to form one message.
		return this.getI18nString(this.getValue(),getRightChild().translateFormula(param));
	}
}
