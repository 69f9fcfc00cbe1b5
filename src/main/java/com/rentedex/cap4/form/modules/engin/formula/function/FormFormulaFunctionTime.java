/*
 * Declares the time formula function, a varchar-typed function for formula and condition
 * components that builds its SQL through FormulaFunctionUitl.getYearMonthDay with selector 6.
 * Validation checks that the argument is a date-time field. When a where clause is built, the
 * single argument is either a bound variable, a form column qualified by its owner table, or a
 * literal value. Bound variables become "?" placeholders, and the variable's value is repeated
 * once for every placeholder in the generated SQL.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表单公式函数: time
 */
public class FormFormulaFunctionTime extends FormFormulaBaseFunction {


	@Override
	public String getId() {
		return "time";
	}

	@Override
	public String getI18nName() {
		return "clacType.Duplicateform.time";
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
    	return "formulaType_varchar";
    }
    
    @Override
    public String getConditionType() {
    	// Four condition contexts are joined by getTypeString, unlike the summarize functions,
    	// which return only conditionType_all.
    	return this.getTypeString(new String[]{"conditionType_all","conditionType_noFunction","conditionType_BizCheck","conditionType_sql"});
    }
    
	@Override
	public FormulaEnums.FunctionType getFunctionType() {
    	return FormulaEnums.FunctionType.FORMULA_VARCHAR;
	}
	
	@Override
	public String procFormulaStrForSQL(String sql){
		// Uses the same selector 6 as procFormulaStrForWhereClauseSQL, so both SQL paths build the
		// same expression shape.
		return FormulaFunctionUitl.getYearMonthDay(sql,6 );
	}
	
	@Override
	public boolean validate(String exp, FormBean formBean, FormBean oFormBean,String formulaComponentType, String formulaType) throws BusinessException {
		// The boolean result of this check is not used, so this method can only report failure by
		// throwing; otherwise it returns true.
		FormulaFunctionUitl.isDateTimeField(exp, formBean, oFormBean, true," " + ResourceUtil.getString("form.formulafunction.validate.error.label",ResourceUtil.getString("form.format.flowprocessoption.time"))); 
		return true;
	}
	
	@Override
	public String translateFormula(String exp,FormBean formBean) throws BusinessException {
		// Appends a localized description after the raw expression instead of rewriting it.
		return exp + " " + ResourceUtil.getString("form.formulafunction.desc.label",ResourceUtil.getString("form.format.flowprocessoption.time"));
	}
	
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {

		List<FormFormulaBean.FormulaBaseBean> list = formulaFunctionBean.getList();
		// The argument is read from position 1 of the bean list, so a list with fewer than two
		// entries throws IndexOutOfBoundsException.
		boolean isFirstField = list.get(1) instanceof FormFormulaBean.FormulaDataFieldBean;
		String time = "";
		boolean isValue = false;
		String timeValue = null;
		if(isFirstField){
			FormFormulaBean.FormulaDataFieldBean paramBean = (FormFormulaBean.FormulaDataFieldBean)list.get(1);
			time = paramBean.getValue();
			// A field name found in formulaVarMap is treated as a bound value: it is swapped for
			// "?" and its value is kept for the parameter list.
			FormulaEnums.FormulaVar formulaVar = formulaVarMap.get(time);
			if(null != formulaVar){
				timeValue = String.valueOf(formulaVar.getValue());
				isValue = true;
				time = "?";
			}else{
				// An unbound field becomes a column reference prefixed with its owning table name
				// from the base class.
				String masterTableName = super.getFieldOwnerTableName(isNeedTableName, formBean, time);
				time = masterTableName + time;
			}
		}else{
			FormFormulaBean.FormulaValueBean paramBean = (FormFormulaBean.FormulaValueBean)list.get(1);
			// A literal argument is inserted into the SQL unchanged and gets no parameters.
			time = paramBean.getValue();
		}	
		
		String sql = FormulaFunctionUitl.getYearMonthDay(time,6 ); 

		FormQueryWhereClause whereClause = new FormQueryWhereClause();
		whereClause.setAllSqlClause(sql);
		if(isValue && sql != null){
			List<Object> queryParams = new ArrayList<Object>();
			// Adds timeValue once for every "?" in the generated SQL, because getYearMonthDay may
			// repeat its input; for example, two placeholders give the parameter list [v, v].
			for(int i = sql.indexOf('?'); i >= 0; i = sql.indexOf('?', i + 1)){
				queryParams.add(timeValue);
			}
			whereClause.setQueryParams(queryParams);
		}

        return whereClause;
	}

}
