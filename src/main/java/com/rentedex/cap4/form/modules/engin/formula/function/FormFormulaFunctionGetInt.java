/*
 * Declares the getInt function, which returns a number and may appear in formulas and conditions.
 * validate collects the function's parameters and requires them to be number fields. No
 * where-clause SQL is produced.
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

public class FormFormulaFunctionGetInt extends FormFormulaBaseFunction {

	public String getId() {
		return "getInt";
	}

	public String getI18nName() {
		return "clacType.Duplicateform.getInt";
	}

	public boolean canUse() {
		return true;
	}

	public String getComponentType() {
		return "componentType_formula,componentType_condition";
	}	
	
	public String getFormulaType() {
		return "formulaType_number";
	}

	public String getConditionType() {
		return "conditionType_all";
	}

	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_NUMBER;
	}

	public boolean validate(String exp,FormBean formBean, FormBean oFormBean,
			String formulaComponentType,String formulaType) throws BusinessException {
		
		// Parameters are extracted from the getInt call into a set, so a repeated parameter is
		// checked only once. The method returns the number-field check's result, with a localized
		// message.
		Set<String> paramSet = FormulaFunctionUitl.procArithmeticFunParam("getInt", exp);
		
		return FormulaFunctionUitl.isNumberField(paramSet, formBean, oFormBean, true, ResourceUtil.getString("form.formula.validate.getint.parameter"));
	}


	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(
			boolean isNeedTableName, FormBean formBean,FormBean relationFormBean,
			FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
			Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		
		// Returns null, so callers get no where-clause for getInt.
		return null;
	}

	
}
