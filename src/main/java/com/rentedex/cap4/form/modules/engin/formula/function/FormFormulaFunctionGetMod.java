/*
 * Registers a two-argument modulo function with the form formula engine. The getters report its
 * id, its display-name key and the formula and condition contexts it is offered in, and validate
 * checks an expression's arguments before use. Where-clause generation yields null, so this
 * function adds no SQL fragment.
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
import com.rentedex.ctp.util.Strings;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>Title       : 两个数值取模（简称：取模函数）</p>
 * <p>Description : 第一个参数为数值字段，第二个参数为数值或数值字段</p>
 */
public class FormFormulaFunctionGetMod extends FormFormulaBaseFunction{
	public String getId(){
		return "getMod";
	}
	public String getI18nName(){
		return "clacType.Duplicateform.getMod";
	}
	public boolean canUse(){
		return true;
	}
	/**
	 * Comma-joined token list that names both formula and condition components, while the
	 * sub-table functions name only formula.
	 */
	public String getComponentType(){
		return "componentType_formula,componentType_condition";
	}
	public String getFormulaType(){
		return "formulaType_number";
	}
	public String getConditionType(){
		return "conditionType_all";
	}
    public FormulaEnums.FunctionType getFunctionType(){
        return FormulaEnums.FunctionType.FORMULA_NUMBER;
    }
	/**
	 * String.split drops trailing empty parts, so "x," has one part and fails the count check,
	 * while "x, " has two parts and fails the blank check. The second argument is examined only
	 * when isNumberField accepts the first. A literal such as 3 skips the field lookup. Apart from
	 * the two checks here, rejection can only come from an exception in the helpers, since their
	 * other results are ignored and the method returns true whenever it finishes.
	 */
	public boolean validate(String exp,FormBean formBean,FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
		String[] params = exp.split(",");
		if (params.length != 2)
			throw new BusinessException(ResourceUtil.getString("form.formula.validate.getmod.two"));
		if (Strings.isBlank(params[0]) || Strings.isBlank(params[1]))
			throw new BusinessException(ResourceUtil.getString("form.formula.validate.getmod.notnull"));
		Set<String> param0 = new HashSet<String>();
		param0.add(params[0]);
		if(FormulaFunctionUitl.isNumberField(param0,formBean,oFormBean,true, ResourceUtil.getString("form.formula.validate.getmod.parameter"))){
			Set<String> param1 = new HashSet<String>();
			param1.add(params[1]);
			if(!FormulaFunctionUitl.isSimpleNumber(params[1],false)){
				FormulaFunctionUitl.isNumberField(param1,formBean,oFormBean,true,ResourceUtil.getString("form.formula.validate.getmod.parameter"));
			}
		}
		return true;
	}

	/**
	 * Returns null, so no where-clause fragment is built for this function.
	 */
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String,FormulaEnums.FormulaVar> formulaVarMap){
		return null;
	}
}
