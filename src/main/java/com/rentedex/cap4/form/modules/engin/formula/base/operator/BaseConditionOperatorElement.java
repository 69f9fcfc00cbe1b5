/*
 * Base for comparison operators: maps each comparison symbol to its operator class and types the
 * comparison from its two children. getResultType and validate both read the children's result
 * types, so the children must be set before either runs.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.operator.EqualOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.GreaterThanOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.GreaterThanOrEqualOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.LessThanOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.LessThanOrEqualOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.NotEqualOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class BaseConditionOperatorElement extends BaseOperatorElement implements ExpressionConditionOperatorElement {
    
    public BaseConditionOperatorElement() {
        this.addElement(">", GreaterThanOperatorElement.class);
        this.addElement(">=", GreaterThanOrEqualOperatorElement.class);
        this.addElement("<", LessThanOperatorElement.class);
        this.addElement("<=", LessThanOrEqualOperatorElement.class);
        this.addElement("!=", NotEqualOperatorElement.class);
        // != and <> both map to the same not-equal class.
        this.addElement("<>", NotEqualOperatorElement.class);
        this.addElement("==", EqualOperatorElement.class);
    }
    
    @Override
    public int getPriority() {
        // Priority 3, against 4 for the logic operators.
        return 3;
    }

    @Override
    public ExpressionResultType getResultType() throws BusinessException {
        ExpressionResultType right = this.getRightChild().getResultType();
        ExpressionResultType left = this.getLeftChild().getResultType();
        // Two null operands give Boolean; one null side, or two differing types such as Number and
        // Date, gives NullValue; Number with Number gives Boolean.
        if(right.isNull() && left.isNull()) {
            return ExpressionResultType.Boolean;
        }else if(right.isNull() || left.isNull()) {
            return ExpressionResultType.NullValue;
        }else if(right == left) {
            return ExpressionResultType.Boolean;
        }else {
            return ExpressionResultType.NullValue;
        }
    }
    
    @Override
    public ResultVO validate(ElementParamVO vo, ExpressionType type, ExpressionComponentType componentType) throws BusinessException {
        // Parent checks run first, and any failure is returned unchanged.
        ResultVO resultVO = super.validate(vo, type, componentType);
        if(!resultVO.isSuccess()) {return resultVO;}

        ExpressionResultType right = this.getRightChild().getResultType();
        ExpressionResultType left = this.getLeftChild().getResultType();
        if(right.isNull() && left.isNull()) {
            return new ResultVO(true);
        }else if((left.isDateOrDateTime() && right.isDateOrDateTime()) || right == left) {
            return new ResultVO(true);
        }else {
            // Fails with key 0020 and both children's text, for example a Number against a String,
            // or a null side against a typed one.
            return new ResultVO(false, "form.baseinfo.formula.validate.0020", this.getLeftChild().toString(), this.getRightChild().toString());
        }
    }
}
