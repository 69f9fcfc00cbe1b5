/*
 * Handles a formula token that refers to a form field written in braces. is() accepts only "{...}"
 * text and resolves it through FormulaFunctionUitl against the form bean and the other form bean
 * taken from the parameter object, storing the field for later calls. validate then checks
 * getValue() against the same forms and returns a failed ResultVO with a localized message and the
 * value when it is not a field, otherwise passing to the base validation. The result type comes
 * from the stored field's type.
 */
package com.rentedex.cap4.form.modules.engin.formula.variation;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionUtil;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionElementType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.BaseVariationElement;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;

public class FormFieldVariationElement  extends BaseVariationElement {
    private FormFieldBean fieldBean;

    @Override
    public FormFieldBean getFieldBean() {
        return fieldBean;
    }

    @Override
    public boolean is(ElementParamVO evo) throws BusinessException {

        // Unbraced text returns false without touching fieldBean, while braced text that does not
        // resolve sets fieldBean to null.
        if (ExpressionUtil.isStartsAndEndWithStr(evo.getExp(), "{", "}")) {
            fieldBean = FormulaFunctionUitl.getFormFieldBeanFromFormula(evo.getExp(), evo.getFormBean(), evo.getoFormBean(), false);
            return fieldBean != null;
        }

        return false;
    }

    @Override
    public void init(ElementParamVO evo) throws BusinessException {
        // Resolves again without the brace check, replacing whatever is() stored.
        fieldBean = FormulaFunctionUitl.getFormFieldBeanFromFormula(evo.getExp(), evo.getFormBean(), evo.getoFormBean(), false);
    }

    @Override
    public ResultVO validate(ElementParamVO evo, ExpressionType type, ExpressionComponentType componentType) throws BusinessException {
        // Checks getValue() from the base class, not evo.getExp().
        if (!FormulaFunctionUitl.isFormField(getValue(), evo.getFormBean(), evo.getoFormBean(), false)) {
            return new ResultVO(false, ResourceUtil.getString("workflow.branchValidate.16") + ": " + getValue());
        }

        return super.validate(evo, type, componentType);
    }

    @Override
    public ExpressionResultType getResultType() throws BusinessException {
        // Needs fieldBean to be non-null, that is is() or init must have resolved a field first,
        // otherwise this throws a NullPointerException.
        return ExpressionResultType.getResultType(fieldBean.getFieldType());
    }

    @Override
    public ExpressionElementType getElementType() {
        return ExpressionElementType.formField;
    }
}
