/*
 * Handles system variables written as "[name]", where name must match the text of a
 * FormulaEnums.FormulaVar constant; is() and init both look the constant up and store it, and
 * getResultType derives the result type from that constant's field type.
 */
package com.rentedex.cap4.form.modules.engin.formula.variation;

import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionUtil;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.BaseVariationElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class SystemVariationElement extends BaseVariationElement {
    private FormulaEnums.FormulaVar formulaVar;

    @Override
    public boolean is(ElementParamVO evo) throws BusinessException {
        String exp = evo.getExp();
        // For "[x]" the brackets are cut off and "x" is looked up; an unknown name gives false.
        if (ExpressionUtil.isStartsAndEndWithStr(exp, "[", "]")) {
            // 特殊处理
            String tempName = exp.substring(1, exp.length() - 1);
            formulaVar = FormulaEnums.FormulaVar.getEnumByText(tempName);
            return formulaVar != null;
        }

        // Text without brackets is decided by the base class, and formulaVar is not set on that
        // path.
        return super.is(evo);
    }

    @Override
    public void init(ElementParamVO evo) throws BusinessException {
        String exp = evo.getExp();
        if (ExpressionUtil.isStartsAndEndWithStr(exp, "[", "]")) {
            exp = exp.substring(1, exp.length() - 1);
        }
        // Unlike is(), this also looks up text without brackets.
        formulaVar = FormulaEnums.FormulaVar.getEnumByText(exp);
    }

    @Override
    public ExpressionResultType getResultType() throws BusinessException {

        // Throws a NullPointerException if no FormulaVar matched in is() or init.
        return ExpressionResultType.getResultType(formulaVar.getFieldType());
    }

    @Override
    public ExpressionElementType getElementType() {
        return ExpressionElementType.systemvar;
    }
}
