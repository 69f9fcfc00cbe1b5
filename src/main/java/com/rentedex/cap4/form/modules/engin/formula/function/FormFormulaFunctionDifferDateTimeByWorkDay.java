/*
 * Declares the differDateTimeByWorkDay number function, which canUse reports as unavailable. It
 * repeats the argument checks, field-value substitution and translation of the plain date-time
 * difference function. procFormulaStrForWhereClauseSQL returns null, so no SQL expression is
 * produced for it here.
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

public class FormFormulaFunctionDifferDateTimeByWorkDay extends FormFormulaBaseFunction {

	public String getId() {
		return "differDateTimeByWorkDay";
	}

	public String getI18nName() {
		return "clacType.Duplicateform.differDateTimeByWorkDay";
	}

	public boolean canUse() {
		return false;
	}

	public String getComponentType() {
		return "componentType_formula";
	}

	public String getFormulaType() {
		return "formulaType_number";
	}

	public String getConditionType() {
		return null;
	}

	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_NUMBER;
	}
	
	public boolean validate(String exp,FormBean formBean,
			FormBean oFormBean,String formulaComponentType,String formulaType) throws BusinessException {
		String[] params = exp.split(",");
		// An expression without exactly two comma-separated parts is rejected before either
		// argument's date-time type is checked.
		if(params.length != 2){
			throw new BusinessException("differDateTimeByWorkDay 函数参数数量不对！");
		}
		
		//判断第一个字段是否是日期时间型
		FormulaFunctionUitl.isDateTimeField(params[0], formBean, oFormBean, true, "differDateTimeByWorkDay 函数第一个参数不是日期时间型字段！");
		
		//判断第二个字段是否是日期时间型
		FormulaFunctionUitl.isDateTimeField(params[1], formBean, oFormBean, true, "differDateTimeByWorkDay 函数第二个参数不是日期时间型字段！");
		
		return true;
	}

	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(
			boolean isNeedTableName, FormBean formBean,FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
			Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		
		// No where-clause SQL is built; callers receive null.
		return null;
	}
	
	
	public String replaceFieldWithValue(String formula, FormBean formBean,
			Map<String, Object> data) throws BusinessException {
		// Splits at the first comma. Both parts must contain f. for their field references to be
		// replaced with values from data; otherwise the formula is returned as it was given.
		String firstParmeter = formula.substring(0,formula.indexOf(","));
		String secondeParmeter = formula.substring(formula.indexOf(",")+1).trim();
		if(firstParmeter.contains("f.")&&secondeParmeter.contains("f.")){
			return	ExpressionUtil.replaceFieldWithValue(firstParmeter, formBean, data) 
					+","+
					ExpressionUtil.replaceFieldWithValue(secondeParmeter, formBean, data);
		}else{
			return formula;
		}
		
	}
	
	@Override
	public String translateFormula(String formula, FormBean formBean) throws BusinessException {
		
		String[] fields = formula.split(",");
		
        // Joins the first two comma-separated parts into a phrase meaning the difference between
        // them. Any text after a second comma is dropped.
        return fields[0] + " 与 " + fields[1] + " 之差";
    }
	
}
