/*
 * Holds the fixed vocabularies the formula engine works with: the field-type to formula-type map,
 * the system variables, the system data fields of form records, function result kinds, custom
 * function result kinds, condition operators, brackets and specially treated function names.
 * FormulaVar is the only part that reaches outside the class: getValue loads the organisation or
 * date formula function class by name and calls a static method named after the variable.
 * SystemDataField decides per form type which record columns exist, through its flowOnly flag. The
 * other enums are plain key holders with optional lookups by key.
 */
package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.Enums.FieldType;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.i18n.ResourceUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Enumerations of the formula engine: system variables, system data fields, function kinds and
 * symbols.
 */
public class FormulaEnums {

    /**
     * Used only by FormulaVar.getValue, to log why a system variable could not be computed.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(FormulaEnums.class);

    /**
     * Loaded by name in FormulaVar.getValue, so moving or renaming these classes, or a static
     * method named like a FormulaVar key, does not fail compilation: getValue then logs an error
     * and yields "".
     */
    private static final String ORG_FUNCTION_CLASS = "com.rentedex.cap4.form.modules.engin.formula.function.FormulaOrgFunction";
    private static final String DATE_FUNCTION_CLASS = "com.rentedex.cap4.form.modules.engin.formula.function.FormulaDateFunction";

    /**
     * The formula type (formulaType_number, formulaType_varchar, formulaType_date,
     * formulaType_datetime) a formula must have to fill a field of the given field type.
     */
    public static String getFormulaTypeByFieldType(String fieldType) {
        // A null or unknown field type key gets no enum, so it falls back to the text formula
        // type.
        FieldType type = FieldType.getEnumByKey(fieldType);
        if (type == null) {
            return "formulaType_varchar";
        }
        // Only three field types get their own formula type: DECIMAL gives formulaType_number,
        // TIMESTAMP gives formulaType_date and DATETIME gives formulaType_datetime; VARCHAR and
        // every other type get formulaType_varchar.
        switch (type) {
        case DECIMAL:
            return "formulaType_number";
        case TIMESTAMP:
            return "formulaType_date";
        case DATETIME:
            return "formulaType_datetime";
        default:
            return "formulaType_varchar";
        }
    }

