/*
 * Declares the calcDateTime function as a datetime-valued formula and condition component, but
 * canUse returns false for it. It has no condition type and produces no where-clause SQL. Its
 * validation accepts every expression.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

public class FormFormulaFunctioncalcDateTime extends FormFormulaBaseFunction {

	@Override
	public String getId() {
		return "calcDateTime";
	}

	@Override
	public String getI18nName() {
		return "clacType.Duplicateform.calcDateTime";
	}

	/**
	 * Unlike every other function in these files, this returns false.
	 */
	@Override
	public boolean canUse() {
		return false;
	}

	@Override
	public String getComponentType() {
		return "componentType_formula,componentType_condition";
	}

	@Override
	public String getFormulaType() {
		return "formulaType_datetime";
	}

	@Override
	public String getConditionType() {
		return null;
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_DATETIME;
	}

	/**
	 * Returns null, so no where-clause fragment is produced.
	 */
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
                                                                FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
                                                                Map<String, FormulaEnums.FormulaVar> formulaVarMap) {

		return null;
	}

	/**
	 * Returns true unconditionally, without inspecting the expression, the form beans or the type
	 * arguments.
	 */
	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
                            String formulaType) throws BusinessException {
		return true;
	}

	
}
