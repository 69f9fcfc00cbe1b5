/*
 * Adapts one registered formula function to the expression tree's function-node contract. Every
 * name, flag, type and translation method fetches the function from FormulaFunctionUitl by the
 * stored id and forwards the call to it, so the id is the only state held here. The lookup runs on
 * each call, so the first call may trigger the registry's lazy init. An unknown id fails with
 * IllegalStateException rather than a null pointer. Function types are folded into the tree's two
 * coarser enums: condition versus formula, and a kind of result value.
 */
package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.base.ElementParamVO;
import com.rentedex.cap4.form.modules.engin.formula.base.function.BaseFunctionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionResultType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;

/**
 * A formula function (FormFormulaBaseFunction) as the expression tree sees it: the tree's
 * function node (BaseFunctionElement) finds it by id among the ExpressionFunctionElement beans
 * (FunctionUtil) and hands the call's argument text to it. One bean per function id
 * (FormulaFunctionElementRegistrar).
 */
public class FormulaFunctionElement extends BaseFunctionElement {

    /**
     * Set once from the registrar's constructor argument; getFunction trims it before a
     * case-sensitive lookup, so " sum" and "sum" resolve alike.
     */
    private final String functionId;

    public FormulaFunctionElement(String functionId) {
        this.functionId = functionId;
    }

    /** The function this element stands for. */
    public FormFormulaBaseFunction getFormulaFunction() {
        FormFormulaBaseFunction f = FormulaFunctionUitl.getFunction(functionId);
        if (f == null) {
            // Fails at once with the id in the message; without this, every delegating method
            // below would hit a null pointer with no hint of which function is missing.
            throw new IllegalStateException("formula function not registered: " + functionId);
        }
        return f;
    }

    @Override
    public String getId() {
        return functionId;
    }

    @Override
    public String getI18nName() {
        return getFormulaFunction().getI18nName();
    }

    @Override
    public String getName() {
        return getFormulaFunction().getName();
    }

    @Override
    public String getFunctionName() {
        return getFormulaFunction().getFunctionName();
    }

    @Override
    public String getFunctionName4Groove() {
        return getFormulaFunction().getFunctionName4Groove();
    }

    @Override
    public boolean canUse() {
        return getFormulaFunction().canUse();
    }

    @Override
    public boolean isSubFieldFunction() {
        return getFormulaFunction().isSubFieldFunction();
    }

    /** Condition functions (in, include, exist ...) make conditions; the rest yield values. */
    @Override
    public ExpressionType getType() {
        // Only CONDITIONFUNCTION counts as a condition; a null type or any number, date or string
        // type is a formula.
        return getFormulaFunction().getFunctionType() == FormulaEnums.FunctionType.CONDITIONFUNCTION ? ExpressionType.condition
                : ExpressionType.formula;
    }

    /**
     * Null and any type not listed map to StringValue; for example FORMULA_DATE gives Timestamp
     * and FORMULA_DATETIME gives DateTime.
     */
    private static ExpressionResultType toResultType(FormulaEnums.FunctionType type) {
        if (type == null) {
            return ExpressionResultType.StringValue;
        }
        switch (type) {
        case CONDITIONFUNCTION:
            return ExpressionResultType.Boolean;
        case FORMULA_NUMBER:
            return ExpressionResultType.Number;
        case FORMULA_DATE:
            return ExpressionResultType.Timestamp;
        case FORMULA_DATETIME:
            return ExpressionResultType.DateTime;
        default:
            return ExpressionResultType.StringValue;
        }
    }

    /** The kind of value the call yields, for its argument text. */
    @Override
    public ExpressionResultType getResultType() throws BusinessException {
        // Uses the overload of getFunctionType that is given the argument text held by the base
        // class, while getType uses the one without it.
        return toResultType(getFormulaFunction().getFunctionType(paramStr));
    }

    @Override
    public ExpressionResultType getResultType(ElementParamVO vo) throws BusinessException {
        // A null vo falls back to the same argument text as the method above.
        return toResultType(getFormulaFunction().getFunctionType(vo == null ? paramStr : vo.getExp()));
    }

    @Override
    public String procFormulaStrForGroovy(String exp) {
        return getFormulaFunction().procFormulaStrForGroovy(exp);
    }

    @Override
    public String procFormulaStrForSQL(String exp) {
        return getFormulaFunction().procFormulaStrForSQL(exp);
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType)
            throws BusinessException {
        return getFormulaFunction().validate(exp, formBean, oFormBean, formulaComponentType, formulaType);
    }

    /** Takes the call's bracketed argument text; the tree's node skips that token. */
    @Override
    public boolean initValue(String exp, FormBean formBean, FormBean oFormBean) throws BusinessException {
        initParam(exp, formBean, oFormBean);
        // Always returns true; argument checks are done by validate, not here.
        return true;
    }

    @Override
    public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(ElementParamVO vo) throws BusinessException {
        // Unlike getResultType(vo), vo must not be null here or in translateFormula.
        return getFormulaFunction().procValidateFormulaStr4BizImport(vo.getExp(), vo.getFormBean());
    }

    @Override
    public String translateFormula(ElementParamVO vo) throws BusinessException {
        return getFormulaFunction().translateFormula(vo.getExp(), vo.getFormBean());
    }
}
