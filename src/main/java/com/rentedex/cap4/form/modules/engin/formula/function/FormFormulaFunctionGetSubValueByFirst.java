/*
 * Defines a one-argument sub-table function that translateFormula describes as taking a field's
 * value from the first row of the repeating table. validate requires a single sub-table field, and
 * getFunctionType(String) derives the result type from that field through the form bean held in
 * the thread context. procFormulaStrForGroovy passes the argument on as a quoted string, and no
 * where-clause SQL is produced.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;

import java.util.Map;

/**
 * <p>Title       : 从明细表中取值（第一条记录）</p>
 * <p>Description: 用于明细表中</p>
 */
public class FormFormulaFunctionGetSubValueByFirst extends FormFormulaBaseFunction {
    @Override
    public String getId() {
        return "getSubValueByFirst";
    }
    @Override
    public String getI18nName() {
        return "clacType.Duplicateform.firstRow";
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
        return "componentType_formula";
    }
    @Override
    public String getFormulaType() {
        return "formulaType_number,formulaType_varchar,formulaType_date,formulaType_datetime";
    }


    @Override
    public String getConditionType() {
        return null;
    }
    /**
     * The argument-free type is FORMULA_VARCHAR, which is also every fallback of the overload
     * below.
     */
    @Override
    public FormulaEnums.FunctionType getFunctionType(){return FormulaEnums.FunctionType.FORMULA_VARCHAR;}
    //字段名可带前后标识符 {} 或 []，取值前去掉
    @Override
    public FormulaEnums.FunctionType getFunctionType(String param){
        // Only the text before the first comma is used. A blank argument string yields text.
        if (Strings.isNotBlank(param)) {
            String[] str = param.split(",");
            String name = str[0].trim();
            // Because && binds tighter than ||, "{qty}" and "[qty]" both become qty, while a mixed
            // pair such as "{qty]" is left unchanged.
            if ((name.startsWith("{")) && name.endsWith("}") || name.startsWith("[") && name.endsWith("]")){
                name = name.substring(1, name.length() - 1);
            }
            // The type depends on the form bean this thread stored under
            // EXPRESSION_FUNCTION_FORM_BEAN. If none is present, the answer is text.
            FormBean formBean =(FormBean) AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
            if(formBean==null){
                return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            }
            // Looks up the field name first and the display name second. If neither resolves, the
            // answer is text.
            FormFieldBean fieldBean = formBean.getFieldBeanByName(name);
            if(fieldBean==null){
                fieldBean = formBean.getFieldBeanByDisplay(name);
                if (fieldBean == null) {
                    //找不到字段时按文本处理
                    return FormulaEnums.FunctionType.FORMULA_VARCHAR;
                }
            }
            // Maps VARCHAR to text, DECIMAL to number, TIMESTAMP to date and DATETIME to datetime.
            // Any other field type gives text.
            if (fieldBean.getFieldType().equals(Enums.FieldType.VARCHAR.getKey())) {
                return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            } else if (fieldBean.getFieldType().equals(Enums.FieldType.DECIMAL.getKey())) {
                return FormulaEnums.FunctionType.FORMULA_NUMBER;
            } else if (fieldBean.getFieldType().equals(Enums.FieldType.TIMESTAMP.getKey())) {
                return FormulaEnums.FunctionType.FORMULA_DATE;
            } else if (fieldBean.getFieldType().equals(Enums.FieldType.DATETIME.getKey())) {
                return FormulaEnums.FunctionType.FORMULA_DATETIME;
            } else {
                return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            }
        }else{
            return FormulaEnums.FunctionType.FORMULA_VARCHAR;
        }
    }
    /**
     * Exactly one argument is allowed: "{qty}" passes the count check, while "{qty},{date}" raises
     * a business exception. The trimmed argument is then checked by isSubField. The method returns
     * true whenever no exception occurs.
     */
    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        String[] params = exp.split(",");
        if (params.length != 1){
            throw new BusinessException("getSubValueByFirst 函数参数数量不对！");
        }
        FormulaFunctionUitl.isSubField(params[0].trim(),formBean, oFormBean,true ,null);
        return true;
    }
    /**
     * Builds a Chinese sentence around the raw formula text, meaning "take the value of field X
     * from the first row of the repeating table". formBean is not consulted.
     */
    @Override
    public String translateFormula(String formula, FormBean formBean) throws BusinessException {
        return "取重复表第一行的字段 " + formula + " 的值";
      }
    /**
     * Returns null, so no where-clause fragment is built.
     */
    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String,FormulaEnums.FormulaVar> formulaVarMap){
        return null;
    }

    /**
     * Wraps the text in double quotes, so {qty} becomes "{qty}" and Groovy receives the argument
     * as a string literal, not as an expression.
     */
    @Override
    public String procFormulaStrForGroovy(String formulaStr) {
        return "\"" + formulaStr + "\"";
    }
}
