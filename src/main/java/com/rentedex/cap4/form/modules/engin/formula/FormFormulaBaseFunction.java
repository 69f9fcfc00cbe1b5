package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.validate.ExpressionUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the formula functions (sum, aver, in, include, date, ...). FormulaFunctionUitl keeps one
 * instance per id. A function turns its argument text into the Groovy script that evaluates it,
 * into SQL (plain text and a parameterised where clause), validates its arguments when a formula
 * is designed and describes itself in words.
 */
public abstract class FormFormulaBaseFunction {

    /** The function's name in formula text, e.g. "sum". */
    public abstract String getId();

    /** Resource key of the function's label. */
    public abstract String getI18nName();

    /** Whether the formula editor offers the function. */
    public abstract boolean canUse();

    /**
     * Where the function may be used: "componentType_formula", "componentType_condition" or both,
     * comma-separated.
     */
    public abstract String getComponentType();

    /** The formula type it yields inside a formula ("formulaType_number" ...), or null. */
    public abstract String getFormulaType();

    /** The condition kinds that accept it ("conditionType_all", "conditionType_sql" ...), or null. */
    public abstract String getConditionType();

    /** The kind of value the function yields. */
    public abstract FormulaEnums.FunctionType getFunctionType();

    /**
     * The kind of value for the given argument text. Functions whose result follows their
     * argument's field type override this; the rest yield their fixed type.
     */
    public FormulaEnums.FunctionType getFunctionType(String params) {
        return getFunctionType();
    }

    /** The label shown in the formula editor. */
    public String getName() {
        // When the resource key has no text, the function's id is shown instead.
        String name = ResourceUtil.getString(getI18nName());
        return Strings.isBlank(name) ? getId() : name;
    }

    /** The name the SQL form of the formula uses for the function. */
    public String getFunctionName() {
        return getId();
    }

    /** The name of the static method of FormulaFunction that evaluates the function in Groovy. */
    public String getFunctionName4Groove() {
        // This defaults to the SQL name, which defaults to the id, so overriding getFunctionName
        // changes the Groovy name too.
        return getFunctionName();
    }

    /** True for functions whose argument is a subtable field (sum, aver, max ...). */
    public boolean isSubFieldFunction() {
        return false;
    }

    /** Whether the function may be used in the given component type ("componentType_formula" ...). */
    public boolean isComponentType(String componentType) {
        return containsType(getComponentType(), componentType);
    }

    /** Whether the function may be used in the given condition type ("conditionType_sql" ...). */
    public boolean isConditionType(String conditionType) {
        String types = getConditionType();
        // A function with no condition types is refused in every condition, including
        // "conditionType_all".
        if (Strings.isBlank(types)) {
            return false;
        }
        // A list that holds "conditionType_all" accepts any asked type, even a blank one.
        return containsType(types, "conditionType_all") || containsType(types, conditionType);
    }

