/*
 * Implements the "like" condition function: like(field, text) tests whether the field contains the
 * text, and not_like reuses it by passing negate as true. The field is the part before the first
 * comma and the text is the part after it. It can produce a literal SQL fragment from the formula
 * string or, from the parsed function bean, a parameterised where clause with the pattern as a
 * bound value. It can also give a readable description, and it can substitute record values into
 * the text argument.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.ExpressionUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.SQLWildcardUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * "like": like(field, 'text') holds when the field's value contains the text. "not_like" extends it
 * and passes true for the negated SQL.
 */
public class FormFormulaFunctionLike extends FormFormulaBaseFunction {

    @Override
    public String getId() {
        return "like";
    }

    @Override
    public String getI18nName() {
        return "包含";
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
        return getTypeString("conditionType_noFunction", "conditionType_sql", "conditionType_BizCheck");
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.CONDITIONFUNCTION;
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
            String formulaType) throws BusinessException {
        // checkComma runs before the substring below, which needs a comma in exp to cut out the
        // field part.
        FormulaFunctionUitl.checkComma(exp);
        String first = exp.substring(0, exp.indexOf(",")).trim();
        // Only the part before the first comma is checked as a form field; the text argument is
        // not examined here.
        FormulaFunctionUitl.isFormField(first, formBean, oFormBean, true);
        return true;
    }

    @Override
    public String procFormulaStrForSQL(String sql) {
        // The one-argument form is always the positive "like"; the negated SQL comes only through
        // the two-argument overload.
        return procFormulaStrForSQL(sql, false);
    }

    /** "field like '%text%'", or "not like" when negate. */
    public String procFormulaStrForSQL(String formulaStr, boolean negate) {
        // Blank input, or input with no comma, comes back unchanged rather than as SQL.
        if (Strings.isBlank(formulaStr) || formulaStr.indexOf(',') < 0) {
            return formulaStr;
        }
        String fieldName = formulaStr.substring(0, formulaStr.indexOf(",")).trim();
        String value = getReallyString(formulaStr.substring(formulaStr.indexOf(",") + 1).trim());
        // The text goes through SQLWildcardUtil.escape, then each single quote is doubled for the
        // SQL literal; for example, getReallyString giving a'b yields '%a''b%'.
        String literal = "'%" + SQLWildcardUtil.escape(value).replace("'", "''") + "%'";
        return " " + fieldName + (negate ? " not like " : " like ") + literal;
    }

    @Override
    public String translateFormula(String formula, FormBean formBean) {
        String[] params = formula.split(",");
        if (params.length < 2) {
            return Strings.toHTML(formula);
        }
        // Only the first two comma parts are used; the field part is kept as written, while the
        // text is trimmed and passed through Strings.toHTML.
        return params[0] + " 包含 " + Strings.toHTML(params[1].trim());
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
            FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
            Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        return procFormulaStrForWhereClauseSQL(isNeedTableName, formBean, relationFormBean, formulaFunctionBean,
                formulaVarMap, false);
    }

    /**
     * The parameterised clause: arguments at list positions 1 (the field) and 3 (the text). A
     * system variable as the text compares with its current value.
     */
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
            FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
            Map<String, FormulaEnums.FormulaVar> formulaVarMap, boolean negate) {
        List<FormFormulaBean.FormulaBaseBean> list = formulaFunctionBean.getList();
        // The list needs at least four entries, since the field sits at position 1 and the text at
        // position 3; otherwise no clause is produced.
        if (list == null || list.size() < 4) {
            return null;
        }
        String fieldName = list.get(1).getValue();
        FormFormulaBean.FormulaBaseBean valueBean = list.get(3);
        String value = valueBean.getValue();
        // The text is swapped for its variable's value only when it is a data-field bean whose
        // value is a key in formulaVarMap.
        if (valueBean instanceof FormFormulaBean.FormulaDataFieldBean && formulaVarMap != null
                && formulaVarMap.get(value) != null) {
            Object v = formulaVarMap.get(value).getValue();
            value = v == null ? "" : String.valueOf(v);
        }
        // A null text becomes empty; non-greedy removal drops each ::...:: segment, so a::x::b
        // becomes ab.
        value = value == null ? "" : getReallyString(value.trim()).replaceAll("::.*?::", "");
        String tableName = getFieldOwnerTableName(isNeedTableName, formBean, fieldName);
        List<Object> params = new ArrayList<Object>();
        // The pattern is a bound parameter, so quotes in it need no doubling here, unlike the
        // literal SQL form.
        params.add("%" + SQLWildcardUtil.escape(value) + "%");
        FormQueryWhereClause whereClause = new FormQueryWhereClause();
        // The owner table name is prefixed directly to the field name, with no separator added
        // here.
        whereClause.setAllSqlClause(" " + tableName + fieldName + (negate ? " not like ? " : " like ? "));
        whereClause.setQueryParams(params);
        return whereClause;
    }

    @Override
    public String replaceFieldWithValue(String formula, FormBean formBean, Map<String, Object> data)
            throws BusinessException {
        // The limit of 2 splits at the first comma only, so commas inside the text stay in
        // params[1] and only the text side gets field values.
        String[] params = formula.split(",", 2);
        if (params.length < 2) {
            return formula;
        }
        return params[0] + "," + ExpressionUtil.replaceFieldWithValue(params[1], formBean, data);
    }
}
