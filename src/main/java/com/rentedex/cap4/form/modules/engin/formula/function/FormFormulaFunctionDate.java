/*
 * Implements the "date" formula function, which turns one date operand into SQL by calling
 * FormulaFunctionUitl.getYearMonthDay with the argument 5. procFormulaStrForSQL applies this to
 * raw formula text. procFormulaStrForWhereClauseSQL first resolves the operand from the parsed
 * bean list: a field with a formulaVarMap entry becomes a quoted literal, any other field gets its
 * owning table prefix, and a value bean is used as written. validate only checks the operand
 * against the form fields, and translateFormula appends a localized label for the preview.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaBaseBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaDataFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaFunctionBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaValueBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums.FormulaVar;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.report.utils.ReportDBUtils;

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionDate extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "date";
    }

    @Override
    public String getI18nName() {
        return "clacType.Duplicateform.date";
    }

    @Override
    public boolean canUse() {
        return true;
    }

    @Override
    public String getComponentType() {
        // The comma-separated list offers the function in both formula and condition components.
        return"componentType_formula,componentType_condition";
    }

    @Override
    public String getFormulaType() {
        return  "formulaType_varchar";

    }

    @Override
    public String getConditionType() {
        return getTypeString( "conditionType_all","conditionType_noFunction", "conditionType_BizCheck", "conditionType_sql");
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {

        return FormulaEnums.FunctionType.FORMULA_DATE;
    }

    @Override
    public String procFormulaStrForSQL(String sql) {
        // Uses the same helper and argument as the where-clause builder, so both paths produce the
        // same date expression.
        return FormulaFunctionUitl.getYearMonthDay(sql, 5);
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        //判断是否是表单的日期年月或全部，字段
        FormulaFunctionUitl.isDateTimeField(exp, formBean, oFormBean, true ," " + ResourceUtil.getString("form.formulafunction.validate.error.label", ResourceUtil.getString("form.format.flowprocessoption.date")) );
        // The result of the check above is not used, so reporting a bad operand is left to
        // isDateTimeField itself.
        return true;
    }


    /**
     * 公式设置界面，公式设置的预览方法
     *
     * @param formula  原始公式
     * @param formBean    当前表单或视图
     * @return String 界面显示的公式
     */
    @Override
    public String translateFormula(String formula, FormBean formBean) throws BusinessException {
        return formula + " " + ResourceUtil.getString("form.formulafunction.desc.label", ResourceUtil.getString("form.format.flowprocessoption.date"));
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName
            , FormBean formBean
            , FormBean relationFormBean
            , FormulaFunctionBean formulaFunctionBean
            , Map<String, FormulaVar> formulaVarMap) {
        List<FormulaBaseBean> list = formulaFunctionBean.getList();
        // Index 1 of the bean list holds the single argument.
        boolean isFirstField = list.get(1) instanceof FormulaDataFieldBean;
        String time="";
        if (isFirstField) {
            FormulaDataFieldBean paramBean=(FormulaDataFieldBean) list.get(1);
            time = paramBean.getValue();
            // A field with a formulaVarMap entry is replaced by the variable's value as a quoted
            // literal, so it's becomes 'it''s'. Other fields are qualified with their owning table
            // so they resolve in a joined query.
            FormulaVar formulaVar=formulaVarMap.get(time);
            if(null!=formulaVar){
                time=formulaVar.getValue();
                time="'"+quoteLiteral(time)+"'";
            }else{
                String masterTableName=super.getFieldOwnerTableName(isNeedTableName,formBean, time);
                time=masterTableName+time;
            }
        } else {
            // A value bean is passed to getYearMonthDay as written, without quoting.
            FormulaValueBean paramBean=(FormulaValueBean) list.get(1);
            time = paramBean.getValue();
        }
        String sql=FormulaFunctionUitl.getYearMonthDay(time, 5);
        // Only the SQL text is set; this clause carries no bind parameters.
        FormQueryWhereClause whereClause=new FormQueryWhereClause();
        whereClause.setAllSqlClause(sql);
        return whereClause;
    }

    /**
     * Prepares text for a single-quoted SQL literal. Null becomes empty. On MySQL, backslashes are
     * doubled because MySQL reads a backslash as an escape inside string literals by default.
     * Every single quote is then doubled, so a\b's becomes a\\b''s on MySQL.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return "";
        }
        String result = value;
        if (ReportDBUtils.isMySQLRuntime()) {
            result = result.replace("\\", "\\\\");
        }
        return result.replace("'", "''");
    }
}
