/*
 * Defines the "averif" function, which yields a number and is listed for both formula and
 * condition components. Validation, Groovy preprocessing and business-import validation each
 * delegate to the shared if-function helpers in FormulaFunctionUitl, so changes there affect this
 * function too. translateFormula is not overridden, so the base class translation applies.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionAverif extends FormFormulaBaseFunction {
    @Override
    public String getId() {
        return "averif";
    }

    @Override
    public String getI18nName() {
        return "form.function.detail.form.averif";
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getComponentType() {
        // Comma-separated: both the formula and the condition component types are listed.
        return "componentType_formula,componentType_condition";
    }

    @Override
    public String getFormulaType() {
        return "formulaType_number";
    }

    @Override
    public String getConditionType() {
        return "conditionType_all";
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_NUMBER;
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        //判断计算表达式中字段是否为同一子表,是否存在重复表
        String[] msg = new String[]{
                "averif 条件参数中不存在子表字段！"
                , "averif 条件参数存在不是同一个子表的字段"
                , "averif 条件参数不能存在非重复表字段!"
                , "averif 条件参数中不能存在系统变量!"
        };
        // The first-parameter message is passed separately from the four condition-parameter
        // messages in msg, whose order is positional. formulaType is forwarded, while
        // formulaComponentType is not used.
        return FormulaFunctionUitl.validate4ifFunction(exp, formBean, oFormBean , "averif 函数第一个参数必须是表单子表字段"
                , msg, formulaType);
    }

    @Override
    public String procFormulaStrForGroovy(String formulaStr) {
        // The if-function helper rewrites the expression for Groovy instead of quoting it whole as
        // the "all" function does.
        return FormulaFunctionUitl.procFormulaStr4Groovy4IfFunction(formulaStr);
    }

    @Override
    public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String exp, FormBean formBean) throws BusinessException {
        return FormulaFunctionUitl.validateFormula4BizImport4ifFunction(exp, formBean);
    }


    @Override
    public boolean isSubFieldFunction() {
        return true;
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        // No where-clause SQL is produced, so callers get null.
        return null;
    }
}
