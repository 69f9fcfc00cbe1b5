/*
 * Declares the weekday function, a number-valued function usable in both formula and condition
 * components across five condition types. Plain SQL and where-clause SQL both go through
 * FormulaFunctionUitl.getYearMonthDay with part 4. The where-clause path first resolves its single
 * argument into SQL text: a quoted literal, a table-qualified field or a raw value. Validation and
 * translation reuse shared date-part helpers with the localized week label.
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
import com.rentedex.ctp.report.utils.ReportDBUtils;

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionWeekDay extends FormFormulaBaseFunction {

	@Override
	public String getId() {
		return "weekday";
	}

	@Override
	public String getI18nName() {
		return "clacType.Duplicateform.weekday";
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
        // 4 selects the day-of-week part
        return FormulaFunctionUitl.getYearMonthDay(sql, 4);
    }

    @Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
                            String formulaType) throws BusinessException {
		return FormulaFunctionUitl.validate4DatePart(exp, formBean, oFormBean, " " + ResourceUtil.getString("form.formulafunction.validate.error.label", ResourceUtil.getString("form.base.field.realtion.map.week.label")));
	}

	/**
	 * A formula f comes back as f, a space, then the localized description built around the week
	 * label.
	 */
	@Override
	public String translateFormula(String formula, FormBean formBean) throws BusinessException {
		return formula + " " + ResourceUtil.getString("form.formulafunction.desc.label", ResourceUtil.getString("form.base.field.realtion.map.week.label"));
	}

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
                                                                FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
                                                                Map<String, FormulaEnums.FormulaVar> formulaVarMap) {

		// Element 1 is read as the argument, so the list must hold at least two elements or get
		// throws IndexOutOfBoundsException.
		List<FormFormulaBean.FormulaBaseBean> list = formulaFunctionBean.getList();
		boolean isFirstField = list.get(1) instanceof FormFormulaBean.FormulaDataFieldBean;
		String time = "";
		if (isFirstField) {
			FormFormulaBean.FormulaDataFieldBean paramBean = (FormFormulaBean.FormulaDataFieldBean)list.get(1);
			time = paramBean.getValue();
			// A field value that names an entry in formulaVarMap is a variable, so its value is
			// substituted as a literal instead of a column reference.
			FormulaEnums.FormulaVar e1 = formulaVarMap.get(time);
            if (null != e1) {
            	time = e1.getValue();
            	// Oracle and DM runtimes wrap the literal in to_date, while other databases get
            	// the quoted string alone, so a value ab'c becomes to_date('ab''c') or 'ab''c'.
            	if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()) {
					time = "to_date('" + quoteLiteral(time) + "')";
				} else {
					time = "'" + quoteLiteral(time) + "'";
				}
            } else {
            	// Not a variable, so the field name is prefixed with whatever
            	// getFieldOwnerTableName returns for it given isNeedTableName.
            	String masterTableName = super.getFieldOwnerTableName(isNeedTableName, formBean, time);
            	time = masterTableName + time;
            }
		} else {
			// Any element that is not a data field must be a FormulaValueBean or this cast throws
			// ClassCastException; its value is used as SQL text without quoting.
			FormFormulaBean.FormulaValueBean paramBean = (FormFormulaBean.FormulaValueBean)list.get(1);
			time = paramBean.getValue();
		}

        String sql = FormulaFunctionUitl.getYearMonthDay(time, 4);
		FormQueryWhereClause whereClause = new FormQueryWhereClause();
		whereClause.setAllSqlClause(sql);
		return whereClause;
	}

	/**
	 * Doubles each single quote so the value stays one SQL string literal; null is returned
	 * unchanged.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	
}