    /**
     * This is an exact, case-sensitive match on each trimmed entry. "a, conditionType_sql"
     * contains "conditionType_sql", but a prefix such as "conditionType_sq" matches nothing. A
     * blank list or a blank type is never contained.
     */
    private static boolean containsType(String types, String type) {
        if (Strings.isBlank(types) || Strings.isBlank(type)) {
            return false;
        }
        for (String t : types.split(",")) {
            if (type.equals(t.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the argument text (without the function's brackets) when a formula is designed.
     * Throws BusinessException with the reason when it is not acceptable.
     */
    public abstract boolean validate(String exp, FormBean formBean, FormBean oFormBean, String formulaComponentType,
            String formulaType) throws BusinessException;

    /** Describes the call in words: the function's label followed by its argument text. */
    public String translateFormula(String formula, FormBean formBean) throws BusinessException {
        // Only the argument text is HTML-escaped; the label is used as it stands.
        return getName() + "(" + Strings.toHTML(formula) + ")";
    }

    /** The argument text as the Groovy script passes it to the function. */
    public String procFormulaStrForGroovy(String formulaStr) {
        return formulaStr;
    }

    /** The argument text in SQL form. */
    public String procFormulaStrForSQL(String formulaStr) {
        return formulaStr;
    }

    /**
     * The function as a parameterised SQL where clause; null where the function has no SQL form.
     * formulaFunctionBean holds the parsed call: the function, its brackets, arguments and commas.
     */
    public abstract FormQueryWhereClause procFormulaStrForWhereClauseSQL(boolean isNeedTableName, FormBean formBean,
            FormBean relationFormBean, FormFormulaBean.FormulaFunctionBean formulaFunctionBean,
            Map<String, FormulaEnums.FormulaVar> formulaVarMap);

    /**
     * When a form package is imported, checks the organisation values the arguments name
     * ("::name::id" texts compared with org fields). The base checks every comparison of an org
     * field with an id list among the comma-separated arguments.
     */
    public List<FormulaValidateResultBean> procValidateFormulaStr4BizImport(String exp, FormBean formBean)
            throws BusinessException {
        List<FormulaValidateResultBean> list = new ArrayList<FormulaValidateResultBean>();
        // Blank text or no form gives an empty list, never null.
        if (Strings.isBlank(exp) || formBean == null) {
            return list;
        }
        // Arguments are checked in adjacent pairs that overlap. For "{a},x,{b},y" the pairs are
        // ({a},x), (x,{b}) and ({b},y). Only pairs whose first part is a braced field and whose
        // second part is an id list are checked. The last argument is only ever a value.
        String[] params = exp.split(",");
        for (int i = 0; i + 1 < params.length; i++) {
            String field = params[i].trim();
            String value = params[i + 1].trim();
            if (field.startsWith("{") && field.endsWith("}") && FormulaFunctionUitl.validateString4Ids(value, false)) {
                list.addAll(FormulaFunctionUitl.validateMultiOrgValueIsMatch4BizRedirect(formBean, field, value));
            }
        }
        return list;
    }

    /** The argument text with the form fields replaced by their values in data. */
    public String replaceFieldWithValue(String formula, FormBean formBean, Map<String, Object> data)
            throws BusinessException {
        return ExpressionUtil.replaceFieldWithValue(formula, formBean, data);
    }

    /** Joins types into the comma-separated form getConditionType/getComponentType return. */
    protected String getTypeString(String... types) {
        // Null or no types give null. Types that are all blank give "" rather than null.
        // getTypeString("a", " ", "b ") gives "a,b".
        if (types == null || types.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String t : types) {
            if (Strings.isBlank(t)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(t.trim());
        }
        return sb.toString();
    }

    /** Strips one pair of surrounding single quotes: 'abc' becomes abc. */
    protected String getReallyString(String str) {
        // A lone "'" is returned unchanged because it is shorter than two characters. "''" becomes
        // "". Blank text is returned as it is.
        if (Strings.isNotBlank(str) && str.length() > 1 && str.startsWith("'") && str.endsWith("'")) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * The owner table of the field followed by a dot ("formmain_0001."), when a table name is
     * wanted and the form has the field; "" otherwise.
     */
    protected String getFieldOwnerTableName(boolean isNeedTableName, FormBean formBean, String fieldName) {
        if (isNeedTableName && formBean != null && Strings.isNotBlank(fieldName)) {
            String name = fieldName.trim();
            // "{field0001}" is looked up as "field0001", first by field name and then by display
            // name.
            if (name.startsWith("{") && name.endsWith("}")) {
                name = name.substring(1, name.length() - 1);
            }
            FormFieldBean formFieldBean = formBean.getFieldBeanByName(name);
            if (formFieldBean == null) {
                formFieldBean = formBean.getFieldBeanByDisplay(name);
            }
            if (formFieldBean != null && Strings.isNotBlank(formFieldBean.getOwnerTableName())) {
                return formFieldBean.getOwnerTableName() + ".";
            }
        }
        // Callers can always put the result in front of a column name; "" leaves the column
        // unqualified.
        return "";
    }
}
