/*
 * Declares the serialNumber function as a VARCHAR formula function that canUse reports as
 * unavailable. Its validation always returns true, it gives null as its condition type, and its
 * where-clause hook returns null. The class therefore supplies descriptive metadata and no
 * behaviour of its own.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

public class FormFormulaFunctionSerialNumber extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "serialNumber";
    }

    @Override
    public String getI18nName() {
        // Returns the plain id instead of a resource key such as those used by sum or month.
        return "serialNumber";
    }

    @Override
    public boolean canUse() {
        // False, unlike sum, sumif and the other functions here.
        return false;
    }
    
    @Override
    public String getComponentType() {
        return "componentType_formula";
    }

    @Override
    public String getFormulaType() {
        return "formulaType_varchar";
    }

    @Override
    public String getConditionType() {
        // No condition type is declared, so anything reading this value must handle null.
        return null;
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean,String formulaComponentType,String formulaType)
            throws BusinessException {
        // Any expression is accepted; there is no argument check.
        return true;
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_VARCHAR;
    }
    
    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        return null;
    }
}
