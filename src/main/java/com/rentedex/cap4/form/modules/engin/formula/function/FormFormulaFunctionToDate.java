/*
 * Declares the to_date condition function, which turns a date or date-time value into
 * database-specific SQL. canUse returns false, and the function is offered only in condition
 * components. getFunctionType(String) and validate both classify the argument as a date or a
 * date-time, and validate also accepts a form field of TIMESTAMP or DATETIME type.
 * procFormulaStrForSQL wraps the bracketed text in Oracle/DM to_date or SQL Server CONVERT syntax.
 * procFormulaStrForWhereClauseSQL either binds a parsed Date, or a formatted string for MySQL, as
 * one "?" parameter, or emits a table-qualified column.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.ExpressionUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * 表单公式函数: to_date
 */
public class FormFormulaFunctionToDate extends FormFormulaBaseFunction {

	private static final Log LOGGER = CtpLogFactory.getLog(FormFormulaFunctionToDate.class);

	@Override
	public String getId() {
		return "to_date";
	}

	@Override
	public String getI18nName() {
		return "clacType.Duplicateform.todate";
	}

    @Override
    public boolean canUse() {
    	// Returns false, unlike the other functions in this package, which return true.
    	return false;
    }

    @Override
    public String getComponentType() {
    	return "componentType_condition";
    }

    @Override
    public String getFormulaType() {
    	return null;
    }

    @Override
    public String getConditionType() {
    	return this.getTypeString(new String[]{"conditionType_formula_sub","conditionType_BizCheck","conditionType_sql","conditionType_noFunction"});
    }

	@Override
	public FormulaEnums.FunctionType getFunctionType() {
    	return FormulaEnums.FunctionType.FORMULA_DATE;
	}
	
	@Override
	public FormulaEnums.FunctionType getFunctionType(String params) {
		// After getReallyString, a blank argument falls back to the base class. Otherwise the date
		// form is tested before the date-time form, and text that matches neither gives null
		// rather than a type.
		params = getReallyString(params);
		if(Strings.isBlank(params)) {
			return super.getFunctionType(params);
		}else{
			if(FormulaFunctionUitl.isValidDate(params)){
				return FormulaEnums.FunctionType.FORMULA_DATE;
			} else if(FormulaFunctionUitl.isValidDateTime(params)) {
				return FormulaEnums.FunctionType.FORMULA_DATETIME;
			} 
			return null;
		}
	}
	
	@Override
	public boolean validate(String expression, FormBean formBean, FormBean oFormBean,String formulaComponentType, String formulaType) throws BusinessException {
		String exp = this.getReallyString(expression);
		// Passing false means a missing field gives null here, so execution moves on to the
		// literal date checks below.
		FormFieldBean fieldBean = FormulaFunctionUitl.getFormFieldBeanFromFormula(exp, formBean, oFormBean, false);
		if (fieldBean != null) {
			String msg = exp + " 不是有效的日期或日期时间控件！";
			// Any expression containing the letter "a" gets the alternative message text.
			if (exp.contains("a")) {
				msg = exp + " 不是a表日期或日期时间控件！";
			}
			FormFieldBean checkedFieldBean = fieldBean;
			// A resolved field must be of TIMESTAMP or DATETIME type; any other field type throws
			// a BusinessException.
			if (!Enums.FieldType.TIMESTAMP.getKey().equals(checkedFieldBean.getFieldType())
					&& !Enums.FieldType.DATETIME.getKey().equals(checkedFieldBean.getFieldType())) {
				throw new BusinessException(msg);
			}
		} else {
			// A literal must pass either isValidDate or isValidDateTime.
			if(!FormulaFunctionUitl.isValidDate(exp) && !FormulaFunctionUitl.isValidDateTime(exp)) {
				throw new BusinessException(exp + " 不是有效的日期，日期时间！");
			}
		}
		return true;
	}
	
	/*
	 * 取to_date括号内的参数，并按数据库类型转换
	 */
	@Override
	public String procFormulaStrForSQL(String sql){
		String converted = sql;
		if(sql != null && sql.contains(FormulaEnums.FunctionSymbol.to_date.getKey())){
			// When the text contains to_date, only the part between the first left bracket and the
			// first right bracket is kept.
			converted = sql.substring(sql.indexOf(FormulaEnums.FormulaExtendSymbol.leftSmallBracket.getKey()) + 1, sql.indexOf(FormulaEnums.FormulaExtendSymbol.rightSmallBracket.getKey()));
		}
		if(ReportDBUtils.isOracleRuntime() || ReportDBUtils.isDMSQLRuntime()){
			String fmt = "'YYYY-MM-DD'";
			// A length of 18 is the 16-character "yyyy-MM-dd HH:mm" form plus two quote
			// characters, so that length gets the minute-precision format; every other length gets
			// the date-only format.
			if(converted.length() == "yyyy-MM-dd HH:mm".length() + 2){
				fmt = "'YYYY-MM-DD HH24:MI'";
			}
			converted = FormulaEnums.FunctionSymbol.to_date.getKey() + "(" + converted + "," + fmt + ")";
		}else if(ReportDBUtils.isSQLServerRuntime()){
			String fmt = "110";
			// SQL Server uses style 0 when the text is at least 16 characters long, and 110
			// otherwise. Databases not tested here get the extracted text unchanged.
			if(converted.length() >= "yyyy-MM-dd HH:mm".length()){
				fmt = "0";
			}
			converted = "CONVERT(VARCHAR(100)," + converted + "," + fmt + ")";
		}
		return converted;
	}
	