    /**
     * System variables of formulas and default values: the signed-in member's organisation
     * ({@code org_*}) and the current date ({@code date_*}). The key is the variable's name in a
     * formula; the value is computed on each call by the formula functions of the same name.
     */
    public static enum FormulaVar {
        /**
         * Each key equals its constant's name, and getValue looks up a method by the key, so a key
         * must spell the method name exactly. The prefix before the first underscore picks the
         * class in getValue and is dropped from the label key in getText.
         */
        date_dateTime_systemDateTime("date_dateTime_systemDateTime", FieldType.DATETIME.getKey(), FormFieldComEnum.EXTEND_DATETIME.getKey()),
        date_dec_thisDay("date_dec_thisDay", FieldType.DECIMAL.getKey(), FormFieldComEnum.TEXT.getKey()),
        date_dec_thisMonth("date_dec_thisMonth", FieldType.DECIMAL.getKey(), FormFieldComEnum.TEXT.getKey()),
        date_dec_thisSeason("date_dec_thisSeason", FieldType.DECIMAL.getKey(), FormFieldComEnum.TEXT.getKey()),
        date_dec_thisYear("date_dec_thisYear", FieldType.DECIMAL.getKey(), FormFieldComEnum.TEXT.getKey()),
        org_currentUserDepartmentId("org_currentUserDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserDeptAndDeputyPostDeptId("org_currentUserDeptAndDeputyPostDeptId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserDeputyPostDepartmentId("org_currentUserDeputyPostDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserExternalDepartmentId("org_currentUserExternalDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserExternalSuperiorDepartmentId("org_currentUserExternalSuperiorDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserFirstDeptId("org_currentUserFirstDeptId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserId("org_currentUserId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MEMBER.getKey()),
        org_currentUserIncludeChildDepartmentId("org_currentUserIncludeChildDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserIncludeChildDeptAndDeputyPostDeptId("org_currentUserIncludeChildDeptAndDeputyPostDeptId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserIncludeChildDeputyPostDepartmentId("org_currentUserIncludeChildDeputyPostDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserIncludeChildFirstDeptId("org_currentUserIncludeChildFirstDeptId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserIncludeChildLeaderDepartmentId("org_currentUserIncludeChildLeaderDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserIncludeChildManagerDepartmentId("org_currentUserIncludeChildManagerDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserIncludeChildManagerExternalSuperiorDepartmentId("org_currentUserIncludeChildManagerExternalSuperiorDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserIncludeChildSuperiorDeptId("org_currentUserIncludeChildSuperiorDeptId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserIncludeChildUnitId("org_currentUserIncludeChildUnitId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_MULTI_DEPARTMENT.getKey()),
        org_currentUserJobLevel("org_currentUserJobLevel", FieldType.VARCHAR.getKey(), FormFieldComEnum.TEXT.getKey()),
        org_currentUserJobLevelId("org_currentUserJobLevelId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_LEVEL.getKey()),
        org_currentUserLeaderDepartmentId("org_currentUserLeaderDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserManagerDepartmentId("org_currentUserManagerDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserManagerExternalDepartmentId("org_currentUserManagerExternalDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserManagerExternalSuperiorDepartmentId("org_currentUserManagerExternalSuperiorDepartmentId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserPostId("org_currentUserPostId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_POST.getKey()),
        org_currentUserSuperiorDeptId("org_currentUserSuperiorDeptId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_DEPARTMENT.getKey()),
        org_currentUserUnit("org_currentUserUnit", FieldType.VARCHAR.getKey(), FormFieldComEnum.TEXT.getKey()),
        org_currentUserUnitId("org_currentUserUnitId", FieldType.VARCHAR.getKey(), FormFieldComEnum.EXTEND_ACCOUNT.getKey());

        private String key;
        private String fieldType;
        private String inputType;
        /**
         * Built once per constant and handed out as is by getFormFieldBean, so every caller shares
         * the same bean; a change made to it by one caller is seen by all.
         */
        private FormFieldBean fieldBean;

        private FormulaVar(String key, String fieldType, String inputType) {
            this.key = key;
            this.fieldType = fieldType;
            this.inputType = inputType;
            // The key serves as both the field's name and its display, so formulas refer to the
            // variable by key.
            this.fieldBean = new FormFieldBean(key, key, fieldType, inputType);
        }

        public String getKey() {
            return key;
        }

        /** Whether the variable can be a field's default value (the organisation and current-date ones). */
        public boolean isCanSetDefault() {
            // All org_ variables qualify, but of the date ones only the system date-time does; the
            // four date_dec_ counters cannot be defaults.
            return key.startsWith("org_") || "date_dateTime_systemDateTime".equals(key);
        }

        /** The label, resolved from form.formula.formulavar.&lt;name without prefix&gt;. */
        public String getText() {
            // Only the text up to the first underscore goes: "org_currentUserId" gives
            // "currentUserId", while "date_dec_thisDay" gives "dec_thisDay".
            String n = key.substring(key.indexOf('_') + 1);
            return ResourceUtil.getString("form.formula.formulavar." + n);
        }

        public String getFieldType() {
            return fieldType;
        }

        public String getInputType() {
            return inputType;
        }

        public FormFieldBean getFormFieldBean() {
            return fieldBean;
        }

        /**
         * The current value of the variable as text, computed by the static method of the same
         * name of the organisation or date formula functions ("" when it cannot be computed).
         */
        public String getValue() {
            // Any key not starting with "date_" is sent to the organisation class.
            String cls = key.startsWith("date_") ? DATE_FUNCTION_CLASS : ORG_FUNCTION_CLASS;
            try {
                // getMethod with no parameter types finds only a public no-argument method, and
                // invoke with a null target works only when that method is static.
                Method m = Class.forName(cls).getMethod(key);
                Object v = m.invoke(null);
                // A null result becomes "", the same as a failure, so callers cannot tell the two
                // apart.
                return v == null ? "" : String.valueOf(v);
            } catch (InvocationTargetException e) {
                LOGGER.error("系统变量取值失败：" + key, e.getTargetException());
                return "";
            } catch (Exception e) {
                LOGGER.error("系统变量取值失败：" + key, e);
                return "";
            }
        }
        /** Exact match on key; null for an unknown or null key. */
        public static FormulaVar getEnumByKey(String key) {
            for (FormulaVar e : values()) {
                // Case-sensitive; a null argument matches no constant, so the result is null
                // rather than an exception.
                if (e.key.equals(key)) {
                    return e;
                }
            }
            return null;
        }

        /** The variable whose label equals the text; null when none does. */
        public static FormulaVar getEnumByText(String text) {
            for (FormulaVar e : values()) {
                // Labels are resolved again for every constant on every call, and the first
                // constant in declaration order whose label matches wins.
                if (e.getText().equals(text)) {
                    return e;
                }
            }
            return null;
        }
    }

    /**
     * System fields of form data that formulas and conditions may use. The key is the master
     * table column (flowTitleName has none: it is the flow's subject).
     */
    public static enum SystemDataField {
        /**
         * Keys are master table columns, except flowTitleName; labels are fixed text, not resource
         * keys. The last four constants (approvalState, ratifyState, flowState, flowTitleName) are
         * flowOnly.
         */
        creator("start_member_id", "创建人", FieldType.VARCHAR, FormFieldComEnum.EXTEND_MEMBER, false), createDate("start_date", "创建时间",
                FieldType.DATETIME, FormFieldComEnum.EXTEND_DATETIME, false), modify_date("modify_date", "修改时间", FieldType.DATETIME,
                FormFieldComEnum.EXTEND_DATETIME, false), approvalState("state", "审核状态", FieldType.DECIMAL, FormFieldComEnum.TEXT, true), ratifyState(
                "ratifyflag", "核定状态", FieldType.DECIMAL, FormFieldComEnum.TEXT, true), flowState("finishedflag", "流程状态", FieldType.DECIMAL,
                FormFieldComEnum.TEXT, true), flowTitleName("flowTitleName", "流程标题", FieldType.VARCHAR, FormFieldComEnum.TEXT, true);

        private String key;
        private String text;
        private FieldType fieldType;
        private FormFieldComEnum inputType;
        /**
         * True when only flow forms have the field; read by isSupport and getUnFlowDataField.
         */
        private boolean flowOnly;

        private SystemDataField(String key, String text, FieldType fieldType, FormFieldComEnum inputType, boolean flowOnly) {
            this.key = key;
            this.text = text;
            this.fieldType = fieldType;
            this.inputType = inputType;
            this.flowOnly = flowOnly;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public String getFieldType() {
            return fieldType.getKey();
        }

        public String getInputType() {
            return inputType.getKey();
        }

        /** Whether forms of the given type (Enums.FormType key) have this field. */
        public boolean isSupport(int formType) {
            // For example, approvalState on a form type other than processesForm gives false,
            // while creator gives true for any form type.
            return !flowOnly || formType == Enums.FormType.processesForm.getKey();
        }

        public FormFieldBean getFormFieldBean() {
            // A new bean on each call, unlike FormulaVar, which shares one bean per constant.
            return new FormFieldBean(key, text, fieldType.getKey(), inputType.getKey());
        }

        public static SystemDataField getEnumByKey(String key) {
            for (SystemDataField e : values()) {
                // Accepts either the column key or the constant name: "start_member_id" and
                // "creator" both give creator. A null key matches nothing and yields null.
                if (e.key.equals(key) || e.name().equals(key)) {
                    return e;
                }
            }
            return null;
        }

        /** The system fields of flow forms (all of them but the flow subject). */
        public static List<SystemDataField> getFlowDataField() {
            List<SystemDataField> list = new ArrayList<SystemDataField>();
            for (SystemDataField e : values()) {
                // Excludes the flow title even though it is a flow field, so the list holds six
                // constants: creator, createDate, modify_date, approvalState, ratifyState and
                // flowState.
                if (e != flowTitleName) {
                    list.add(e);
                }
            }
            return list;
        }

        /** The system fields of unflow forms. */
        public static List<SystemDataField> getUnFlowDataField() {
            List<SystemDataField> list = new ArrayList<SystemDataField>();
            for (SystemDataField e : values()) {
                // Leaves only the three fields every form has: creator, createDate and
                // modify_date.
                if (!e.flowOnly) {
                    list.add(e);
                }
            }
            return list;
        }

        /** Keys of the system fields that extended (workflow) data mapping may use. */
        public static List<String> getSystemDataFieldForExtend() {
            List<String> list = new ArrayList<String>();
            for (SystemDataField e : values()) {
                if (e != flowTitleName) {
                    // Gives column keys such as "start_member_id" rather than constant names;
                    // covers the same six fields as getFlowDataField.
                    list.add(e.key);
                }
            }
            return list;
        }
    }

    /** Return types of formula functions. */
    public static enum FunctionType {
        /**
         * The four formula keys are the same strings getFormulaTypeByFieldType returns;
         * CONDITIONFUNCTION instead uses the component type key of conditions.
         */
        FORMULA_NUMBER("formulaType_number", "数字"), FORMULA_VARCHAR("formulaType_varchar", "文本"), FORMULA_DATE("formulaType_date", "日期"), FORMULA_DATETIME(
                "formulaType_datetime", "日期时间"), CONDITIONFUNCTION("componentType_condition", "条件");

        private String key;
        private String text;

        private FunctionType(String key, String text) {
            this.key = key;
            this.text = text;
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }
    }

    /** Return types of custom functions. */
    public static enum CustomFunctionType {
        /**
         * Keys 1 to 3 are what getEnumByKey matches; valueType is the fully qualified Java class
         * name of the result.
         */
        DECIMAL(1, "数字", "java.math.BigDecimal"), VARCHAR(2, "文本", "java.lang.String"), BOOLEAN(3, "布尔", "java.lang.Boolean");

        private int key;
        private String text;
        private String valueType;

        private CustomFunctionType(int key, String text, String valueType) {
            this.key = key;
            this.text = text;
            this.valueType = valueType;
        }

        public int getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        /** The Java type of the function's result. */
        public String getValueType() {
            return valueType;
        }

        public static CustomFunctionType getEnumByKey(Integer key) {
            for (CustomFunctionType e : values()) {
                // A null key matches nothing, so the method returns null.
                if (key != null && e.key == key.intValue()) {
                    return e;
                }
            }
            return null;
        }
    }

    /** Comparison symbols of conditions. */
    public static enum ConditionSymbol {
        /**
         * Keys are the operator text as written in conditions; notLike and notIn hold a single
         * space, which getEnumByKey must be given exactly.
         */
        equal("="), notEqual("<>"), greater(">"), greaterEqual(">="), less("<"), lessEqual("<="), like("like"), notLike("not like"), include(
                "include"), exclude("exclude"), in("in"), notIn("not in");

        private String key;

        private ConditionSymbol(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public static ConditionSymbol getEnumByKey(String key) {
            for (ConditionSymbol e : values()) {
                // Case is ignored, so "LIKE" gives like, but spacing is not, and a null key gives
                // null.
                if (e.key.equalsIgnoreCase(key)) {
                    return e;
                }
            }
            return null;
        }
    }

    /** Brackets of formula text. */
    public static enum FormulaExtendSymbol {
        /**
         * Round brackets group expressions and call functions; curly brackets wrap field names,
         * which is how the base function class recognises a field argument such as "{field}".
         */
        leftSmallBracket("("), rightSmallBracket(")"), leftBigBracket("{"), rightBigBracket("}");

        private String key;

        private FormulaExtendSymbol(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** Names of built-in functions that the engine treats specially. */
    public static enum FunctionSymbol {
        /**
         * No lookup by key is offered here; each key equals its constant's name, so valueOf finds
         * the same constant.
         */
        sum("sum"), aver("aver"), to_date("to_date"), differDate("differDate"), differDateTime("differDateTime"), calcDate("calcDate"), calcDateTime(
                "calcDateTime");

        private String key;

        private FunctionSymbol(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
