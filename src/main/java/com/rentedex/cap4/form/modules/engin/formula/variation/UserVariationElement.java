/*
 * Handles user-defined bracketed tokens: is() accepts "[name]" when FormulaUtil.isSystemVarByText
 * says the name is not a system variable, and leaves unbracketed text to the base class. init
 * resolves a form field only when the name contains "f.", validate accepts every token, and the
 * result type is the field's type or NullValue when no field was resolved.
 */
package com.rentedex.cap4.form.modules.engin.formula.variation;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionUtil;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.BaseVariationElement;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 系统中会通过[]的方式传入自定义的内容
 */
public class UserVariationElement  extends BaseVariationElement {
    private FormFieldBean fieldBean;

    @Override
    public boolean is(ElementParamVO evo) throws BusinessException {
        String exp = evo.getExp();// 特殊处理
        // For "[abc]" the check runs on "abc", and the answer is the opposite of the
        // system-variable test.
        if (ExpressionUtil.isStartsAndEndWithStr(exp, "[", "]")) {
            String tempName = exp.substring(1, exp.length() - 1);
            // 如果不是系统变量
            return !FormulaUtil.isSystemVarByText(tempName);
        }

        return super.is(evo);
    }

    @Override
    public void init(ElementParamVO evo) throws BusinessException {
        // 去除[和]
        String exp = evo.getExp();// 特殊处理
        // Drops the first and last characters without checking that they are brackets, so the
        // expression must be at least two characters long or substring throws.
        String tempName = exp.substring(1, exp.length() - 1);
        // The full bracketed expression, not the stripped name, is passed to the resolver; names
        // without "f." leave fieldBean unchanged.
        if (tempName.contains("f.")) {
            fieldBean = FormulaFunctionUitl.getFormFieldBeanFromFormula(exp, evo.getFormBean(), evo.getoFormBean(), false);
        }
    }

    @Override
    public ResultVO validate(ElementParamVO evo, ExpressionType type, ExpressionComponentType componentType) throws BusinessException {
        // No check is made, so a user token never fails validation.
        return new ResultVO(true);
    }

    @Override
    public ExpressionResultType getResultType() throws BusinessException {
        // A token such as "[abc]" never resolves a field and so reports NullValue.
        if (fieldBean != null) {
            return ExpressionResultType.getResultType(fieldBean.getFieldType());
        } else {
            return ExpressionResultType.NullValue;
        }
    }

    @Override
    public ExpressionElementType getElementType() {
        return ExpressionElementType.userField;
    }
}