	@Override
	public String translateFormula(String exp,FormBean formBean) throws BusinessException {
		return exp;
	}
	
	@Override
	public String replaceFieldWithValue(String formula, FormBean formBean, Map<String, Object> data) throws BusinessException{
		return ExpressionUtil.replaceFieldWithValue(formula, formBean, data);
	}
	
	@Override
	public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
		FormQueryWhereClause whereClause = new FormQueryWhereClause();
		List<Object> queryParams = new ArrayList<Object>();
		
		List<FormFormulaBean.FormulaBaseBean> formulaList = formulaFunctionBean.getList();
		// The argument is read from position 1 of the function bean list.
		boolean isFirstField = (formulaList.get(1) instanceof FormFormulaBean.FormulaDataFieldBean);
		String dateValueStr = "";
		boolean isValue = false;
		
		if(isFirstField){
			FormFormulaBean.FormulaDataFieldBean dateValue = (FormFormulaBean.FormulaDataFieldBean)formulaList.get(1);
			dateValueStr = dateValue.getValue();
			FormulaEnums.FormulaVar var = formulaVarMap.get(dateValueStr);
			// A bound variable's value replaces the field name and is then treated as a literal,
			// while an unbound field stays a column reference.
			if(null != var){
				dateValueStr = var.getValue();
				isValue = true;
			}
		}else{
			FormFormulaBean.FormulaValueBean dateValue = (FormFormulaBean.FormulaValueBean)formulaList.get(1);
			dateValueStr = dateValue.getValue();
			isValue = true;
		}
		// Returns null for a blank argument, so no where clause is built.
		if(Strings.isBlank(dateValueStr)) return null;
		
		if(isValue){
			boolean hasFunc = false;
			boolean isDate = false;
			if(dateValueStr.contains(FormulaEnums.FunctionSymbol.to_date.getKey())){ //可能带有to_date函数
				hasFunc = true;
				// Strips a to_date wrapper that may come with the value, keeping only the text
				// inside the brackets.
				dateValueStr = dateValueStr.substring(dateValueStr.indexOf(FormulaEnums.FormulaExtendSymbol.leftSmallBracket.getKey()) + 1, dateValueStr.indexOf(FormulaEnums.FormulaExtendSymbol.rightSmallBracket.getKey()));
			}
			// Removes single quotes so that the lengths tested below count only the date text.
			dateValueStr = dateValueStr.replaceAll("\'", "");
			// A 10-character date gets " 00:00:00" appended, and a 16-character value gets ":00"
			// appended, so that both match the 19-character parse pattern. isDate remembers the
			// date-only case for MySQL formatting.
			if(dateValueStr.length() == 10){
				isDate = true;
				dateValueStr = dateValueStr + " 00:00:00";
			}else if(dateValueStr.length() == 16){
				dateValueStr = dateValueStr + ":00";
			}
			Date date = null;
			date = Datetimes.parseNoTimeZone(dateValueStr, "yyyy-MM-dd HH:mm:ss");
			
			// MySQL receives a formatted string, date-only or full as the input was; other
			// databases receive the Date object itself.
			if(ReportDBUtils.isMySQLRuntime()){
				// MySQL传入格式化后的字符串
				if(isDate){
					queryParams.add(DateUtil.format(date, "yyyy-MM-dd"));
				}else{
					queryParams.add(DateUtil.format(date, "yyyy-MM-dd HH:mm:ss"));
				}
			}else{
				queryParams.add(date);
			}
			// Only a single placeholder is written, so the parameter list always holds exactly one
			// value.
			whereClause.setAllSqlClause(" ? ");
			whereClause.setQueryParams(queryParams);
		}else{
			// The column path binds nothing and prefixes the owner table name from the base class.
			String masterTableName = super.getFieldOwnerTableName(isNeedTableName, formBean, dateValueStr);
			String sql = masterTableName + dateValueStr;
			whereClause.setAllSqlClause(" " + sql + " ");
		}

        return whereClause;
	}

}
