/*
 * Implements the sum function over a sub-table field, typed as a number in both formula and
 * condition components. validate passes the whole expression to FormulaFunctionUitl.isSubField
 * with an error text built from the id. translateFormula builds a localized description around the
 * first field found in the expression. No SQL where clause is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionSum extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "sum";
    }

    @Override
    public String getI18nName() {
        return "form.function.detail.form.total";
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
        return "conditionType_all";
    }
   
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_NUMBER;
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean,String formulaComponentType,String formulaType)
            throws BusinessException {
        // The error text is the id followed by a space and the localized needSub hint, for example
        // "sum " plus that hint.
        return FormulaFunctionUitl.isSubField(exp, formBean, oFormBean,true,getId()+" "+ResourceUtil.getString("form.formula.function.needSub.tips.label"));
    }

	@Override
	public String translateFormula(String formula, FormBean formBean) throws BusinessException {
		// The field lookup is given a null third argument, as in preRow's translation.
		List<FormFieldBean> fieldBeans = FormulaFunctionUitl.findFieldBeanFromExpression(formula, formBean, null);
		if(Strings.isNotEmpty(fieldBeans)) {
			FormFieldBean formFieldBean = fieldBeans.get(0);
			// Only the first field found is named; the text is the localized field label, the
			// field's display name in braces, then the localized sum text.
			return ResourceUtil.getString("form.formula.detail.form.field.msg") +"{"+formFieldBean.getDisplay()+"}"+
					ResourceUtil.getString("form.formula.sum.validate.msg");
		}
		// Falls back to the parent's translation when no field is recognized in the expression.
		return super.translateFormula(formula, formBean);
	}
	
	@Override
	public boolean isSubFieldFunction() {
		return true;
	}
    
    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        // Null means sum contributes no SQL where clause.
        return null;
    }
}
