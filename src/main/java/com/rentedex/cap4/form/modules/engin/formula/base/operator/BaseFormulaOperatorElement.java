/*
 * Base for the arithmetic operators +, -, * and /, whose result is typed Number only when both
 * children are numbers. validate runs the parent checks, then rejects a null operand with key
 * 0024, then calls the protected validate(), which rejects non-numeric operands with key 0022.
 * Subclasses can override that hook to change the numeric rule.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.operator.DivisionOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.MinusOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.MultiplicationOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.PlusOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class BaseFormulaOperatorElement extends BaseOperatorElement implements ExpressionFormulaOperatorElement {

    public BaseFormulaOperatorElement() {
        this.addElement("+", PlusOperatorElement.class);
        this.addElement("-", MinusOperatorElement.class);
        this.addElement("*", MultiplicationOperatorElement.class);
        this.addElement("/", DivisionOperatorElement.class);
    }
    
    @Override
    public ResultVO validate(ElementParamVO vo, ExpressionType type, ExpressionComponentType componentType) throws BusinessException {
        ResultVO resultVO = super.validate(vo, type, componentType);
        // Only a successful parent result goes on to the type checks; a failure is returned as is.
        if(resultVO.isSuccess()) {
            ExpressionResultType left = this.getLeftChild().getResultType();
            ExpressionResultType right = this.getRightChild().getResultType();
            // Null operands are caught here, so the hook only sees typed operands.
            if(left.isNull() || right.isNull()){
                return new ResultVO(false, "form.baseinfo.formula.validate.0024", this.getValue());
            }else {
                resultVO = validate();
            }
        }
        return resultVO;
    }

    protected ResultVO validate()throws BusinessException {
        ResultVO resultVO = new ResultVO(true);
        ExpressionResultType left = this.getLeftChild().getResultType();
        ExpressionResultType right = this.getRightChild().getResultType();
        
        // Either side not numeric fails, for example Number plus String.
        if(!left.isNum() || !right.isNum()) {
            resultVO = new ResultVO(false, "form.baseinfo.formula.validate.0022", this.getValue());
        }
        return resultVO;
    }
    
    @Override
    public ExpressionResultType getResultType() throws BusinessException {
        // Number with Number gives Number; Number with Date, or with a null side, gives NullValue.
        if(this.getLeftChild().getResultType().isNum() && this.getRightChild().getResultType().isNum()) {
            return ExpressionResultType.Number;
        }else {
            return ExpressionResultType.NullValue;
        }
    }

}
