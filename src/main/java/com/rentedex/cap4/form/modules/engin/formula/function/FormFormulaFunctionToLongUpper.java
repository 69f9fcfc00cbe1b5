/*
 * Declares the toUpperForLong formula function, used only in formula components and typed as
 * varchar. For Groovy evaluation the formula text is rewritten by
 * FormulaFunctionUitl.change2ToUpper4Number. Validation pulls the function's parameters out of the
 * expression after removing spaces and requires them to be number fields. getConditionType returns
 * null and procFormulaStrForWhereClauseSQL returns null, so the function adds nothing to condition
 * or where-clause SQL.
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
import java.util.Set;

/**
 * 表单公式函数:toUpperForLong
 */
public class FormFormulaFunctionToLongUpper extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "toUpperForLong";
    }

    @Override
    public String getI18nName() {
        return "clacType.Duplicateform.toUpperForLong";
    }

    @Override
    public boolean canUse() {
    	return true;
    }

    @Override
    public String getComponentType() {
    	return "componentType_formula";
    }
    
    @Override
    public String getFormulaType() {
    	return "formulaType_varchar";
    }
    
    @Override
    public String getConditionType() {
    	// Null here means no condition types are listed, which matches getComponentType offering
    	// only the formula component.
    	return null;
    }
    
    @Override
	public String procFormulaStrForGroovy(String formulaStr){
		// The Groovy text is produced entirely by the utility conversion; this class adds nothing
		// of its own.
		return FormulaFunctionUitl.change2ToUpper4Number(formulaStr);
	}
    
    @Override
   	public FormulaEnums.FunctionType getFunctionType() {
   		return FormulaEnums.FunctionType.FORMULA_VARCHAR;
   	}
    
	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean,String formulaComponentType, String formulaType) throws BusinessException {
		// Spaces are removed before the parameters are extracted, so "toUpperForLong( x )" and
		// "toUpperForLong(x)" give the same parameter set.
		Set<String> paramSet = FormulaFunctionUitl.procArithmeticFunParam("toUpperForLong", exp.replace(" ", ""));
		// Every extracted parameter goes to the number-field check, together with the localized
		// parameter message.
		return FormulaFunctionUitl.isNumberField(paramSet, formBean, oFormBean, true, ResourceUtil.getString("form.formula.validate.toupperforlong.parameter"));
	}
	
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		// Returns null, so this function yields no where-clause fragment.
		return null;
	}
	
}
