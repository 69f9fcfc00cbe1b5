/*
 * Defines the "aver" numeric formula function, whose argument must be a subtable field. validate
 * checks only that. translateFormula wraps the first field's display name in braces between two
 * localized texts, and no where-clause SQL is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionAver extends FormFormulaBaseFunction {
    @Override
    public String getId() {
        return "aver";
    }

    @Override
    public String getI18nName() {
        return "form.function.detail.form.average";
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getComponentType() {
        // Only the formula component type is listed, not the condition one.
        return "componentType_formula";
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
        // The boolean from the subtable-field check is the entire validation result.
        // formulaComponentType and formulaType are not consulted.
        return FormulaFunctionUitl.isSubField(exp, formBean, oFormBean, true
                , "aver 函数参数非子表字段！");
    }


    @Override
    public String translateFormula(String formula, FormBean formBean) throws BusinessException {
        List<FormFieldBean> fieldBeans = FormulaFunctionUitl.findFieldBeanFromExpression(formula, formBean, null);
        if (Strings.isNotEmpty(fieldBeans)) {
            FormFieldBean formFieldBean = fieldBeans.get(0);
            // For a field displayed as Amount, the text is the localized prefix, then {Amount},
            // then the localized averaging message. Any later fields in the expression are
            // ignored.
            return ResourceUtil.getString("form.formula.detail.form.field.msg")
                    + "{" + formFieldBean.getDisplay() + "}"
                    + ResourceUtil.getString("form.formula.aver.validate.msg");
        }
        // Falls back to the base translation when the expression names no form field.
        return super.translateFormula(formula, formBean);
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
