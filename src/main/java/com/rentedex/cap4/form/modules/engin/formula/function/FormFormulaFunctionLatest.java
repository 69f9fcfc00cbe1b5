/*
 * Defines the latest function, which takes a single date or datetime form field and can appear in
 * formulas and conditions. validate checks that the argument is a form field of one of those two
 * types. The expression-aware getFunctionType picks the result type from that field's input type,
 * resolving the field through a form bean kept in the thread context. The function is flagged as a
 * sub-field function, and no SQL where clause is built.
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

public class FormFormulaFunctionLatest extends FormFormulaBaseFunction {

	private static final Log logger = CtpLogFactory.getLog(FormFormulaFunctionLatest.class);

	@Override
	public String getId() {
		return "latest";
	}

	@Override
	public String getI18nName() {
		return "form.function.detail.form.latest";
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
		return "formulaType_date,formulaType_datetime";
	}

	@Override
	public String getConditionType() {
		// Allowed in all-condition, no-function and business-check contexts.
		return getTypeString(new String[]{"conditionType_all", "conditionType_noFunction", "conditionType_BizCheck"});
	}

	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
		// The argument is first checked as a form field and then for its type; either check fails
		// by exception.
		FormulaFunctionUitl.isFormField(exp, formBean, oFormBean, true);
		FormulaFunctionUitl.isDateTimeOrTimeStampField(exp, formBean, oFormBean, true, "参数不是日期或者日期时间型字段！");
		return true;
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		// Without an expression, the type defaults to date. The expression-aware overload below
		// instead falls back to datetime.
		return FormulaEnums.FunctionType.FORMULA_DATE;
	}
	@Override
	public FormulaEnums.FunctionType getFunctionType(String exp){
		if(!Strings.isBlank(exp)){
			// The form comes from the thread context under this key. If the field cannot be
			// resolved, the error is only logged and ffb stays null.
			FormBean formBean = (FormBean)AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
			FormFieldBean ffb = null;
			try {
				ffb = FormulaFunctionUitl.getFormFieldBeanFromFormula(exp, formBean, null, true);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			if(ffb!=null){
				// A datetime field gives FORMULA_DATETIME and a date field gives FORMULA_DATE. Any
				// other input type falls through.
				if(FormFieldComEnum.EXTEND_DATETIME.getKey().equals(ffb.getInputType())){
					return FormulaEnums.FunctionType.FORMULA_DATETIME;
				}else if(FormFieldComEnum.EXTEND_DATE.getKey().equals(ffb.getInputType())){
					return FormulaEnums.FunctionType.FORMULA_DATE;
				}
			}
		}
		// Reached for a blank expression, an unresolved field, or an input type that is neither
		// date nor datetime.
		return FormulaEnums.FunctionType.FORMULA_DATETIME;
	}
	@Override
	public boolean isSubFieldFunction(){
		return true;
	}
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean oFormBean, FormFormulaBean.FormulaFunctionBean fbean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		return null;
	}
}
