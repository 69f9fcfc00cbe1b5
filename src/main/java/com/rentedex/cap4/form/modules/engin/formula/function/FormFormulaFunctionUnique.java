/*
 * Declares the unique condition function, usable only as a condition component of the
 * conditionType_BizCheck kind and flagged as a sub-field function. It has no formula type and
 * produces no SQL where-clause. Groovy refers to it by the name unique, validation checks the
 * expression with isOnlyFormField, and translation renders the formula through a localized
 * message.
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

public class FormFormulaFunctionUnique extends FormFormulaBaseFunction {

	@Override
	public String getId() {
		return "unique";
	}

	@Override
	public String getI18nName() {
		return "form.function.detail.form.unique";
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
		return null;
	}

	/**
	 * getTypeString is given a single entry here, while the weekday and year functions pass five.
	 */
	@Override
	public String getConditionType() {
		return this.getTypeString(new String[]{"conditionType_BizCheck"});
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.CONDITIONFUNCTION;
	}

	/**
	 * Returns null, so no where-clause fragment is built for this function.
	 */
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
                                                                FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
                                                                Map<String, FormulaEnums.FormulaVar> formulaVarMap) {

		return null;
	}


	@Override
    public String getFunctionName4Groove() {
        return "unique";
    }

    /**
     * The boolean from isOnlyFormField is discarded, so this returns true whenever that call
     * returns without throwing.
     */
    @Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
                            String formulaType) throws BusinessException {
		FormulaFunctionUitl.isOnlyFormField(exp, formBean, oFormBean, true);
		return true;
	}

	/**
	 * Ignores formBean and passes the raw formula as the argument of the localized unique message.
	 */
	@Override
	public String translateFormula(String formula, FormBean formBean) {
		return ResourceUtil.getString("form.formula.unique.validate.msg", formula);
	}

	@Override
    public boolean isSubFieldFunction() {
        return true;
    }
}
