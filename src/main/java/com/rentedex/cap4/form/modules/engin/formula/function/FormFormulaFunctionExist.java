/*
 * Declares the exist condition function, which tests the rows of one repeating sub-table. validate
 * runs structural checks on the expression before the general condition validation.
 * procFormulaStrForGroovy passes the whole expression on as a quoted string literal, and
 * translateFormula describes it using the first field found. Business-import validation is
 * delegated to FormulaValidate, and no where-clause SQL is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionExist extends FormFormulaBaseFunction {
	
	public String getId() {
		return "exist";
	}
	
	public String getI18nName() {
		return "form.function.detail.form.exist";
	}

	public boolean canUse() {
		return true;
	}
	
	public String getComponentType() {
		return "componentType_condition";
	}

	public String getFormulaType() {
		return null;
	}
	
	public String getConditionType() {
		return "conditionType_BizCheck,conditionType_all";
	}
	
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.CONDITIONFUNCTION;
	}
	
	public boolean validate(String exp,FormBean formBean,FormBean oFormBean,String formulaComponentType,String formulaType) throws BusinessException {
		//校验 all 与 exist 的嵌套
		FormulaFunctionUitl.checkAllAndExsitNest(exp);
		// After the all/exist nesting check, the expression is checked for this function id and
		// then for sub-table fields. The method's result is whatever validateCondition returns.
		FormulaFunctionUitl.checkExpIncludeUnique(exp, this.getId());
		// The three messages are handed to the sub-table field check in this order.
		String[]msg = new String[]{
				"exist 参数中不存在子表字段！",
				"exist 函数存在不是同一个子表的字段",
				"exist 函数不能存在非重复表字段!"
		};
		//校验 exist 参数中的字段是否属于同一个子表
		FormulaFunctionUitl.validateExpHasDifferentSubTableField(exp, formBean, oFormBean, 
				false, true,msg);
		return FormulaValidate.validateCondition(exp, formBean, oFormBean,formulaType);		
	}
	
	public String procFormulaStrForGroovy(String formulaStr) {
		// Wrapping the expression in double quotes makes Groovy receive it as a string literal
		// rather than code to evaluate.
		return "\""+formulaStr+"\"";
	}
	
	@Override
	public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String exp, FormBean formBean) throws BusinessException {
		return FormulaValidate.validateFormula4BizRedirect(exp,formBean);
	}
	
	@Override
	public String translateFormula(String formula, FormBean formBean) throws BusinessException {
		
		// The message uses the display name of the first field found, followed by the check-rule
		// message. When no field is found, the base-class translation is used instead.
		List<FormFieldBean> fieldBeans = FormulaFunctionUitl.findFieldBeanFromExpression(formula, formBean, null);
		if(Strings.isNotEmpty(fieldBeans)){
			FormFieldBean formFieldBean = fieldBeans.get(0);
        	
    		return ResourceUtil.getString("form.formula.exsit.validate.msg.cap4", formFieldBean.getDisplay()) +FormulaValidate.getValidateErrorMSG4CheckRule(formula,formBean);
        }
		
		return super.translateFormula(formula, formBean);
	}
	
	public boolean isSubFieldFunction() {
		return true;
	}

	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(
			boolean isNeedTableName, FormBean formBean,FormBean relationFormBean,
			FormFormulaBean.FormulaFunctionBean formulaFunctionBean,Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		// Returns null; no where-clause SQL is built for exist.
		return null;
	}

}
