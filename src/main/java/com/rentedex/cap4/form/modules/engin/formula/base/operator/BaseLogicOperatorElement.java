/*
 * Base for logic operators, accepting and or && for conjunction, or or || for disjunction, and !
 * for negation; the result is Boolean only when both children are Boolean.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.operator;

import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.operator.AndOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.NotOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.operator.OrOperatorElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class BaseLogicOperatorElement extends BaseOperatorElement implements ExpressionLogicOperatorElement {
    
    public BaseLogicOperatorElement() {
        this.addElement("and", AndOperatorElement.class);
        this.addElement("&&", AndOperatorElement.class);
        this.addElement("or", OrOperatorElement.class);
        this.addElement("||", OrOperatorElement.class);
        this.addElement("!", NotOperatorElement.class);
    }
    
    @Override
    public int getPriority() {
        // Priority 4, one above the comparison operators' 3.
        return 4;
    }
    
    @Override
    public ExpressionResultType getResultType() throws BusinessException {
        // Any non-boolean or null side, such as a Number, makes the result NullValue.
        if(this.getRightChild().getResultType().isBool() && this.getLeftChild().getResultType().isBool()) {
            return ExpressionResultType.Boolean;
        }else {
            return ExpressionResultType.NullValue;
        }
    }
}
