/*
 * Declares the "calcDateTimeByHour" function, which yields a datetime and is listed for formula
 * components only. canUse reports true, validate accepts every expression, no condition type is
 * set and no where-clause SQL is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

public class FormFormulaFunctionCalcDateTimeByHour extends FormFormulaBaseFunction {
    @Override
    public String getId() {
        return "calcDateTimeByHour";
    }

    @Override
    public String getI18nName() {
        return "clacType.Duplicateform.calcDateTimeByHour";
    }

    @Override
    public boolean canUse() {
        // Unlike the work-day variants, this function reports itself usable.
        return true;
    }

    @Override
    public String getComponentType() {
        return "componentType_formula";
    }

    @Override
    public String getFormulaType() {
        // Datetime rather than date, matching the FORMULA_DATETIME function type below.
        return "formulaType_datetime";
    }

    @Override
    public String getConditionType() {
        return null;
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        // Every expression is accepted, and no arguments are inspected.
        return true;
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_DATETIME;
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        // No where clause is built, so callers get null.
        return null;
    }
}
