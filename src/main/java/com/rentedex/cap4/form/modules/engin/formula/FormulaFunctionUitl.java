package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.function.*;
import com.rentedex.cap4.form.modules.importandexport.BusinessEnums;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.bo.V3xOrgRole;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.Strings;

import org.apache.commons.logging.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registry of the formula functions (one instance per id, filled by {@link #init()}) and the
 * checks the functions make on their arguments when a formula is designed. Fields are written
 * "{display}" in formula text; "::name::id" marks an organisation value.
 */
public class FormulaFunctionUitl {

    private static final Log LOGGER = CtpLogFactory.getLog(FormulaFunctionUitl.class);

    /** The earliest date, used where a date range has no start. */
    public static final String DEFAULT_DATE = "1900-01-01";

    /**
     * Only brace content with no braces inside is captured. In "{a{b}}" the match is "b".
     */
    private static final Pattern FIELD_PATTERN = Pattern.compile("\\{([^{}]+)\\}");
    /**
     * Each item is an optional "::name::" (name without colons), an optional minus, digits, and an
     * optional "|digits". Items are joined by commas with no spaces. "::Sales::-12|3,45" matches;
     * "12, 45" does not.
     */
    private static final Pattern ID_LIST_PATTERN = Pattern.compile("^(::[^:]*::)?-?\\d+(\\|\\d+)?(,(::[^:]*::)?-?\\d+(\\|\\d+)?)*$");
    /**
     * No exponent, no leading plus and no bare ".5" are accepted. "-3.25" matches; "1e3" does not.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("^-?\\d+(\\.\\d+)?$");

    private static final Map<String, FormFormulaBaseFunction> FUNCTIONS = new LinkedHashMap<String, FormFormulaBaseFunction>();
    private static volatile boolean inited = false;

    /** New instances of the built-in functions (the FormFormulaFunction* classes). */
    public static List<FormFormulaBaseFunction> newBuiltInFunctions() {
        // This order sets the registration order and the registrar's sort numbers. A function
        // inserted in the middle shifts the sort of every one after it.
        FormFormulaBaseFunction[] builtIn = new FormFormulaBaseFunction[] { new FormFormulaFunctionAll(),
                new FormFormulaFunctionAver(), new FormFormulaFunctionAverif(), new FormFormulaFunctionCalcDate(),
                new FormFormulaFunctionCalcDateByWorkDay(), new FormFormulaFunctionCalcDateTimeByHour(),
                new FormFormulaFunctionCalcDateTimeByWorkDay(), new FormFormulaFunctionCalcDateTimeByWorkDayHour(),
                new FormFormulaFunctioncalcDateTime(), new FormFormulaFunctionCompareEnumValue(),
                new FormFormulaFunctionDate(), new FormFormulaFunctionDay(), new FormFormulaFunctionDesign(),
                new FormFormulaFunctionDifferDate(), new FormFormulaFunctionDifferDateByWorkDay(),
                new FormFormulaFunctionDifferDateTime(), new FormFormulaFunctionDifferDateTimeByWorkDay(),
                new FormFormulaFunctionEarliest(), new FormFormulaFunctionExist(), new FormFormulaFunctionGetInt(),
                new FormFormulaFunctionGetMod(), new FormFormulaFunctionGetSubValueByEarliest(),
                new FormFormulaFunctionGetSubValueByFirst(), new FormFormulaFunctionGetSubValueByLast(),
                new FormFormulaFunctionGetSubValueByLatest(), new FormFormulaFunctionGetSubValueByMax(),
                new FormFormulaFunctionGetSubValueByMin(), new FormFormulaFunctionIn(), new FormFormulaFunctionInclude(),
                new FormFormulaFunctionIsNotRole(), new FormFormulaFunctionIsRole(), new FormFormulaFunctionLatest(),
                new FormFormulaFunctionLen(), new FormFormulaFunctionLike(), new FormFormulaFunctionNotLike(),
                new FormFormulaFunctionMax(), new FormFormulaFunctionMaxif(), new FormFormulaFunctionMin(),
                new FormFormulaFunctionMinif(), new FormFormulaFunctionMonth(), new FormFormulaFunctionPreRow(),
                new FormFormulaFunctionSerialNumber(), new FormFormulaFunctionSum(), new FormFormulaFunctionSumif(),
                new FormFormulaFunctionSummarizeAver(), new FormFormulaFunctionSummarizeMax(),
                new FormFormulaFunctionSummarizeMin(), new FormFormulaFunctionSummarizeSum(), new FormFormulaFunctionTime(),
                new FormFormulaFunctionToDate(), new FormFormulaFunctionToLongUpper(), new FormFormulaFunctionToShortUpper(),
                new FormFormulaFunctionToUpper(), new FormFormulaFunctionUnique(), new FormFormulaFunctionWeekDay(),
                new FormFormulaFunctionYear() };
        List<FormFormulaBaseFunction> list = new ArrayList<FormFormulaBaseFunction>();
        // The list is new and modifiable on each call, and so are the instances in it.
        Collections.addAll(list, builtIn);
        return list;
    }

    /** Registers the built-in functions and every FormFormulaBaseFunction bean of the context. */
    public static synchronized void init() {
        // The new set is built in a local map, and FUNCTIONS is cleared only once that set is
        // complete.
        Map<String, FormFormulaBaseFunction> map = new LinkedHashMap<String, FormFormulaBaseFunction>();
        List<FormFormulaBaseFunction> builtIn = newBuiltInFunctions();
        for (FormFormulaBaseFunction f : builtIn) {
            map.put(f.getId(), f);
        }
        try {
            Map<String, FormFormulaBaseFunction> beans = AppContext.getBeansOfType(FormFormulaBaseFunction.class);
            if (beans != null) {
                for (FormFormulaBaseFunction f : beans.values()) {
                    // A bean with the id of a built-in replaces it. A LinkedHashMap keeps the
                    // position of a key that is put again, so the bean takes the built-in's place
                    // in the order.
                    map.put(f.getId(), f);
                }
            }
        } catch (Exception e) {
            // If reading the beans fails, only the built-ins are registered. inited is still set,
            // so beans are not tried again until init() is called again.
            LOGGER.warn("formula function beans not loaded: " + e.getMessage());
        }
        FUNCTIONS.clear();
        FUNCTIONS.putAll(map);
        // inited is written after the map is filled. Because it is volatile, a thread that reads
        // it as true also sees the entries.
        inited = true;
        LOGGER.info("formula functions registered: " + FUNCTIONS.size());
    }

    private static Map<String, FormFormulaBaseFunction> functions() {
        // This check runs outside the lock, so two threads may both run init(). Each run rebuilds
        // the same set under the lock.
        if (!inited) {
            init();
        }
        return FUNCTIONS;
    }

    /** The function of the given id (case-sensitive), or null. */
    public static FormFormulaBaseFunction getFunction(String id) {
        if (id == null) {
            return null;
        }
        // The id is trimmed but matched case-sensitively.
        return functions().get(id.trim());
    }

    /** Whether a function of this id is registered. */
    public static boolean isFunction(String id) {
        return getFunction(id) != null;
    }

    // ---------------------------------------------------------------- fields in formula text

    /** Removes the braces of "{name}". */
    public static String stripBraces(String exp) {
        if (exp == null) {
            return null;
        }
        String s = exp.trim();
        // Only one outer pair is removed, and only when both ends are braces. "{a}+{b}" becomes
        // "a}+{b".
        if (s.startsWith("{") && s.endsWith("}")) {
            s = s.substring(1, s.length() - 1).trim();
        }
        return s;
    }

    private static FormFieldBean findField(String name, FormBean formBean) {
        if (formBean == null || Strings.isBlank(name)) {
            return null;
        }
        // The display name is tried before the field name. For a dotted name such as
        // "main.amount", the part after the last dot ("amount") is then tried the same way.
        FormFieldBean f = formBean.getFieldBeanByDisplay(name);
        if (f == null) {
            f = formBean.getFieldBeanByName(name);
        }
        if (f == null && name.contains(".")) {
            String last = name.substring(name.lastIndexOf('.') + 1);
            f = formBean.getFieldBeanByDisplay(last);
            if (f == null) {
                f = formBean.getFieldBeanByName(last);
            }
        }
        return f;
    }

    /**
     * The field the text names ("{display}" or a field name) in formBean, else in oFormBean. When
     * none and throwE, throws BusinessException.
     */
    public static FormFieldBean getFormFieldBeanFromFormula(String exp, FormBean formBean, FormBean oFormBean,
            boolean throwE) throws BusinessException {
        String name = stripBraces(exp);
        FormFieldBean f = findField(name, formBean);
        // When both forms have the name, formBean wins over oFormBean.
        if (f == null) {
            f = findField(name, oFormBean);
        }
        if (f == null && throwE) {
            throw new BusinessException(exp + " 不是有效的表单字段！");
        }
        return f;
    }

    /** Every field named by "{...}" in the expression, in order of appearance, without repeats. */
    public static List<FormFieldBean> findFieldBeanFromExpression(String formula, FormBean formBean, FormBean oFormBean) {
        List<FormFieldBean> list = new ArrayList<FormFieldBean>();
        if (Strings.isBlank(formula)) {
            return list;
        }
        Matcher m = FIELD_PATTERN.matcher(formula);
        // Names found in neither form are skipped without an error.
        while (m.find()) {
            String name = m.group(1).trim();
            FormFieldBean f = findField(name, formBean);
            if (f == null) {
                f = findField(name, oFormBean);
            }
            // A field named more than once is kept once, at its first position.
            if (f != null && !list.contains(f)) {
                list.add(f);
            }
        }
        return list;
    }

    private static boolean fail(boolean throwE, String msg, String exp) throws BusinessException {
        if (throwE) {
            // With a blank msg, a generic message is built from the text.
            throw new BusinessException(Strings.isBlank(msg) ? exp + " 参数不正确！" : msg);
        }
        return false;
    }

    /** Whether the text is a field of either form. */
    public static boolean isFormField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE)
            throws BusinessException {
        if (getFormFieldBeanFromFormula(exp, formBean, oFormBean, false) != null) {
            return true;
        }
        return fail(throwE, exp + " 不是有效的表单字段！", exp);
    }

    /** Whether the text is exactly one field reference and nothing else. */
    public static boolean isOnlyFormField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE)
            throws BusinessException {
        String s = exp == null ? "" : exp.trim();
        // The text must start with "{", end with "}", and hold no other "{". "{a}" passes;
        // "{a}+{b}" fails.
        boolean single = s.startsWith("{") && s.endsWith("}") && s.indexOf('{', 1) < 0;
        if (single && getFormFieldBeanFromFormula(s, formBean, oFormBean, false) != null) {
            return true;
        }
        return fail(throwE, exp + " 只能是一个表单字段！", exp);
    }

    /** Whether the text is a field of a subtable (a repeating table). */
    public static boolean isSubField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE, String msg)
            throws BusinessException {
        FormFieldBean f = getFormFieldBeanFromFormula(exp, formBean, oFormBean, false);
        // Any field that is not a master field counts as a subtable field.
        if (f != null && !f.isMasterField()) {
            return true;
        }
        return fail(throwE, msg == null ? exp + " 不是子表字段！" : msg, exp);
    }

    private static boolean hasFieldType(FormFieldBean f, String... types) {
        if (f == null) {
            return false;
        }
        for (String t : types) {
            // Field types are compared ignoring case. Input types below are compared exactly.
            if (t.equalsIgnoreCase(f.getFieldType())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasInputType(FormFieldBean f, FormFieldComEnum... types) {
        if (f == null) {
            return false;
        }
        for (FormFieldComEnum t : types) {
            if (t.getKey().equals(f.getInputType())) {
                return true;
            }
        }
        return false;
    }

    /** Whether the text is a date-time field (DATETIME). */
    public static boolean isDateTimeField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE, String msg)
            throws BusinessException {
        FormFieldBean f = getFormFieldBeanFromFormula(exp, formBean, oFormBean, false);
        if (hasFieldType(f, Enums.FieldType.DATETIME.getKey())) {
            return true;
        }
        return fail(throwE, msg, exp);
    }

    /** Whether the text is a date or date-time field. */
    public static boolean isDateTimeOrTimeStampField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE,
            String msg) throws BusinessException {
        FormFieldBean f = getFormFieldBeanFromFormula(exp, formBean, oFormBean, false);
        if (hasFieldType(f, Enums.FieldType.TIMESTAMP.getKey(), Enums.FieldType.DATETIME.getKey())) {
            return true;
        }
        return fail(throwE, msg, exp);
    }

    /**
     * Every text of the set must be a number field or a number literal.
     */
    public static boolean isNumberField(Set<String> params, FormBean formBean, FormBean oFormBean, boolean throwE,
            String msg) throws BusinessException {
        if (params == null || params.isEmpty()) {
            // An empty or null set is a failure, reported with an empty text.
            return fail(throwE, msg, "");
        }
        for (String p : params) {
            String s = p == null ? "" : p.trim();
            // Literals are accepted before any field lookup, so "3" counts as a number whatever
            // the form holds.
            if (isSimpleNumber(s, false)) {
                continue;
            }
            FormFieldBean f = getFormFieldBeanFromFormula(s, formBean, oFormBean, false);
            if (!hasFieldType(f, Enums.FieldType.DECIMAL.getKey())) {
                return fail(throwE, Strings.isBlank(msg) ? s + " 不是数字字段！" : msg, s);
            }
        }
        return true;
    }

    /** Whether the text is a member field (single or multiple). */
    public static boolean isMemberField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE, String msg)
            throws BusinessException {
        FormFieldBean f = getFormFieldBeanFromFormula(exp, formBean, oFormBean, false);
        if (hasInputType(f, FormFieldComEnum.EXTEND_MEMBER, FormFieldComEnum.EXTEND_MULTI_MEMBER)) {
            return true;
        }
        return fail(throwE, msg, exp);
    }

    /** Whether the text is a single organisation field (member, department, post, level, account). */
    public static boolean isSingleOrgField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE, String msg)
            throws BusinessException {
        FormFieldBean f = getFormFieldBeanFromFormula(exp, formBean, oFormBean, false);
        if (hasInputType(f, FormFieldComEnum.EXTEND_MEMBER, FormFieldComEnum.EXTEND_DEPARTMENT, FormFieldComEnum.EXTEND_POST,
                FormFieldComEnum.EXTEND_LEVEL, FormFieldComEnum.EXTEND_ACCOUNT)) {
            return true;
        }
        return fail(throwE, msg, exp);
    }

    /** Whether the text is a multiple organisation field. */
    public static boolean isMultOrgField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE, String msg)
            throws BusinessException {
        FormFieldBean f = getFormFieldBeanFromFormula(exp, formBean, oFormBean, false);
        if (hasInputType(f, FormFieldComEnum.EXTEND_MULTI_MEMBER, FormFieldComEnum.EXTEND_MULTI_DEPARTMENT,
                FormFieldComEnum.EXTEND_MULTI_POST, FormFieldComEnum.EXTEND_MULTI_LEVEL, FormFieldComEnum.EXTEND_MULTI_ACCOUNT)) {
            return true;
        }
        return fail(throwE, msg, exp);
    }

    /** Whether the text is an organisation field, single or multiple. */
    public static boolean isOrgField(String exp, FormBean formBean, FormBean oFormBean, boolean throwE, String msg)
            throws BusinessException {
        FormFieldBean f = getFormFieldBeanFromFormula(exp, formBean, oFormBean, false);
        // Any input type known to RedirectFieldComEnum counts.
        if (f != null && BusinessEnums.RedirectFieldComEnum.getEnumByKey(f.getInputType()) != null) {
            return true;
        }
        return fail(throwE, msg, exp);
    }

    /**
     * Whether the text is a system variable ("{name}" of a FormulaVar, by key or label) or, when
     * allowUserField, a field of the form.
     */
    public static boolean isSysVarOrUserField(String exp, boolean allowUserField, FormBean formBean, boolean throwE)
            throws BusinessException {
        String name = stripBraces(exp);
        // The system variable is checked first. A user field is looked up only in formBean.
        if (Strings.isNotBlank(name) && FormulaUtil.isSystemVarByText(name)) {
            return true;
        }
        if (allowUserField && getFormFieldBeanFromFormula(exp, formBean, null, false) != null) {
            return true;
        }
        return fail(throwE, exp + " 不是系统变量！", exp);
    }

    // ---------------------------------------------------------------- values

    /** Whether the text is a plain number (digits, optional sign and decimals). */
    public static boolean isSimpleNumber(String exp, boolean throwE) throws BusinessException {
        if (exp != null && NUMBER_PATTERN.matcher(exp.trim()).matches()) {
            return true;
        }
        return fail(throwE, exp + " 不是数字！", exp);
    }

    /** Every text must be true or false. */
    public static boolean isBooleanValue(boolean throwE, String msg, String[] values) throws BusinessException {
        if (values != null) {
            for (String v : values) {
                String s = v == null ? "" : v.trim();
                // Only exact lowercase "true" or "false" passes; "True" fails. A null or empty
                // array passes.
                if (!"true".equals(s) && !"false".equals(s)) {
                    return fail(throwE, msg, s);
                }
            }
        }
        return true;
    }

    private static boolean parses(String text, String pattern) {
        if (Strings.isBlank(text)) {
            return false;
        }
        String s = text.trim();
        // One pair of single quotes is removed. The length test keeps a lone "'" as it is.
        if (s.startsWith("'") && s.endsWith("'") && s.length() > 1) {
            s = s.substring(1, s.length() - 1);
        }
        // A non-lenient parse still accepts unpadded numbers and ignores trailing text. This
        // length check refuses both, for example a one-digit month or text after the date.
        if (s.length() != pattern.length()) {
            return false;
        }
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        // Non-lenient parsing refuses month 13 or day 32 instead of rolling them over.
        f.setLenient(false);
        try {
            f.parse(s);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** Whether the text (optionally quoted) is a date "yyyy-MM-dd". */
    public static boolean isValidDate(String exp) {
        return parses(exp, "yyyy-MM-dd");
    }

    /** Whether the text (optionally quoted) is a date and time "yyyy-MM-dd HH:mm" or with seconds. */
    public static boolean isValidDateTime(String exp) {
        // Seconds are optional. Both forms are tried.
        return parses(exp, "yyyy-MM-dd HH:mm") || parses(exp, "yyyy-MM-dd HH:mm:ss");
    }

    /** Checks that the argument text has a comma (two arguments). */
    public static void checkComma(String exp) throws BusinessException {
        // Only the presence of a comma is checked. A comma inside nested parentheses or quotes
        // also counts.
        if (exp == null || exp.indexOf(',') < 0) {
            throw new BusinessException(exp + " 缺少参数，参数之间以逗号分隔！");
        }
    }

    /** Throws when the id list is not one; see {@link #validateString4Ids(String, boolean)}. */
    public static boolean validateString4Ids(String exp) throws BusinessException {
        return validateString4Ids(exp, true);
    }

    /**
     * Whether the text (optionally quoted) is a comma-separated list of ids, each optionally
     * preceded by "::name::" and followed by "|n".
     */
    public static boolean validateString4Ids(String exp, boolean throwE) throws BusinessException {
        if (exp != null) {
            String s = exp.trim();
            // The text inside the quotes is trimmed, but spaces around the commas still fail the
            // pattern.
            if (s.startsWith("'") && s.endsWith("'") && s.length() > 1) {
                s = s.substring(1, s.length() - 1).trim();
            }
            if (ID_LIST_PATTERN.matcher(s).matches()) {
                return true;
            }
        }
        if (throwE) {
            throw new BusinessException(exp + " 不是有效的组织机构值！");
        }
        return false;
    }

    /** Whether the text names a role: an id, or a role name of the current account. */
    public static boolean validateRoleValid(String id, boolean throwE, String msg) throws BusinessException {
        V3xOrgRole role = null;
        try {
            OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
            String s = id == null ? "" : id.trim();
            // Numeric text is taken as a role id; other text as a role name in the current
            // account. "1.5" passes isSimpleNumber, but Long.valueOf then throws, and the catch
            // below turns that into no role.
            if (isSimpleNumber(s, false)) {
                role = orgManager.getRoleById(Long.valueOf(s));
            } else if (Strings.isNotBlank(s)) {
                role = orgManager.getRoleByName(s, AppContext.currentAccountId());
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        if (role != null) {
            return true;
        }
        return fail(throwE, msg, id);
    }

    /**
     * The names of the organisation values of "::name::id,::name::id" (or the ids looked up when
     * no name is written), comma-separated; the text itself when it names none.
     */
    public static String getIdOrNameFromFormula(String exp, boolean needName) {
        if (Strings.isBlank(exp)) {
            return exp;
        }
        String s = exp.trim();
        if (s.startsWith("'") && s.endsWith("'") && s.length() > 1) {
            s = s.substring(1, s.length() - 1);
        }
        // Text with no "::" that is not an id list is returned unchanged, quotes and spaces
        // included.
        if (!s.contains("::") && !isIdList(s)) {
            return exp;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : s.split(",")) {
            String name = null;
            String id = part;
            if (part.startsWith("::")) {
                int end = part.indexOf("::", 2);
                // A part that starts with "::" but has no closing "::" keeps the whole part as its
                // id.
                if (end > 0) {
                    name = part.substring(2, end);
                    id = part.substring(end + 2);
                }
            }
            // The "|n" suffix is dropped. "::Sales::12|3" gives the name "Sales" and the id "12".
            if (id.contains("|")) {
                id = id.substring(0, id.indexOf('|'));
            }
            if (sb.length() > 0) {
                sb.append(",");
            }
            if (needName) {
                if (name == null) {
                    // The name is looked up only when none is written. If the lookup fails, the id
                    // is written instead. For "'::A::1,2'", needName false gives "1,2"; needName
                    // true gives "A," followed by the name of 2 or "2".
                    name = lookupName(id);
                }
                sb.append(name == null ? id : name);
            } else {
                sb.append(id);
            }
        }
        return sb.toString();
    }

    private static boolean isIdList(String s) {
        return ID_LIST_PATTERN.matcher(s).matches();
    }

    private static String lookupName(String id) {
        try {
            OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
            V3xOrgEntity e = orgManager.getEntityAnyType(Long.valueOf(id.trim()));
            return e == null ? null : e.getName();
        } catch (Exception e) {
            return null;
        }
    }

    /** As {@link #validateMultiOrgValueIsMatch4BizRedirect(FormBean, FormFieldBean, BusinessEnums.RedirectFieldComEnum, String)} for the field the text names. */
    public static List<FormulaValidateResultBean> validateMultiOrgValueIsMatch4BizRedirect(FormBean formBean,
            String fieldName, String value) throws BusinessException {
        // Only formBean is searched. If no field is found, or its input type is unknown to
        // RedirectFieldComEnum, the result is an empty list.
        FormFieldBean f = getFormFieldBeanFromFormula(fieldName == null ? null : fieldName.trim(), formBean, null, false);
        if (f == null) {
            return new ArrayList<FormulaValidateResultBean>();
        }
        BusinessEnums.RedirectFieldComEnum en = BusinessEnums.RedirectFieldComEnum.getEnumByKey(f.getInputType());
        if (en == null) {
            return new ArrayList<FormulaValidateResultBean>();
        }
        return validateMultiOrgValueIsMatch4BizRedirect(formBean, f, en, value);
    }

    /**
     * When a form package is imported: every "::name::id" of the value whose id is no entity of
     * the field's organisation type here, or whose entity has another name, gives one result
     * (field, type, value and the reason), so that the import can re-map it.
     */
    public static List<FormulaValidateResultBean> validateMultiOrgValueIsMatch4BizRedirect(FormBean formBean,
            FormFieldBean fieldBean, BusinessEnums.RedirectFieldComEnum en, String value) throws BusinessException {
        List<FormulaValidateResultBean> list = new ArrayList<FormulaValidateResultBean>();
        if (fieldBean == null || en == null || Strings.isBlank(value)) {
            return list;
        }
        String s = value.trim();
        if (s.startsWith("'") && s.endsWith("'") && s.length() > 1) {
            s = s.substring(1, s.length() - 1);
        }
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
        for (String part : s.split(",")) {
            String name = null;
            String id = part.trim();
            if (id.startsWith("::")) {
                int end = id.indexOf("::", 2);
                if (end > 0) {
                    name = id.substring(2, end);
                    id = id.substring(end + 2);
                }
            }
            if (id.contains("|")) {
                id = id.substring(0, id.indexOf('|'));
            }
            V3xOrgEntity entity = null;
            try {
                // A bad id or a failed lookup is logged at debug only. The entity stays null and
                // is reported as not existing.
                entity = orgManager.getEntity(en.getOrgType(), Long.valueOf(id));
            } catch (Exception e) {
                LOGGER.debug(e.getMessage());
            }
            String msg = null;
            if (entity == null) {
                msg = "组织机构不存在：" + (name == null ? id : name + "(" + id + ")");
            } else if (name != null && !name.equals(entity.getName())) {
                msg = "组织机构名称与ID不匹配：" + name + "(" + id + ")";
            }
            if (msg != null) {
                // The result keeps the part as written, with "::name::" and "|n", trimmed.
                list.add(newResult(fieldBean, en.getOrgType(), part.trim(), msg));
            }
        }
        return list;
    }

    private static FormulaValidateResultBean newResult(FormFieldBean fieldBean, String orgType, String value, String msg) {
        return new FormulaValidateResultBean(fieldBean.getName(), fieldBean.getDisplay(), orgType, value, msg);
    }

    // ---------------------------------------------------------------- function arguments

    /**
     * The field and number arguments of an arithmetic function: the argument text of every
     * "funName(...)" in exp (or exp itself when it has none), split at operators and commas.
     */
    public static Set<String> procArithmeticFunParam(String funName, String exp) {
        Set<String> set = new LinkedHashSet<String>();
        if (Strings.isBlank(exp)) {
            return set;
        }
        List<String> args = new ArrayList<String>();
        String marker = funName + "(";
        // The marker is found by plain text search, so it also matches where funName ends a longer
        // name.
        int idx = exp.indexOf(marker);
        if (idx < 0) {
            // Without a call, the whole expression is split.
            args.add(exp);
        }
        while (idx >= 0) {
            int start = idx + marker.length();
            int depth = 1;
            int i = start;
            // Parentheses are counted so nested calls stay inside the argument. Without a closing
            // parenthesis, the rest of the text is taken.
            for (; i < exp.length() && depth > 0; i++) {
                char c = exp.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                }
            }
            // The loop has already stepped past the closing ")". For "sum({a}+2)", start is 4, i
            // ends at 10, and the argument is "{a}+2".
            args.add(exp.substring(start, depth == 0 ? i - 1 : exp.length()));
            // The search resumes after this call, so calls nested in its argument are not
            // extracted again.
            idx = exp.indexOf(marker, i);
        }
        for (String a : args) {
            // The text is split at operators, commas and parentheses; braces stay. "{a}*2,{b}"
            // gives "{a}", "2" and "{b}". A minus also splits, so "-3" yields "3". The set keeps
            // first-seen order without repeats.
            for (String t : a.split("[+\\-*/(),]")) {
                String s = t.trim();
                if (s.length() > 0) {
                    set.add(s);
                }
            }
        }
        return set;
    }

    /** The Groovy argument of toUpper / toUpperForLong / toUpperForShort: the number expression. */
    public static String change2ToUpper4Number(String formulaStr) {
        if (formulaStr == null) {
            return null;
        }
        String s = formulaStr.trim();
        // Blank text becomes "0". Otherwise the text is wrapped so its operators bind first:
        // "{a}+1" becomes "({a}+1)".
        return Strings.isBlank(s) ? "0" : "(" + s + ")";
    }

    /**
     * The Groovy arguments of the "if" functions (sumif, maxif, getSubValueByMax ...): the first
     * argument stays an expression, the rest (the condition) becomes a string that the function
     * evaluates per subtable row.
     */
    public static String procFormulaStr4Groovy4IfFunction(String formulaStr) {
        if (formulaStr == null) {
            return null;
        }
        int comma = topLevelComma(formulaStr);
        // With no top-level comma, the whole text becomes one string argument.
        if (comma < 0) {
            return "\"" + escapeGroovy(formulaStr.trim()) + "\"";
        }
        String first = formulaStr.substring(0, comma).trim();
        String rest = formulaStr.substring(comma + 1).trim();
        // "{x},{y}>3" becomes "\"{x}\",\"{y}>3\"".
        return "\"" + escapeGroovy(first) + "\",\"" + escapeGroovy(rest) + "\"";
    }

    private static String escapeGroovy(String s) {
        // Backslashes are escaped first, so the ones added for quotes and "$" are not doubled
        // again. "$" is escaped because Groovy double-quoted strings interpolate it.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
    }

    private static int topLevelComma(String s) {
        int depth = 0;
        boolean inQuote = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Both quote kinds toggle one flag. Inside quotes, no bracket or comma is counted.
            if (c == '\'' || c == '"') {
                inQuote = !inQuote;
            } else if (!inQuote) {
                // Braces count as nesting, so commas inside "{...}" are never top-level.
                if (c == '(' || c == '{') {
                    depth++;
                } else if (c == ')' || c == '}') {
                    depth--;
                } else if (c == ',' && depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** all() and exist() may not hold all() or exist() inside. */
    public static void checkAllAndExsitNest(String exp) throws BusinessException {
        // Any "all(" or "exist(" not preceded by a word character is refused, spaces before "("
        // allowed. "getall(" is not matched.
        if (exp != null && Pattern.compile("(^|[^\\w])(all|exist)\\s*\\(").matcher(exp).find()) {
            throw new BusinessException("all、exist 函数不能嵌套使用 all 或 exist 函数！");
        }
    }

    /** The function of the given id may not hold unique(). */
    public static void checkExpIncludeUnique(String exp, String functionId) throws BusinessException {
        // The same rule as above applies to "unique(".
        if (exp != null && Pattern.compile("(^|[^\\w])unique\\s*\\(").matcher(exp).find()) {
            throw new BusinessException(functionId + " 函数中不能使用 unique 函数！");
        }
    }

    /**
     * The fields of the expression must include a subtable field (msg[0]) and all of them belong to
     * one subtable (msg[1]); with onlySub, master fields are refused (msg[2]); without
     * allowSysVar, system variables are refused (msg[3] where given).
     */
    public static boolean validateExpHasDifferentSubTableField(String exp, FormBean formBean, FormBean oFormBean,
            boolean allowSysVar, boolean onlySub, String[] msg) throws BusinessException {
        List<FormFieldBean> fields = findFieldBeanFromExpression(exp, formBean, oFormBean);
        String table = null;
        boolean hasSub = false;
        for (FormFieldBean f : fields) {
            if (f.isMasterField()) {
                // A master field with onlySub fails here, before any subtable check.
                if (onlySub) {
                    throw new BusinessException(msgAt(msg, 2, "不能存在非重复表字段！"));
                }
                continue;
            }
            hasSub = true;
            if (table == null) {
                // The first subtable field's owner table sets the table all others must match.
                table = f.getOwnerTableName();
            } else if (!table.equals(f.getOwnerTableName())) {
                throw new BusinessException(msgAt(msg, 1, "存在不是同一个子表的字段！"));
            }
        }
        if (!hasSub) {
            // This also fires for blank text, or when no name in it is found in either form.
            throw new BusinessException(msgAt(msg, 0, "参数中不存在子表字段！"));
        }
        // System variables are checked only after the field rules pass.
        if (!allowSysVar && exp != null) {
            Matcher m = FIELD_PATTERN.matcher(exp);
            while (m.find()) {
                if (FormulaUtil.isSystemVarByText(m.group(1).trim())) {
                    throw new BusinessException(msgAt(msg, 3, "不能存在系统变量！"));
                }
            }
        }
        return true;
    }

    private static String msgAt(String[] msg, int i, String def) {
        // msg may be null or shorter than i. A missing or null entry uses def.
        return msg != null && msg.length > i && msg[i] != null ? msg[i] : def;
    }

    /**
     * The "if" functions (sumif ...): the first argument is a subtable field (firstMsg), the
     * condition after it uses fields of that one subtable and is a valid condition.
     */
    public static boolean validate4ifFunction(String exp, FormBean formBean, FormBean oFormBean, String firstMsg,
            String[] msg, String formulaType) throws BusinessException {
        if (Strings.isBlank(exp)) {
            // Blank text fails with firstMsg itself.
            throw new BusinessException(firstMsg);
        }
        int comma = topLevelComma(exp);
        String first = comma < 0 ? exp.trim() : exp.substring(0, comma).trim();
        // This throws unless the first argument is a subtable field.
        isSubField(first, formBean, oFormBean, true, firstMsg);
        if (comma < 0) {
            // A lone first argument with no condition is valid.
            return true;
        }
        String condition = exp.substring(comma + 1).trim();
        // The condition must name at least one subtable field, all from one subtable, and no
        // system variable.
        validateExpHasDifferentSubTableField(condition, formBean, oFormBean, false, false, msg);
        FormFieldBean firstField = getFormFieldBeanFromFormula(first, formBean, oFormBean, false);
        for (FormFieldBean f : findFieldBeanFromExpression(condition, formBean, oFormBean)) {
            // The condition's subtable must also be the first argument's.
            if (!f.isMasterField() && firstField != null && !f.getOwnerTableName().equals(firstField.getOwnerTableName())) {
                throw new BusinessException(msgAt(msg, 1, "存在不是同一个子表的字段！"));
            }
        }
        return com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate.validateCondition(condition, formBean,
                oFormBean, formulaType);
    }

    /** Import check of the "if" functions: the org values of their condition part. */
    public static List<FormulaValidateResultBean> validateFormula4BizImport4ifFunction(String exp, FormBean formBean)
            throws BusinessException {
        if (Strings.isBlank(exp)) {
            return Collections.emptyList();
        }
        int comma = topLevelComma(exp);
        if (comma < 0) {
            return Collections.emptyList();
        }
        return com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate.validateFormula4BizRedirect(
                exp.substring(comma + 1).trim(), formBean);
    }

    /** year/month/day/weekday: the argument is one date or date-time field, or a date literal. */
    public static boolean validate4DatePart(String exp, FormBean formBean, FormBean oFormBean, String msg)
            throws BusinessException {
        String s = exp == null ? "" : exp.trim();
        if (isValidDate(s) || isValidDateTime(s)) {
            return true;
        }
        // With allowUserField false, only system variables pass here.
        if (isSysVarOrUserField(s, false, formBean, false)) {
            return true;
        }
        // msg is appended to the argument text. A blank msg leaves the message generic.
        return isDateTimeOrTimeStampField(s, formBean, oFormBean, true, Strings.isBlank(msg) ? null : s + msg);
    }

    // ---------------------------------------------------------------- SQL

    /**
     * SQL that takes a part of a date column or value: 1 year, 2 month, 3 day of month, 4 day of
     * week (1 = Sunday), 5 the date, 6 the time of day ("HH:mm", as the script's time() gives it).
     * Written for the database in use.
     */
    public static String getYearMonthDay(String time, int type) {
        // The database is chosen by a substring of the lowercased type name. Any other database
        // gets the last set of functions.
        String db = JDBCAgent.getDBType();
        String t = time == null ? "" : time.trim();
        if (db != null && db.toLowerCase().contains("oracle")) {
            switch (type) {
            case 1: return "to_number(to_char(" + t + ",'yyyy'))";
            case 2: return "to_number(to_char(" + t + ",'mm'))";
            case 3: return "to_number(to_char(" + t + ",'dd'))";
            case 4: return "to_number(to_char(" + t + ",'d'))";
            case 5: return "to_char(" + t + ",'yyyy-mm-dd')";
            // Any type other than 1 to 5 gives the time of day.
            default: return "to_char(" + t + ",'hh24:mi')";
            }
        }
        if (db != null && db.toLowerCase().contains("sql server")) {
            switch (type) {
            case 1: return "year(" + t + ")";
            case 2: return "month(" + t + ")";
            case 3: return "day(" + t + ")";
            case 4: return "datepart(weekday," + t + ")";
            // Style 120 writes "yyyy-mm-dd hh:mi:ss", and varchar(10) keeps the date. Style 108
            // writes "hh:mi:ss", and varchar(5) keeps "hh:mi".
            case 5: return "convert(varchar(10)," + t + ",120)";
            default: return "convert(varchar(5)," + t + ",108)";
            }
        }
        if (db != null && db.toLowerCase().contains("postgre")) {
            switch (type) {
            case 1: return "extract(year from " + t + ")";
            case 2: return "extract(month from " + t + ")";
            case 3: return "extract(day from " + t + ")";
            // dow counts 0 as Sunday; the +1 makes Sunday 1, as in the other branches.
            case 4: return "(extract(dow from " + t + ")+1)";
            case 5: return "to_char(" + t + ",'YYYY-MM-DD')";
            default: return "to_char(" + t + ",'HH24:MI')";
            }
        }
        switch (type) {
        case 1: return "year(" + t + ")";
        case 2: return "month(" + t + ")";
        case 3: return "dayofmonth(" + t + ")";
        case 4: return "dayofweek(" + t + ")";
        case 5: return "date_format(" + t + ",'%Y-%m-%d')";
        default: return "date_format(" + t + ",'%H:%i')";
        }
    }

    /** The texts of a collection joined with commas. */
    static String join(Collection<String> c) {
        return Strings.join(c, ",");
    }
}
