/*
 * Defines a sub-table function whose validate demands a value field and a date or datetime field,
 * both owned by the same sub-table. Its result type follows the first argument's field, which is
 * resolved through a form bean placed in the thread context. It defaults to text when that field
 * cannot be found. Groovy handling is passed to
 * FormulaFunctionUitl.procFormulaStr4Groovy4IfFunction, and no where-clause SQL is produced.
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
 * <p>Title       : 从明细表中取值（取时间最晚的记录）</p>
 * <p>Description: 用于明细表中</p>
 */
public class FormFormulaFunctionGetSubValueByLatest extends FormFormulaBaseFunction {
    @Override
    public String getId() {
        return "getSubValueByLatest";
    }
    @Override
    public String getI18nName() {
        return "form.function.detail.form.latest";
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
    /**
     * Offers number, text, date and datetime, the same four outcomes that getFunctionType(String)
     * can return.
     */
    @Override
    public String getFormulaType() {
        return "formulaType_number,formulaType_varchar,formulaType_date,formulaType_datetime";
    }

    @Override
    public String getConditionType() {
        return null;
    }
    /**
     * The argument-free answer here is FORMULA_DATE. The String overload below derives the type
     * from the real first field instead.
     */
    @Override
    public FormulaEnums.FunctionType getFunctionType(){return FormulaEnums.FunctionType.FORMULA_DATE;}
    //字段名可带前后标识符 {} 或 []，取值前去掉
    @Override
    public FormulaEnums.FunctionType getFunctionType(String params){
        // Blank argument text, a missing form bean and an unknown field all give FORMULA_VARCHAR,
        // so no path returns null.
        if (Strings.isNotBlank(params)) {
            String[] str = params.split(",");
            String name = str[0].trim();
            // && binds tighter than ||, so only matching pairs are stripped: "{qty}" and "[qty]"
            // both become qty, while "{qty]" is kept unchanged.
            if ((name.startsWith("{")) && name.endsWith("}") || name.startsWith("[") && name.endsWith("]")){
                name = name.substring(1, name.length() - 1);
            }
            // The result depends on what this thread stored under EXPRESSION_FUNCTION_FORM_BEAN
            // before the call. Without that bean the type is text.
            FormBean formBean =(FormBean) AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
            if(formBean==null){
                return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            }
            // Looks up the field name first and the display name second, so either form of
            // reference resolves.
            FormFieldBean fieldBean = formBean.getFieldBeanByName(name);
            if(fieldBean==null){
                fieldBean = formBean.getFieldBeanByDisplay(name);
                if (fieldBean == null) {
                    //找不到字段时按文本处理
                    return FormulaEnums.FunctionType.FORMULA_VARCHAR;
                }
            }
            // Maps the field type key: VARCHAR to text, DECIMAL to number, TIMESTAMP to date,
            // DATETIME to datetime, and anything else to text.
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
     * Requires exactly two comma-separated arguments, such as "{qty},{signDate}". Both must be
     * sub-table fields, the second must be date or datetime, and both must share one non-empty
     * owner table.
     */
    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        String[] params = exp.split(",");
        if (params.length != 2){
            throw new BusinessException("getSubValueByLatest 函数参数数量不对！");
        }
        // The first argument's type is not restricted, so any sub-table field may supply the
        // value.
        FormulaFunctionUitl.isSubField(params[0].trim(),formBean, oFormBean,true ,null);
        FormulaFunctionUitl.isSubField(params[1].trim(),formBean, oFormBean,true ,null);
        FormulaFunctionUitl.isDateTimeOrTimeStampField(params[1].trim(), formBean, oFormBean, true, "参数不是日期或者日期时间型字段！");
        // Reads the owner table names from field beans looked up by the trimmed argument text. An
        // empty name on either side is rejected, just as two different tables are.
        String tName1=FormulaFunctionUitl.getFormFieldBeanFromFormula(params[0].trim(), formBean, oFormBean,false).getOwnerTableName();
        String tName2=FormulaFunctionUitl.getFormFieldBeanFromFormula(params[1].trim(), formBean, oFormBean,false).getOwnerTableName();
        if (Strings.isEmpty(tName1) || Strings.isEmpty(tName2) || !tName1.equals(tName2)) {
            throw new BusinessException("getSubValueByLatest 函数参数存在不是同一个子表的字段！");
        }
        return true;
    }

    /**
     * Returns null, so no where-clause fragment is built.
     */
    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean, FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean, Map<String,FormulaEnums.FormulaVar> formulaVarMap){
        return null;
    }

    @Override
    public String procFormulaStrForGroovy(String formulaStr) {
        return FormulaFunctionUitl.procFormulaStr4Groovy4IfFunction(formulaStr);
    }
}
