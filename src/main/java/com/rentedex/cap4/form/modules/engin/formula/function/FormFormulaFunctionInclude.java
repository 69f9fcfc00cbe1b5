/*
 * Implements the include condition function, whose first argument is a multi-organization field
 * and whose second is an organization field or an id string. validate checks the expression
 * against the current form or, when one is given, a related form. translateFormula renders the
 * expression as readable text, and replaceFieldWithValue fills field references in the second
 * argument from row data. For queries, procFormulaStrForSQL builds LIKE text from the raw
 * "field,value" string. procFormulaStrForWhereClauseSQL works on parsed formula beans and uses the
 * private builders: an IN list when the first argument is a system variable, LIKE clauses
 * otherwise. The text-based methods split at the first comma, so the first argument must not
 * contain one.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.ExpressionUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 公式中的include函数，含义是第一个参数包含第二个参数
 */
public class FormFormulaFunctionInclude extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "include";
    }
    
    @Override
    public String getI18nName() {
        return "include";
    }
    
    @Override
    public boolean canUse() {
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
        return getTypeString(new String[]{"conditionType_formula_sub", "conditionType_BizCheck",
        		"conditionType_sql", "conditionType_noFunction"});
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.CONDITIONFUNCTION;
    }

    /**
     * Expects "field,value" text. A literal null gives an IS NULL test. A quoted list gives one
     * department LIKE condition per entry from FormUtil, joined by AND. Any other value yields an
     * empty string. Example: "dept, 'A,B'" becomes " (cA and cB) ", where cA and cB are the
     * FormUtil conditions for A and B.
     */
    public String procFormulaStrForSQL(String sql){
        String result = "";
        if(Strings.isNotBlank(sql)){
            String fieldName = sql.substring(0,sql.indexOf(",")).trim();
            String value = sql.substring(sql.indexOf(",")+1).trim();
            if(value!=null){
                if("null".equals(value)){
                    return " "+fieldName+" is null";
                }else if(value.contains("'")){
                    // Drops the first and last characters as the enclosing quotes; a quote
                    // anywhere in the value sends it down this path.
                    value = value.substring(1,value.length()-1);
                    StringBuilder vstr = new StringBuilder();
                    if(value.contains(",")){
                        String[] values = value.split(",");
                        vstr.append(" (");
                        for(int i=0;i<values.length;i++){
                            vstr.append(FormUtil.getDepartmentsLogicString(values[i],fieldName," like "));
                            if(i!=values.length-1){
                                vstr.append(" and ");
                            }
                        }
                        vstr.append(") ");
                    }else{
                        vstr.append(" ").append(FormUtil.getDepartmentsLogicString(value,fieldName," like "));
                    }
                    result = vstr.toString();
                }
            }
        }
        return result;
    }

    /**
     * Throws BusinessException at the first broken rule and otherwise returns true. With a related
     * form, the first argument must be a multi-organization field of oFormBean, while a braced
     * second argument is checked against formBean. Without one, both arguments are checked against
     * formBean. A blank second argument skips every second-argument check.
     */
    public boolean validate(String exp, FormBean formBean,FormBean oFormBean,String formulaComponentType,String formulaType) throws BusinessException{
        FormulaFunctionUitl.checkComma(exp);
        String firstParmeter = exp.substring(0,exp.indexOf(","));
        String secondeParmeter = exp.substring(exp.indexOf(",")+1).trim();
        if(oFormBean!=null){
            FormulaFunctionUitl.isMultOrgField(firstParmeter,null,oFormBean,true,"include函数第一个参数不是有效的多组织机构控件！");
            if(!StringUtil.checkNull(secondeParmeter)){
                if(secondeParmeter.startsWith("{")&&secondeParmeter.endsWith("}")){
                	// A braced second argument is rejected unless its text contains the letter a;
                	// only then does the organization-field check run.
                	if(!secondeParmeter.contains("a")) {
                		throw new BusinessException("include函数第二个参数不是a表的组织机构控件");
                	}else {
                		FormulaFunctionUitl.isOrgField(secondeParmeter,formBean,null,true,"include函数第二个参数不是a表的组织机构控件");
                	}
                }else{
                    FormulaFunctionUitl.validateString4Ids(secondeParmeter);
                }
            }
        }else{
            FormulaFunctionUitl.isMultOrgField(firstParmeter,formBean,null,true,"include函数第一个参数不是有效的多组织机构控件！");
            if(!StringUtil.checkNull(secondeParmeter)){
                // A second argument that resolves to a field of formBean must be an organization
                // field, and it is refused outright for SQL conditions. Anything else must pass
                // the id-string check.
                FormFieldBean fieldBean = FormulaFunctionUitl.getFormFieldBeanFromFormula(secondeParmeter,formBean,null,false);
                if(fieldBean!=null){
                	if("conditionType_sql".equals(formulaType)){
            			throw new BusinessException("此处不支持include("+exp+")这种设置！");
                	}else{
                		 FormulaFunctionUitl.isOrgField(secondeParmeter,formBean,null,true,"include函数第二个参数不是组织机构控件!");
                	}
                }else{
                     FormulaFunctionUitl.validateString4Ids(secondeParmeter);
                }
            }
        }
        return true;
    }

    @Override
    public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String exp, FormBean formBean) throws BusinessException {
        // When the second argument passes the non-throwing id check, its ids are matched against
        // the named field's multi-organization values; otherwise the base class validates. The
        // field name is not trimmed here.
        String fieldName = exp.substring(0,exp.indexOf(","));
        if(FormulaFunctionUitl.validateString4Ids(exp.substring(exp.indexOf(",")+1).trim(),false)){
            return FormulaFunctionUitl.validateMultiOrgValueIsMatch4BizRedirect(formBean,fieldName,exp.substring(exp.indexOf(",")+1).trim());
        }else{
            return super.procValidateFormulaStr4BizImport(exp, formBean);
        }
    }

	/**
	 * Produces "<field><include message><second>": a braced field reference is printed as written,
	 * and anything else is resolved to an id or name.
	 */
	@Override
	public String translateFormula(String formula, FormBean formBean) throws BusinessException {
		String fieldName = formula.substring(0,formula.indexOf(",")).trim();
		String secondParam = formula.substring(formula.indexOf(",")+1).trim();
        if(secondParam.startsWith("{") && secondParam.endsWith("}")){
	        return fieldName + ResourceUtil.getString("form.formula.function.include.msg")+secondParam;
        } else {
        	return fieldName + ResourceUtil.getString("form.formula.function.include.msg") + FormulaFunctionUitl.getIdOrNameFromFormula(secondParam, true);
        }
	}

    /**
     * Builds an IN test whose list is a system variable's value. A blank list gives " <field> is
     * null" without the table prefix. Otherwise each comma-separated entry passes through
     * FormUtil.getDepartmentsCommaString, so "1,2" gives " <table><field> in(c1,c2) ".
     */
    private String getSqlFromValueFieldIn(String masterTableName,String fieldName,String valueField){
        String sql = "";
        if(Strings.isBlank(valueField)){
            sql = " "+fieldName+" is null";
        }else{
            StringBuilder vstr = new StringBuilder();
            if(valueField.contains(",")){
                String[] values = valueField.split(",");
                vstr.append(" ").append(masterTableName).append(fieldName).append(" in(");
                for(int i=0;i<values.length;i++){
                    vstr.append(FormUtil.getDepartmentsCommaString(values[i]));
                    if(i!=values.length-1){
                        vstr.append(",");
                    }
                }
                vstr.append(") ");
            }else{
                vstr.append(" ").append(masterTableName).append(fieldName).append(" in(").append(FormUtil.getDepartmentsCommaString(valueField)).append(") ");
            }
            sql = vstr.toString();
        }
        return sql;
    }

    /**
     * Builds the LIKE form. Each comma-separated entry gets its own FormUtil clause; their SQL is
     * joined by AND inside parentheses and their parameters are collected in the same order, so
     * "A,B" gives " (sqlA and sqlB) " with paramsA then paramsB. A single entry returns the
     * FormUtil clause unchanged.
     */
    private FormQueryWhereClause getSqlFromValueField(String masterTableName,String fieldName,String value){
        StringBuilder vstr = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        if(value.contains(",")){
            String[] values = value.split(",");
            vstr.append(" (");
            for(int i=0;i<values.length;i++){
                FormQueryWhereClause myWhereClause = FormUtil.getDepartmentsLogicWhereClauseSQL(masterTableName,values[i],fieldName," like ");
                if(null!=myWhereClause){
                    if(Strings.isNotBlank(myWhereClause.getAllSqlClause())){
                        vstr.append(myWhereClause.getAllSqlClause());
                    }
                    if(null!=myWhereClause.getQueryParams()&&myWhereClause.getQueryParams().size()>0){
                        params.addAll(myWhereClause.getQueryParams());
                    }
                }
                if(i!=values.length-1){
                    vstr.append(" and ");
                }
            }
            vstr.append(") ");
            FormQueryWhereClause whereClause = new FormQueryWhereClause();
            whereClause.setAllSqlClause(vstr.toString());
            whereClause.setQueryParams(params);
            return whereClause;
        }else{
            FormQueryWhereClause myWhereClause = FormUtil.getDepartmentsLogicWhereClauseSQL(masterTableName,value,fieldName," like ");
            return myWhereClause;
        }
    }

    /**
     * Reads the first argument from list position 1 and the second from position 3. If the first
     * argument's name is a key of formulaVarMap, it is a system variable: its mapped value becomes
     * the value list and the second argument becomes the column of an IN clause. Otherwise the
     * second argument supplies values for LIKE clauses on the first field.
     */
    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName,FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap){
        List<FormFormulaBean.FormulaBaseBean> list = formulaFunctionBean.getList();
        FormFormulaBean.FormulaDataFieldBean fieldBean = (FormFormulaBean.FormulaDataFieldBean)list.get(1);
        String fieldName = fieldBean.getValue();
        boolean isSystemVar = false;
        FormulaEnums.FormulaVar e1 = formulaVarMap.get(fieldName);
        if(null!=e1){
            fieldName = e1.getValue();
            isSystemVar = true;
        }
        // The second argument is either a field reference, which is mapped through formulaVarMap
        // when it names a variable, or a literal value bean.
        boolean isThirdField = list.get(3) instanceof FormFormulaBean.FormulaDataFieldBean;
        String valueField = "";
        FormFormulaBean.FormulaBaseBean thirdBean = list.get(3);
        if(isThirdField){
            valueField = ((FormFormulaBean.FormulaDataFieldBean)thirdBean).getValue();
            FormulaEnums.FormulaVar e = formulaVarMap.get(valueField);
            if(null!=e){
                valueField = e.getValue();
            }
        }else{
            valueField = ((FormFormulaBean.FormulaValueBean)thirdBean).getValue();
            if(!isSystemVar){
                // Removes every ::...:: segment and all single quotes; for example "'a::b::c'"
                // becomes "ac".
                valueField = valueField.replaceAll("::.*?::", "").replaceAll("'", "");
                // A relation condition value that has no "|" marker yet gets "|1"
                // appended.
                if(AppContext.getThreadContext("isRelationCondition") != null && valueField != null && valueField.indexOf("|") <= -1){
                	valueField = valueField + "|1";
                }
            }
        }
        // Cleans the value from every branch again and turns null into an empty string, so a
        // field-derived value is cleaned here for the first time.
        valueField = valueField==null?"":valueField.replaceAll("::.*?::", "").replaceAll("'", "");
        String sql = "";
        List<Object> params = new ArrayList<Object>();
        if(isSystemVar){
        	// 系统变量时，字段列为第三个参数，取值来自系统变量
        	String masterTableName = super.getFieldOwnerTableName(isNeedTableName,formBean,valueField);
            // The column here is valueField and the list is fieldName, the system variable's
            // value; the clause binds no parameters.
            sql = getSqlFromValueFieldIn(masterTableName,valueField,fieldName);
            FormQueryWhereClause whereClause = new FormQueryWhereClause();
            whereClause.setAllSqlClause(sql);
            whereClause.setQueryParams(params);
            return whereClause;
        }else{
        	String masterTableName = super.getFieldOwnerTableName(isNeedTableName,formBean,fieldName);
			FormQueryWhereClause whereClause = getSqlFromValueField(masterTableName,fieldName,valueField);
			return whereClause;
        }
    }

    /**
     * Keeps the first argument as written and hands only the trimmed second argument to
     * ExpressionUtil, which substitutes values from data for its field references.
     */
    @Override
    public String replaceFieldWithValue(String exp, FormBean formBean,Map<String, Object> data) throws BusinessException {
        String firstParmeter = exp.substring(0, exp.indexOf(","));
        String secondeParmeter = exp.substring(exp.indexOf(",") + 1).trim();
        return firstParmeter+","+ExpressionUtil.replaceFieldWithValue(secondeParmeter,formBean,data);
    }
}
