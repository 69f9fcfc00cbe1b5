/*
 * Declares the summarizeMax formula function, which the formula engine queries for its identity,
 * availability and typing through these overrides. It is always usable, offered in formula and
 * condition components, and typed as a number function. Validation requires the expression to
 * refer to a sub-table field, and the function contributes no where-clause SQL.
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

/**
 * 表单公式函数: summarizeMax
 */
public class FormFormulaFunctionSummarizeMax extends FormFormulaBaseFunction {

	@Override
	public String getId() {
		return "summarizeMax";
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
    	// The two allowed component kinds come back as a single comma-separated string.
    	return "componentType_formula,componentType_condition";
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
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean,String formulaComponentType, String formulaType) throws BusinessException {
		// The sub-table check is done by FormulaFunctionUitl; the message handed over starts with
		// the id "summarizeMax" so the user can tell which function failed.
		return FormulaFunctionUitl.isSubField(exp, formBean, oFormBean, true, this.getId() + " " + ResourceUtil.getString("form.formula.function.needSub.tips.label") );
	}
	
	@Override
	public FormulaEnums.FunctionType getFunctionType() {
    	return FormulaEnums.FunctionType.FORMULA_NUMBER;
	}
	
	@Override
	public boolean isSubFieldFunction() {
		// Marks this function as working on sub-table fields, which matches the check made in
		// validate.
		return true;
	}

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		// No SQL condition is built for this function; null is returned to the caller.
		return null;
	}
	
}
