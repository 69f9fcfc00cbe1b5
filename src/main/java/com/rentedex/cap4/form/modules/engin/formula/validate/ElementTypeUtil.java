/*
 * Classifies formula token strings: a set of predicates sorts operator text into arithmetic,
 * comparison and logical groups, and getElementType turns a single token into an ElementType
 * constant, or null when it recognises nothing. Field names are checked against a caller-supplied
 * map of FormFieldBean by name. init runs once per class load and records the names of the public
 * static methods of two function classes in a static map.
 */
package com.rentedex.cap4.form.modules.engin.formula.validate;

import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.modules.engin.formula.FormulaFunction;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.workflow.script.WorkFlowFunctions;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;

public class ElementTypeUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(ElementTypeUtil.class);
    // 是否已经加入过
    private static boolean initFlag = false;
    // 系统方法
    private static Map<String, Boolean> methodNameMap = new HashMap<String, Boolean>();

    public static boolean isFunction(String exp) {
        // 校验是方法还是变量
        return ExpressionUtil.isFunction(exp);
    }

    /**
     * True only when ExpressionUtil.isFunction accepts the text and it is exactly "sum" or "aver";
     * the comparison is case-sensitive, so "SUM" gives false.
     */
    public static boolean isSumOrAver(String exp) {
        if (isFunction(exp)) {
            if ("sum".equals(exp) || "aver".equals(exp)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strings.isNotBlank rejects null and blank input; this set is wider than isEqualsssOperator
     * and also takes '=', '&', '|' and "<>", and for "<>" getElementType returns null because it
     * fails the two-character list and the number parse.
     */
    public static boolean isDoubleOperator(String op) {
        if (Strings.isNotBlank(op)) {
            if (op.length() == 1) {
                switch (op.charAt(0)) {
                    case '+':
                    case '-':
                    case '*':
                    case '/':
                    case '>':
                    case '<':
                    case '=':
                    case '^':
                    case '&':
                    case '|':
                        return true;
                    default:
                        return false;
                }
            } else {
                if (">=".equals(op) || "<=".equals(op) || "==".equals(op) || "!=".equals(op) ||
                        "<>".equals(op) || "&&".equals(op) || "||".equals(op)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only the four single-character arithmetic signs pass; any longer text, even "++", gives
     * false.
     */
    public static boolean isSizeyunsuanOperator(String op) {
        if (op != null && op.length() > 0) {
            if (op.length() == 1) {
                switch (op.charAt(0)) {
                    case '+':
                    case '-':
                    case '*':
                    case '/':
                        return true;
                    default:
                        return false;
                }
            }
        }
        return false;
    }

    /**
     * The single '=' is not in this group, while "==" and "!=" are.
     */
    public static boolean isEqualsssOperator(String op) {
        if (op != null && op.length() > 0) {
            if (op.length() == 1) {
                switch (op.charAt(0)) {
                    case '>':
                    case '<':
                        return true;
                    default:
                        return false;
                }
            } else {
                // 大于等于号，小于等于号，等于，不等于
                if (">=".equals(op) || "<=".equals(op) || "==".equals(op) || "!=".equals(op)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * '^' counts as logical here, while the single '&' and '|' do not.
     */
    public static boolean isLuojiOperator(String op) {
        if (op != null && op.length() > 0) {
            // 与、或、异或
            return "&&".equals(op) || "||".equals(op) || "^".equals(op);
        }
        return false;
    }

    public static boolean isNotOperator(String op) {
        return "!".equals(op);
    }

    public static boolean isStartBracket(String op) {
        return "(".equals(op);
    }

    public static boolean isEndBracket(String op) {
        return ")".equals(op);
    }

    public static boolean isExistFunction(String op) {
        return "exist".equals(op);
    }

    /**
     * 把字符变为逻辑上的一个变量
     */
    public static ElementType getElementType(String name, Map<String, FormFieldBean> fieldMap) {
        // Branches on length, so name must not be null; a one-character name is never looked up in
        // fieldMap or as a function, so "a" returns null while "7" matches \d+ and becomes
        // numberFinal.
        ElementType result = null;
        if (name.length() == 1) {
            switch (name.charAt(0)) {
                case '+':
                    result = ElementType.plus;
                    break;
                case '-':
                    result = ElementType.minus;
                    break;
                case '*':
                    result = ElementType.multiplication;
                    break;
                case '/':
                    result = ElementType.division;
                    break;
                case '=':
                    result = ElementType.equalSingle;
                    break;
                case '>':
                    result = ElementType.greaterThan;
                    break;
                case '<':
                    result = ElementType.lessThan;
                    break;
                case '^':
                    result = ElementType.xor;
                    break;
                case '&':
                    result = ElementType.andSingle;
                    break;
                case '|':
                    result = ElementType.orSingle;
                    break;
                case '!':
                    result = ElementType.not;
                    break;
                case '(':
                    result = ElementType.startBracket;
                    break;
                case ')':
                    result = ElementType.endBracket;
                    break;
                default:
                    if (name.matches("\\d+")) {
                        result = ElementType.numberFinal;
                    }
                    break;
            }
        } else if (name.length() == 2) {
            // 两位双符号标识符
            if (">=".equals(name)) {
                result = ElementType.greaterThanOrEqual;
            } else if ("<=".equals(name)) {
                result = ElementType.lessThanOrEqual;
            } else if ("==".equals(name)) {
                result = ElementType.equal;
            } else if ("!=".equals(name)) {
                result = ElementType.notEqual;
            } else if ("&&".equals(name)) {
                result = ElementType.and;
            } else if ("||".equals(name)) {
                result = ElementType.or;
            } else {
                try {
                    Double.parseDouble(name);
                    result = ElementType.numberFinal;
                } catch (NumberFormatException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }

        } else if (isFunction(name)) {
            // 是函数则特殊处理
            result = ElementType.function;
        } else {
            // 这里需要根据字段来处理
            if (fieldMap != null && fieldMap.get(name) != null) {
                result = ElementType.formField;
            } else if (name.startsWith("{") && name.endsWith("}")) {
                String tempName = name.substring(1, name.length() - 1);
                if (fieldMap != null && fieldMap.get(tempName) != null) {
                    result = ElementType.formField;
                }
            } else if (name.startsWith("'") && name.endsWith("'")) {
                result = ElementType.stringFinal;
            } else if (name.startsWith("\"") && name.endsWith("\"")) {
                result = ElementType.stringFinal;
            } else {
                // Any text Double.parseDouble accepts, such as "3.14" or "1e5", becomes
                // numberFinal; everything else logs the exception and leaves result null.
                try {
                    Double.parseDouble(name);
                    result = ElementType.numberFinal;
                } catch (NumberFormatException e) {
                    LOGGER.error(e.getMessage(), e);
                }

            }

        }

        // Null means the token was not recognised, so callers must check for it.
        return result;
    }

    /**
     * 初始化系统内部方法
     */
    public static void init() {
        // The flag makes repeated calls no-ops after the first.
        if (!initFlag) {
            initFlag = true;

            // 流程分支里面的方法
            putCache(WorkFlowFunctions.class);
            // Both scans only put true under a name, so the order of the two classes does not
            // change the map.
            putCache(FormulaFunction.class);
        }
    }

    private static <T> void putCache(Class<T> clazz) {
        // getMethods also returns inherited public methods, and the modifier check keeps only
        // those that are public and static.
        Method[] allMethodArray = clazz.getMethods();
        if (allMethodArray != null && allMethodArray.length > 0) {
            for (Method method : allMethodArray) {
                String name = method.getName();

                int modefiers = method.getModifiers();
                if (Modifier.isPublic(modefiers) && Modifier.isStatic(modefiers)) {
                    methodNameMap.put(name, true);
                }

            }
        }
    }

}
