/*
 * Defines the "all" condition function, whose arguments must be fields of one repeating subtable.
 * validate runs three FormulaFunctionUitl checks in order and then returns
 * FormulaValidate.validateCondition, so a BusinessException from any check ends validation early.
 * translateFormula turns the expression into a readable message. procFormulaStrForGroovy quotes
 * the expression as a string, and no where-clause SQL is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionAll extends FormFormulaBaseFunction {
    @Override
    public String getId() {
        // The id is also passed to checkExpIncludeUnique through getId(), so renaming it changes
        // that check's input.
        return "all";
    }

    @Override
    public String getI18nName() {
        return "form.function.detail.form.all";
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getComponentType() {
        return "componentType_condition";
    }

    @Override
    public String getFormulaType() {
        // No formula result type is declared, so callers get null.
        return null;
    }

    @Override
    public String getConditionType() {
        // A comma-separated list holding two condition types.
        return "conditionType_BizCheck,conditionType_all";
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.CONDITIONFUNCTION;
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        //嵌套函数不能存在其他函数
        FormulaFunctionUitl.checkAllAndExsitNest(exp);
        //不能存在重复表中不唯一的字段
        FormulaFunctionUitl.checkExpIncludeUnique(exp, getId());
        //必须存在表字段
        //字段都是同一个子表的字段
        String[] msg = new String[]{
                "All 参数中不存在子表字段！"
                , "All 函数存在不是同一个子表的字段"
                , "All 函数不能存在非重复表字段!"};
        // The result is discarded, so this check can stop validation only by throwing. The msg
        // array is positional and must keep its order.
        FormulaFunctionUitl.validateExpHasDifferentSubTableField(exp, formBean, oFormBean, false, true, msg);
        return FormulaValidate.validateCondition(exp, formBean, oFormBean, formulaType);
    }

    @Override
    public String procFormulaStrForGroovy(String formulaStr) {
        // Wraps the expression in double quotes, so abc becomes "abc" and Groovy receives a string
        // literal rather than code.
        return "\"" + formulaStr + "\"";
    }

    @Override
    public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String exp, FormBean formBean) throws BusinessException {
        return FormulaValidate.validateFormula4BizRedirect(exp, formBean);
    }

    @Override
    public String translateFormula(String formula, FormBean formBean) throws BusinessException {
        List<FormFieldBean> fieldBeans = FormulaFunctionUitl.findFieldBeanFromExpression(formula, formBean, null);
        if (Strings.isNotEmpty(fieldBeans)) {
            // Only the first field is named: with fields A and B in the expression, the message
            // mentions only A's display text, followed by the rule error text.
            FormFieldBean formFieldBean = fieldBeans.get(0);
            return ResourceUtil.getString("form.formula.all.validate.msg.cap4", formFieldBean.getDisplay()) + FormulaValidate.getValidateErrorMSG4CheckRule(formula, formBean);
        }
        // When the expression names no form field, the base class text is used instead.
        return super.translateFormula(formula, formBean);
    }

    @Override
    public boolean isSubFieldFunction() {
        return true;
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        // No SQL where clause is built for this function, so callers receive null.
        return null;
    }

}
