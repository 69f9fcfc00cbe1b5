/*
 * Marker type: constants are also value elements, so code that checks for ExpressionValueElement
 * accepts them.
 */
package com.rentedex.cap4.form.modules.engin.formula.base.constant;

import com.rentedex.cap4.form.modules.engin.formula.base.ExpressionElementExtend;
import com.rentedex.cap4.form.modules.engin.formula.base.variation.ExpressionValueElement;

public interface ExpressionConstantElement extends ExpressionValueElement,ExpressionElementExtend {

}
