/*
 * Node for an opening bracket, matched only when the token is exactly "(". Validation needs both
 * children and checks the left child before the right. The result type comes from the left child,
 * and the display text joins 【, the left child's text and the right child's text.
 */
package com.rentedex.cap4.form.modules.engin.formula.bracket;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.bracket.BaseBracketElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class LeftBracketElement extends BaseBracketElement {

	@Override
	public boolean is(ElementParamVO vo) throws BusinessException {
		return "(".equals(vo.getExp());
	}

	@Override
	public boolean isStartBracket() throws BusinessException {
		return true;
	}

	@Override
	public ResultVO validate(ElementParamVO vo, ExpressionType rType, ExpressionComponentType eType) throws BusinessException {
		//左子节点和右子节点不能为空
		if(this.getLeftChild() == null){
			// A missing left child is checked first, so when both children are missing the key
			// 0010 is reported rather than 0012.
			return new ResultVO(false, "form.baseinfo.formula.validate.0010");
		}else if(this.getRightChild() == null){
			return new ResultVO(false, "form.baseinfo.formula.validate.0012",this.toString());
		}
		
		// The right child is validated only if the left one passed, so the first failure is the
		// one returned.
		ResultVO resultVO = this.getLeftChild().validate(vo, rType, eType);
		if(resultVO.isSuccess()){
			resultVO = this.getRightChild().validate(vo, rType, eType);
        }
		return resultVO;
	}
	
	@Override
	public ExpressionResultType getResultType() throws BusinessException {
		if(this.getLeftChild() == null)
			return ExpressionResultType.NullValue;
		else
			return this.getLeftChild().getResultType();
	}
	
	@Override
	public String translateFormula(ElementParamVO vo) throws BusinessException {
		// If the right child is a RightBracketElement it supplies the closing 】, so "(a)" shows
		// roughly as 【a】.
		return "【"+this.getLeftChild().translateFormula(vo)+this.getRightChild().translateFormula(vo);
	}
	
}
