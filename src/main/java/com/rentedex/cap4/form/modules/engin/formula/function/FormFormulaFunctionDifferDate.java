/*
 * Builds database-specific SQL for the difference in days between two date arguments, for formula
 * and condition components. procFormulaStrForSQL and procFormulaStrForWhereClauseSQL each resolve
 * both arguments through getFormulaVar. They then pick a dialect expression for Oracle or DM,
 * MySQL, PostgreSQL or SQL Server. validate, translateFormula and replaceFieldWithValue each split
 * the expression on commas and expect exactly two arguments.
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

/**
 * 日期天数差
 */
public class FormFormulaFunctionDifferDate extends FormFormulaBaseFunction {
	
	/**
	 * Matches a to_date call whose argument has no parentheses, capturing that argument as group
	 * 1.
	 */
	private Pattern toDatePattern = Pattern.compile("to_date\\(([^()]*)\\)"); 

	@Override
	public String getId() {
		return "differDate";
	}

	@Override
	public String getI18nName() {
		return "form.compute.differDate.label";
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
		return getTypeString(new String[] { "conditionType_formula_sub","conditionType_sql","conditionType_BizCheck","conditionType_noFunction" });
	}

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
		return FormulaEnums.FunctionType.FORMULA_NUMBER;
	}
	
	/**
	 * Expects at least two comma-separated arguments; fewer throws ArrayIndexOutOfBoundsException.
	 * Arguments are resolved without a table prefix or form bean.
	 */
	public String procFormulaStrForSQL(String sql) {
			// 按数据库类型生成日期天数差的SQL
			
			String [] param = sql.split(",");
			param[0]=param[0].trim();
			param[1]=param[1].trim();
			
			String value1 = getFormulaVar(param[0],false,null);
			String value2 = getFormulaVar(param[1],false,null);
		
		   // Each branch computes first minus second. SQL Server's DATEDIFF(dd, start, end) takes
		   // them in reverse order, hence value2 before value1. If no dialect matches, the input
		   // string is returned unchanged.
		   if(ReportDBUtils.isOracleRuntime()||ReportDBUtils.isDMSQLRuntime()){
				sql =  "("+value1+"-"+value2+")";
		    }else if(ReportDBUtils.isMySQLRuntime()){
			    sql =  "datediff(" + value1 +","+ value2+")";
				    
			}else if(ReportDBUtils.isPostgreSQLRuntime()){
				sql =  "(cast("+value1 +" as date)-cast(" +value2 + " as date))";
					
			}else if(ReportDBUtils.isSQLServerRuntime()){
				sql =  "DATEDIFF(dd," +value2 +","+value1+ ")";
			}

		return sql;
	}
	
	/**
	 * A key known to FormulaVar is replaced by its value in single quotes. Keys containing
	 * "field", start_date or modify_date get the owner table prefix. On Oracle or DM they are
	 * wrapped as to_date(to_char(col,'YYYY-MM-DD'),'YYYY-MM-DD'), which drops the time of day.
	 */
	private String getFormulaVar(String fomulaVarKey,boolean isNeedTableName,FormBean formBean){
		FormulaEnums.FormulaVar var = FormulaEnums.FormulaVar.getEnumByKey(fomulaVarKey);
		if(var!=null){
			fomulaVarKey = "'"+var.getValue()+"'";
		}
		boolean isField = false;//是否为字段
    	if(fomulaVarKey.indexOf("field")>=0
    			||fomulaVarKey.indexOf(Enums.MasterTableField.start_date.getKey())>=0
    			||fomulaVarKey.indexOf(Enums.MasterTableField.modify_date.getKey())>=0){
    		String masterTableName = super.getFieldOwnerTableName(isNeedTableName,formBean,fomulaVarKey);
    		fomulaVarKey = masterTableName+fomulaVarKey;
    		 if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()) {
 		    	fomulaVarKey = FormulaEnums.FunctionSymbol.to_date.getKey()+"(to_char("+fomulaVarKey+",'YYYY-MM-DD'),'YYYY-MM-DD')";
 		    }
    		
    		isField = true;
    	}
    	
    	if(fomulaVarKey.indexOf(FormulaEnums.FunctionSymbol.to_date.getKey())>=0){ 
    		Matcher  matcher = toDatePattern.matcher(fomulaVarKey);
    		StringBuffer sb = new StringBuffer();
    		
    		// Each to_date(x) is replaced as a whole by the rebuilt value. On Oracle and DM it is
    		// rebuilt with an explicit format. On other databases only x, table-prefixed if it is
    		// a field, is kept, so the to_date wrapper disappears.
    		while(matcher.find()) { 
    			String innerValue = matcher.group(1);
    			if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime() ) {
       		    	String fmt = "'YYYY-MM-DD'";//默认
					// 18 is the 16 characters of the minute pattern plus two quotes, so a quoted
					// date-and-minute literal selects the minute format. Any other length keeps
					// the day format.
					if(innerValue.length()=="yyyy-MM-dd HH:mm".length()+2) {//带单引号
						fmt="'YYYY-MM-DD HH24:MI'";//分钟模式
					}
					if(innerValue.indexOf("field")>=0
			        		||innerValue.indexOf(Enums.MasterTableField.start_date.getKey())>=0
			        		||innerValue.indexOf(Enums.MasterTableField.modify_date.getKey())>=0){
			        		String masterTableName = super.getFieldOwnerTableName(isNeedTableName,formBean,innerValue);
			        		innerValue = masterTableName+innerValue;
			        }
					innerValue = FormulaEnums.FunctionSymbol.to_date.getKey()+"("+innerValue+","+fmt +")";
       		    }else{
       		    	if(innerValue.indexOf("field")>=0
			        		||innerValue.indexOf(Enums.MasterTableField.start_date.getKey())>=0
			        		||innerValue.indexOf(Enums.MasterTableField.modify_date.getKey())>=0){
			        		String masterTableName = super.getFieldOwnerTableName(isNeedTableName,formBean,innerValue);
			        		innerValue = masterTableName+innerValue;
			        }
       		    }
    			matcher.appendReplacement(sb, innerValue);
    		} 
       		matcher.appendTail(sb); 
       		fomulaVarKey = sb.toString();
    	}
    	
		//toDate
		if(!isField){ 
			if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime() ){
				String fmt = "'YYYY-MM-DD'";//默认
				String value = fomulaVarKey.replace("'", "");//去除引号才能判断长度
				if(value.length()=="yyyy-MM-dd HH:mm".length()) {//已去除单引号
					fmt="'YYYY-MM-DD HH24:MI'";//分钟模式
				}
				if(fomulaVarKey.indexOf(FormulaEnums.FunctionSymbol.to_date.getKey())<0){//如果不包含to_date则转换
					fomulaVarKey = FormulaEnums.FunctionSymbol.to_date.getKey()+"("+fomulaVarKey+","+fmt +")";
				}
			}
		}
		return fomulaVarKey;
	}

	
	@Override
	public boolean validate(String exp,FormBean formBean,FormBean oFormBean,String formulaComponentType,String formulaType)
			throws BusinessException {
	
			// Exactly two arguments are accepted. Each must pass one of the two
			// FormulaFunctionUitl checks, or a BusinessException names the failing argument.
			String [] params = exp.split(",");
			if(params.length!=2){
				throw new BusinessException("differDate 函数参数数量不对！");
			}
			if(!FormulaFunctionUitl.isDateTimeOrTimeStampField(params[0],formBean, oFormBean, false,null)
					&&!FormulaFunctionUitl.isSysVarOrUserField(params[0],false,formBean, false)){
				throw new BusinessException("differDate 函数第一个参数不是日期、日期时间型字段或者日期变量！");
			}
			
			if(!FormulaFunctionUitl.isDateTimeOrTimeStampField(params[1],formBean, oFormBean, false,null)
					&&!FormulaFunctionUitl.isSysVarOrUserField(params[1],false,formBean, false)){
				throw new BusinessException("differDate 函数第二个参数不是日期、日期时间型字段或者日期变量！");
			}
			return true;
	}
	
	@Override
	public String translateFormula(String formula,FormBean formBean) throws BusinessException {
		// Builds display text "A 与 B 之差" from the first two arguments. Extra arguments are
		// ignored.
		String [] fields = formula.split(",");
		return fields[0]+" 与 "+fields[1]+" 之差";
	}

	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean,FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		// Parameters sit at positions 1 and 3 of the bean list. A data-field bean supplies its
		// value directly; anything else is cast to a value bean.
		List<FormFormulaBean.FormulaBaseBean> list = formulaFunctionBean.getList();
		boolean isFirstField = list.get(1) instanceof FormFormulaBean.FormulaDataFieldBean;
		boolean isThirdField = list.get(3) instanceof FormFormulaBean.FormulaDataFieldBean;
		String param0Value = "";
		String param1Value = "";
		if(isFirstField){
			FormFormulaBean.FormulaDataFieldBean param0 = (FormFormulaBean.FormulaDataFieldBean)list.get(1);
			param0Value = param0.getValue();
		}else{
			FormFormulaBean.FormulaValueBean param0 = (FormFormulaBean.FormulaValueBean)list.get(1);
			param0Value =  param0.getValue();
		}
		if(isThirdField ){
			FormFormulaBean.FormulaDataFieldBean param1 = (FormFormulaBean.FormulaDataFieldBean)list.get(3);
			param1Value = param1.getValue();
		}else{
			FormFormulaBean.FormulaValueBean param1 = (FormFormulaBean.FormulaValueBean)list.get(3);
			param1Value = param1.getValue();
		}
		// Passing true and the form bean lets field arguments get their table prefix.
		String value1 = getFormulaVar(param0Value,true,formBean);
		String value2 = getFormulaVar(param1Value,true,formBean);
		String sql = "";
		// 按数据库类型生成日期天数差的SQL
		if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()){
			sql =  "("+value1+"-"+value2+")";
		}else if(ReportDBUtils.isMySQLRuntime()){
			sql =  "datediff(" + value1 +","+ value2+")";
			
		}else if(ReportDBUtils.isPostgreSQLRuntime()){
			sql =  "(cast("+value1 +" as date)-cast(" +value2 + " as date))";
			
		}else if(ReportDBUtils.isSQLServerRuntime()){
			sql =  "DATEDIFF(dd," +value2 +","+value1+ ")";
		}
		FormQueryWhereClause whereClause = new FormQueryWhereClause();
		whereClause.setAllSqlClause(sql);
		return whereClause;
	}

	@Override
	public String replaceFieldWithValue(String formula, FormBean formBean,Map<String,Object> data) throws BusinessException{
		// The formula must contain a comma; without one, substring(0, -1) throws. Only the second
		// part is trimmed.
		String firstParmeter = formula.substring(0,formula.indexOf(","));
		String secondeParmeter = formula.substring(formula.indexOf(",")+1).trim();
		// Values are substituted only when both parts contain "f."; otherwise the formula is
		// returned unchanged.
		if(firstParmeter.contains("f.") && secondeParmeter.contains("f.")){
			return ExpressionUtil.replaceFieldWithValue(firstParmeter,formBean,data)+","+ExpressionUtil.replaceFieldWithValue(secondeParmeter,formBean,data);
        }
		return formula;
	}
	
}
