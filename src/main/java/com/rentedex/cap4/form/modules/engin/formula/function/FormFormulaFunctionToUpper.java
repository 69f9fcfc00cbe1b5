/*
 * Declares the toUpper formula function, a varchar-typed formula component with no condition type,
 * whose descriptor values are fixed strings returned by the overrides below. The Groovy form of a
 * formula is produced by FormulaFunctionUitl.change2ToUpper4Number. Validation extracts the
 * parameters of toUpper calls from the expression and hands them to
 * FormulaFunctionUitl.isNumberField together with a localized message.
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

public class FormFormulaFunctionToUpper extends FormFormulaBaseFunction {

	@Override
	public String getId() {
		return "toUpper";
	}

	@Override
	public String getI18nName() {
		return "clacType.Duplicateform.toUpper";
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
		return null;
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_VARCHAR;
	}

	/**
	 * Returns null, so this function adds no where-clause fragment when queries are built.
	 */
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
                                                                FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
                                                                Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		return null;
	}

    /**
     * Passes the whole formula string to change2ToUpper4Number, the same helper the
     * toUpperForShort function uses.
     */
    @Override
    public String procFormulaStrForGroovy(String formulaStr) {
        return FormulaFunctionUitl.change2ToUpper4Number(formulaStr);
    }

    /**
     * The literal passed to procArithmeticFunParam matches getId; the boolean from isNumberField
     * is returned as is, with the localized toupper parameter text supplied for its messages.
     */
    @Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
                            String formulaType) throws BusinessException {
		Set<String> paramSet = FormulaFunctionUitl.procArithmeticFunParam("toUpper", exp);
		return FormulaFunctionUitl.isNumberField(paramSet, formBean, oFormBean, true, ResourceUtil.getString("form.formula.validate.toupper.parameter"));
	}

}
