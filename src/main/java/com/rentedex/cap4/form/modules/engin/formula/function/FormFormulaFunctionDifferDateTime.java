/*
 * Provides the differDateTime formula function, which yields the number of days between two
 * date-time arguments. validate checks that the expression has two comma-separated date-time
 * fields. procFormulaStrForWhereClauseSQL and procFormulaStrForSQL both turn each argument into a
 * SQL operand through getFormulaVar, then build a subtraction or DATEDIFF-style expression chosen
 * by the runtime database. replaceFieldWithValue substitutes form data for field references, and
 * translateFormula renders a readable description. The only state is one shared compiled pattern
 * for to_date calls.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.ExpressionUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.report.utils.ReportDBUtils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormFormulaFunctionDifferDateTime extends FormFormulaBaseFunction {

	public String getId() {
		return "differDateTime";
	}

	public String getI18nName() {
		return "form.compute.differDatetime.label";
	}

	public boolean canUse() {
		return true;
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
	
	/**
	 * Splitting on every comma means any count other than two, including an argument that itself
	 * contains a comma, is rejected before either argument's type is checked.
	 */
	public boolean validate(String exp,FormBean formBean,FormBean oFormBean,String formulaComponentType,String formulaType) throws BusinessException {
		String[] params = exp.split(",");
		if(params.length != 2){
			throw new BusinessException("differDateTime 函数参数数量不对！");
		}
		
		//判断第一个字段是否是日期时间型
		FormulaFunctionUitl.isDateTimeField(params[0], formBean, oFormBean, true, "differDateTime 函数第一个参数不是日期时间型字段！");
		
		//判断第二个字段是否是日期时间型
		FormulaFunctionUitl.isDateTimeField(params[1], formBean, oFormBean, true, "differDateTime 函数第二个参数不是日期时间型字段！");
		
		return true;
	}

	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName,
			FormBean formBean,FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
			Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		
		// The two arguments are read from list positions 1 and 3. Each must be either a data field
		// bean or a value bean, because any other bean type fails the casts below.
		List<FormFormulaBean.FormulaBaseBean> list=formulaFunctionBean.getList();
		
		boolean isFirstField = false;
		boolean isThirdField = false;
		isFirstField = list.get(1) instanceof FormFormulaBean.FormulaDataFieldBean;
		isThirdField = list.get(3) instanceof FormFormulaBean.FormulaDataFieldBean;
		
		String firstParamValue = "";
		String secondeParamValue = "";
		if(isFirstField){
			FormFormulaBean.FormulaDataFieldBean firstParam = (FormFormulaBean.FormulaDataFieldBean)list.get(1);
			firstParamValue = firstParam.getValue();
		}else{
			FormFormulaBean.FormulaValueBean firstParam = (FormFormulaBean.FormulaValueBean)list.get(1);
			firstParamValue = firstParam.getValue();
		}
		if(isThirdField){
			FormFormulaBean.FormulaDataFieldBean secondParam = (FormFormulaBean.FormulaDataFieldBean)list.get(3);
			secondeParamValue = secondParam.getValue();
		}else{
			FormFormulaBean.FormulaValueBean secondParam = (FormFormulaBean.FormulaValueBean)list.get(3);
			secondeParamValue = secondParam.getValue();
		}
		
		// Each operand is resolved with the table-name flag set to true, using formBean to find
		// the field's owner table.
		String value1 = getFormulaVar(firstParamValue, true,formBean);

		String value2 = getFormulaVar(secondeParamValue, true,formBean);
		
		// Each branch computes first minus second in days, so a first value three days after the
		// second gives 3. SQL Server swaps the arguments because DATEDIFF counts from its second
		// argument to its third. On any other database sql stays empty.
		String sql = "";
		if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()){
			sql = "(" + value1 + "-" + value2 + ")";//Oracle 和 dm 的两个日期直接相减得出的是天数
		}else if(ReportDBUtils.isMySQLRuntime()){
			sql = "datediff(" + value1 + "," + value2 + ")";
		}else if(ReportDBUtils.isPostgreSQLRuntime()){
			sql = "(cast(" + value1 + " as date) - cast(" + value2 + " as date))";
		}else if(ReportDBUtils.isSQLServerRuntime()){
			sql = "DATEDIFF(dd," + value2 + "," + value1 + ")";
		}
		
		FormQueryWhereClause whereClause = new FormQueryWhereClause();
		
		whereClause.setAllSqlClause(sql);
		
		return whereClause;
	}
	
	
	
	/**
	 * Builds the same dialect expression from a raw "a,b" string, without table names or a form.
	 * The input must contain at least one comma. On an unrecognized database the input string is
	 * returned unchanged.
	 */
	public String procFormulaStrForSQL(String sql) {
		
		
		
		String[] param = sql.split(",");
		
		param[0] = param[0].trim();
		param[1] = param[1].trim();
		
		
		String value1 = getFormulaVar(param[0], false,null);
		
		String value2 = getFormulaVar(param[1], false,null);
		
		if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()){
			return "(" + value1 + "-" + value2 + ")";//Oracle 和 dm 的两个日期直接相减得出的是天数
		}
		else if(ReportDBUtils.isMySQLRuntime()){
			return "datediff(" + value1 + "," + value2 + ")";
		}
		else if(ReportDBUtils.isPostgreSQLRuntime()){
			return "(cast(" + value1 + " as date) - cast(" + value2 + " as date))";
		}
		
		else if(ReportDBUtils.isSQLServerRuntime()){
			return "DATEDIFF(dd," + value2 + "," + value1 + ")"; 
		}
		
		return sql;
	}
	
	/**
	 * Matches a to_date call whose argument contains no parentheses and captures that argument, so
	 * nested calls such as a to_date wrapped around to_char are not matched.
	 */
	Pattern toDatePattern = Pattern.compile("to_date\\(([^()]*)\\)");

	@SuppressWarnings("unused")
	private String getFormulaVar(String fomulaVarKey, boolean isNeedTableName, FormBean formBean){
		
		FormulaEnums.FormulaVar var = FormulaEnums.FormulaVar.getEnumByKey(fomulaVarKey);
		
		if(var != null){
			fomulaVarKey = "\'" + var.getValue() + "\'";
		}
		
		boolean isField = false;
		
			// A key counts as a field when it contains the text field or the start_date or
			// modify_date master-table key, which is a plain substring test.
			if(fomulaVarKey.indexOf("field") >= 0 
					|| fomulaVarKey.indexOf(Enums.MasterTableField.start_date.getKey()) >= 0
					|| fomulaVarKey.indexOf(Enums.MasterTableField.modify_date.getKey())>=0){
				
				String masterTableName = super.getFieldOwnerTableName(isNeedTableName,formBean, fomulaVarKey);
				
				fomulaVarKey = masterTableName + fomulaVarKey;
				
				
				if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()){
					
					String fmt = "'YYYY-MM-DD HH24:MI:SS'";
					
					fomulaVarKey = FormulaEnums.FunctionSymbol.to_date.getKey() + "(to_char(" + fomulaVarKey + "," + fmt + "),'YYYY-MM-DD HH24:MI:SS')";
				}
				
				isField = true;
			}
		
			// Each matched to_date call is replaced by its bare argument, or on Oracle and DM by
			// to_date with an explicit format. Field arguments inside the call get the owner-table
			// prefix first.
			if(fomulaVarKey.indexOf(FormulaEnums.FunctionSymbol.to_date.getKey()) >= 0){
				
				Matcher matcher = toDatePattern.matcher(fomulaVarKey);  
				
				StringBuffer sb = new StringBuffer();  
			    
			    while (matcher.find()) { 
			       
			        String group1 = matcher.group(1); 
			        
			        if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()){
			        	String fmt = "'YYYY-MM-DD HH24:MI:SS'";
			        	
			        	if(group1.indexOf("field") >= 0 || group1.indexOf(Enums.MasterTableField.start_date.getKey()) >= 0 || group1.indexOf(Enums.MasterTableField.modify_date.getKey())>=0){
							String masterTableName = super.getFieldOwnerTableName(isNeedTableName,formBean, group1);
							group1 = masterTableName + group1;
						}
			        	group1 = FormulaEnums.FunctionSymbol.to_date.getKey() + "(" + group1 + "," + fmt + ")";
			        }
			        else{
			        	if(group1.indexOf("field") >= 0 || group1.indexOf(Enums.MasterTableField.start_date.getKey()) >= 0 || group1.indexOf(Enums.MasterTableField.modify_date.getKey())>=0){
							String masterTableName = super.getFieldOwnerTableName(isNeedTableName,formBean, group1);
							group1 = masterTableName + group1;
						}
			        }
			        
			        matcher.appendReplacement(sb, group1); 
			    } 
			    matcher.appendTail(sb); 
			    fomulaVarKey = sb.toString();
			}
			
			// isField keeps field operands, which were already wrapped above on Oracle and DM,
			// from being wrapped a second time.
			if(!isField){
				if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()){
					String fmt = "'YYYY-MM-DD HH24:MI:SS'";
					if(fomulaVarKey.indexOf(FormulaEnums.FunctionSymbol.to_date.getKey()) < 0){
						fomulaVarKey = FormulaEnums.FunctionSymbol.to_date.getKey() + "(" + fomulaVarKey + "," + fmt + ")";
					}	
				}
			}
		
		return fomulaVarKey;
	}

	public String replaceFieldWithValue(String formula, FormBean formBean,
			Map<String, Object> data) throws BusinessException {
		// Splits at the first comma only. Values are substituted only when both halves contain f.;
		// otherwise the formula comes back untouched, including when just one argument is a field.
		String firstParmeter = formula.substring(0,formula.indexOf(","));
		String secondeParmeter= formula.substring(formula.indexOf(",")+1).trim();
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
		
        // Joins the first two comma-separated parts into a Chinese phrase meaning "the difference
        // between" them. Text after a second comma is dropped.
        return fields[0] + " 与 " + fields[1] + " 之差";
    }
	
}
