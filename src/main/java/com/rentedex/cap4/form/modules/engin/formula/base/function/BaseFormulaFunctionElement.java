/*
 * Tags a function element as a formula expression and, in initValue, only initialises the held
 * expression, skipping the delegate calls the base class makes.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class BaseFormulaFunctionElement extends BaseFunctionElement {

    @Override
    public ExpressionType getType() {
        return ExpressionType.formula;
    }

    @Override
    public boolean initValue(String exp, FormBean formBean, FormBean oFormBean) throws BusinessException {
        // this.exp is created only in initParam, so that must run before this call.
        this.exp.init(exp, formBean, oFormBean, false, null);
        return true;
    }

}
