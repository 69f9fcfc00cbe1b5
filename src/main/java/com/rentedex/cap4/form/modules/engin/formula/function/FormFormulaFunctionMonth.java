/*
 * Implements the month date-part function. The raw-SQL path and the where-clause path both pass
 * their argument to FormulaFunctionUitl.getYearMonthDay with the selector 2. For the where clause,
 * the argument comes from the parsed function bean and is resolved as a system variable, a
 * table-qualified field or a literal. Validation uses the shared date-part check, and the
 * translation appends a localized label to the formula text.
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

import java.util.List;
import java.util.Map;

public class FormFormulaFunctionMonth extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "month";
    }

    @Override
    public String getI18nName() {
        return "clacType.Duplicateform.mouth";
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
        // The five condition types are combined by the base class's getTypeString into the single
        // string that other functions return directly.
        return getTypeString(new String[]{"conditionType_all"
                ,"conditionType_noFunction"
                ,"conditionType_BizCheck"
                ,"conditionType_sql"
                ,"conditionType_formula_sub"
                });
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_NUMBER;
    }
    
    @Override
    public String procFormulaStrForSQL(String sql) {
        // Same selector as in procFormulaStrForWhereClauseSQL, so the raw-SQL and where-clause
        // paths build the same expression.
        return FormulaFunctionUitl.getYearMonthDay(sql, 2);
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean,String formulaComponentType,String formulaType)
            throws BusinessException {
        // The error label is a localized template filled with the localized month label and
        // prefixed with a space.
        return FormulaFunctionUitl.validate4DatePart(exp, formBean, oFormBean," "+ResourceUtil.getString("form.formulafunction.validate.error.label", ResourceUtil.getString("form.base.field.realtion.map.month.label")));
    }

    @Override
    public String translateFormula(String formula, FormBean formBean) throws BusinessException {
        // The description is the original formula followed by a space and the localized template
        // holding the month label.
        return formula + " "+ResourceUtil.getString("form.formulafunction.desc.label", ResourceUtil.getString("form.base.field.realtion.map.month.label"));
    }
    
    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        // Only index 1 is read as the argument. A list with fewer than two entries throws
        // IndexOutOfBoundsException, and an entry of any other bean type fails the cast below.
        List<FormFormulaBean.FormulaBaseBean> list = formulaFunctionBean.getList();
        boolean isFirstField = list.get(1) instanceof FormFormulaBean.FormulaDataFieldBean;
        String time = "";
        if(isFirstField){
            FormFormulaBean.FormulaDataFieldBean paramBean = (FormFormulaBean.FormulaDataFieldBean) list.get(1);
            time = paramBean.getValue();
            //替换系统变量
            FormulaEnums.FormulaVar e1 = formulaVarMap.get(time);
            if(null!=e1){
                time = e1.getValue();
                // The variable's value is wrapped in single quotes so it enters the SQL as a
                // string literal; for example, a value X becomes 'X'.
                time = "'"+time+"'";
            }else{
                // Otherwise the name is prefixed with whatever getFieldOwnerTableName returns for
                // this field, which depends on isNeedTableName.
                String masterTableName = super.getFieldOwnerTableName(isNeedTableName, formBean, time);
                time = masterTableName+time;
            }
        }else{
            FormFormulaBean.FormulaValueBean paramBean = (FormFormulaBean.FormulaValueBean)list.get(1);
            // A literal argument is used as its raw value, with no quoting added here.
            time = paramBean.getValue();
        }
        String sql = FormulaFunctionUitl.getYearMonthDay(time, 2);
        FormQueryWhereClause whereClause = new FormQueryWhereClause();
        // The whole generated expression is stored as the clause's SQL text.
        whereClause.setAllSqlClause(sql);
        return whereClause;
    }
}
