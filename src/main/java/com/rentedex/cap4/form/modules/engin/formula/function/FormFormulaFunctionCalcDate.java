/*
 * Declares the "calcDate" date function for formula and condition components. It carries only
 * metadata: validate accepts every expression, no condition type is set, and no where-clause SQL
 * is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

public class FormFormulaFunctionCalcDate extends FormFormulaBaseFunction {
    @Override
    public String getId() {
        return "calcDate";
    }

    @Override
    public String getI18nName() {
        return "clacType.Duplicateform.calcDate";
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getComponentType() {
        // A comma-separated list of the two component types.
        return "componentType_formula,componentType_condition";
    }

    @Override
    public String getFormulaType() {
        return "formulaType_date";
    }

    @Override
    public String getConditionType() {
        // No condition type applies, so callers get null.
        return null;
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        // Accepts every expression without inspecting any argument, so no function-specific check
        // runs at this level.
        return true;
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_DATE;
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        // No where clause is built, so callers get null.
        return null;
    }
}
