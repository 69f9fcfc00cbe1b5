/*
 * Declares a custom-function entry for formula and condition components with number or text
 * results. Its result type is found at call time by looking up the first argument in the custom
 * function list of the form bean stored in the thread context. Validation always passes, and the
 * Groovy form keeps only the text before the first comma.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

/**
 * 自定义函数
 */
public class FormFormulaFunctionDesign extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "selfFunction";
    }

    @Override
    public String getI18nName() {
        return "clacType.Duplicateform.design";
    }

    @Override
    public String getFunctionName4Groove() {
        return "selfFunction";
    }
    
    @Override
    public String getFunctionName() {
        return "design";
    }

    @Override
    public boolean canUse() {
    	return true;
    }

    @Override
    public boolean isSubFieldFunction() {
        return true;
    }
    
   
    @Override
    public String getComponentType() {
    	return "componentType_formula,componentType_condition";
    }

    @Override
    public String getFormulaType() {
        return "formulaType_number,formulaType_varchar";
    }
    
    @Override
    public String getConditionType() {
    	return "conditionType_BizCheck";
    }

	/**
	 * Matches the trimmed first comma-separated token, after getReallyString, against each custom
	 * function's name. Return type 0 gives FORMULA_NUMBER, 1 gives FORMULA_VARCHAR and 6 gives
	 * CONDITIONFUNCTION. A match with any other code keeps scanning. Example: "calc, a" with calc
	 * of type 0 yields FORMULA_NUMBER.
	 */
	@Override
	public FormulaEnums.FunctionType getFunctionType(String param) {
		if (Strings.isNotBlank(param)) {
			String[] str = param.split(",");
			FormBean formBean = (FormBean) AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
			// With no form bean on the current thread there is nothing to look up, so the call is
			// treated as a condition function.
			if(formBean == null) {
				return FormulaEnums.FunctionType.CONDITIONFUNCTION;
			}
			List<FormCustomFunction> list = formBean.getCustomFunctionList();
			for (FormCustomFunction formCustomFunction : list) {
				if (formCustomFunction.getFunctionName().equals(getReallyString(str[0].trim()))) {
					int type = formCustomFunction.getReturnType();
					if (type == 0) {
						return FormulaEnums.FunctionType.FORMULA_NUMBER;
					} else if (type == 1) {
						return FormulaEnums.FunctionType.FORMULA_VARCHAR;
					} else if (type == 6) {
						return FormulaEnums.FunctionType.CONDITIONFUNCTION;
					}
				}
			}
		}
		// Reached for a blank param, for no matching name, or when matches carry an unlisted
		// return type.
		return FormulaEnums.FunctionType.FORMULA_VARCHAR;
	}

    /**
     * The parameterless variant reports a number result, unlike the text default above.
     */
    @Override
    public FormulaEnums.FunctionType getFunctionType() {
    	return FormulaEnums.FunctionType.FORMULA_NUMBER;
    }
    
	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
			String formulaType) throws BusinessException {
		// 此处不做校验
		return true;
	}

	@Override
	public String procFormulaStrForGroovy(String formulaStr) {
		// 取第一个逗号之前的部分
		String trimmedStr = formulaStr.trim();
		int index = trimmedStr.indexOf(",");
		// The index must be above 0, so a leading comma does not split the string. ",x" is
		// returned whole, while "calc(a), b" becomes "calc(a)".
		String functionContent = index>0 ? trimmedStr.substring(0, index):trimmedStr;
		String replaceString = functionContent;
		return replaceString;
	}
	

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean,
			FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		// No where-clause SQL is built for this function, so callers receive null.
		return null;
	}

	@Override
	public String translateFormula(String formula,FormBean formBean) throws BusinessException {
		// Returns a single space as the display text.
		return " ";
	}
}
