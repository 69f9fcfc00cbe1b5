package com.rentedex.cap4.form.modules.engin.formula;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.modules.engin.formula.base.Expression;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionConditionType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionFormulaType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import org.apache.commons.logging.Log;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs formulas: the Groovy form of a formula (built by the functions' procFormulaStrForGroovy) is
 * compiled once, cached, and run with the form's values bound by field name. The functions it
 * calls are the static methods of {@link FormulaFunction} (imported statically). Also checks
 * formula text for the formula editor and rewrites null comparisons for Groovy and SQL.
 */
public class FormulaUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(FormulaUtil.class);

    /**
     * When the cache holds 5000 compiled classes it is emptied as a whole rather than trimmed, so
     * it never exceeds 5000 entries.
     */
    private static final int MAX_CACHED = 5000;
    /**
     * Keyed by the exact formula text after the unique rewrite. Classes are cached, not Script
     * instances, because an instance carries one run's binding.
     */
    private static final Map<String, Class<? extends Script>> SCRIPT_CACHE = new ConcurrentHashMap<String, Class<? extends Script>>();
    /**
     * Shared by all threads; its parse is only called under synchronized (SHELL) in compile.
     */
    private static final GroovyShell SHELL = createShell();

    private static GroovyShell createShell() {
        CompilerConfiguration config = new CompilerConfiguration();
        ImportCustomizer imports = new ImportCustomizer();
        // Lets formulas call FormulaFunction's static methods without a class prefix, as in
        // unique('field0001').
        imports.addStaticStars(FormulaFunction.class.getName());
        imports.addImports("java.math.BigDecimal", "java.util.Date");
        config.addCompilationCustomizers(imports);
        // FormulaUtil's class loader is used so the generated scripts can see FormulaFunction. The
        // shell's own Binding is never read, because each run sets a fresh one.
        return new GroovyShell(FormulaUtil.class.getClassLoader(), new Binding(), config);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Script> compile(String formula) {
        // First lookup is lock-free. On a miss the text is looked up again under the lock, so two
        // threads missing the same formula compile it once.
        Class<? extends Script> clazz = SCRIPT_CACHE.get(formula);
        if (clazz == null) {
            synchronized (SHELL) {
                clazz = SCRIPT_CACHE.get(formula);
                if (clazz == null) {
                    // A Groovy syntax error is thrown from here and reaches doResult's catch,
                    // which wraps it as a BusinessException.
                    clazz = (Class<? extends Script>) SHELL.parse(formula).getClass();
                    // Clearing before the put keeps the cap: at 4999 entries the put makes 5000,
                    // and at 5000 the cache is cleared and holds 1.
                    if (SCRIPT_CACHE.size() >= MAX_CACHED) {
                        SCRIPT_CACHE.clear();
                    }
                    SCRIPT_CACHE.put(formula, clazz);
                }
            }
        }
        return clazz;
    }

    /**
     * Evaluates the Groovy formula with the values of the map (field name -&gt; value; subtable
     * fields hold the list of their rows' values). Field names the map lacks are null. The form
     * and field are those of the formula running around this one, else the form being worked on
     * (thread context "EXPRESSION_FUNCTION_FORM_BEAN"), else the form of the record the request
     * holds; the record ids come from the values (see {@link #doResult(String, Map, Long, String)}).
     */
    public static Object doResult(String formula, Map<String, Object> values) throws BusinessException {
        return doResult(formula, values, null, null);
    }

    /**
     * Evaluates the Groovy formula for the given form and the field whose value it gives (either
     * may be null). The record the functions (preRow, unique, serialNumber) work on comes from the
     * values: a sub row's values hold its master id as "formmain_id" and its own id as "id"; a
     * master's values hold the record id as "id".
     */
    public static Object doResult(String formula, Map<String, Object> values, Long formId, String fieldName)
            throws BusinessException {
        // A blank formula gives null without touching the thread's context or scope.
        if (Strings.isBlank(formula)) {
            return null;
        }
        // NullDefaultMap copies the values, so assignments made by the script never reach the
        // caller's map. With null values a plain map is used, and any field name the formula reads
        // fails as an unbound variable.
        Map<String, Object> vars = values == null ? new HashMap<String, Object>() : new NullDefaultMap(values);
        // The outer formula's context and scope are saved because a function of this formula may
        // itself run a formula. The finally block puts them back.
        Map<String, Object> previous = FormulaFunction.getContext();
        FormulaFunction.Scope previousScope = FormulaFunction.getScope();
        FormulaFunction.setContext(vars);
        // The scope is built from the caller's values, not the copy, and falls back to the outer
        // scope.
        FormulaFunction.setScope(scopeOf(values, formId, fieldName, previousScope));
        try {
            // unique( field0003 ) becomes unique('field0003') before compiling, and only names of
            // exactly four digits are rewritten. A new Script instance is made per run because the
            // binding is per run.
            Script script = compile(UNIQUE_CALL.matcher(formula).replaceAll("unique('$1')")).newInstance();
            script.setBinding(new Binding(vars));
            return script.run();
        } catch (Throwable e) {
            if (e instanceof BusinessException) {
                // a function of the formula refused (Groovy passes checked exceptions through)
                throw (BusinessException) e;
            }
            LOGGER.error("formula failed: " + formula + " : " + e.getMessage());
            throw new BusinessException("公式执行错误：" + formula + " " + e.getMessage(), e);
        } finally {
            // Restored even on failure; otherwise a pooled thread would keep this run's values and
            // record for its next formula.
            FormulaFunction.setContext(previous);
            FormulaFunction.setScope(previousScope);
        }
    }

    /** unique takes one form field; it is given the field's name, not its value. */
    private static final Pattern UNIQUE_CALL = Pattern.compile("\\bunique\\s*\\(\\s*(field\\d{4})\\s*\\)");

    /**
     * A sub row holds formmain_id, so {formmain_id: "12", id: 34} gives dataId 12 and subId 34. A
     * master row {id: 7} gives dataId 7 and no subId. Each value missing here is taken from the
     * outer scope.
     */
    private static FormulaFunction.Scope scopeOf(Map<String, Object> values, Long formId, String fieldName,
            FormulaFunction.Scope outer) {
        Long dataId = null;
        Long subId = null;
        if (values != null) {
            Long master = toLong(values.get(Enums.SubTableField.formmain_id.getKey()));
            Long id = toLong(values.get(Enums.MasterTableField.id.getKey()));
            if (master != null) {
                dataId = master;
                subId = id;
            } else {
                dataId = id;
            }
        }
        // dataId and subId are inherited together, so a sub id is never paired with another
        // record's master.
        if (dataId == null && outer != null) {
            dataId = outer.getDataId();
            subId = outer.getSubId();
        }
        if (fieldName == null && outer != null) {
            fieldName = outer.getFieldName();
        }
        if (formId == null && outer != null) {
            formId = outer.getFormId();
        }
        return new FormulaFunction.Scope(formId, fieldName, dataId, subId);
    }

    /**
     * Numbers are truncated (12.9 gives 12). Text is trimmed (" 42 " gives 42). Text that is not a
     * whole number, such as "12.0", gives null rather than failing.
     */
    private static Long toLong(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return Long.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Evaluates a condition; true only when it yields true (a non-boolean result counts as false). */
    public static boolean isMatch(String formula, Map<String, Object> values) throws BusinessException {
        return isMatch(formula, values, null, null);
    }

    /** As isMatch(formula, values), for the given form and field (see doResult). */
    public static boolean isMatch(String formula, Map<String, Object> values, Long formId, String fieldName) throws BusinessException {
        // A blank condition counts as matching, while doResult gives null for blank text.
        if (Strings.isBlank(formula)) {
            return true;
        }
        Object r = doResult(formula, values, formId, fieldName);
        if (r instanceof Boolean) {
            return (Boolean) r;
        }
        // "TRUE" and " true " count as true. Null and any other text count as false.
        return r != null && "true".equalsIgnoreCase(String.valueOf(r).trim());
    }

    /** A binding map whose unknown keys read as null (Groovy would fail on an unbound name). */
    private static class NullDefaultMap extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        NullDefaultMap(Map<String, Object> values) {
            super(values);
        }

        /**
         * Binding only reads a name it has been told exists. Answering true for every key makes an
         * unknown field read as null instead of raising MissingPropertyException.
         */
        @Override
        public boolean containsKey(Object key) {
            return true;
        }
    }

    /**
     * Case-insensitive and accepts both = and ==, so "t.f == NULL" becomes "t.f is null". The
     * operand must be word characters and dots, so "f(x) = null" is left as it is.
     */
    private static final Pattern SQL_NULL_EQ = Pattern.compile("(?i)([\\w.]+)\\s*(=|==)\\s*null\\b");
    private static final Pattern SQL_NULL_NE = Pattern.compile("(?i)([\\w.]+)\\s*(<>|!=)\\s*null\\b");

    /** SQL: "x = null" becomes "x is null" and "x &lt;&gt; null" "x is not null". */
    public static String procReplaceNull(String sql) {
        if (Strings.isBlank(sql)) {
            return sql;
        }
        String s = SQL_NULL_EQ.matcher(sql).replaceAll("$1 is null");
        return SQL_NULL_NE.matcher(s).replaceAll("$1 is not null");
    }

    /** Groovy: "x = null" and "x &lt;&gt; null" become "x == null" and "x != null". */
    public static String procReplaceNullToGroove(String formula) {
        if (Strings.isBlank(formula)) {
            return formula;
        }
        // The lookbehind leaves ==, !=, <= and >= alone, so "a = null" becomes "a == null" and "a
        // == null" is not doubled. Only lower-case null is rewritten here.
        String s = formula.replaceAll("(?<![=!<>])=\\s*null\\b", "== null");
        return s.replaceAll("<>\\s*null\\b", "!= null");
    }

    /** Calls the public static method of that name without arguments on the class. */
    public static Object invokeStaticMethod(String className, String methodName) throws Exception {
        // The name must be fully qualified. getMethod finds public methods only, and an exception
        // thrown by the method arrives wrapped in an InvocationTargetException.
        Class<?> clazz = Class.forName(className);
        Method m = clazz.getMethod(methodName);
        return m.invoke(null);
    }

    /** Whether the text names a system variable, by key or label. */
    public static boolean isSystemVarByText(String text) {
        if (Strings.isBlank(text)) {
            return false;
        }
        String t = text.trim();
        // "{x}" is looked up as "x". The key is tried first, then the label, and a failing label
        // lookup means "not a system variable".
        if (t.startsWith("{") && t.endsWith("}")) {
            t = t.substring(1, t.length() - 1).trim();
        }
        if (FormulaEnums.FormulaVar.getEnumByKey(t) != null) {
            return true;
        }
        try {
            return FormulaEnums.FormulaVar.getEnumByText(t) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** The Groovy conditions of the list, "||"-joined, each bracketed. */
    public static String getConditionFormulaStr(List<FormConditionActionBean> conditions) {
        StringBuilder sb = new StringBuilder();
        if (conditions == null) {
            return sb.toString();
        }
        // The Groovy form is preferred, with the raw condition text as fallback, and blank ones
        // are skipped. Brackets keep each condition's operators inside it: "a > 1" and "b && c"
        // give "(a > 1) || (b && c)". An empty or null list gives "".
        for (FormConditionActionBean c : conditions) {
            FormFormulaBean f = c.getConditionFormulaBean();
            String s = f == null ? null : f.getExecuteFormulaForGroove();
            if (Strings.isBlank(s)) {
                s = c.getConditionFormula();
            }
            if (Strings.isBlank(s)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" || ");
            }
            sb.append("(").append(s).append(")");
        }
        return sb.toString();
    }

    /** Whether a condition or action formula of the list uses the field (by name). */
    public static boolean isFieldExistFormula(List<FormConditionActionBean> conditions, String fieldName) {
        if (conditions == null || Strings.isBlank(fieldName)) {
            return false;
        }
        // The name must stand between non-word characters, so field0001 does not match inside
        // field00012. Quoting keeps regex characters in the name literal.
        Pattern p = Pattern.compile("(^|[^\\w])" + Pattern.quote(fieldName) + "([^\\w]|$)");
        for (FormConditionActionBean c : conditions) {
            if (uses(c.getConditionFormulaBean(), fieldName, p) || uses(c.getActionFormulaBean(), fieldName, p)) {
                return true;
            }
            // The raw condition text is searched as well, since a condition may have no formula
            // bean.
            String text = c.getConditionFormula();
            if (text != null && p.matcher(text).find()) {
                return true;
            }
        }
        return false;
    }

    private static boolean uses(FormFormulaBean f, String fieldName, Pattern p) {
        if (f == null) {
            return false;
        }
        if (f.isInThisFormula(fieldName)) {
            return true;
        }
        String g = f.getExecuteFormulaForGroove();
        return g != null && p.matcher(g).find();
    }

    // ---------------------------------------------------------------- the formula editor's checks

    private static String check(ExpressionType type, ExpressionComponentType componentType, String formulaStr,
            FormBean form, FormBean oForm, boolean allowSubFieldAloneUse, String queryOrReportId) {
        // "" means valid, and blank text is valid.
        if (Strings.isBlank(formulaStr)) {
            return "";
        }
        try {
            Expression expression = new Expression(type, componentType, formulaStr, form, oForm, allowSubFieldAloneUse,
                    queryOrReportId);
            if (!expression.isSuccess()) {
                return expression.getErrorMsg();
            }
            if (expression.getRoot() == null) {
                return "";
            }
            ResultVO vo = expression.validate();
            // A failed validation without a message reports the formula text itself.
            return vo.isSuccess() ? "" : (vo.getMsg() == null ? formulaStr : vo.getMsg());
        } catch (BusinessException e) {
            return e.getMessage();
        } catch (RuntimeException e) {
            // an operator or bracket without its operand leaves the tree incomplete
            LOGGER.warn("formula check failed: " + formulaStr, e);
            return "公式不完整或有误：" + formulaStr;
        }
    }

    /**
     * An unknown or null type is checked as text (VARCHAR). Conditions fall back to All instead.
     */
    private static ExpressionComponentType formulaType(String formulaType) {
        ExpressionComponentType t = ExpressionFormulaType.getTypeByKey(formulaType);
        return t == null ? ExpressionFormulaType.VARCHAR : t;
    }

    private static ExpressionComponentType conditionType(String formulaType) {
        ExpressionComponentType t = ExpressionConditionType.getTypeByKey(formulaType);
        return t == null ? ExpressionConditionType.All : t;
    }

    /** Checks a formula of the given type; "" when it is valid, the reason otherwise. */
    public static String preExcFormula(String formulaStr, String formulaType, FormBean form, FormBean oForm,
            boolean allowSubFieldAloneUse, boolean checkSubFieldMethod) {
        return check(ExpressionType.formula, formulaType(formulaType), formulaStr, form, oForm, allowSubFieldAloneUse, null);
    }

    /** Checks a formula of a data service's mapping (the service's form side is the form itself). */
    public static String preExcFormulaMagic(String formulaStr, String formulaType, FormBean form, MagicServiceDetail magicDetail,
            boolean allowSubFieldAloneUse, boolean checkSubFieldMethod) {
        // No other form is passed, so fields are resolved on the form alone.
        return check(ExpressionType.formula, formulaType(formulaType), formulaStr, form, null, allowSubFieldAloneUse, null);
    }

    /** Checks a condition of the given kind; "" when it is valid, the reason otherwise. */
    public static String preExcCondition(String formulaStr, String formulaType, FormBean form, FormBean oForm,
            boolean allowSubFieldAloneUse, boolean checkSubFieldMethod, String queryOrReportId) {
        return check(ExpressionType.condition, conditionType(formulaType), formulaStr, form, oForm, allowSubFieldAloneUse,
                queryOrReportId);
    }

    /** Checks a condition of a data service's mapping. */
    public static String preExcConditionMagic(String formulaStr, String formulaType, FormBean form,
            MagicServiceDetail magicDetail, boolean allowSubFieldAloneUse, boolean checkSubFieldMethod,
            String queryOrReportId) {
        return check(ExpressionType.condition, conditionType(formulaType), formulaStr, form, null, allowSubFieldAloneUse,
                queryOrReportId);
    }

    /** The field names (field0001 ...) a Groovy formula uses. */
    public static java.util.Set<String> getFieldNames(String formula) {
        // Keeps the order of first use, with each name once: "field0002 + field0001 > field0002"
        // gives field0002, field0001. Exactly four digits are taken after "field".
        java.util.Set<String> set = new java.util.LinkedHashSet<String>();
        if (formula != null) {
            Matcher m = Pattern.compile("field\\d{4}").matcher(formula);
            while (m.find()) {
                set.add(m.group());
            }
        }
        return set;
    }
}
