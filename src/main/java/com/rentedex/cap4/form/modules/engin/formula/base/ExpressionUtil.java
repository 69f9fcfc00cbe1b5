/*
 * Turns one token into an element. It tries the function factory first, then dispatches on token
 * length and exact text to one of six other factories, each asked for a fresh instance. Single
 * characters map by symbol, and any other single character is a constant. Two-character comparison
 * tokens and && and || go to the condition operator, "or" goes to logic, and the rest are
 * constants. Longer tokens wrapped in [] or {} are variations, "and" and "not" are logic, and
 * anything else is a constant. Any exception is logged and yields null.
 */
package com.rentedex.cap4.form.modules.engin.formula.base;

import com.rentedex.cap4.form.modules.engin.formula.base.bracket.BaseBracketElement;
import com.rentedex.cap4.form.modules.engin.formula.base.bracket.ExpressionBracketElement;
import com.rentedex.cap4.form.modules.engin.formula.base.constant.BaseConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.base.constant.ExpressionConstantElement;
import com.rentedex.cap4.form.modules.engin.formula.base.function.BaseFunctionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.function.ExpressionFunctionElement;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseConditionOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseFormulaOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.BaseLogicOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.base.operator.ExpressionOperatorElement;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.BaseVariationElement;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.ExpressionVariationElement;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import org.apache.commons.logging.Log;

/**
 * 公式解析
 */
public class ExpressionUtil {

        private static final Log LOGGER = CtpLogFactory.getLog(ExpressionUtil.class);

        /**
         * Static factory instances shared by every call; they serve only as entry points for
         * getElement.
         */
        private static ExpressionBracketElement bracketElement = new BaseBracketElement();
        private static ExpressionConstantElement constantElement = new BaseConstantElement();
        private static ExpressionFunctionElement functionElement = new BaseFunctionElement();

        private static ExpressionOperatorElement logicOperator = new BaseLogicOperatorElement();
        private static ExpressionOperatorElement formulaOperator = new BaseFormulaOperatorElement();
        private static ExpressionOperatorElement conditionOperator = new BaseConditionOperatorElement();
        private static ExpressionVariationElement variationElement = new BaseVariationElement();

        /**
         * 1.常量，变量，运算符，最底层，包括子表字段
         * 2.元素都是连接在一起的，也就是如果是条件表达式1==2，那么1-->==-->2这些都是相邻的
         */
        public static ExpressionElement getElement(ElementParamVO paramVO) {
                ExpressionElement element = null;

                String exp = paramVO.getExp();

                try {
                        // 1.优先按函数匹配
                        element = getElement(functionElement, paramVO);
                        if (element != null) {
                                return element;
                        }

                        // A null exp throws here; the catch below logs it and null is returned,
                        // which Expression reports as an unrecognised token.
                        if (exp.length() == 1) {
                                switch (exp.charAt(0)) {
                                        case '!':
                                        case '^':
                                                element = getElement(logicOperator, paramVO);
                                                break;
                                        case '*':
                                        case '-':
                                        case '+':
                                        case '/':
                                                element = getElement(formulaOperator, paramVO);
                                                break;
                                        case '<':
                                        case '>':
                                        // A single "=" goes to the condition operator, the same
                                        // factory as "==".
                                        case '=':
                                                element = getElement(conditionOperator, paramVO);
                                                break;
                                        case '(':
                                        case ')':
                                                element = getElement(bracketElement, paramVO);
                                                break;
                                        default:
                                                // For example, the single digit "5" lands here.
                                                element = getElement(constantElement, paramVO);
                                                break;
                                }
                        } else if (exp.length() == 2) {
                                if (">=".equals(exp) || "<=".equals(exp) || "<>".equals(exp) || "==".equals(exp)
                                                || "!=".equals(exp) || "&&".equals(exp) || "||".equals(exp)) {
                                        element = getElement(conditionOperator, paramVO);
                                } else if ("or".equals(exp)) {
                                        element = getElement(logicOperator, paramVO);
                                } else {
                                        // For example, "12" is treated as a constant.
                                        element = getElement(constantElement, paramVO);
                                }
                        } else {
                                // Reached for lengths 0 and 3 and above, so a two-character "[]"
                                // is treated as a constant above instead of reaching this test.
                                if (isStartsAndEndWithStr(exp, "[", "]") || isStartsAndEndWithStr(exp, "{", "}")) {
                                        element = getElement(variationElement, paramVO);
                                } else {
                                        // Exact, case-sensitive match: "AND" falls through to the
                                        // constant branch.
                                        if ("and".equals(exp) || "not".equals(exp)) {
                                                element = getElement(logicOperator, paramVO);
                                        } else {
                                                element = getElement(constantElement, paramVO);
                                        }
                                }
                        }

                } catch (Exception e) {
                        // Logs the exception and returns whatever element was assigned before the
                        // failure, usually null.
                        LOGGER.error(e.getMessage(), e);
                }

                return element;
        }

        public static boolean isStartsAndEndWithStr(String str, String startStr, String endStr) {
                // Both ends must match, so "[a}" fails because its end does not match the "]" it
                // is checked against.
                if (str.startsWith(startStr) && str.endsWith(endStr)) {
                        return true;
                }
                return false;
        }

        private static ExpressionElement getElement(ExpressionElementExtend element, ElementParamVO paramVO) throws BusinessException {
                // needNew is true, so each token gets its own instance rather than the shared
                // cached prototype.
                return element.getElement(paramVO, true);
        }

}
