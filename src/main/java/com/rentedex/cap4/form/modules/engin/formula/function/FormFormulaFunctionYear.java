/*
 * Declares the year function, a number-valued function usable in both formula and condition
 * components across five condition types. Plain SQL and where-clause SQL both pass through
 * FormulaFunctionUitl.getYearMonthDay with part 1. For the where-clause, the single argument is
 * first resolved into SQL text. Variables become quoted literals, other fields are
 * table-qualified, and value beans are used raw.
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

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionYear extends FormFormulaBaseFunction {

	@Override
	public String getId() {
		return "year";
	}

	@Override
	public String getI18nName() {
		return "clacType.Duplicateform.year";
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
	public String getConditionType() {
		return this.getTypeString(new String[]{"conditionType_all", "conditionType_noFunction", "conditionType_BizCheck", "conditionType_sql", "conditionType_formula_sub"});
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_NUMBER;
	}

	@Override
	public String procFormulaStrForSQL(String sql) {
		// 1 selects the year part
		return FormulaFunctionUitl.getYearMonthDay(sql, 1);
	}

	/**
	 * Reuses validate4DatePart, with the year label placed inside the localized error text.
	 */
	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
                            String formulaType) throws BusinessException {
		return FormulaFunctionUitl.validate4DatePart(exp, formBean, oFormBean, " " + ResourceUtil.getString("form.formulafunction.validate.error.label", ResourceUtil.getString("form.base.field.realtion.map.year.label")));
	}

	@Override
	public String translateFormula(String formula, FormBean formBean) throws BusinessException {
		return formula + " " + ResourceUtil.getString("form.formulafunction.desc.label", ResourceUtil.getString("form.base.field.realtion.map.year.label"));
	}


	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
                                                                FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
                                                                Map<String, FormulaEnums.FormulaVar> formulaVarMap) {

		// As in the weekday function, element 1 is the argument and must exist.
		List<FormFormulaBean.FormulaBaseBean> list = formulaFunctionBean.getList();
		boolean isFirstField = list.get(1) instanceof FormFormulaBean.FormulaDataFieldBean;
		String time = "";
		if (isFirstField) {
			FormFormulaBean.FormulaDataFieldBean paramBean = (FormFormulaBean.FormulaDataFieldBean)list.get(1);
			time = paramBean.getValue();
			// Variable values are always quoted plainly, with no to_date wrapper on any database,
			// so a value ab'c becomes 'ab''c'.
			FormulaEnums.FormulaVar e1 = formulaVarMap.get(time);
			if (null != e1) {
            	time = e1.getValue();
            	time = "'" + quoteLiteral(time) + "'";
            } else {
            	// Not a variable, so the field name gets the prefix that getFieldOwnerTableName
            	// returns for it given isNeedTableName.
            	String masterTableName = super.getFieldOwnerTableName(isNeedTableName, formBean, time);
            	time = masterTableName + time;
            }
		} else {
			// A non-field element must be a FormulaValueBean or the cast throws
			// ClassCastException; its value goes into SQL unquoted.
			FormFormulaBean.FormulaValueBean paramBean = (FormFormulaBean.FormulaValueBean)list.get(1);
			time = paramBean.getValue();
		}

        // The resolved text and part 1 go to getYearMonthDay, whose result becomes the entire
        // where-clause through setAllSqlClause.
        String sql = FormulaFunctionUitl.getYearMonthDay(time, 1);
		FormQueryWhereClause whereClause = new FormQueryWhereClause();
		whereClause.setAllSqlClause(sql);
		return whereClause;
	}

	/**
	 * Doubles each single quote so a value cannot end the SQL string early; null passes through
	 * unchanged.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	

}
