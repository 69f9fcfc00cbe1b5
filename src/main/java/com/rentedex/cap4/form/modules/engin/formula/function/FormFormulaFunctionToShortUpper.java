/*
 * Declares the toUpperForShort formula function, offered only as a varchar formula component, with
 * its descriptor values fixed by the overrides below. Groovy text for it is produced by
 * FormulaFunctionUitl.change2ToUpper4Number. Validation first parses the function's parameters out
 * of the expression, then checks that parameter set with FormulaFunctionUitl.isNumberField.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;

import java.util.Map;
import java.util.Set;

public class FormFormulaFunctionToShortUpper extends FormFormulaBaseFunction {

	@Override
	public String getId() {
		return "toUpperForShort";
	}

	@Override
	public String getI18nName() {
		return "clacType.Duplicateform.toUpperForShort";
	}

	@Override
	public boolean canUse() {
		return true;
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
		return null;
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_VARCHAR;
	}

	/**
	 * Returns null, so this function contributes no where-clause fragment to SQL queries.
	 */
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		return null;
	}

	@Override
    public String procFormulaStrForGroovy(String formulaStr) {
        return FormulaFunctionUitl.change2ToUpper4Number(formulaStr);
    }

	/**
	 * Parses the arguments under the same literal that getId returns, then returns isNumberField's
	 * verdict on them, passing the localized toupperforshort parameter message for that helper to
	 * use when a parameter fails its check.
	 */
	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
                            String formulaType) throws BusinessException {
		Set<String> paramSet = FormulaFunctionUitl.procArithmeticFunParam("toUpperForShort", exp);
		return FormulaFunctionUitl.isNumberField(paramSet, formBean, oFormBean, true, ResourceUtil.getString("form.formula.validate.toupperforshort.parameter"));
	}

}
