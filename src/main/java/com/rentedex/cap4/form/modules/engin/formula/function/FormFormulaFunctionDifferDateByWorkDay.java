/*
 * Describes a two-argument date-difference function for formula and condition components with a
 * number result. canUse reports it unavailable. It generates no where-clause SQL. Validation,
 * display text and field substitution behave like the day-difference function's in the previous
 * file.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.ExpressionUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * 两个日期的工作日差
 */
public class FormFormulaFunctionDifferDateByWorkDay extends FormFormulaBaseFunction{
	
	@Override
	public String getId() {
		return "differDateByWorkDay";
	}

	@Override
	public String getI18nName() {
		return "clacType.Duplicateform.differDateByWorkDay";
	}
	
	@Override
	public boolean canUse() {
		// 暂不可用
		return false;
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
		// Same four condition types as the day-difference function.
		return getTypeString(new String[] { "conditionType_formula_sub","conditionType_sql","conditionType_BizCheck","conditionType_noFunction" });
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_NUMBER;
	}
	

	@Override
	public boolean validate(String exp,FormBean formBean,FormBean oFormBean,String formulaComponentType,String formulaType)
			throws BusinessException {
	
			// Requires exactly two comma-separated arguments. Each must pass either
			// FormulaFunctionUitl check, or a BusinessException names the failing argument.
			String [] params = exp.split(",");
			if(params.length!=2){
				throw new BusinessException("differDateByWorkDay 函数参数数量不对！");
			}
			
			if(!FormulaFunctionUitl.isDateTimeOrTimeStampField(params[0],formBean, oFormBean, false,null)
					&&!FormulaFunctionUitl.isSysVarOrUserField(params[0],false,formBean, false)){
				throw new BusinessException("differDateByWorkDay 函数第一个参数不是日期、日期时间型字段或者日期变量！");
			}
			
			if(!FormulaFunctionUitl.isDateTimeOrTimeStampField(params[1],formBean, oFormBean, false,null)
					&&!FormulaFunctionUitl.isSysVarOrUserField(params[1],false,formBean, false)){
				throw new BusinessException("differDateByWorkDay 函数第二个参数不是日期、日期时间型字段或者日期变量！");
			}
			return true;
	}
	
	@Override
	public String translateFormula(String formula,FormBean formBean) throws BusinessException {
		// Shows the first two arguments as "A 与 B 之差"; fewer than two throws
		// ArrayIndexOutOfBoundsException.
		String [] fields = formula.split(",");
		return fields[0]+" 与 "+fields[1]+" 之差";
	}

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean,FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		// No SQL is produced, so callers receive null.
		return null;
	}

	@Override
	public String replaceFieldWithValue(String formula, FormBean formBean,Map<String,Object> data) throws BusinessException{
		// The formula is split at its first comma and must contain one, or substring throws. Only
		// the second part is trimmed.
		String firstParmeter = formula.substring(0,formula.indexOf(","));
		String secondeParmeter = formula.substring(formula.indexOf(",")+1).trim();
		// Field values replace both parts only when both contain "f."; any other formula is
		// returned as given.
		if(firstParmeter.contains("f.") && secondeParmeter.contains("f.")){
			return ExpressionUtil.replaceFieldWithValue(firstParmeter,formBean,data)+","+ExpressionUtil.replaceFieldWithValue(secondeParmeter,formBean,data);
        }
		return formula;
	}
	
}
