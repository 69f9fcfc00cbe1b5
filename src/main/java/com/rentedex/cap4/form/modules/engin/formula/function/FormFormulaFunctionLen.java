/*
 * Defines the len function, whose number result is offered only in business-check conditions. Its
 * single argument must be nothing but a form field, and its display text is a localized message
 * built around the raw formula. No SQL where clause is built.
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

public class FormFormulaFunctionLen extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "len";
    }

    @Override
    public String getI18nName() {
        return "len";
    }

    @Override
    public boolean canUse() {
        return true;
    }
    @Override
	public String getComponentType() {
		return "componentType_condition";
	}

	@Override
	public String getFormulaType() {
		// A null formula type means the function is not offered in formula components, only in
		// conditions.
		return null;
	}

	@Override
	public String getConditionType(){
		return getTypeString(new String[]{"conditionType_BizCheck"});
	}

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
                            String formulaType) throws BusinessException {
    	// The argument must be a lone field reference with no surrounding expression. A failure is
    	// reported by exception, so the method otherwise returns true.
    	FormulaFunctionUitl.isOnlyFormField(exp, formBean, oFormBean, true);
        return true;
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_NUMBER;
    }
    
    @Override
    public String getFunctionName4Groove(){
    	// The same name is used when the formula is run as Groovy.
    	return "len";
    }

    @Override
    public String translateFormula(String formula, FormBean formBean) {
        // The whole formula text is placed into the localized len message as its single argument.
        return ResourceUtil.getString("form.formula.len.validate.msg", formula);
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
                                                                FormBean oFormBean, FormFormulaBean.FormulaFunctionBean fbean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        return null;
    }
}
