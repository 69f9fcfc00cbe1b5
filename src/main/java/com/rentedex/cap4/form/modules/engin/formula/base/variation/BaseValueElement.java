/*
 * Base class for value nodes in the formula tree, meaning operands rather than operators, and for
 * deciding what may follow a value as tokens are attached in order. addElement and addElement4Last
 * accept only a binary operator or a closing bracket after a value. A binary operator takes this
 * value as its left child when there is no parent, otherwise it is passed up to the parent; a
 * closing bracket is always passed up. The remaining methods return neutral defaults (never
 * matched, always valid, null results) for subclasses to override.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.variation;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.base.BaseElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.bracket.ExpressionBracketElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.ExpressionOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;

import java.util.Collections;
import java.util.List;

/**
 * ExpressionComponentType value类型公式元素基础类
 */
public class BaseValueElement extends BaseElement implements ExpressionVariationElement {

	/**
	 * Returns false, so this base class is never chosen when a token is matched; subclasses supply
	 * the real test.
	 */
	@Override
	public boolean is(ElementParamVO vo) throws BusinessException {
		return false;
	}
	
	@Override
	public ResultVO addElement(ExpressionElement ele) throws BusinessException {
		// Starts as success; only the rejected cases below set it to false, and the result of the
		// parent's addElement is not copied in.
		ResultVO vo = new ResultVO(true);
		// 添加运算符
		if(ele instanceof ExpressionOperatorElement){
			ExpressionOperatorElement e = (ExpressionOperatorElement) ele;
			if(e.isSingle()){// 单目运算符（因为运算符不能添加到最后，所以这里一定是不成功!）
				vo.setSuccess(false);
			}else{// 双目运算符一定成功
				if(this.getParentElement() == null){// 如果是最后一个，则把左节点都给运算符
					ele.setLeftChild(this);
				}else{
					this.getParentElement().addElement(ele);// 继续向父级添加
				}
			}
		}else if(ele instanceof ExpressionValueElement){
			// A value right after a value, as in "a b", is rejected; BaseValueElement is itself an
			// ExpressionValueElement, so this branch covers every value subclass.
			vo.setSuccess(false);
		}else if(ele instanceof ExpressionBracketElement){
			ExpressionBracketElement e = (ExpressionBracketElement) ele;
			// An opening bracket cannot directly follow a value, as in "a (".
			if(e.isStartBracket()){
				vo.setSuccess(false);
			}else{
				if(this.getParentElement() == null){
					// With no parent there is no open bracket above this value for the closing
					// bracket to close.
					vo.setSuccess(false);
				}else{
					// Passed upward so the chain of ancestors can reach the bracket this one
					// closes.
					this.getParentElement().addElement(ele);
				}
			}
		}
		
		return vo;
	}

	/**
	 * 把元素添加到最后位置
	 * @param ele
	 * @return
	 * @throws BusinessException
	 */
	@Override
	public ResultVO addElement4Last(ExpressionElement ele) throws BusinessException{
		// Same rules as addElement, but each rejection here also sets an empty message.
		ResultVO vo = new ResultVO(true);
		// 最后，只能添加双目运算符或右括号
		if(ele instanceof ExpressionOperatorElement){
			ExpressionOperatorElement e = (ExpressionOperatorElement) ele;
			if(e.isSingle()){
				vo.setSuccess(false);
				vo.setMsg("");
			}else{
				// The result of addElement is not read here, so a binary operator always reports
				// success.
				addElement(ele);
			}
		}else if(ele instanceof ExpressionValueElement){
			vo.setSuccess(false);
			vo.setMsg("");
		}else if(ele instanceof ExpressionBracketElement){
			ExpressionBracketElement e = (ExpressionBracketElement) ele;
			if(e.isStartBracket()){
				vo.setSuccess(false);
				vo.setMsg("");
			}else{
				// Unlike the operator branch, the outcome here comes from addElement, for example
				// a failure when this value has no parent.
				vo = this.addElement(ele);
				if(!vo.isSuccess()){
					vo.setMsg("");
				}
			}
		}
		return vo;
	}

	@Override
	public ResultVO validate(ElementParamVO vo, ExpressionType rType, ExpressionComponentType eType) throws BusinessException{
		return new ResultVO(true);
	}

	@Override
	public ExpressionResultType getResultType() throws BusinessException {
		return null;
	}
	
	@Override
	public ExpressionElementType getElementType() {
		return ExpressionElementType.string;
	}
	
	@Override
	public boolean initValue(String exp, FormBean formBean, FormBean oFormBean) throws BusinessException {
		return false;
	}
	
	@Override
	public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(ElementParamVO vo) throws BusinessException {
		return Collections.EMPTY_LIST;
	}
	
	@Override
	public String translateFormula(ElementParamVO vo) throws BusinessException {
		// Shows the stored value after passing it through Strings.toHTML.
		return Strings.toHTML(getValue());
	}
	
	@Override
	public List<FormFormulaBean.FormulaBaseBean> getFormulaBeanList() throws BusinessException {
		return null;
	}
	
	@Override
	public String getExecuteFormulaForGroove(boolean functionReturnCnValue) throws BusinessException {
		return null;
	}
	
	@Override
	public String getExecuteFormulaForSQL(boolean isContainChildOfDepartment,boolean isReverseOracle) throws BusinessException {
		return null;
	}
	
	@Override
	public FormFieldBean getFieldBean() {
		return null;
	}
}
