package com.rentedex.cap4.form.modules.engin.formula.validate;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormulaValidateResultBean;
import com.rentedex.cap4.form.modules.engin.formula.base.Expression;
import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionComponentType;
import com.rentedex.cap4.form.modules.engin.formula.base.ResultVO;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionConditionType;
import com.rentedex.cap4.form.modules.engin.formula.base.enums.ExpressionType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;

import org.apache.commons.logging.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks of formula and condition text: splits it into tokens for the expression tree
 * ({@link Expression}), splits a condition into its simple conditions, validates and describes it.
 */
public class FormulaValidate {

    private static final Log LOGGER = CtpLogFactory.getLog(FormulaValidate.class);

    /**
     * Two-character operators are tried before single ones, so ">=" stays one token rather than
     * ">" and "=".
     */
    private static final String[] TWO_CHAR_OPERATORS = { ">=", "<=", "<>", "==", "!=", "&&", "||" };
    private static final String SINGLE_CHAR_OPERATORS = "+-*/><=!^&|(),";

    /**
     * The tokens of the expression in order: "{field}", "[x]", quoted strings, numbers, names,
     * operators and brackets. A function name is followed by one token holding its whole bracketed
     * argument text, e.g. "sum", "({amount})".
     */
    public static List<String> parseToSimpleElement(String expression) {
        List<String> list = new ArrayList<String>();
        if (Strings.isBlank(expression)) {
            return list;
        }
        String s = expression;
        int len = s.length();
        int i = 0;
        while (i < len) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            int end;
            if (c == '{') {
                end = closing(s, i, '{', '}');
            } else if (c == '[') {
                end = closing(s, i, '[', ']');
            } else if (c == '\'' || c == '"') {
                end = quoteEnd(s, i);
            } else if (i + 1 < len && isTwoCharOperator(s.substring(i, i + 2))) {
                end = i + 2;
            } else if (SINGLE_CHAR_OPERATORS.indexOf(c) >= 0) {
                end = i + 1;
            } else {
                end = i;
                // A word ends at whitespace, '{', '[', a quote or any single-character operator. A
                // '.' is not among these, so "1.5" and "a.b" are one token each.
                while (end < len && !Character.isWhitespace(s.charAt(end)) && "{['\"".indexOf(s.charAt(end)) < 0
                        && SINGLE_CHAR_OPERATORS.indexOf(s.charAt(end)) < 0) {
                    end++;
                }
                String word = s.substring(i, end);
                list.add(word);
                i = end;
                // For a function, the whitespace before '(' is dropped and the bracketed text
                // becomes one token. "sum ({a}, 2)" gives "sum" and "({a}, 2)". A function name
                // with no '(' after it is added alone.
                if (ExpressionUtil.isFunction(word)) {
                    int j = i;
                    while (j < len && Character.isWhitespace(s.charAt(j))) {
                        j++;
                    }
                    if (j < len && s.charAt(j) == '(') {
                        // With no closing bracket, closing returns the text length, so the rest of
                        // the text becomes the argument token.
                        int close = closing(s, j, '(', ')');
                        list.add(s.substring(j, close));
                        i = close;
                    }
                }
                continue;
            }
            list.add(s.substring(i, end));
            i = end;
        }
        return list;
    }

    private static boolean isTwoCharOperator(String op) {
        for (String o : TWO_CHAR_OPERATORS) {
            if (o.equals(op)) {
                return true;
            }
        }
        return false;
    }

    /** Index after the bracket that closes the one at start (quotes respected); the end when none. */
    private static int closing(String s, int start, char open, char close) {
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            // Inside braces, quotes are ordinary characters. A field name holding an apostrophe
            // still ends at its '}'.
            if ((c == '\'' || c == '"') && open != '{') {
                // The index is set one before the quote end because the loop increments it.
                i = quoteEnd(s, i) - 1;
                continue;
            }
            if (c == open) {
                depth++;
            } else if (c == close) {
                depth--;
                if (depth == 0) {
                    return i + 1;
                }
            }
        }
        // An unclosed bracket runs to the end of the text.
        return s.length();
    }

    /** Index after the quote that closes the one at start (backslash escapes honoured). */
    private static int quoteEnd(String s, int start) {
        char q = s.charAt(start);
        for (int i = start + 1; i < s.length(); i++) {
            char c = s.charAt(i);
            // The character after a backslash is skipped, so an escaped quote does not close. An
            // unterminated string runs to the end of the text.
            if (c == '\\') {
                i++;
            } else if (c == q) {
                return i + 1;
            }
        }
        return s.length();
    }

    /**
     * The simple conditions of a condition: its parts joined by "&&", "||", "and" or "or" outside
     * brackets and quotes, each without its enclosing brackets. "({a}>1 && {b}<2) || {c}=='x'"
     * gives "{a}>1", "{b}<2" and "{c}=='x'".
     */
    public static List<String> parseToSimpleConditions(String formula) {
        List<String> result = new ArrayList<String>();
        if (Strings.isBlank(formula)) {
            return result;
        }
        String s = stripOuterBrackets(formula.trim());
        List<String> parts = splitTopLevel(s);
        // A single part is returned as it is, with its outer brackets already stripped.
        if (parts.size() == 1) {
            result.add(parts.get(0));
            return result;
        }
        for (String p : parts) {
            String inner = stripOuterBrackets(p);
            // Brackets holding nothing, such as "()", strip to an empty string and are dropped.
            if (inner.length() == 0) {
                continue;
            }
            // Only parts that split again are recursed into. "(a && (b || c))" is flattened to a,
            // b and c.
            if (splitTopLevel(inner).size() > 1) {
                result.addAll(parseToSimpleConditions(inner));
            } else {
                result.add(inner);
            }
        }
        return result;
    }

    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int last = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Quoted text is skipped whole, so "&&" or "or" inside 'x or y' never splits.
            if (c == '\'' || c == '"') {
                i = quoteEnd(s, i);
                continue;
            }
            // Round, curly and square brackets share one depth count. Joiners inside any bracket,
            // such as "{a and b}", are not split on.
            if (c == '(' || c == '{' || c == '[') {
                depth++;
            } else if (c == ')' || c == '}' || c == ']') {
                depth--;
            } else if (depth == 0) {
                int opLen = 0;
                if (s.startsWith("&&", i) || s.startsWith("||", i)) {
                    opLen = 2;
                } else if (isWordAt(s, i, "and")) {
                    opLen = 3;
                } else if (isWordAt(s, i, "or")) {
                    opLen = 2;
                }
                if (opLen > 0) {
                    String part = s.substring(last, i).trim();
                    if (part.length() > 0) {
                        parts.add(part);
                    }
                    i += opLen;
                    last = i;
                    continue;
                }
            }
            i++;
        }
        String tail = s.substring(last).trim();
        if (tail.length() > 0) {
            parts.add(tail);
        }
        return parts;
    }

    private static boolean isWordAt(String s, int i, String word) {
        if (!s.startsWith(word, i)) {
            return false;
        }
        boolean before = i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1));
        int after = i + word.length();
        boolean afterOk = after >= s.length() || !Character.isLetterOrDigit(s.charAt(after));
        return before && afterOk;
    }

    private static String stripOuterBrackets(String s) {
        String r = s.trim();
        // Brackets are stripped only when the first '(' closes at the very end. "((a))" gives "a",
        // while "(a)&&(b)" is kept as it is.
        while (r.startsWith("(") && closing(r, 0, '(', ')') == r.length()) {
            r = r.substring(1, r.length() - 1).trim();
        }
        return r;
    }

    private static ExpressionComponentType conditionType(String formulaType) {
        ExpressionComponentType type = ExpressionConditionType.getTypeByKey(formulaType);
        // A null or unknown kind falls back to All.
        return type == null ? ExpressionConditionType.All : type;
    }

    /**
     * Validates a condition of the given kind ("conditionType_sql" ...) through the expression
     * tree; throws BusinessException with the reason when it is not valid.
     */
    public static boolean validateCondition(String exp, FormBean formBean, FormBean oFormBean, String formulaType)
            throws BusinessException {
        if (Strings.isBlank(exp)) {
            // A blank condition counts as valid.
            return true;
        }
        Expression expression = new Expression(ExpressionType.condition, conditionType(formulaType), exp, formBean,
                oFormBean, true, null);
        if (!expression.isSuccess()) {
            throw new BusinessException(expression.getErrorMsg());
        }
        // A tree with no root has nothing to validate and passes.
        if (expression.getRoot() == null) {
            return true;
        }
        ResultVO vo = expression.validate();
        if (!vo.isSuccess()) {
            // With no message from the check, the condition text itself is the error message.
            throw new BusinessException(Strings.isBlank(vo.getMsg()) ? exp : vo.getMsg());
        }
        return true;
    }

    /**
     * On form package import: the organisation values of the condition that don't match an
     * organisation entity here.
     */
    public static List<FormulaValidateResultBean> validateFormula4BizRedirect(String exp, FormBean formBean)
            throws BusinessException {
        if (Strings.isBlank(exp)) {
            return new ArrayList<FormulaValidateResultBean>();
        }
        Expression expression = new Expression(ExpressionType.condition, ExpressionConditionType.All, exp, formBean, null,
                true, null);
        return expression.validate4BizRedirect();
    }

    /**
     * The check rule's condition in words, for the message shown when the rule fails; the
     * condition text itself when it can't be described.
     */
    public static String getValidateErrorMSG4CheckRule(String condition, FormBean formBean) {
        if (Strings.isBlank(condition)) {
            return "";
        }
        try {
            Expression expression = new Expression(ExpressionType.condition, ExpressionConditionType.BizCheck, condition,
                    formBean, null, true, null);
            String text = expression.translateFormula4CheckRule();
            // an operator without its text in the resources would show its resource key
            if (Strings.isNotBlank(text) && !text.contains("form.baseinfo.formula.validate.translate.")) {
                return text;
            }
        } catch (Exception e) {
            // A failure to describe the condition is only logged; the raw condition is shown
            // instead.
            LOGGER.warn("check rule not described: " + condition + " " + e.getMessage());
        }
        // The raw condition is HTML-escaped, since it goes into a shown message.
        return Strings.toHTML(condition);
    }
}
