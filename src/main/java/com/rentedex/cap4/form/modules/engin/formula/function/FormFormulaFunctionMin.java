/*
 * Defines the min function, which returns a number over a sub-table field and can be used in
 * formulas and in every kind of condition. validate only checks that the argument is a sub-table
 * field. translateFormula builds display text from the first field found in the formula. No SQL
 * where clause is built.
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

public class FormFormulaFunctionMin extends FormFormulaBaseFunction {
	@Override
	public String getId() {
		return "min";
	}

	@Override
	public String getI18nName() {
		return "form.function.detail.form.min";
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
		// The result of the sub-field check is returned as is, so any false result or exception
		// from it passes straight to the caller.
		return FormulaFunctionUitl.isSubField(exp, formBean, oFormBean, true, "min 函数参数非子表字段！");
	}

	@Override
	public String translateFormula(String formula, FormBean fb) throws BusinessException {
		// Fields are resolved against fb only. When several are found, only the first is shown;
		// for example, a field displayed as Amount gives the field prefix, then "{Amount}", then
		// the min suffix.
		List<FormFieldBean> fieldBeans = FormulaFunctionUitl.findFieldBeanFromExpression(formula, fb, null);
		if (Strings.isNotEmpty(fieldBeans)) {// 说明有field
			FormFieldBean formFieldBean = fieldBeans.get(0);
			return ResourceUtil.getString("form.formula.detail.form.field.msg") + "{" + formFieldBean.getDisplay() + "}" + ResourceUtil.getString("form.formula.min.validate.msg");
		}
		// When no field can be found, the base class's translation is used.
		return super.translateFormula(formula, fb);
	}
	@Override
	public boolean isSubFieldFunction(){
		// Marked as operating on sub-table fields.
		return true;
	}

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
			FormBean oFormBean, FormFormulaBean.FormulaFunctionBean fbean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		return null;
	}

}
