/*
 * Defines the maxif function, a number-valued conditional maximum over sub-table fields that is
 * usable in formulas and in every kind of condition. It does no parsing of its own. Validation,
 * Groovy string preparation and business-import checks are all handed to the shared if-function
 * helpers in FormulaFunctionUitl, with maxif-specific error texts supplied here. No SQL where
 * clause is built.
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

public class FormFormulaFunctionMaxif extends FormFormulaBaseFunction {
	@Override
	public String getId() {
		return "maxif";
	}

	@Override
	public String getI18nName() {
		return "form.function.detail.form.maxif";
	}

	@Override
	public boolean canUse() {
		return true;
	}
	@Override
	public String getComponentType() {
		return "componentType_formula,componentType_condition";
	}

	@Override
	public String getFormulaType() {
		return "formulaType_number";
	}

	@Override
	public String getConditionType(){
		return "conditionType_all";
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_NUMBER;
	}

	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
		// The four texts cover, in order, failures of the condition arguments: no sub-table field,
		// fields from different sub-tables, fields outside a repeating table, and system
		// variables.
		String[] msg = new String[]{"maxif 条件参数中不存在子表字段！", "maxif 条件参数存在不是同一个子表的字段", "maxif 条件参数不能存在非重复表字段!", "maxif 条件参数中不能存在系统变量!"};
		// The first-parameter message and the formula type are passed along with the condition
		// messages, and the helper's result is returned unchanged.
		return FormulaFunctionUitl.validate4ifFunction(exp, formBean, oFormBean, "maxif 函数第一个参数必须是表单子表字段", msg, formulaType);
	}

	@Override
	public String procFormulaStrForGroovy(String fs) {
		// The formula string is rewritten by the helper shared by the if-style functions.
		return FormulaFunctionUitl.procFormulaStr4Groovy4IfFunction(fs);
	}

	@Override
	public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String exp, FormBean formBean) throws BusinessException {
		// Import checks reuse the shared if-function routine instead of the base class's.
		return FormulaFunctionUitl.validateFormula4BizImport4ifFunction(exp, formBean);
	}

	@Override
	public boolean isSubFieldFunction(){
		// Marked as operating on sub-table fields.
		return true;
	}

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,FormBean oFormBean, FormFormulaBean.FormulaFunctionBean fbean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		return null;
	}

}
