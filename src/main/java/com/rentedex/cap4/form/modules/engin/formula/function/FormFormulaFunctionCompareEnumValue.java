/*
 * Implements the hidden compareEnumValue condition function. It compares two enum-item operands by
 * ID for = and <>, and for other operators by the numeric value of the items. validate and
 * translateFormula first keep commas inside ::...:: segments together with transComma, then split
 * the text into operand, operator and operand. procFormulaStrForSQL writes SQL straight from that
 * text. procFormulaStrForWhereClauseSQL reads the parsed bean list, trims :: tails off the
 * operands and hands them to getEnumCompareWhereClause, which builds a parameterised
 * FormQueryWhereClause and uses the private overload for ID and null tests.
 */
package com.rentedex.cap4.form.modules.engin.formula.function;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaBaseBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaDataFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaFunctionBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaOperationBean;
import com.rentedex.cap4.form.bean.FormFormulaBean.FormulaValueBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.modules.engin.formula.FormFormulaBaseFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums.FormulaVar;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.Strings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Title: FormFormulaFunctionCompareEnumValue
 * Description:比较枚举值
 */
public class FormFormulaFunctionCompareEnumValue extends FormFormulaBaseFunction {

    /**
     * Matches ::...:: segments that hold no colon, such as ::1,2:: in "f,=,::1,2::"; transComma
     * uses it to find commas that belong to a value rather than separate parameters.
     */
    private Pattern conditionPattern = Pattern.compile("::[^:]*::");
    /**
     * Alias t1 stands for the left operand's enum item and t2 for the right operand's item. The
     * spaces around each fragment let the SQL builders join them without adding separators.
     */
    public final static String T1_ENUM_TABLE_NAME = " CTP_ENUM_ITEM t1 ";
    public final static String T2_ENUM_TABLE_NAME = " CTP_ENUM_ITEM t2 ";

    public final static String T1_ENUM_TABLE_NAME_COLUMN_ID = " t1.ID ";
    public final static String T2_ENUM_TABLE_NAME_COLUMN_ID = " t2.ID ";

    /**
     * Limits both aliases to items of the same enum, so an ordering operator only ranks items
     * within one enumeration.
     */
    public final static String T1_T2_REF_ENUMID = " t1.REF_ENUMID = t2.REF_ENUMID ";

    /**
     * Casting enumvalue to DECIMAL makes the comparison numeric. An item valued 10 then ranks
     * above one valued 9, which a text comparison would reverse.
     */
    public final static String T1_ENUM_TABLE_NAME_COLUMN_ENUMVALUE = " CAST(t1.enumvalue as DECIMAL) ";
    public final static String T2_ENUM_TABLE_NAME_COLUMN_ENUMVALUE = " CAST(t2.enumvalue as DECIMAL) ";

    public static final String ENUMSPLITSTR = "::";
    /**
     * procFormulaStrForSQL looks for this substring to decide whether an operand is a field
     * reference rather than a literal ID.
     */
    public static final String FIELD="field";

    @Override
    public String getId() {
        return "compareEnumValue";
    }

    @Override
    public String getI18nName() {
        return "枚举比较";
    }

    @Override
    public boolean canUse() {
        //不在函数列表中提供给用户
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

        return getTypeString("conditionType_formula_sub", "conditionType_BizCheck", "conditionType_sql","conditionType_noFunction");
    }

    @Override
    public FormulaEnums.FunctionType getFunctionType() {
        return FormulaEnums.FunctionType.CONDITIONFUNCTION;
    }

