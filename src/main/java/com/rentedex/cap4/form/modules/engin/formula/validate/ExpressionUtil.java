package com.rentedex.cap4.form.modules.engin.formula.validate;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunction;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunctionUitl;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the formula checks: telling functions from variables and putting field values into
 * formula text.
 */
public class ExpressionUtil {

    /**
     * The group excludes braces, so in nested text such as "{a{b}}" only the inner "{b}" is
     * matched and the outer braces are left as written.
     */
    private static final Pattern FIELD_PATTERN = Pattern.compile("\\{([^{}]+)\\}");

    /**
     * Whether the name is a function: a registered formula function, or a public static method of
     * FormulaFunction (the functions the Groovy script calls).
     */
    public static boolean isFunction(String exp) {
        if (Strings.isBlank(exp)) {
            return false;
        }
        String name = exp.trim();
        if (FormulaFunctionUitl.isFunction(name)) {
            return true;
        }
        // getMethods lists public methods, inherited ones included. The static check keeps out
        // instance methods such as toString, so those names never count as functions.
        for (Method m : FormulaFunction.class.getMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text with every "{field}" (display name or field name) replaced by the field's value in
     * data (keyed by field name): numbers as they are, text and dates quoted, a missing value as
     * null. Fields the form doesn't have stay as written.
     */
    public static String replaceFieldWithValue(String exp, FormBean formBean, Map<String, Object> data)
            throws BusinessException {
        if (Strings.isBlank(exp) || formBean == null) {
            return exp;
        }
        Matcher m = FIELD_PATTERN.matcher(exp);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String name = m.group(1).trim();
            // The display name is tried first. A display name that equals another field's name
            // resolves to the field with that display name.
            FormFieldBean f = formBean.getFieldBeanByDisplay(name);
            if (f == null) {
                f = formBean.getFieldBeanByName(name);
            }
            String replacement;
            if (f == null) {
                replacement = m.group(0);
            } else {
                Object value = data == null ? null : data.get(f.getName());
                replacement = toLiteral(value);
            }
            // quoteReplacement makes '$' and '\' in values literal; otherwise they would be read
            // as group references or escapes.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String toLiteral(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number) {
            // toPlainString keeps exponent notation out of the formula, e.g. 1E+3 is written as
            // "1000".
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "'" + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) + "'";
        }
        // Backslashes are escaped before quotes. Reversing the order would double the backslash
        // added for each quote. O'Brien becomes 'O\'Brien'.
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
