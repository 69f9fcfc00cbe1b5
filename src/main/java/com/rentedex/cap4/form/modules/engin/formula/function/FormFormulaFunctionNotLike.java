/*
 * Negated counterpart of FormFormulaFunctionLike. It keeps the parent's SQL and where-clause
 * builders but calls their overloads with an extra true flag. It overrides only the id, the
 * display name, the readable translation and field-value substitution.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.validate.ExpressionUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;

import java.util.Map;

public class FormFormulaFunctionNotLike extends FormFormulaFunctionLike {

    @Override
    public String getId() {
        return "not_like";
    }

    @Override
    public String getI18nName() {
        return "不包含";
    }
    
    @Override
    public String procFormulaStrForSQL(String sql) {
        // Delegates to the parent's two-argument overload with true, which is also the flag used
        // in the where-clause path below.
        return super.procFormulaStrForSQL(sql,true);
    }
    
    @Override
    public String translateFormula(String formula, FormBean formBean) {
        // Splits on every comma; a formula with no comma makes params[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] params = formula.split(",");
        String group2 = params[0];
        String group3 = params[1].trim();

        // Only the pattern part is passed through Strings.toHTML; the field part is shown as
        // written.
        return group2 + " 不能包含 " + Strings.toHTML(group3);
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String, FormulaEnums.FormulaVar> formulaVarMap) {
        // Same true flag as procFormulaStrForSQL, so both SQL paths take the parent's flagged
        // overloads.
        return super.procFormulaStrForWhereClauseSQL(isNeedTableName, formBean, relationFormBean, formulaFunctionBean, formulaVarMap, true);
    }

    @Override
    public String replaceFieldWithValue(String formula, FormBean formBean, Map<String, Object> data) throws BusinessException {
        // Field values are substituted only into the text after the first comma; the field before
        // it is kept as written.
        String[] params = formula.split(",", 2);
        // The split limit of 2 keeps any commas in the value part inside params[1]; a formula
        // without a comma throws here.
        return params[0] + "," + ExpressionUtil.replaceFieldWithValue(params[1], formBean, data);
    }
}
