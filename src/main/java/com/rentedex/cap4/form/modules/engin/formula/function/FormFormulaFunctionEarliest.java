/*
 * Declares the earliest function over a sub-table date or date-time field, usable in both formulas
 * and conditions. validate requires the argument to be a form field of date or date-time type.
 * getFunctionType(String) lets the designer match the result type to that field. No where-clause
 * SQL is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import java.util.Map;

import org.apache.commons.logging.Log;

public class FormFormulaFunctionEarliest extends FormFormulaBaseFunction {

	private static final Log LOGGER = CtpLogFactory.getLog(FormFormulaFunctionEarliest.class);

	public String getId() {
		return "earliest";
	}

	public String getI18nName() {
		return "form.function.detail.form.earliest";
	}

	public boolean canUse() {
		return true;
	}

	public String getComponentType() {
		return "componentType_formula,componentType_condition";
	}

	public String getFormulaType() {
		return "formulaType_date,formulaType_datetime";
	}

	public String getConditionType() {
		return getTypeString(new String[] { "conditionType_all", "conditionType_noFunction",
				"conditionType_BizCheck" });
	}

	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {

		FormulaFunctionUitl.isFormField(exp, formBean, oFormBean, true);

		FormulaFunctionUitl.isDateTimeOrTimeStampField(exp, formBean, oFormBean, true, "参数不是日期或者日期时间型字段！");

		return true;
	}

	public boolean isSubFieldFunction() {
		return true;
	}

	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_DATE;
	}

	/**
	 * 公式设计器根据参数的类型联动公式设计器的返回类型
	 */
	@Override
	public FormulaEnums.FunctionType getFunctionType(String params) {
		// Takes the form from the thread context under EXPRESSION_FUNCTION_FORM_BEAN and resolves
		// params to a field. A date input type gives FORMULA_DATE. Blank params, a failed lookup,
		// no field, or any other input type all give FORMULA_DATETIME.
		if (!Strings.isBlank(params)) {
			FormBean formBean = (FormBean) AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
			FormFieldBean ffb = null;
			// A lookup failure is logged and leaves ffb null, so the method falls back to the
			// date-time type instead of propagating the error.
			try {
				ffb = FormulaFunctionUitl.getFormFieldBeanFromFormula(params, formBean, null, true);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
			}
			if (ffb != null) {
				if (FormFieldComEnum.EXTEND_DATE.getKey().equals(ffb.getInputType())) {
					return FormulaEnums.FunctionType.FORMULA_DATE;
				} else if (FormFieldComEnum.EXTEND_DATETIME.getKey().equals(ffb.getInputType())) {
					return FormulaEnums.FunctionType.FORMULA_DATETIME;
				}
			}
		}
		return FormulaEnums.FunctionType.FORMULA_DATETIME;
	}

	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean,
			FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		// Returns null because this function contributes no where-clause SQL.
		return null;
	}

}
