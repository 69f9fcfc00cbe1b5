/*
 * Defines the formula function getSubValueByMax over two sub-table fields; its translated text
 * reads as taking the first field's value from the row whose second field is largest. Fixed
 * getters supply its id, i18n key, component type and the number, text, date and datetime formula
 * types it may appear in. The result type comes from the first argument's field in the form bean
 * held in the thread context. Validation checks argument count, sub-table membership, numeric type
 * and a shared owner table.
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

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FormFormulaFunctionGetSubValueByMax extends FormFormulaBaseFunction {
    @Override
    public String getId() {
        return "getSubValueByMax";
    }

    @Override
    public String getI18nName() {
        return "form.function.detail.form.max";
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

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.FORMULA_NUMBER;
    }

    /**
     * Only the first argument decides the type; for "{price},{qty}" the field "price" is looked
     * up, and a DECIMAL field yields FORMULA_NUMBER.
     */
    @Override
    public FormulaEnums.FunctionType getFunctionType(String exp) {
        if(Strings.isNotBlank(exp)){
            String[] str = exp.split(",");
            String name = str[0].trim();
            // Strips one pair of surrounding braces or square brackets, so "[price]" becomes
            // "price" before matching.
            if((name.startsWith("{") && name.endsWith("}")) || name.startsWith("[") && name.endsWith("]")){
                name = name.substring(1, name.length() -1);
            }
            // The form bean must be placed in the current thread's context under this key
            // beforehand; without it the type falls back to text.
            FormBean formBean = (FormBean)AppContext.getThreadContext("EXPRESSION_FUNCTION_FORM_BEAN");
            if(formBean == null)
                return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            // Matches the internal field name first, then the display name; an unknown name also
            // falls back to text.
            FormFieldBean fieldBean = formBean.getFieldBeanByName(name);
            if(fieldBean == null) {
                fieldBean = formBean.getFieldBeanByDisplay(name);
                if(fieldBean == null) return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            }
            if(fieldBean.getFieldType().equals(Enums.FieldType.VARCHAR.getKey())){
                return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            }else if(fieldBean.getFieldType().equals(Enums.FieldType.DECIMAL.getKey())){
                return FormulaEnums.FunctionType.FORMULA_NUMBER;
            }else if(fieldBean.getFieldType().equals(Enums.FieldType.TIMESTAMP.getKey())){
                return FormulaEnums.FunctionType.FORMULA_DATE;
            }else if(fieldBean.getFieldType().equals(Enums.FieldType.DATETIME.getKey())){
                return FormulaEnums.FunctionType.FORMULA_DATETIME;
            }else{
                return FormulaEnums.FunctionType.FORMULA_VARCHAR;
            }
        }else{
            return FormulaEnums.FunctionType.FORMULA_VARCHAR;
        }
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        /**
         * 1、getSubValueByMax()函数的参数有且只能有两个
         * 2、getSubValueByMax()函数的的两个参数必须都是子表中字段
         * 3、getSubValueByMax()函数的第二个参数必须是数值字段
         * 4、getSubValueByMax()函数中的两个子表字段，必须是在同一子表中
         */
        String[] params = exp.split(",");
        if(params.length != 2){
            throw new BusinessException("getSubValueByMax 函数参数数量不对！");
        }
        FormulaFunctionUitl.isSubField(params[0].trim(),formBean,oFormBean,true,null);
        FormulaFunctionUitl.isSubField(params[1].trim(),formBean,oFormBean,true,null);
        // Only the second argument goes through the numeric check; the first may be of any type.
        Set<String> paramSet = new HashSet<String>();
        paramSet.add(params[1].trim());
        FormulaFunctionUitl.isNumberField(paramSet,formBean,oFormBean,true,null);
        String tName1 = FormulaFunctionUitl.getFormFieldBeanFromFormula(params[0].trim(),formBean,oFormBean,false).getOwnerTableName();
        String tName2 = FormulaFunctionUitl.getFormFieldBeanFromFormula(params[1].trim(),formBean,oFormBean,false).getOwnerTableName();
        // Both owner table names must be non-empty and equal; otherwise validation throws instead
        // of returning false.
        if(!Strings.isEmpty(tName1) && !Strings.isEmpty(tName2) && tName1.equals(tName2)){
            return true;
        }else{
            throw new BusinessException("getSubValueByMax 函数参数存在不是同一个子表的字段！");
        }
    }

    @Override
    public String translateFormula(String formula,FormBean formBean) throws BusinessException {
        String[] params = formula.split(",");
        // Unlike the second argument, the first is not trimmed, so any surrounding spaces stay in
        // the rendered text.
        String field1 = params[0];
        String field2 = params[1].trim();
        //取字段 内容 值最大的重复行的字段 内容2 的值
        return"取字段 "+field2+" 值最大的重复行的字段 "+field1+" 的值";
    }

    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName,
            FormBean formBean,
            FormBean relationFormBean,
            FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
            Map<String, FormulaEnums.FormulaVar> formulaVarMap){
        // Returns null, so this function adds no where-clause condition.
        return null;
    }

    @Override
    public String procFormulaStrForGroovy(String formulaStr){
        // Groovy conversion reuses the helper written for the if function.
        return FormulaFunctionUitl.procFormulaStr4Groovy4IfFunction(formulaStr);
    }

}
