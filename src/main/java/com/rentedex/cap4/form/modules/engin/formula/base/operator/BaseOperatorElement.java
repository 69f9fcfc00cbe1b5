/*
 * Operator node in a binary expression tree: addElement places each incoming token by comparing
 * operator priorities and climbing through parent nodes, and addElement4Last handles the final
 * token. validate first checks both children exist, then validates left before right, then applies
 * condition and SQL-specific rules and a date-type check. procValidateFormulaStr4BizImport,
 * translateFormula and toString each walk the left and right children recursively. Priority 0, two
 * operands and a null result type are defaults here, which subclasses may override.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.operator;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.base.BaseElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.bracket.ExpressionBracketElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionConditionType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionFormulaType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.ExpressionValueElement;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.ExpressionVariationElement;
import com.rentedex.cap4.form.modules.importandexport.BusinessEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class BaseOperatorElement extends BaseElement implements ExpressionOperatorElement{
	
	/**
	 * Finds "{a" followed by at least four digits and a dot anywhere in an element's text; used
	 * only by the SQL-condition rule in validate.
	 */
	private Pattern aPatternValidate = Pattern.compile("\\{a\\d{4,}\\.");
	/**
	 * Same shape as aPatternValidate but with "{b"; validate uses it both to exempt pairs from the
	 * "{a" rule and to pick pairs that get the same-table check.
	 */
	private Pattern bPatternValidate = Pattern.compile("\\{b\\d{4,}\\.");
	
	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public boolean isSingle() {
		return false;
	}

	@Override
	public boolean is(ElementParamVO vo) throws BusinessException {
		return false;
	}

	@Override
	public ResultVO addElement(ExpressionElement element) throws BusinessException {
		ResultVO vo = new ResultVO(true);
		if(element instanceof ExpressionOperatorElement) {
			BaseOperatorElement e = (BaseOperatorElement)element;
			if(this.getPriority() > e.getPriority()) {//当前优先级更高，新运算符放到右值上
				if(this.getRightChild() == null) {//如果右值为空则直接作为右值
					this.setRightChild(e);
				}else{//否则以原右值作为新运算符的左值，新运算符作为右值
					e.setLeftChild(this.getRightChild());
					this.setRightChild(e);
				}
			}else if(this.getPriority() == e.getPriority()) {//优先级相同，新运算符替换当前节点位置，当前节点作为其左值
				if(this.getParentElement() != null) {
					if(this.equals(this.getParentElement().getRightChild())) {
						this.getParentElement().setRightChild(e);
					}else {
						this.getParentElement().setLeftChild(e);
					}
				}
				e.setLeftChild(this);
			}else {//在更高优先级上添加
				if(this.getParentElement() == null) {//如果是顶层，则插到当前节点上
					e.setLeftChild(this);
				}else {//否则去上一层添加
					// The parent repeats the same comparison, so the new operator keeps climbing
					// until it meets a lower-priority node or the root.
					this.getParentElement().addElement(e);
				}
			}
		}else if(element instanceof ExpressionValueElement) {
			// A value always replaces the right operand, overwriting any right child already
			// there.
			this.setRightChild(element);
		}else if(element instanceof ExpressionBracketElement) {
			ExpressionBracketElement e = (ExpressionBracketElement)element;
			if(e.isStartBracket()){
				this.setRightChild(e);
			}else if(this.getParentElement() == null) {//如果是顶层，出错
				vo.setSuccess(false);
			}else{//如果遇见右括号则往上一层添加
				// A closing bracket is handed upward one level at a time until some ancestor can
				// take it.
				this.getParentElement().addElement(element);
			}
		}
		return vo;
	}

	@Override
	public ResultVO addElement4Last(ExpressionElement element)throws BusinessException {
		ResultVO vo = new ResultVO(true);
		if(element instanceof ExpressionOperatorElement) {
			BaseOperatorElement e = (BaseOperatorElement)element;
			if(e.isSingle()) {//单目运算符不能放在最后一位
				vo.setSuccess(false);
				vo.setMsg("");
			}else{
				this.setRightChild(e);
			}
		}else if(element instanceof ExpressionValueElement) {
			this.setRightChild(element);
		}else if(element instanceof ExpressionBracketElement) {
			ExpressionBracketElement e = (ExpressionBracketElement)element;
			if(e.isStartBracket()) {
				this.setRightChild(element);
			}else {//右括号放在最后一位
				vo.setSuccess(false);
				vo.setMsg("");
			}
		}
		return vo;
	}
	
	@Override
	public ResultVO validate(ElementParamVO vo,ExpressionType type, ExpressionComponentType componentType)
			throws BusinessException {
		ResultVO resultVO = new ResultVO(true);
		// The right operand is checked first, so a node missing both children reports the 0007
		// message, not the 0008 one.
		if(this.getRightChild() == null){
			resultVO.setSuccess(false);
			resultVO.setMsg(ResourceUtil.getString("form.baseinfo.formula.validate.0007", this.getValue()));
		}else if(this.getLeftChild() == null){
			resultVO.setSuccess(false);
			resultVO.setMsg(ResourceUtil.getString("form.baseinfo.formula.validate.0008", this.getValue()));
		}else{
			ExpressionElement left = this.getLeftChild();
			ExpressionElement right = this.getRightChild();
			// Both result types are read before the children are validated; the later date
			// comparison uses these saved values.
			ExpressionResultType leftResult = left.getResultType();
			ExpressionResultType rightResult = right.getResultType();
			// Validation stops at the left child's first failure, and the right child is only
			// validated if the left one passes.
			resultVO = left.validate(vo,type,componentType);
			if(resultVO.isSuccess()){
				resultVO = right.validate(vo,type,componentType);
			}
			if(resultVO.isSuccess()){
				//特殊条件运算符处理
				ExpressionElementType leftType = left.getElementType();
				ExpressionElementType rightType = right.getElementType();
				if(ExpressionConditionType.SqlCondition.getKey().equals(componentType.getKey())){
				  // With an SQL condition, the check fails when one side is a field whose text
				  // matches the "{a" pattern and the other side's text does not match the "{b"
				  // pattern.
				  if((leftType.isField() && aPatternValidate.matcher(left.toString()).find() && !bPatternValidate.matcher(right.toString()).find()) 
						 || 
						  (!bPatternValidate.matcher(left.toString()).find()&& aPatternValidate.matcher(right.toString()).find() && rightType.isField())){
					  
						resultVO.setSuccess(false);
						resultVO.setMsg(ResourceUtil.getString("form.formula.validate.field.not.only.a"));
						return resultVO;
					  
				  }
			     // A user-type left operand is rejected unless at least one side yields a number.
			     if(leftType.isUser() && (!left.getResultType().isNum()) && (!right.getResultType().isNum())){
			    	resultVO.setSuccess(false);
			    	resultVO.setMsg("条件公式中运算符 " + this.getValue() + " 左边不能是变量！");
			    	return resultVO;
			     }
			     if(leftType.isField() && rightType.isField()){
			    	 // This applies only when both fields match the "{b" pattern and neither is a
			    	 // master field. Their owning tables must then have the same name.
			    	 if(bPatternValidate.matcher(left.toString()).find() && bPatternValidate.matcher(right.toString()).find()){
			    		 ExpressionVariationElement leftEle = (ExpressionVariationElement)left;
			    		 FormFieldBean leftField = leftEle.getFieldBean();
			    		 ExpressionVariationElement rightEle = (ExpressionVariationElement)right;
			    		 FormFieldBean rightField = rightEle.getFieldBean();
			    		 if(leftField != null && !leftField.isMasterField() 
				    			  && rightField != null && !rightField.isMasterField()){
			    			 if(!leftField.getOwnerTableName().equals(rightField.getOwnerTableName())){
									resultVO.setSuccess(false);
									resultVO.setMsg(left.toString()+ResourceUtil.getString("form.formula.validate.field.and")
									+right.toString()+ResourceUtil.getString("form.formula.validate.field.not.same.table"));
									return resultVO;
			    			 }
			    		 }
			    	 }
			     }
				}
				
				
				// In condition expressions, a radio or select field compared against anything
				// other than a field or user element is refused. The message points to the extend
				// button instead.
				if(type.isCondition()&&leftType.isField()&&(!rightType.isField())&&(!rightType.isUser())){
					 
		    		 ExpressionVariationElement leftEle = (ExpressionVariationElement)left;
		    		 FormFieldBean leftField = leftEle.getFieldBean(); 
		    		 final FormFieldComEnum fcb = FormFieldComEnum.getEnumByKey(leftField.getInputType());
		    		 if(fcb == FormFieldComEnum.RADIO || fcb == FormFieldComEnum.SELECT){
		    			 resultVO.setSuccess(false);
		    			 resultVO.setMsg("请用 extend 按钮设置字段 " + left.toString() + " 的条件式！");
		    			 return resultVO;
		    		 }
				}
				
				
				
				
			     // This replaces any earlier successful result, so the date check below runs only
			     // if the right operand's type is not null.
			     resultVO = validate4RightTypeNull();
				if(resultVO.isSuccess()){
					if(!componentType.getKey().equals(ExpressionFormulaType.VARCHAR.getKey())
							&&!rightResult.isDateOrDateTime()
							&&leftResult.isDateOrDateTime()
							&&!rightResult.equals(leftResult)){
						// A date-typed left side against a different, non-date right side fails
						// unless the left is a field or function yielding a number and the right
						// is a user element yielding a string.
						if(!((leftType.isField()||leftType.isFunc())
								&&rightType.isUser()
								&&leftResult.isNum()
								&&rightResult.isStr())){
							resultVO.setSuccess(false);
							resultVO.setMsg(this.toString()+" "+ResourceUtil.getString("form.formula.validate.field.operators")
								+" "+this.getValue()+" "+ResourceUtil.getString("form.formula.validate.field.type.different"));
						}
					}
				}
			}
		}
		return resultVO;
	}
	/**
	 * 右值结果类型为null时不能参与该运算符的比较。
	 * @throws BusinessException
	 */
	protected ResultVO validate4RightTypeNull() throws BusinessException{
		if(this.getRightChild().getResultType().isNull()){
			return new ResultVO(false, "空置：null"+" "+"不能参与该运算符 " +this.getValue()+"  的比较！");
		}
		return  new ResultVO(true);
	}
	
	@Override
	public ExpressionResultType getResultType() throws BusinessException {
		return null;
	}

	@Override
	public ExpressionElementType getElementType() {
		return ExpressionElementType.operator;
	}

	@Override
	public boolean initValue(String exp, FormBean formBean,
			FormBean oFormBean)throws BusinessException {
		return false;
	}

	@Override
	public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(
			ElementParamVO vo) throws BusinessException{
		List<FormulaValidateResultBean> list = new ArrayList<FormulaValidateResultBean>();
		ExpressionElement left = this.getLeftChild();
		ExpressionElement right = this.getRightChild();
		// An incomplete operator yields an empty list, and its children are not visited.
		if(left == null || right == null){
			return list;
		}
		// Only field-versus-string pairs are checked here; the children of every operator are
		// recursed into, so comparisons joined by and/or are checked too.
		if(left.getElementType().isField() && right.getElementType().isStr()){//业务重定向,需要导入ID转出名称
			ExpressionVariationElement leftEle = (ExpressionVariationElement)left;
			FormFieldBean fieldBean = leftEle.getFieldBean();
			if(fieldBean != null){
				String inputType = fieldBean.getInputType();
				final BusinessEnums.RedirectFieldComEnum en = BusinessEnums.RedirectFieldComEnum.getEnumByKey(inputType);
				if(en != null){
					// The organization match is checked only when the string literal passes
					// validateString4Ids with false as the second argument.
					if(FormulaFunctionUitl.validateString4Ids(right.getValue(), false)){
						list.addAll(FormulaFunctionUitl.validateMultiOrgValueIsMatch4BizRedirect(vo.getFormBean(), 
								fieldBean, en, right.getValue()));//校验组织名称与ID是否对应上
					}
				}
			}
		}
		list.addAll(left.procValidateFormulaStr4BizImport(vo));
		list.addAll(right.procValidateFormulaStr4BizImport(vo));
		return list;
	}
	
	@Override
	public String translateFormula(ElementParamVO vo) throws BusinessException{
		// Both children must be present. The operator text picks the message key, and the
		// translated left and right operands fill its parameters.
		return getI18nString(getValue(),getLeftChild().translateFormula(vo),getRightChild().translateFormula(vo));
	}
	protected String getI18nString(String key,String ...values){
		return ResourceUtil.getStringByParams("form.baseinfo.formula.validate.translate."+key,values);
	}

	@Override
	public List<FormFormulaBean.FormulaBaseBean> getFormulaBeanList() throws BusinessException {
		return null;
	}

	@Override
	public String getExecuteFormulaForGroove(boolean needProc)
			throws BusinessException {
		return null;
	}

	@Override
	public String getExecuteFormulaForSQL(boolean hasIncludeChildDepartment,
			boolean needTableName) throws BusinessException {
		return null;
	}

	@Override
	public Class<? extends ExpressionElement> getElement(ElementParamVO vo)
			throws BusinessException {
		// The expression text in vo is the lookup key into the shared class map.
		return ELEMENT_CLASS_MAP.get(vo.getExp());
	}
	@Override
	public String toString() {
		// A missing child renders as empty text. For example, left "a", operator "+" and no right
		// child give "a + ".
		return (this.getLeftChild()==null?"":this.getLeftChild().toString())
				+" "+this.getValue()+" "+
				(this.getRightChild()==null?"":this.getRightChild().toString());
	}

}