    @Override
    public boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType, String formulaType) throws BusinessException {
        FormulaFunctionUitl.checkComma(exp);
        /**
         * ::...::之间的半角逗号转成全角，避免被当作参数分隔符
         */
        exp = transComma(exp);
        // After transComma, a multi-select operand such as ::1,2:: stays one element, so it does
        // not push the count past three.
        String[] params = exp.split(",");
        //判断参数数量
        if (params.length != 3) {
            throw new BusinessException("compareEnumValue 函数参数数量不对！");
        }
        //判断第一个参数，field，可以不是枚举字段
        FormulaFunctionUitl.getFormFieldBeanFromFormula(params[0], formBean, oFormBean, true);
        //判断运算关系是否正确
        FormulaEnums.ConditionSymbol symbol=FormulaEnums.ConditionSymbol.getEnumByKey(params[1].trim());
        if(symbol==null){
            throw new BusinessException(params[1]+" 不是有效的 compareEnumValue 函数参数！");
        }
        return true;
    }

    /**
     * Rebuilds exp with the ASCII commas inside each ::...:: match turned into U+FF0C and
     * everything else unchanged. For example, "f,<>,::1,2::" becomes "f,<>,::1，2::", which splits
     * into three parts.
     */
    private String transComma(String exp) {
        Matcher m = conditionPattern.matcher(exp);
        StringBuffer sb = new StringBuffer();
        while(m.find()) {
            String value = m.group();
            if(value.contains(",")){
                //中文逗号的unicode码
                value=value.replaceAll("[,]", "\uff0c");
            }
            // appendReplacement copies the text before the match and then the rewritten segment.
            // appendTail below adds what follows the last match, so no text outside the segments
            // is lost.
            m.appendReplacement(sb, value);
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Quotes the first two comma-separated parts as Groovy string literals and passes the third
     * bare. For example, "field0001, >, 123" becomes "'field0001','>',123". At least three parts
     * are required, and any parts after the third are dropped.
     */
    @Override
    public String procFormulaStrForGroovy(String formulaStr) {
        //firstTypeId,relationship,sumLeftWindow
        formulaStr = formulaStr.trim();
        String[] param = formulaStr.split(",");
        String field = "'" + param[0].trim() + "'";
        String opr = "'" + param[1].trim() + "'";
        String enumId = param[2].trim();
        return field + "," + opr + "," + enumId;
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
        // Commas in segments are converted first so that the split yields operand, operator and
        // operand. These are joined with spaces, for example "field0001 > 123", before being
        // handed to the validator for display.
        formula = transComma(formula);
        String[] params = formula.split(",");
        String formulaStr = params[0] + " " + params[1] + " " + params[2];
        return FormulaValidate.getValidateErrorMSG4CheckRule(formulaStr, formBean);
    }

    /**
     * 处理formulaStr,转换为SQL
     * aaa::5::先锋::10::
     * aaa>bbb
     *
     * @param sql 逗号分隔的公式参数
     * @return SQL条件
     */
    @Override
    public String procFormulaStrForSQL(String sql) {
        String[] params = sql.split(",");
        String first = params[0];
        String second = params[1];
        String third = params[2];
        // An operand counts as a field when its text contains "field". Anything else is treated as
        // a literal enum ID or value.
        boolean isFirstField = first.contains(FIELD);
        boolean isThirdField = third.contains(FIELD);
        String replaceString = "";
        /**
         * 等于、不等于直接比较,其他运算符关联枚举表按枚举值大小比较
         */
        if(!("=".equals(second)||"<>".equals(second))){
            // Ordering example: "field0001,>,123" yields an EXISTS with "field0001 = t1.ID" and
            // "t2.ID= 123". A row passes when its chosen item's value exceeds that of item 123 in
            // the same enum. All three field branches bind first to t1.ID and third to t2.ID.
            if (isFirstField && !isThirdField) {
                replaceString = " exists (" +
                        "  select  " + T1_ENUM_TABLE_NAME_COLUMN_ID +
                        " from " + T1_ENUM_TABLE_NAME + " ," + T2_ENUM_TABLE_NAME +
                        "  where " + T1_T2_REF_ENUMID +
                        " and " + T1_ENUM_TABLE_NAME_COLUMN_ENUMVALUE + second + " " + T2_ENUM_TABLE_NAME_COLUMN_ENUMVALUE +
                        " and " + first + " = " + T1_ENUM_TABLE_NAME_COLUMN_ID +
                        " and " + T2_ENUM_TABLE_NAME_COLUMN_ID + "=  " + third +
                        ") ";
            } else if (isFirstField && isThirdField) {
                replaceString = " exists (" +
                        "  select  " + T1_ENUM_TABLE_NAME_COLUMN_ID +
                        " from " + T1_ENUM_TABLE_NAME + "," + T2_ENUM_TABLE_NAME +
                        "  where " + T1_T2_REF_ENUMID +
                        " and " + T1_ENUM_TABLE_NAME_COLUMN_ENUMVALUE + second + " " + T2_ENUM_TABLE_NAME_COLUMN_ENUMVALUE +
                        " and " + first + "=" + T1_ENUM_TABLE_NAME_COLUMN_ID +
                        " and " + T2_ENUM_TABLE_NAME_COLUMN_ID + "= " + "" + third +
                        ") ";
            } else if (!isFirstField && isThirdField) {
                replaceString = " exists (" +
                        "  select  " + T1_ENUM_TABLE_NAME_COLUMN_ID +
                        " from " + T1_ENUM_TABLE_NAME + "," + T2_ENUM_TABLE_NAME +
                        "  where " + T1_T2_REF_ENUMID +
                        " and " + T1_ENUM_TABLE_NAME_COLUMN_ENUMVALUE + second + " " + T2_ENUM_TABLE_NAME_COLUMN_ENUMVALUE +
                        " and " + T1_ENUM_TABLE_NAME_COLUMN_ID + "= " + first +
                        " and " + T2_ENUM_TABLE_NAME_COLUMN_ID + "= " + third +
                        ") ";
            } else {
                // With no field on either side, both operands are literals and are compared as
                // written.
                replaceString = first + " " + second + "  " + third;
            }
        }else{
            // A literal null becomes an IS NULL or IS NOT NULL test, because an SQL = comparison
            // with NULL is never true. For example, "field0001,<>,null" gives "field0001 is  not
            // null".
            if("null".equals(third)) {
                replaceString=first + " is " + ("=".equals(second) ? "" : " not ") + " null ";
            }else{
                replaceString = first + " " + second + "  " + third;
            }
        }
        return replaceString;
    }


    @Override
    public FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName
            ,FormBean formBean
            , FormBean relationFormBean
            , FormulaFunctionBean formulaFunctionBean
            , Map<String, FormulaVar> formulaVarMap){
        List<FormulaBaseBean> list = formulaFunctionBean.getList();
        //list第1号是第一个参数，第5号是第三个参数，可能是字段，也可能是枚举ID
        //第3号是运算符;
        //ProcessStatus != ::1::2::,{多选中选中1、2项}
        boolean isFirstField = list.get(1) instanceof FormulaDataFieldBean;
        boolean isThirdField = list.get(5) instanceof FormulaDataFieldBean;
        FormulaBaseBean firstParam = null;
        if (isFirstField) {
            firstParam=(FormulaDataFieldBean) list.get(1);
        } else {
            firstParam=(FormulaValueBean) list.get(1);
        }
        FormulaBaseBean thirdParam = null;
        if (isThirdField) {
            thirdParam=(FormulaDataFieldBean) list.get(5);
        } else {
            thirdParam=(FormulaValueBean) list.get(5);
        }
        FormulaOperationBean operationBean = (FormulaOperationBean) list.get(3);
        String firstValue = "";
        String thirdValue = "";
        if (isFirstField) {
            firstValue = ((FormulaDataFieldBean) firstParam).getValue();
        } else {
            firstValue = ((FormulaValueBean) firstParam).getValue();
        }
        String operator = operationBean.getValue();
        if (isThirdField) {
            thirdValue = ((FormulaDataFieldBean) thirdParam).getValue();
        } else {
            thirdValue = ((FormulaValueBean) thirdParam).getValue();
        }
        // When the operand holds "::" at two different positions, the ID is the text from index 1
        // up to the first "::". This drops the first character and the ::...:: tail: "'7::High::"
        // gives "7". With one or no "::", the value is kept whole.
        int firstPos=thirdValue.indexOf("::");
        int lastPos=thirdValue.lastIndexOf("::");
        String enumId=thirdValue;
        if(firstPos!=lastPos){
            enumId=thirdValue.substring(1,firstPos);//去掉::::
        }
        // Same extraction for the first operand.
        int firstPos0=firstValue.indexOf("::");
        int lastPos0=firstValue.lastIndexOf("::");
        String enumId0=firstValue;
        if(firstPos0!=lastPos0){
            enumId0=firstValue.substring(1,firstPos0);//去掉::::
        }
        // isNeedTableName and formBean are passed on so that each field operand can receive its
        // owning table prefix.
        FormQueryWhereClause whereClause=getEnumCompareWhereClause(isNeedTableName,formBean, isFirstField,isThirdField, enumId0, operator, enumId);
        return whereClause;
    }

    /**
     * Builds the SQL and bind parameters for "enumId0 operator enumId". Each side is a field name
     * when its flag is set, otherwise a comma-separated ID list or a single value. Field names are
     * prefixed with the result of getFieldOwnerTableName. ID lists in the EXISTS forms are bound
     * as ? parameters, while two literals are inlined.
     */
    public FormQueryWhereClause getEnumCompareWhereClause(boolean isNeedTableName,FormBean formBean,boolean isFirstField,boolean isThirdField,String enumId0,String operator,String enumId){
        String replaceString="";
        List<Object> queryParams = new ArrayList<Object>();
        String myTableName1=getFieldOwnerTableName(isNeedTableName,formBean,enumId0);
        String myTableName2=getFieldOwnerTableName(isNeedTableName,formBean,enumId);
        // like is handled as equality, so it takes the ID comparison path below.
        if("like".equals(operator)){
            operator="=";
        }
        /**
         * 等于、不等于直接比较枚举ID,其他运算符关联枚举表按枚举值大小比较
         */
        if(!(("=".equals(operator)||"<>".equals(operator)))){
            if (isFirstField && !isThirdField) {
                // An empty or "null" right side has no item to rank against, so the private
                // overload turns it into a null test. For example, > gives IS NOT NULL and >=
                // gives IS NULL.
                if(Strings.isBlank(enumId) || "null".equals(enumId.trim())) {
                    FormQueryWhereClause subWhereClause= getEnumCompareWhereClause(formBean, myTableName1, enumId0, operator, enumId);
                    replaceString = subWhereClause.getAllSqlClause();
                    queryParams=subWhereClause.getQueryParams();
                }else{
                    // Each non-blank ID becomes a "t2.ID= ?" alternative with a Long parameter.
                    // For example, "11,12" yields "( t2.ID= ?  or  t2.ID= ? )" with params [11,
                    // 12], and the row matches if the field's item ranks true against either one.
                    // An ID that is not numeric makes Long.parseLong throw NumberFormatException.
                    String[] enumIds=enumId.split(",");
                    replaceString = " exists (" +
                            "  select  " + T1_ENUM_TABLE_NAME_COLUMN_ID +
                            " from " + T1_ENUM_TABLE_NAME + " ," + T2_ENUM_TABLE_NAME +
                            "  where " + T1_T2_REF_ENUMID +
                            " and " + T1_ENUM_TABLE_NAME_COLUMN_ENUMVALUE + operator + " " + T2_ENUM_TABLE_NAME_COLUMN_ENUMVALUE +
                            " and " + myTableName1 + "" + enumId0 + " = " + T1_ENUM_TABLE_NAME_COLUMN_ID + " and (";
                    // isFirst keeps " or " off the first alternative. Blank pieces, such as the
                    // middle one in "11,,12", are skipped and add no parameter.
                    boolean isFirst=true;
                    for(int i=0;i<enumIds.length;i++) {
                        String aEnumId=enumIds[i];
                        if (Strings.isNotBlank(aEnumId)) {
                            if(isFirst){
                                replaceString=replaceString + T2_ENUM_TABLE_NAME_COLUMN_ID + "= ? ";
                                isFirst=false;
                            }else {
                                replaceString=replaceString+" or " + T2_ENUM_TABLE_NAME_COLUMN_ID + "= ? ";
                            }
                            queryParams.add(Long.parseLong(aEnumId));
                        }
                    }
                    // Closes the OR group and then the EXISTS subquery.
                    replaceString=replaceString+" )) ";
                }
            } else if (isFirstField && isThirdField) {
                // Both sides are columns, so the subquery binds them directly and adds no
                // parameters.
                replaceString = " exists (" +
                        "  select  " + T1_ENUM_TABLE_NAME_COLUMN_ID +
                        " from " + T1_ENUM_TABLE_NAME + "," + T2_ENUM_TABLE_NAME +
                        "  where " + T1_T2_REF_ENUMID +
                        " and " + T1_ENUM_TABLE_NAME_COLUMN_ENUMVALUE + operator + " " + T2_ENUM_TABLE_NAME_COLUMN_ENUMVALUE +
                        " and " + myTableName1 + ""+ enumId0+ "=" + T1_ENUM_TABLE_NAME_COLUMN_ID +
                        " and " + T2_ENUM_TABLE_NAME_COLUMN_ID + "= " +myTableName2 + ""+ enumId +
                        ") ";
            } else if (!isFirstField && isThirdField) {
                // Mirror of the field/value case. The literal IDs bind to t1.ID and the right
                // column to t2.ID, and parameters are added in the same order as their ? markers.
                if(!Strings.isBlank(enumId0) && !("null".equals(enumId0.trim()))) {
                    String[] enumIds=enumId0.split(",");
                    replaceString ="" +
                            " exists (" +
                            "  select  " + T1_ENUM_TABLE_NAME_COLUMN_ID +
                            " from " + T1_ENUM_TABLE_NAME + "," + T2_ENUM_TABLE_NAME +
                            "  where " + T1_T2_REF_ENUMID + " and (";
                    boolean isFirst=true;
                    for(int i=0;i<enumIds.length;i++) {
                        String aEnumId=enumIds[i];
                        if (Strings.isNotBlank(aEnumId)) {
                            if(isFirst){
                                replaceString=replaceString + T1_ENUM_TABLE_NAME_COLUMN_ID + "= ? ";
                                isFirst=false;
                            }else {
                                replaceString=replaceString+" or " + T1_ENUM_TABLE_NAME_COLUMN_ID + "= ? ";
                            }
                            queryParams.add(Long.parseLong(aEnumId));
                        }
                    }
                    replaceString=replaceString+" ) and "+T1_ENUM_TABLE_NAME_COLUMN_ENUMVALUE + operator + " " + T2_ENUM_TABLE_NAME_COLUMN_ENUMVALUE +
                            " and " + T2_ENUM_TABLE_NAME_COLUMN_ID + "= " +myTableName2 + ""+ enumId +
                            ") ";
                }else{
                    // With no left IDs, the right field becomes the tested column and the blank
                    // enumId0 becomes the target, which the overload turns into a null test.
                    FormQueryWhereClause subWhereClause= getEnumCompareWhereClause(formBean, myTableName2, enumId, operator, enumId0);
                    replaceString = subWhereClause.getAllSqlClause();
                    queryParams=subWhereClause.getQueryParams();
                }
            } else {
                replaceString = enumId0 + " " + operator + " " + enumId;
            }
        }else{
            // = and <> compare stored IDs directly. The field side is the column for the overload,
            // which handles a single ID, an ID list (IN / NOT IN) and null.
            if (isFirstField && !isThirdField) {
                FormQueryWhereClause subWhereClause= getEnumCompareWhereClause(formBean, myTableName1, enumId0, operator, enumId);
                replaceString = subWhereClause.getAllSqlClause();
                queryParams=subWhereClause.getQueryParams();
            } else if (isFirstField && isThirdField) {
                // Two fields are compared column to column on their stored IDs.
                replaceString = myTableName1 + "" + enumId0 + " " + operator + " " + myTableName2 + "" + enumId;
            } else if (!isFirstField && isThirdField) {
                FormQueryWhereClause subWhereClause= getEnumCompareWhereClause(formBean, myTableName2, enumId, operator, enumId0);
                replaceString = subWhereClause.getAllSqlClause();
                queryParams=subWhereClause.getQueryParams();
            } else {
                replaceString = enumId0 + " " + operator + " " + enumId;
            }
        }
        // queryParams lists the values for the ? markers in order. It stays empty for the branches
        // that use no parameters.
        FormQueryWhereClause whereClause=new FormQueryWhereClause();
        whereClause.setAllSqlClause(replaceString);
        whereClause.setQueryParams(queryParams);
        return whereClause;
    }

    /**
     * Builds a one-column test of tableName+leftField against targetValue. A comma list becomes IN
     * for = and NOT IN for any other operator. A single value becomes a bound comparison, and a
     * blank or "null" target becomes a null test.
     */
    private FormQueryWhereClause getEnumCompareWhereClause(FormBean formBean,String tableName, String leftField, String operator, String targetValue) {
        String replaceString = "";
        List<Object> params = new ArrayList<>();
        FormQueryWhereClause whereClause=new FormQueryWhereClause();
        if (!Strings.isBlank(targetValue) && !"null".equals(targetValue.trim())) {
            // Example: "11,12" with <> gives "field0001 not in(?,?)" with params ["11", "12"].
            // Unlike the EXISTS builder, these IDs stay strings.
            if (targetValue.contains(",")) {
                if ("=".equals(operator)) {
                    replaceString = tableName + "" + leftField + " in(";
                } else {
                    replaceString = tableName + "" + leftField + " not in(";
                }
                String[] enumIds = targetValue.split(",");
                for (int i = 0; i < enumIds.length; i++) {
                    if (i == 0) {
                        replaceString += "?";
                    } else {
                        replaceString += ",?";
                    }
                    params.add(enumIds[i]);
                }
                replaceString += ")";
            } else {
                // The field lookup needs the bare name, so anything up to and including the first
                // dot is removed: "t.field0003" looks up "field0003".
                String fieldName=leftField;
                if(fieldName.contains(".")){
                    fieldName=fieldName.substring(fieldName.indexOf(".")+1);
                }
                FormFieldBean formFieldBean=formBean.getFieldBeanByName(fieldName);
                // On MySQL, a decimal field is compared against a BigDecimal when the trimmed
                // target parses, so " 12.50 " binds 12.50. Text that does not parse is bound as
                // the original string.
                if(formFieldBean!=null
                        && Enums.FieldType.DECIMAL.getKey().equals(formFieldBean.getFieldType())
                        && ReportDBUtils.isMySQLRuntime()){
                    replaceString = tableName + "" + leftField + " " + operator + " ? ";
                    try {
                        params.add(new BigDecimal(targetValue.trim()));
                    } catch (NumberFormatException e) {
                        params.add(targetValue);
                    }
                }else{
                    replaceString = tableName + "" + leftField + " " + operator + " ?";
                    params.add(targetValue);
                }
            }
        } else {
            // Operators ending in = (=, >=, <=) map to IS NULL, and the rest (<>, >, <) map to IS
            // NOT NULL. No parameters are added in either case.
            if (operator.endsWith("=")) {
                replaceString = tableName + "" + leftField + " is null ";
            } else {
                replaceString = tableName + "" + leftField + " is not null ";
            }
        }
        whereClause.setAllSqlClause(replaceString);
        whereClause.setQueryParams(params);
        return whereClause;
    }
}
