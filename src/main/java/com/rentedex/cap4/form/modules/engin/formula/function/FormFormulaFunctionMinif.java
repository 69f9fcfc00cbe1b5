/*
 * Registers the minif formula function: it is offered as a numeric function in formula and
 * condition components and is flagged as a sub-table field function. Validation, Groovy rewriting
 * and business-import checking are all handed to the shared if-function helpers in
 * FormulaFunctionUitl, the same ones sumif uses. Each call is stateless, and the where-clause hook
 * returns null.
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

public class FormFormulaFunctionMinif extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "minif";
    }

    @Override
    public String getI18nName() {
        return "form.function.detail.form.minif";
    }
    
    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getComponentType() {
        // Comma-separated list, so the function appears in both formula and condition components.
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
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean,String formulaComponentType,String formulaType)
            throws BusinessException {
        // These condition-argument error texts go to the shared helper as one array, in the same
        // order as the sumif array. The message for a first argument that is not a sub-table field
        // is passed separately.
        String[] msg = new String[]{"minif 条件参数中不存在子表字段！","minif 条件参数存在不是同一个子表的字段","minif 条件参数不能存在非重复表字段!","minif 条件参数中不能存在系统变量!"};
        return FormulaFunctionUitl
                .validate4ifFunction(exp, formBean, oFormBean,
                        "minif 函数第一个参数必须是表单子表字段", msg,formulaType);
    }

    @Override
    public String procFormulaStrForGroovy(String formulaStr) {
        // Uses the same Groovy rewrite as sumif, so both if-style functions produce one form of
        // script text.
        return FormulaFunctionUitl.procFormulaStr4Groovy4IfFunction(formulaStr) ;
    }
    
    @Override
    public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String exp, FormBean formBean) throws BusinessException{
        // Business-import validation uses the shared if-function helper and returns its list of
        // results unchanged.
        return FormulaFunctionUitl.validateFormula4BizImport4ifFunction(exp, formBean);
    }

    @Override
    public boolean isSubFieldFunction() {
        return true;
    }
    
    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
         // A null result means this function adds no SQL where clause.
         return null;
    }
    
}
